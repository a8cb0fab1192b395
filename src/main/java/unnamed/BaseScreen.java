/*
 * Declares the life cycle that GameCanvas drives on its current screen. Each frame step calls
 * handleInput with the gathered key bits and actions, then update with a capped delta, and paint
 * calls render. hideNotify and showNotify lead to onHide and onShow. onLeave comes just before the
 * canvas opens the next race, which it starts with restart.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;

/**
 * A screen that GameCanvas runs: it reads the keys, updates and renders once a frame, and is
 * told when it is covered, shown again and left.
 */
public abstract class BaseScreen {
  protected GameCanvas canvas;
  /** Percent of the screen's loading done; 100 once it is ready. */
  public int loadProgress;
  public int screenState;
  /** The colour the loading screen shows, if any. */
  protected Background background;

  protected BaseScreen(GameCanvas canvas) {
    this.canvas = canvas;
  }

  /** Starts the screen in the given state. */
  public abstract void restart(int state);

  /** Keys held or hit since the last frame, and the soft-key actions. */
  public abstract void handleInput(int keys, int actions);

  public abstract void update(int delta);

  public abstract void render(Graphics g);

  /** The screen was covered: it pauses. */
  public abstract void onHide();

  /** The screen is shown again. */
  public abstract void onShow();

  /** The screen is left for another. */
  public abstract void onLeave();
}
