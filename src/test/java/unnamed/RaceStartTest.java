/*
 * Follows a freshly loaded race from the first fire press through the intro in state 3 and the
 * countdown in state 5 to racing in state 6. The countdown cursor is sampled on every frame, and
 * each light index seen before the cursor finishes is marked, so the last check proves that all
 * three lights were shown.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class RaceStartTest extends RaceHarness {
  @Test
  public void fireStartsTheIntroThenTheCountdownLightsThenTheRace() throws Exception {
    raceOfType(0);
    tap(Canvas.FIRE);
    until(new Condition() {
      public boolean holds() throws Exception {
        return state() == 3;
      }
    }, 100);
    RaceScene race = race();
    // The intro is the scene's action animation, played on the background animator.
    AnimState intro = (AnimState) get(race, "cameraAnim");
    assertTrue(intro.isPlaying());
    assertEquals(num(race, "introState"), intro.animId);
    assertEquals(-1, race.player.lap);
    until(new Condition() {
      public boolean holds() throws Exception {
        return state() == 5;
      }
    }, 200);
    // The countdown shows the three lights in turn, then the race begins.
    final boolean[] lit = new boolean[3];
    final Cursor lights = (Cursor) get(race, "animator");
    until(new Condition() {
      public boolean holds() throws Exception {
        // Only an unfinished cursor's index is recorded, so a cursor that has run out cannot mark
        // a light.
        if (!lights.finished)
          lit[lights.index] = true;
        return state() == 6;
      }
    }, 300);
    assertTrue(lit[0] && lit[1] && lit[2]);
  }
}
