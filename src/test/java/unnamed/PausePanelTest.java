/*
 * Opens the pause panel with the left soft key or with a touch, walks its rows and options by key
 * presses, and reads the race's phase and cursor by reflection. The assertions show phase 0 as
 * racing, 1 as the item list and 4 as the options page. While the panel is open the player's track
 * position must not change.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class PausePanelTest extends RaceHarness {
  /**
   * Press and release fall on separate frames, so the game sees each of them on its own step.
   */
  private static void hit(int gameAction) {
    press(gameAction);
    frames(1);
    release(gameAction);
    frames(1);
  }

  @Test
  public void theSoftKeyOpensThePanelWhoseListsAndOptionsWorkAndTheRaceWaits() throws Exception {
    raceOfType(0);
    toRacing();
    drive(30);
    RaceScene race = race();
    softKey(true);
    frames(1);
    assertEquals(1, num(race, "phase"));
    assertTrue(MenuOptions.active);
    assertArrayEquals(new short[] {6, 22, 25, 24, 7, 14}, (short[]) get(race, "itemIds"));
    // The race stands still while the panel is open.
    int pos = race.player.trackPosition();
    frames(20);
    assertEquals(pos, race.player.trackPosition());
    // Up wraps to the last row, down moves on; fire on row 1 opens the options.
    hit(Canvas.UP);
    assertEquals(5, num(race, "cursorY"));
    // From row 5, DOWN twice goes to row 0 and then to row 1.
    hit(Canvas.DOWN);
    hit(Canvas.DOWN);
    assertEquals(1, num(race, "cursorY"));
    hit(Canvas.FIRE);
    assertEquals(4, num(race, "phase"));
    // On the options page fire flips canvas.input.toggled; two rows further down, RIGHT flips the
    // sound setting.
    boolean music = canvas.input.toggled;
    hit(Canvas.FIRE);
    assertEquals(!music, canvas.input.toggled);
    hit(Canvas.DOWN);
    hit(Canvas.DOWN);
    boolean sound = GameCanvas.isSoundOn();
    hit(Canvas.RIGHT);
    assertEquals(!sound, GameCanvas.isSoundOn());
    // The left soft key goes back: to the item list, then out of the panel, and the race goes on.
    softKey(true);
    frames(1);
    assertEquals(1, num(race, "phase"));
    softKey(true);
    frames(1);
    assertEquals(0, num(race, "phase"));
    assertFalse(MenuOptions.active);
    drive(10);
    // Ten more frames must move the player again, so the race was only held while the panel was
    // open.
    assertTrue(race.player.trackPosition() != pos);
  }

  @Test
  public void aTouchOnTheSoftKeyBarActsAsTheSoftKey() throws Exception {
    raceOfType(0);
    toRacing();
    // The touch is two pixels in from the bottom-left corner, inside the soft key bar.
    canvas.pointerPressed(2, canvas.getHeight() - 2);
    frames(1);
    assertEquals(1, num(race(), "phase"));
  }
}
