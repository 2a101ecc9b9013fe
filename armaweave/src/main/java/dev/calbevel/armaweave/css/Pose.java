/*
 * Groups an element's four settled transform channels, parsed from their strings, with null
 * marking each channel that is absent.
 */
package dev.calbevel.armaweave.css;

import java.util.List;

/** An element's settled transform channels: {@code transform}, {@code translate},
 *  {@code rotate} and {@code scale}, each null when absent. */
public record Pose(List<Transforms.Fn> transform,
                   Transforms.Fn translate,
                   double[] rotate,
                   double[] scale) {
  /** Parse the four channel strings. */
  public static Pose parse(String transform, String translate, String rotate, String scale) {
    // A none value becomes null so Sample.over keeps it apart from a value; translate and scale
    // use the motion channels' own parsers, so settled and animated values share one type.
    return new Pose(
        Transforms.none(transform) ? null : Transforms.parse(transform),
        Transforms.none(translate) ? null : MotionChannel.TRANSLATE.parse(translate),
        Transforms.none(rotate) ? null : Transforms.rotateProp(rotate),
        Transforms.none(scale) ? null : MotionChannel.SCALE.parse(scale));
  }
}
