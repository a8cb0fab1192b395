/*
 * Records what the canvas paints in a frame by handing it a Graphics subclass. The subclass logs
 * each string and filled rectangle while still drawing everything onto an off-screen image. The
 * tests check the speed readout, the alternating lap and standing texts, the colour at the
 * minimap's centre and the width of the turbo bar.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class HudTest extends RaceHarness {
  /** Draws on an image and keeps the text and the filled rectangles of a frame. */
  static final class Recorder extends Graphics {
    final Vector texts = new Vector();
    final Vector rects = new Vector();
    /**
     * Sized like the canvas, so the clip and drawing calls act on an area of the same size.
     */
    final Graphics g = Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics();

    public void drawString(String s, int x, int y, int anchor) {
      texts.addElement(s);
      g.drawString(s, x, y, anchor);
    }

    public void fillRect(int x, int y, int w, int h) {
      rects.addElement(new int[] {x, y, w, h});
      g.fillRect(x, y, w, h);
    }

    public void setColor(int rgb) { g.setColor(rgb); }
    public void setFont(javax.microedition.lcdui.Font f) { g.setFont(f); }
    public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
    public int getClipX() { return g.getClipX(); }
    public int getClipY() { return g.getClipY(); }
    public int getClipWidth() { return g.getClipWidth(); }
    public int getClipHeight() { return g.getClipHeight(); }
    public void drawLine(int a, int b, int c, int d) { g.drawLine(a, b, c, d); }
    public void drawRect(int a, int b, int c, int d) { g.drawRect(a, b, c, d); }
    public void fillArc(int a, int b, int c, int d, int e, int f) { g.fillArc(a, b, c, d, e, f); }
    public void drawArc(int a, int b, int c, int d, int e, int f) { g.drawArc(a, b, c, d, e, f); }
    public void drawRGB(int[] d, int o, int s, int x, int y, int w, int h, boolean a) { g.drawRGB(d, o, s, x, y, w, h, a); }
    public void drawRegion(Image i, int a, int b, int c, int d, int e, int f, int h, int k) { g.drawRegion(i, a, b, c, d, e, f, h, k); }
  }

  /** The next frame, drawn on a recorder. */
  static Recorder paintFrame() throws Exception {
    steer();
    Recorder r = new Recorder();
    // Steps the canvas once and then paints the resulting state.
    canvas.step(33);
    canvas.paint(r);
    return r;
  }

  @Test
  public void theHudShowsSpeedLapPositionTheMinimapAndTheTurboBar() throws Exception {
    raceOfType(0);
    toRacing();
    clearRoad();
    final RaceScene race = race();
    final RaceCar car = race.player;
    driveUntil(new Condition() {
      public boolean holds() throws Exception {
        // The wait also requires cameraShake to be 0 before the frame is painted.
        return car.lap == 0 && num(race, "cameraShake") == 0;
      }
    }, 600);
    Recorder frame = paintFrame();
    // Speed is shown as speed >> 12, so a speed of 6.0 (393216) reads "96".
    assertTrue(frame.texts.contains(String.valueOf(car.speed >> 12)));
    // The lap and the standing take turns every two seconds, each drawn as it comes up.
    boolean lap = false, standing = false;
    // Many frames are painted, so both texts have their turn at least once.
    for (int i = 0; i < 140; i++) {
      Vector texts = paintFrame().texts;
      // The lap text has a leading space; on lap 0 it reads " 1/2".
      lap |= texts.contains(" 1/2");
      for (int k = 0; k < texts.size(); k++) {
        String text = (String) texts.elementAt(k);
        if (text.endsWith("/4")) {
          // The standing is shown counting from 1, so standing 0 reads " 1/4".
          assertEquals(" " + (car.standing + 1) + "/4", text);
          standing = true;
        }
      }
    }
    assertTrue(lap && standing);
    // The minimap keeps the player's dot at the centre of the dial.
    Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
    canvas.step(33);
    canvas.paint(image.getGraphics());
    int[] dot = new int[1];
    // Reads one pixel at (21, 21), the dial's centre, and the top byte is masked off before the
    // colour is compared.
    image.getRGB(dot, 0, 1, 21, 21, 1, 1);
    assertEquals(0xFFFF00, dot[0] & 0xFFFFFF);
    // A turbo shows its bar, as wide as the charge is of the gauge's 84 pixels.
    driveUntil(new Condition() {
      public boolean holds() {
        // The same straight-road condition the turbo needs, plus a speed above 5.0.
        return car.curvature() == 0 && car.lateralSpeed == 0 && car.speed > 5 << 16;
      }
    }, 400);
    // FIRE is held across the painted frame.
    press(Canvas.FIRE);
    frame = paintFrame();
    release(Canvas.FIRE);
    // Each mul is a 16.16 product, so turboBar 0.5 with turboScale 1.0 gives mul(32768, 84) = 42
    // pixels.
    int width = MathUtil.mul(MathUtil.mul(num(race, "turboBar"), num(race, "turboScale")), 84);
    boolean bar = false;
    for (int i = 0; i < frame.rects.size(); i++) {
      int[] r = (int[]) frame.rects.elementAt(i);
      // Looks for a rectangle of that width and 5 pixels high.
      bar |= r[2] == width && r[3] == 5;
    }
    assertTrue(bar);
  }
}
