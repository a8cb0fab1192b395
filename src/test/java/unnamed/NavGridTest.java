/*
 * Builds a small track by hand and checks NavGrid's position arithmetic on it: lap wrapping,
 * sampled points and directions, per-segment data, car positions and distances, and projecting a
 * point onto the road. Positions are fixed point with U as one unit. The square's sides of 10
 * units give a 40-unit lap when the track is closed and a 30-unit one when it is open.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class NavGridTest {
  private static final int U = 1 << 16;

  /** A square 10 units a side, counter-clockwise seen from above, nodes at its corners. */
  private static NavGrid square() {
    // The last three numbers of each node come back as the segment's curve, flags and lane, as the
    // second test reads them: node 1 has curve 1 and flags 2, and node 2 has lane 1.
    NavGrid t = new NavGrid();
    t.clearGrid();
    t.addNode(0, 0, 0, 0, 0, 0);
    t.addNode(10 * U, 0, 0, 1, 2, 0);
    t.addNode(10 * U, 0, 10 * U, -2, 0, 1);
    t.addNode(0, 0, 10 * U, 3, 0, 1);
    // With the grid enabled, the track closes from the last node back to the first.
    t.setGridEnabled(true);
    return t;
  }

  @Test
  public void aClosedTrackWrapsPositionsAtTheEndOfTheLap() {
    NavGrid t = square();
    assertEquals(40 * U, t.trackLength);
    // Wrapping adds or subtracts one 40-unit lap: -1 becomes 39, and 41 becomes 1.
    assertEquals(39 * U, t.wrapPos(-U));
    assertEquals(U, t.wrapPos(41 * U));
    // Position 15 lies half way along the second side.
    int[] p = new int[3], d = new int[3];
    t.samplePoint(15 * U, p, d, null);
    assertArrayEquals(new int[] {10 * U, 0, 5 * U}, p);
    assertArrayEquals(new int[] {0, 0, U}, d);
    assertEquals(1, t.cellOf(15 * U));
    // The closing side runs from the last node back to the first.
    t.samplePoint(35 * U, p, d, null);
    assertArrayEquals(new int[] {0, 0, 5 * U}, p);
    assertArrayEquals(new int[] {0, 0, -U}, d);
  }

  @Test
  public void segmentsCarryTheirNodesCurveFlagsAndLane() {
    NavGrid t = square();
    assertEquals(1, t.segmentCurve(t.cellOf(12 * U)));
    assertEquals(2, t.segmentFlags(t.cellOf(12 * U)));
    assertEquals(1, t.laneOf(t.cellOf(25 * U)));
    assertEquals(20 * U, t.laneBase(1));
    // getPoint gives a node's position along the lap: node 3 starts after three sides, at 30
    // units.
    assertEquals(30 * U, t.getPoint(3));
  }

  @Test
  public void carsMoveRoundAndMeasureTheShortWayAcrossTheLine() {
    NavGrid t = square();
    int a = t.addCar(), b = t.addCar();
    t.setPosition(a, 39 * U);
    t.setPosition(b, 38 * U);
    // b moves from 38 to 41, which wraps to 1, on the first side at x = 1.
    t.move(b, 3 * U);
    assertEquals(U, t.positionOf(b));
    // Distance takes the short way across the line: 1 - 39 = -38, plus the 40-unit lap, gives 2,
    // and the reverse gives -2.
    assertEquals(2 * U, t.distance(a, b));
    assertEquals(-2 * U, t.distance(b, a));
    assertEquals(0, t.segmentAt(b));
    assertArrayEquals(new int[] {U, 0, 0}, t.getPosition(b));
    assertArrayEquals(new int[] {U, 0, 0}, t.getDirection(b));
  }

  @Test
  public void anOpenTrackEndsAtItsLastNode() {
    NavGrid t = square();
    t.setGridEnabled(false);
    // Without the closing side, the lap ends at node 3, 30 units along.
    assertEquals(30 * U, t.trackLength);
    // Positions clamp instead of wrapping: 35 gives 30, and -1 gives 0.
    assertEquals(30 * U, t.wrapPos(35 * U));
    assertEquals(0, t.wrapPos(-U));
    int a = t.addCar(), b = t.addCar();
    t.setPosition(a, 0);
    t.setPosition(b, 29 * U);
    // With no short way across the line, cars 29 apart stay 29 apart rather than -11.
    assertEquals(29 * U, t.distance(a, b));
  }

  @Test
  public void aPointBesideTheRoadProjectsToItsPositionAndSideOffset() {
    NavGrid t = square();
    int[] out = new int[2];
    // Two units inside the first side, four along it: on the side of the turned direction (-z, x).
    t.fillCell(out, 4 * U, 2 * U, (byte) 0);
    assertEquals(4 * U, out[1]);
    assertEquals(2 * U, out[0]);
    // (12, 7) lies seven units along the second side, so its position is 10 + 7 = 17. The side's
    // direction is (0, 1) in x and z, which turns to (-1, 0); the point sits two units the other
    // way, so its offset is -2.
    t.fillCell(out, 12 * U, 7 * U, (byte) 0);
    assertEquals(17 * U, out[1]);
    assertEquals(-2 * U, out[0]);
  }
}
