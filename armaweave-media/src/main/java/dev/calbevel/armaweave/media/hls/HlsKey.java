/*
 * Describes one encryption key from a playlist. HlsFetcher fetches the key bytes from uri, refuses
 * pieces when refusal is set, and asks ivFor for each piece's IV.
 */
package dev.calbevel.armaweave.media.hls;

/**
 * A key that pieces are encrypted with: its method, where it is fetched from, its IV if the playlist gave one, and why it can't be used
 * if it can't.
 */
final class HlsKey {

  final String method;
  /** Where the key is fetched from. */
  final String uri;
  /** Null when the playlist had no IV: the piece's media sequence number stands in then, big-endian in 16 bytes. */
  final byte[] iv;
  /** Non-null when the key can't be used; fetching a piece with it is refused with this message. */
  final String refusal;

  HlsKey(String method, String uri, byte[] iv, String refusal) {
    this.method = method;
    this.uri = uri;
    this.iv = iv;
    this.refusal = refusal;
  }

  byte[] ivFor(long sequence) {
    if (iv != null) {
      return iv;
    }
    // Without an explicit IV, the sequence number is the IV.
    byte[] out = new byte[16];
    for (int i = 0; i < 8; i++) {
      // Fills the low 8 bytes big-endian and leaves the high 8 at zero: sequence 1 gives fifteen
      // zero bytes, then 0x01.
      out[15 - i] = (byte) (sequence >>> (8 * i));
    }
    return out;
  }
}
