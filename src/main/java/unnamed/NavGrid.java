package unnamed;

/**
 * The track: a chain of nodes that RaceScene.loadTrack adds lane block by lane block. A track
 * position is the distance along that chain from the first node, in 16.16; with the grid enabled
 * the chain closes from its last node back to the first and positions wrap at the end of a lap.
 * Each node keeps the curve, flags and lane (block index) it was added with, and each car holds a
 * handle to its own position.
 */
public final class NavGrid {
  /**
   * The seven node arrays always grow together in addNode, so a node index is valid in each of
   * them.
   */
  private int[] xs = new int[64];
  private int[] ys = new int[64];
  private int[] zs = new int[64];
  private int[] curves = new int[64];
  private int[] flags = new int[64];
  private int[] lanes = new int[64];
  /** Track position of each node. */
  private int[] starts = new int[64];
  public int pointCount;
  /**
   * The sum of the spans, plus the closing span from the last node back to the first while the
   * track is looped.
   */
  public int trackLength;
  private boolean looped = true;
  /**
   * Indexed by the handles that addCar gives out.
   */
  private int[] carPositions = new int[8];
  private int carCount;
  private final int[] point = new int[3];
  private final int[] direction = new int[3];

  public final void clearGrid() {
    pointCount = 0;
    trackLength = 0;
  }

  public final void addNode(int x, int y, int z, int curve, int nodeFlags, int lane) {
    if (pointCount == xs.length) {
      xs = grow(xs);
      ys = grow(ys);
      zs = grow(zs);
      curves = grow(curves);
      flags = grow(flags);
      lanes = grow(lanes);
      starts = grow(starts);
    }
    int i = pointCount++;
    xs[i] = x;
    ys[i] = y;
    zs[i] = z;
    curves[i] = curve;
    flags[i] = nodeFlags;
    lanes[i] = lane;
    // Spans are never negative, so starts stays sorted ascending, which the binary search in
    // cellOf relies on. For example, nodes at (0, 0, 0) and (3.0, 0, 4.0) get starts 0 and 327680
    // (5.0).
    starts[i] = i == 0 ? 0 : starts[i - 1] + spanLength(i - 1, i);
    // Recomputed after every node, so the closing span always runs from the newest node back to
    // node 0.
    updateLength();
  }

  /** Enabled, the track is a closed loop; disabled, it runs from the first node to the last. */
  public final void setGridEnabled(boolean enabled) {
    looped = enabled;
    // Switching recomputes trackLength because the closing span is added or dropped; positions
    // already held for cars are not refolded.
    updateLength();
  }

  private void updateLength() {
    if (pointCount == 0) {
      trackLength = 0;
      return;
    }
    int last = pointCount - 1;
    trackLength = starts[last] + (looped ? spanLength(last, 0) : 0);
  }

  private int spanLength(int a, int b) {
    // Doubles are used because squaring a 16.16 difference overflows int.
    double dx = xs[b] - xs[a], dy = ys[b] - ys[a], dz = zs[b] - zs[a];
    return (int) Math.sqrt(dx * dx + dy * dy + dz * dz);
  }

  private static int[] grow(int[] a) {
    int[] b = new int[a.length * 2];
    System.arraycopy(a, 0, b, 0, a.length);
    return b;
  }

  /** Folds a position into [0, trackLength) on a loop, or clamps it to the ends otherwise. */
  public final int wrapPos(int pos) {
    // With no span length every position is 0.
    if (trackLength <= 0)
      return 0;
    if (!looped)
      return Math.max(0, Math.min(trackLength, pos));
    // % keeps the sign of pos, so a negative result is shifted up: -1.0 on a 10.0 lap becomes 9.0.
    pos %= trackLength;
    return pos < 0 ? pos + trackLength : pos;
  }

  /** The node whose span holds the position. */
  public final int cellOf(int pos) {
    pos = wrapPos(pos);
    // Finds the last node whose start is at or before pos. mid rounds up so that lo = mid always
    // makes progress. For example, starts {0, 5.0, 12.0} and pos 7.0 give node 1.
    int lo = 0, hi = pointCount - 1;
    while (lo < hi) {
      int mid = (lo + hi + 1) >> 1;
      if (starts[mid] <= pos)
        lo = mid;
      else
        hi = mid - 1;
    }
    return lo;
  }

  public final int laneOf(int cell) {
    return lanes[cell];
  }

  /** Track position of the first node of a lane block. */
  public final int laneBase(int lane) {
    // The scan returns the first node carrying that lane, and 0 when none does.
    for (int i = 0; i < pointCount; i++)
      if (lanes[i] == lane)
        return starts[i];
    return 0;
  }

  public final int getPoint(int index) {
    return starts[index];
  }

  public final int segmentCurve(int cell) {
    return curves[cell];
  }

  public final int segmentFlags(int cell) {
    return flags[cell];
  }

