/*
 * Checks AffineMatrix against points worked by hand through transformShorts. It covers identity,
 * translation, scaling, a quarter-turn rotation and the order in which multiply composes.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class AffineMatrixTest {
  private static short[] apply(AffineMatrix m, int x, int y) {
    // A single (x, y) pair, changed in place by transformShorts with a count of 1.
    short[] p = {(short) x, (short) y};
    m.transformShorts(p, 1);
    return p;
  }

  @Test
  public void translateScaleRotateAndMultiplyMovePointsAsWorkedByHand() {
    AffineMatrix m = new AffineMatrix();
    assertArrayEquals(new short[] {3, 4}, apply(m, 3, 4));
    m.translate(2 << 16, -(1 << 16));
    // Translating by (2.0, -1.0) moves (3, 4) to (5, 3).
    assertArrayEquals(new short[] {5, 3}, apply(m, 3, 4));
    m.setIdentity();
    m.scale(2 << 16, 1 << 15);
    // Scaling by (2.0, 0.5) gives 3 * 2 = 6 and 4 * 0.5 = 2.
    assertArrayEquals(new short[] {6, 2}, apply(m, 3, 4));
    // A quarter turn: cos is 0 and sin 65535 in 16.16, so (3, 4) goes to (-3.99994, 2.99995),
    // floored to (-4, 2).
    m.setIdentity();
    m.rotate(102944);
    assertArrayEquals(new short[] {-4, 2}, apply(m, 3, 4));
    // Multiplying applies the other matrix first: scale by 2, then move by (1, 1).
    AffineMatrix move = new AffineMatrix();
    move.translate(1 << 16, 1 << 16);
    AffineMatrix scale = new AffineMatrix();
    scale.scale(2 << 16, 2 << 16);
    move.multiply(scale);
    // (3, 4) is scaled to (6, 8) and then moved to (7, 9); the opposite order would give (8, 10).
    assertArrayEquals(new short[] {7, 9}, apply(move, 3, 4));
    // transformShorts takes the given number of pairs and leaves the rest.
    short[] points = {1, 1, 2, 2};
    move.transformShorts(points, 1);
    assertArrayEquals(new short[] {3, 3, 2, 2}, points);
  }
}
