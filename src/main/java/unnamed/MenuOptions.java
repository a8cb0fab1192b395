/*
 * Holds a flag that is static and shared by every instance, plus per-instance music state. Sounds
 * and key resets are forwarded to the GameCanvas passed to the constructor.
 */
package unnamed;

/**
 * The player's options that the pause panel changes, and the menu state: active while a panel
 * takes the keys. toggled is the music option; a level is the sound the music plays.
 */
public final class MenuOptions {
  public static boolean active;
  public boolean toggled = true;
  private final GameCanvas canvas;
  /**
   * Stays -1 until setLevel or applyLevel is called.
   */
  private int level = -1;

  MenuOptions(GameCanvas canvas) {
    this.canvas = canvas;
  }

  /** Chooses the level the music plays next. */
  public final void setLevel(int level) {
    this.level = level;
  }

  /** Chooses the level and plays it at once while the music is on. */
  public final void applyLevel(int level) {
    setLevel(level);
    // With the music off the level is only stored, and a later setToggle(true) does not play it by
    // itself.
    if (toggled)
      canvas.playEffect(this.level);
  }

  public final void setToggle(boolean on) {
    toggled = on;
  }

  /** Drops the keys held now, so the key that opened a panel does not act in it. */
  public final void flush() {
    canvas.resetKeys();
  }
}