  /**
   * Point and unit direction of the track at a position; either array may be null. With info,
   * info[0] gets the node.
   */
  public final void samplePoint(int pos, int[] outPoint, int[] outDir, int[] info) {
    int cell = cellOf(pos);
    // The span ends at the following node, at node 0 on a loop, or at the same node at the end of
    // an open track.
    int next = cell + 1 < pointCount ? cell + 1 : (looped ? 0 : cell);
    if (next == cell && cell > 0) {
      // Past the last node of an open track the last span is extended.
      next = cell;
      cell = cell - 1;
    }
    // The closing span ends at trackLength, since node 0 starts at 0. A span of zero length leaves
    // the point at the node.
    long span = (next == 0 ? trackLength : starts[next]) - starts[cell];
    // Kept in long so the coordinate difference times along cannot overflow. For example, span
    // 10.0, along 2.5 and x from 0 to 20.0 give x = 5.0.
    long along = wrapPos(pos) - starts[cell];
    if (outPoint != null) {
      outPoint[0] = xs[cell] + (span <= 0 ? 0 : (int) ((xs[next] - xs[cell]) * along / span));
      outPoint[1] = ys[cell] + (span <= 0 ? 0 : (int) ((ys[next] - ys[cell]) * along / span));
      outPoint[2] = zs[cell] + (span <= 0 ? 0 : (int) ((zs[next] - zs[cell]) * along / span));
    }
    if (outDir != null) {
      int dx = xs[next] - xs[cell], dy = ys[next] - ys[cell], dz = zs[next] - zs[cell];
      // The direction is scaled to length 65536 through double, and a zero-length span falls back
      // to +z.
      double len = Math.sqrt((double) dx * dx + (double) dy * dy + (double) dz * dz);
      if (len == 0) {
        outDir[0] = 0;
        outDir[1] = 0;
        outDir[2] = 65536;
      } else {
        outDir[0] = (int) (dx * 65536.0 / len);
        outDir[1] = (int) (dy * 65536.0 / len);
        outDir[2] = (int) (dz * 65536.0 / len);
      }
    }
    if (info != null)
      info[0] = cell;
  }

  /**
   * Projects the world point (x, z) onto the nearest span: out[0] gets its sideways offset from
   * the centre line, on the side of the turned direction (-z, x), and out[1] its track position.
   */
  public final void fillCell(int[] out, int x, int z, byte type) {
    // Every span is tried, using x and z only, with t clamped so the nearest point stays on the
    // segment. For example, for a span from (0, 0) to (0, 10) and the point (2, 5): t = 0.5 and
    // out[0] = (2 * -10) / 10 = -2, so points on +x of a +z span get negative offsets. When there
    // is no span, out is left as it was.
    double best = Double.MAX_VALUE;
    int spans = looped ? pointCount : pointCount - 1;
    for (int i = 0; i < spans; i++) {
      int j = (i + 1) % pointCount;
      double ax = xs[i], az = zs[i];
      double dx = xs[j] - ax, dz = zs[j] - az;
      double len2 = dx * dx + dz * dz;
      double t = len2 == 0 ? 0 : ((x - ax) * dx + (z - az) * dz) / len2;
      t = Math.max(0, Math.min(1, t));
      double px = ax + dx * t, pz = az + dz * t;
      double d2 = (x - px) * (x - px) + (z - pz) * (z - pz);
      if (d2 < best) {
        best = d2;
        double len = Math.sqrt(len2);
        out[0] = len == 0 ? 0 : (int) (((x - px) * -dz + (z - pz) * dx) / len);
        int spanEnd = j == 0 ? trackLength : starts[j];
        out[1] = starts[i] + (int) ((spanEnd - starts[i]) * t);
      }
    }
  }

  /** Takes a position for a car; the handle indexes it from then on. */
  public final int addCar() {
    // Handles are sequential indexes starting at position 0, and they are never given back.
    if (carCount == carPositions.length)
      carPositions = grow(carPositions);
    carPositions[carCount] = 0;
    return carCount++;
  }

  public final void setPosition(int handle, int pos) {
    // Stored already wrapped, so positionOf always returns a value in range.
    carPositions[handle] = wrapPos(pos);
  }

  public final int positionOf(int handle) {
    return carPositions[handle];
  }

  public final void move(int handle, int delta) {
    setPosition(handle, carPositions[handle] + delta);
  }

  public final int segmentAt(int handle) {
    return cellOf(carPositions[handle]);
  }

  /** The point of a car's position; the array is reused by the next call. */
  public final int[] getPosition(int handle) {
    samplePoint(carPositions[handle], point, null, null);
    return point;
  }

  /** The unit direction of the track at a car's position; the array is reused. */
  public final int[] getDirection(int handle) {
    samplePoint(carPositions[handle], null, direction, null);
    return direction;
  }

  /** How far car b is ahead of car a; on a loop, the shorter way round. */
  public final int distance(int a, int b) {
    // For example, on a 100.0 loop with a at 95.0 and b at 5.0, d = -90.0 is below -50.0 and
    // becomes 10.0. On an open track the raw difference is kept.
    int d = carPositions[b] - carPositions[a];
    if (looped && trackLength > 0) {
      if (d > trackLength >> 1)
        d -= trackLength;
      else if (d < -(trackLength >> 1))
        d += trackLength;
    }
    return d;
  }
}
