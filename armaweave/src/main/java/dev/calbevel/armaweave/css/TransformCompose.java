/*
 * Composes an underlying and an added value for four transform-related properties and returns the
 * result as CSS text, or null when either side cannot be read or the property is not handled.
 * apply picks a helper by property name. The list path parses both sides and, when accumulating
 * lists of equal length, joins them pairwise through pair; any pair that cannot be merged falls
 * back to plain concatenation. The translate, scale and rotate paths read up to three components
 * or an axis and angle, treating none as the identity.
 */
package dev.calbevel.armaweave.css;

import java.util.List;

/**
 * Composes an underlying and an added value of the transform properties.
 * With accumulate, matching transform lists add function by function and
 * scale factors add; otherwise lists concatenate and scale factors multiply.
 * Translations add and rotations compose in either case.
 */
final class TransformCompose {

  private TransformCompose() {}

  /**
   * A null result means none of the four properties matched or an input failed to parse, so the
   * caller must handle it.
   */
  static String apply(String prop, String under, String value, boolean accumulate) {
    return switch (prop) {
      case "transform" -> list(under, value, accumulate);
      case "translate" -> translate(under, value);
      case "scale" -> scale(under, value, accumulate);
      case "rotate" -> rotate(under, value);
      default -> null;
    };
  }

  private static String list(String under, String value, boolean accumulate) {
    List<Transforms.Fn> x = Transforms.parse(under);
    List<Transforms.Fn> y = Transforms.parse(value);
    if (x == null || y == null) return null;
    // An empty parsed list on one side leaves the other side's original text unchanged.
    if (x.isEmpty() || y.isEmpty()) return x.isEmpty() ? value : under;
    String joined = under.trim() + " " + value.trim();
    // Concatenation keeps the underlying functions first, and it is used whenever the two lists
    // differ in length.
    if (!accumulate || x.size() != y.size()) return joined;
    var out = new StringBuilder();
    for (int i = 0; i < x.size(); i++) {
      String f = pair(x.get(i), y.get(i));
      // One mismatched pair abandons the whole merge, so the output is never partly summed and
      // partly concatenated.
      if (f == null) return joined;
      out.append(i > 0 ? " " : "").append(f);
    }
    return out.toString();
  }

  private static String pair(Transforms.Fn f, Transforms.Fn g) {
    String n = f.name();
    boolean scale = n.startsWith("scale");
    // Functions merge only when they share a name and argument count, and never when they are
    // matrices, rotate3d, perspective or blendmatrix.
    if (!n.equals(g.name()) || f.values().length != g.values().length
        || n.startsWith("matrix") || n.equals("rotate3d") || n.equals("perspective")
        || n.startsWith("blendmatrix")) return null;
    var out = new StringBuilder(n).append('(');
    for (int k = 0; k < f.values().length; k++) {
      String u = f.units()[k];
      String v = g.units()[k];
      // Arguments that are calc expressions are not summed.
      if ((u.length() > 3 && Calc.isCalc(u)) || (v.length() > 3 && Calc.isCalc(v))) return null;
      // Units must match, except that a unitless zero takes the other side's unit; translateX(0)
      // with translateX(5px) gives translateX(5px).
      if (!u.equals(v) && !(f.values()[k] == 0 && u.isEmpty()) && !(g.values()[k] == 0 && v.isEmpty())) return null;
      // Scale functions subtract one so the identities do not add up: scale(1.5) accumulated with
      // scale(2) gives 1.5 + 2 - 1 = 2.5.
      out.append(k > 0 ? ", " : "").append(Interpolate.fmt(f.values()[k] + g.values()[k] - (scale ? 1 : 0)))
          .append(u.isEmpty() ? v : u);
    }
    return out.append(')').toString();
  }

  private static String translate(String under, String value) {
    String[] x = Transforms.words(under);
    String[] y = Transforms.words(value);
    // More than three components cannot be a translation.
    if (x.length > 3 || y.length > 3) return null;
    var out = new StringBuilder();
    for (int i = 0; i < 3; i++) {
      // A none side contributes 0px to every axis.
      String left = i < x.length && !Transforms.none(under) ? x[i] : "0px";
      String right = i < y.length && !Transforms.none(value) ? y[i] : "0px";
      String sum = Interpolate.sum(left, right);
      if (sum == null) return null;
      // The z component is dropped when its sum is zero, so two-axis inputs stay two-axis.
      if (i == 2 && (sum.equals("0px") || sum.equals("0"))) break;
      out.append(i > 0 ? " " : "").append(sum);
    }
    return out.toString();
  }

