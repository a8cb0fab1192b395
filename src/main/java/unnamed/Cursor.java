/*
 * Steps a sprite animation by accumulated time. update adds dt and divides the total by the
 * sprite's frame time from HudRenderer to get the frame, then wraps or stops at the sprite's frame
 * count. draw hands the current frame to HudRenderer.drawSprite.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A 2D sprite animation: it steps through the frames of a HudRenderer sprite, each shown for
 * the sprite's frame time, and draws the current one.
 */
public final class Cursor {
  /** The sprite that plays, or -1. */
  public int state = -1;
  /** The frame shown. */
  public int index;
  public boolean finished = true;
  private boolean loop;
  private int time;

  /** Starts sprite id, from its first frame with restart, looping or once. */
  public final void play(int id, boolean restart, boolean loop) {
    if (restart || state != id) {
      time = 0;
      index = 0;
    }
    state = id;
    this.loop = loop;
    finished = false;
  }

  public final void update(int dt) {
    if (finished || state < 0)
      return;
    time += dt;
    int frames = HudRenderer.frameCount(state);
    int frameTime = HudRenderer.frameTime(state);
    int frame = time / frameTime;
    if (frame >= frames) {
      if (loop) {
        // Wraps the time rather than the frame, so the time past the end carries over: with 8
        // frames of 100 ms, a time of 850 becomes 50, which is frame 0.
        time %= frames * frameTime;
        frame = time / frameTime;
      } else {
        frame = frames - 1;
        finished = true;
      }
    }
    index = frame;
  }

  public final void draw(Graphics g, int x, int y) {
    if (state >= 0)
      HudRenderer.drawSprite(g, state, index, x, y);
  }
}
