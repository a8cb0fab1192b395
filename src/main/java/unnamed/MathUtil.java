/*
 * Integer fixed-point arithmetic for the game code. Products and quotients go through long, so the
 * 16-bit shift keeps the high bits. Trigonometry and square roots go through double and truncate
 * back to int. The angle helpers keep headings within one turn around zero, and the vector helpers
 * work in place on (x, z) pairs held in the first two slots of int arrays.
 */
package unnamed;

/**
 * 16.16 fixed-point helpers: 65536 is 1.0. Angles are radians in 16.16, so a full turn is
 * 411775 (2 pi); sin and cos return -65536 to 65536.
 */
public final class MathUtil {
  public static final int FULL_TURN = 411775;
  public static final int HALF_TURN = 205887;

  private MathUtil() {
  }

  public static final int mul(int a, int b) {
    // The long product is shifted arithmetically, so the result is floored. For example, 3.0 * 0.5
    // is 196608 * 32768 >> 16 = 98304 (1.5), and mul(-1, 32768) gives -1, not 0.
    return (int) ((long) a * b >> 16);
  }

  public static final int div(int a, int b) {
    // The dividend is widened before the shift so its integer part survives. The long division
    // truncates toward zero, and a zero divisor throws ArithmeticException.
    return (int) (((long) a << 16) / b);
  }

  public static final int sin(int angle) {
    // The double result is truncated toward zero, so a quarter turn, 102944, gives 65535 rather
    // than 65536.
    return (int) (Math.sin(angle / 65536.0) * 65536.0);
  }

  public static final int cos(int angle) {
    return (int) (Math.cos(angle / 65536.0) * 65536.0);
  }

  /** Radians to degrees, both 16.16: 102943 (pi / 2) gives 90.0. */
  public static final int toDegrees(int angle) {
    // HALF_TURN + 1, which is 205888, stands for pi, and the product is formed in long before
    // dividing. So 102943 gives 5898182, just under 90.0.
    return (int) ((long) angle * 180 * 65536 / (HALF_TURN + 1));
  }

  /** Folds an angle into [-pi, pi). */
  public static final int wrapAngle(int angle) {
    // Java's % keeps the dividend's sign, so the value lies in (-FULL_TURN, FULL_TURN) before the
    // single fold. HALF_TURN itself comes out as -205888.
    angle %= FULL_TURN;
    if (angle >= HALF_TURN)
      angle -= FULL_TURN;
    else if (angle < -HALF_TURN)
      angle += FULL_TURN;
    return angle;
  }

  /** The signed turn from angle a to angle b, the short way round. */
  public static final int angleDiff(int a, int b) {
    return wrapAngle(b - a);
  }

  /** The heading of the direction (x, z): 0 along +z, pi / 2 along +x. */
  public static final int atan2(int x, int z) {
    return (int) (Math.atan2(x, z) * 65536.0);
  }

  /** a at factor 0, b at factor 65536, in a straight line between. */
  public static final int lerp(int a, int b, int factor) {
    return a + mul(b - a, factor);
  }

  /** Where value stands between from and to, as a factor from 0 to 65536, clamped. */
  public static final int fraction(int from, int to, int value) {
    if (to == from)
      return value >= to ? 65536 : 0;
    return clamp(0, 65536, div(value - from, to - from));
  }

  public static final int sqrt(int value) {
    if (value <= 0)
      return 0;
    // The root of a 16.16 value v is sqrt(v / 65536) * 65536, which equals sqrt(v * 65536). For
    // example, 4.0 (262144) gives 131072 (2.0), and the double keeps v * 65536 from overflowing.
    return (int) Math.sqrt((double) value * 65536.0);
  }

  /** Scales the (x, z) pair in v[0] and v[1] to length 1.0; a zero vector is left as it is. */
  public static final void normalize(int[] v) {
    int length = sqrt(mul(v[0], v[0]) + mul(v[1], v[1]));
    if (length == 0)
      return;
    v[0] = div(v[0], length);
    v[1] = div(v[1], length);
  }

  /** The (x, z) pair turned a quarter: (-z, x). */
  public static final void perpendicular(int[] v, int[] out) {
    // x is saved first, so out may be the same array as v.
    int x = v[0];
    out[0] = -v[1];
    out[1] = x;
  }

  public static final int sign(int value) {
    return value > 0 ? 1 : (value < 0 ? -1 : 0);
  }

  public static final int clamp(int min, int max, int value) {
    return value < min ? min : (value > max ? max : value);
  }
}