  private static String scale(String under, String value, boolean accumulate) {
    float[] x = factors(under);
    float[] y = factors(value);
    if (x == null || y == null) return null;
    var out = new StringBuilder();
    for (int i = 0; i < 3; i++) {
      // Both 2 and 3 give 4 when accumulating and 6 when not.
      float f = accumulate ? x[i] + y[i] - 1 : x[i] * y[i];
      // A z factor of 1 is left out, giving a two-value scale.
      if (i == 2 && f == 1) break;
      out.append(i > 0 ? " " : "").append(Interpolate.fmt(f));
    }
    return out.toString();
  }

  private static float[] factors(String v) {
    float[] out = {1, 1, 1};
    if (Transforms.none(v)) return out;
    String[] t = Transforms.words(v);
    if (t.length > 3) return null;
    for (int i = 0; i < t.length; i++) {
      Float f = Numbers.floatOrNull(t[i]);
      if (f == null) return null;
      out[i] = f;
    }
    // One factor scales both x and y, and z stays 1; none gives the identity 1 1 1.
    if (t.length == 1) out[1] = out[0];
    return out;
  }

  /** Two rotations about the same axis add their angles; rotations about different axes compose through quaternions. */
  private static String rotate(String under, String value) {
    // none becomes a zero-angle rotation about z.
    double[] x = Transforms.none(under) ? new double[]{0, 0, 1, 0}
        : Transforms.rotateProp(under);
    double[] y = Transforms.none(value) ? new double[]{0, 0, 1, 0}
        : Transforms.rotateProp(value);
    if (x == null || y == null) return null;
    double lx = Math.sqrt(x[0] * x[0] + x[1] * x[1] + x[2] * x[2]);
    double ly = Math.sqrt(y[0] * y[0] + y[1] * y[1] + y[2] * y[2]);
    // An identity underlying rotation yields the added value, or the underlying text when both are
    // none.
    if (lx == 0 || x[3] == 0) return Transforms.none(value) ? under : value;
    if (ly == 0 || y[3] == 0) return under;
    // Axes are compared after normalising, within 1e-6, so 0 0 2 and 0 0 1 count as the same axis.
    boolean same = Math.abs(x[0] / lx - y[0] / ly) < 1e-6
        && Math.abs(x[1] / lx - y[1] / ly) < 1e-6
        && Math.abs(x[2] / lx - y[2] / ly) < 1e-6;
    // The underlying axis is kept and the angles add.
    if (same) return write(x[0], x[1], x[2], x[3] + y[3]);
    double[] p = Transforms.quaternion(x[0], x[1], x[2], x[3]);
    double[] q = Transforms.quaternion(y[0], y[1], y[2], y[3]);
    // This is the Hamilton product p·q, with index 3 as the scalar part.
    double w = p[3] * q[3] - p[0] * q[0] - p[1] * q[1] - p[2] * q[2];
    double qx = p[3] * q[0] + p[0] * q[3] + p[1] * q[2] - p[2] * q[1];
    double qy = p[3] * q[1] - p[0] * q[2] + p[1] * q[3] + p[2] * q[0];
    double qz = p[3] * q[2] + p[0] * q[1] - p[1] * q[0] + p[2] * q[3];
    // This is the sine of the half-angle, and near zero the product is the identity, written as
    // 0deg.
    double sin = Math.sqrt(Math.max(0, 1 - w * w));
    if (sin < 1e-9) return "0deg";
    // w is clamped to [-1, 1] so rounding cannot make acos return NaN.
    return write(qx / sin, qy / sin, qz / sin, 2 * Math.acos(Math.max(-1, Math.min(1, w))));
  }

  private static String write(double x, double y, double z, double radians) {
    // An axis along negative z is written as a bare angle with its sign flipped: axis 0 0 -1 at
    // 30° becomes -30deg.
    String deg = Interpolate.fmt((float) Math.toDegrees(z < 0 && x == 0 && y == 0 ? -radians : radians)) + "deg";
    return x == 0 && y == 0 ? deg
        : Interpolate.fmt((float) x) + " " + Interpolate.fmt((float) y) + " " + Interpolate.fmt((float) z) + " " + deg;
  }

}
