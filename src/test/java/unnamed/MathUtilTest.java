/*
 * Pins MathUtil's fixed-point results with exact and tolerance checks. It covers signs and
 * fractions in mul and div, folding and short-way differences of angles, conversions, blends,
 * fractions, clamps and the vector helpers.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class MathUtilTest {
  private static final int ONE = 65536;

  @Test
  public void multiplyAndDivideKeepTheSignAndTheFraction() {
    // 196608 * 32768 >> 16 = 98304, which is 1.5.
    assertEquals(3 * ONE / 2, MathUtil.mul(3 * ONE, ONE / 2));
    assertEquals(-3 * ONE / 2, MathUtil.mul(-3 * ONE, ONE / 2));
    // The product goes through a long, so 200.0 * 200.0 does not overflow.
    assertEquals(40000 * ONE, MathUtil.mul(200 * ONE, 200 * ONE));
    // (65536 << 16) / 196608 = 21845, a third truncated.
    assertEquals(ONE / 3, MathUtil.div(ONE, 3 * ONE));
    assertEquals(-4 * ONE, MathUtil.div(-2 * ONE, ONE / 2));
  }

  @Test
  public void anglesWrapIntoOneTurnAndDifferTheShortWayRound() {
    // HALF_TURN itself folds to the negative end, -205888.
    assertEquals(MathUtil.HALF_TURN - MathUtil.FULL_TURN, MathUtil.wrapAngle(MathUtil.HALF_TURN));
    // Three extra turns are removed before the fold, leaving -205888.
    assertEquals(-MathUtil.HALF_TURN - 1, MathUtil.wrapAngle(-MathUtil.HALF_TURN - 1 + MathUtil.FULL_TURN * 3));
    assertEquals(0, MathUtil.wrapAngle(MathUtil.FULL_TURN));
    // From just below pi to just above -pi is a small step forward, not almost a whole turn.
    assertEquals(2000, MathUtil.angleDiff(MathUtil.HALF_TURN - 1000, -MathUtil.HALF_TURN + 1000 - 1));
    // The tolerance of 100 absorbs pi being rounded in 16.16.
    assertEquals(90 * ONE, MathUtil.toDegrees(102944), 100);
    // pi / 2 * 65536 is 102943.7, which truncates to 102943.
    assertEquals(102943, MathUtil.atan2(ONE, 0), 2);
    assertEquals(0, MathUtil.atan2(0, ONE));
    assertEquals(-102943, MathUtil.atan2(-ONE, 0), 2);
    // A quarter turn truncates to 65535, within the tolerance.
    assertEquals(ONE, MathUtil.sin(102944), 2);
    assertEquals(ONE, MathUtil.cos(0));
  }

  @Test
  public void blendsAndFractionsStayInsideTheirEnds() {
    assertEquals(10, MathUtil.lerp(10, 20, 0));
    assertEquals(20, MathUtil.lerp(10, 20, ONE));
    assertEquals(15 * ONE, MathUtil.lerp(10 * ONE, 20 * ONE, ONE / 2));
    // 1.0 within [0, 4.0] is a quarter, 16384.
    assertEquals(ONE / 4, MathUtil.fraction(0, 4 * ONE, ONE));
    // Below from the result clamps to 0, and above to the next line it clamps to 1.0.
    assertEquals(0, MathUtil.fraction(2 * ONE, 4 * ONE, ONE));
    assertEquals(ONE, MathUtil.fraction(2 * ONE, 4 * ONE, 9 * ONE));
    // With equal ends the value is either past them or not.
    assertEquals(ONE, MathUtil.fraction(ONE, ONE, ONE));
    assertEquals(0, MathUtil.fraction(ONE, ONE, 0));
    assertEquals(-5, MathUtil.clamp(-5, 5, -9));
    assertEquals(-1, MathUtil.sign(-7));
    assertEquals(0, MathUtil.sign(0));
  }

  @Test
  public void vectorsNormaliseAndTurnInTheGroundPlane() {
    assertEquals(2 * ONE, MathUtil.sqrt(4 * ONE));
    assertEquals(0, MathUtil.sqrt(-ONE));
    int[] v = {3 * ONE, 4 * ONE};
    MathUtil.normalize(v);
    // 3 / 5 of 65536 is 39321.6, so a small tolerance covers the truncation.
    assertEquals(ONE * 3 / 5, v[0], 2);
    assertEquals(ONE * 4 / 5, v[1], 2);
    int[] zero = {0, 0};
    MathUtil.normalize(zero);
    assertArrayEquals(new int[] {0, 0}, zero);
    int[] out = new int[2];
    MathUtil.perpendicular(new int[] {ONE, 2 * ONE}, out);
    // (1.0, 2.0) turned a quarter becomes (-2.0, 1.0).
    assertArrayEquals(new int[] {-2 * ONE, ONE}, out);
  }
}
