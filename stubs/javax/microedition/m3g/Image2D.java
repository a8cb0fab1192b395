// Stand-in for JSR 184's Image2D: a format and a size, no pixels.
package javax.microedition.m3g;

public class Image2D extends Object3D {
  public static final int RGB = 99;
  public static final int RGBA = 100;

  private final int format;
  private final int width;
  private final int height;

  /**
   * Unlike JSR 184, a bad format or size is not rejected here.
   */
  public Image2D(int format, int width, int height) {
    this.format = format;
    this.width = width;
    this.height = height;
  }

  public int getFormat() { return format; }

  public int getWidth() { return width; }

  public int getHeight() { return height; }

  Object3D duplicateObject() {
    Image2D copy = new Image2D(format, width, height);
    copyTo(copy);
    return copy;
  }
}
