/*
 * Stores a marker's 16.16 world position, colour, visibility and dot size, and draws the dot
 * centred on the screen point it is given.
 */
package unnamed;

/**
 * A car's dot on the minimap: its world position (x, z) in 16.16, colour and size.
 */
public final class MapMarker {
  public int posX;
  public int posY;
  public int color;
  public boolean visible;
  /** Side of the dot in pixels. */
  private int style = 3;

  public final void setPosition(int x, int y) {
    posX = x;
    posY = y;
  }

  public final void setStyle(int style) {
    this.style = style;
  }

  final void draw(javax.microedition.lcdui.Graphics g, int x, int y) {
    g.setColor(color);
    // A centred square: style 3 at (10, 10) fills 9 to 11 on both axes.
    g.fillRect(x - (style >> 1), y - (style >> 1), style, style);
  }
}
