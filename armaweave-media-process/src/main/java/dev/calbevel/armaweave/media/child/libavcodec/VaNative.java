/*
 * Declares the one native libva call that VaapiCaps uses to learn a render node's profiles and
 * entrypoints.
 */
package dev.calbevel.armaweave.media.child.libavcodec;

/** Native libva queries against a render node. */
final class VaNative {

  private VaNative() {}

  /**
   * The node's VA profiles and entrypoints as flat pairs: profile number, then entrypoint.
   */
  static native int[] query0(String node);
}
