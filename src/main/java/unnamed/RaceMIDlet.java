/*
 * Creates one GameCanvas on the first startApp and reuses it on every later start. It starts the
 * canvas each time the MIDlet becomes active and stops it on pause and destroy.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows GameCanvas and runs its loop while the MIDlet is active.
 */
public final class RaceMIDlet extends MIDlet {
  private GameCanvas canvas;

  protected void startApp() {
    if (canvas == null)
      canvas = new GameCanvas(Display.getDisplay(this));
    Display.getDisplay(this).setCurrent(canvas);
    canvas.start();
  }

  protected void pauseApp() {
    // Relies on startApp having run first, since canvas is not null-checked here.
    canvas.stop();
  }

  protected void destroyApp(boolean unconditional) {
    if (canvas != null)
      canvas.stop();
  }
}
