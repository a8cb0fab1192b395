/*
 * Holds minimap polylines, each with one colour, plus a list of markers, and draws them through an
 * AffineMatrix. Each shape is copied to a scratch buffer before it is transformed, so the stored
 * shapes stay in world units from frame to frame. Markers are turned from 16.16 into whole units
 * and transformed the same way. setShapes and a matrix, passed or set, are needed before draw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The minimap: polylines in whole world units and the cars' markers, drawn through an
 * AffineMatrix that maps world x/z to screen pixels.
 */
public final class LabelStyle {
  /**
   * Each shape is flat x, z pairs; colors[s] is the colour of shapes[s].
   */
  private short[][] shapes;
  private int[] colors;
  /**
   * Reused transform buffer, grown to the longest shape; it is always at least 2 long, enough for
   * one marker.
   */
  private short[] scratch = new short[2];
  private MapMarker[] labels = new MapMarker[0];
  private AffineMatrix transform;

  public final void setShapes(short[][] shapes, int[] colors) {
    this.shapes = shapes;
    this.colors = colors;
  }

  public final void addLabel(MapMarker label) {
    // Copies into an array one longer on each add.
    MapMarker[] grown = new MapMarker[labels.length + 1];
    System.arraycopy(labels, 0, grown, 0, labels.length);
    grown[labels.length] = label;
    labels = grown;
  }

  public final void setTransform(AffineMatrix transform) {
    this.transform = transform;
  }

  /** Draws through the given matrix, or the one set with setTransform when it is null. */
  public final void draw(Graphics g, AffineMatrix matrix) {
    AffineMatrix m = matrix != null ? matrix : transform;
    for (int s = 0; s < shapes.length; s++) {
      short[] shape = shapes[s];
      if (scratch.length < shape.length)
        scratch = new short[shape.length];
      System.arraycopy(shape, 0, scratch, 0, shape.length);
      // The point count is half the length; an odd last value is copied but neither transformed
      // nor drawn.
      m.transformShorts(scratch, shape.length >> 1);
      g.setColor(colors[s]);
      // Joins consecutive points, so n points give n - 1 segments and a one-point shape draws
      // nothing.
      for (int i = 2; i + 1 < shape.length; i += 2)
        g.drawLine(scratch[i - 2], scratch[i - 1], scratch[i], scratch[i + 1]);
    }
    for (int i = 0; i < labels.length; i++) {
      MapMarker label = labels[i];
      if (!label.visible)
        continue;
      // 16.16 to whole units: posX 0x00058000, which is 5.5, becomes 5.
      scratch[0] = (short) (label.posX >> 16);
      scratch[1] = (short) (label.posY >> 16);
      m.transformShorts(scratch, 1);
      label.draw(g, scratch[0], scratch[1]);
    }
  }
}
