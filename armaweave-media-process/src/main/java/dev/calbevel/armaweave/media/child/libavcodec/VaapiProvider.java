/*
 * Declares the VAAPI decode provider, built on AvProvider with the id vaapi and a true flag. Its
 * only own behaviour is reporting the bridge, libva, the pack and the vendor driver libraries as
 * its library list.
 */
package dev.calbevel.armaweave.media.child.libavcodec;

/** Decode through VAAPI, with the libraries of its card stack. */
public final class VaapiProvider extends AvProvider {

  /** The bridge, libva, the pack and the vendor drivers the card stack may load. */
  private static final String[] CARD_STACK = {
      "libarmaweave_os",
      "armaweave_os",
      "libva",
      "libavcodec",
      "libavutil",
      "nvidia_drv_video",
      "iHD_drv_video",
      "i965_drv_video",
      "radeonsi_drv_video",
      "r600_drv_video",
      "nouveau_drv_video",
      "libcuda",
      "libnvcuvid",
      "libnvidia"
  };

  public VaapiProvider() {
    super("vaapi", true);
  }

  @Override
  public String[] libraries() {
    return CARD_STACK;
  }
}
