package dev.calbevel.armaweave.media;

/**
 * Identifies a GPU device, so the host can check that frames come from the device
 * that renders.
 *
 * @param api        which native handle identifies the device
 * @param deviceUuid the device UUID, or {@code null} when unknown
 * @param luid       the adapter LUID, or {@code null}
 */
public record GpuIdentity(String api, byte[] deviceUuid, byte[] luid) {
}
