// Stand-in for JSR 184's Graphics3D, a renderer: it draws no 3D scene. render clears the
// viewport to the world's Background colour when colour clearing is on, so the 2D HUD drawn
// with lcdui Graphics afterwards shows on top.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
  private static Graphics3D instance;
  private Graphics target;
  private int x, y, width, height;

  public static Graphics3D getInstance() {
    if (instance == null) instance = new Graphics3D();
    return instance;
  }

  public void bindTarget(Object target) {
    if (this.target != null) throw new IllegalStateException("target already bound");
    // Only lcdui Graphics passes, and null gives IllegalArgumentException; JSR 184 also binds a
    // mutable Image2D and throws NullPointerException for null.
    if (!(target instanceof Graphics)) throw new IllegalArgumentException();
    this.target = (Graphics) target;
  }

  public void setViewport(int x, int y, int width, int height) {
    this.x = x; this.y = y; this.width = width; this.height = height;
  }

  public void render(World world) {
    if (target == null) throw new IllegalStateException("no target");
    Background background = world.getBackground();
    if (background != null && background.isColorClearEnabled()) {
      target.setColor(background.getColor() & 0xFFFFFF);
      target.fillRect(x, y, width, height);
    }
  }

  public void releaseTarget() { target = null; }
}
