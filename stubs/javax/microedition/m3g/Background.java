// Stand-in for JSR 184's Background: the clear colour and the clear switches.
package javax.microedition.m3g;

public class Background extends Object3D {
  private int color;
  private boolean colorClear = true;
  private boolean depthClear = true;

  public void setColor(int argb) { color = argb; }

  public int getColor() { return color; }

  public void setColorClearEnable(boolean enable) { colorClear = enable; }

  public boolean isColorClearEnabled() { return colorClear; }

  /**
   * This is only stored, and render here never clears depth, as JSR 184 does when it is on.
   */
  public void setDepthClearEnable(boolean enable) { depthClear = enable; }

  Object3D duplicateObject() {
    Background copy = new Background();
    copyTo(copy);
    copy.color = color;
    copy.colorClear = colorClear;
    copy.depthClear = depthClear;
    return copy;
  }
}
