/*
 * Plays the tutorial race through the harness from its opening dialogue to the end, and reads the
 * race's state through fields named by string. Conditions made by mode and inState are polled by
 * until and driveUntil, each with a limit, while key presses stand in for the player. Each hint
 * step waits for the mode field to reach its number before the next input, so the steps must run
 * in order from 1 to 7.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class TutorialTest extends RaceHarness {
  /**
   * Holds once the race's mode field equals the given step; race() is read again on every check.
   */
  private static Condition mode(final int mode) {
    return new Condition() {
      public boolean holds() throws Exception {
        return num(race(), "mode") == mode;
      }
    };
  }

  /** Waits for the dialogue box to slide in, then turns its line with one press of fire. */
  private static void turnLine() throws Exception {
    until(new Condition() {
      public boolean holds() throws Exception {
        return num(race(), "transitionPhase") == 2;
      }
    }, 300);
    tap(Canvas.FIRE);
  }

  /** Closes the one-line dialogue a step opens, and the race goes on. */
  private static void closeDialogue() throws Exception {
    // State 7 is the open dialogue; waiting for state 6 afterwards makes sure the race runs again
    // before the caller sends more input.
    until(inState(7), 100);
    turnLine();
    until(inState(6), 300);
  }

  @Test
  public void theTutorialPlaysItsDialogueThenEachStepItsHintsAskForToTheEnd() throws Exception {
    raceOfType(8);
    final RaceScene race = race();
    // Read at the start so that, once the race screen has gone, isTrackCompleted can check the win
    // against them.
    final byte cup = canvas.selectedCup, track = canvas.selectedTrack;
    until(inState(4), 600);
    // The level's script set 4, slot 0: three lines, the first two spoken by speaker 40. Each
    // press of fire turns one line; after the last one the race starts with the first hint.
    short[][] lines = (short[][]) get(race, "scriptLines");
    assertEquals(3, lines.length);
    assertEquals(110, lines[0][1]);
    assertEquals(40, num(race, "currentKind"));
    // lineIndex must equal the loop count before each press, which shows that one fire press turns
    // exactly one line.
    for (int line = 0; line < 3; line++) {
      assertEquals(line, num(race, "lineIndex"));
      turnLine();
    }
    until(inState(6), 300);
    assertEquals(1, num(race, "mode"));
    assertEquals(183, num(race, "messageId"));
    // 1: braking to a crawl. 2: steering. 3: driving on until the road is clear.
    clearRoad();
    drive(60);
    // DOWN stays held until the hint moves to mode 2, however long the slowdown takes.
    press(Canvas.DOWN);
    until(mode(2), 300);
    release(Canvas.DOWN);
    press(Canvas.LEFT);
    frames(4);
    release(Canvas.LEFT);
    driveUntil(mode(3), 300);
    driveUntil(mode(4), 500);
    closeDialogue();
    // 4: a turbo on a straight, and off again.
    driveUntil(new Condition() {
      public boolean holds() {
        return race.player.lateralSpeed == 0 && race.player.curvature() == 0;
      }
    }, 400);
    tap(Canvas.FIRE);
    drive(20);
    tap(Canvas.FIRE);
    driveUntil(mode(5), 300);
    // 5: a drift held straight until it scores over 200, ended with fire.
    driveUntil(new Condition() {
      public boolean holds() {
        return race.player.curvature() == 0;
      }
    }, 400);
    startDrift(race);
    // The score is compared in whole units after a 12-bit shift: 823296 >> 12 is 201, the first
    // value that ends the loop; at most 100 leans are made.
    for (int i = 0; i < 100 && num(race, "driftScore") >> 12 <= 200; i++)
      lean(race, false);
    tap(Canvas.FIRE);
    driveUntil(mode(6), 300);
    // 6: the car that comes up from behind is let past and followed for its slipstream; then
    // it drops back and leaves.
    final RaceCar rival = (RaceCar) get(race, "subActor");
    // Every key is released at the top of each pass, so each frame starts with none held; the loop
    // ends when the rival goes inactive or after 1500 passes.
    for (int i = 0; i < 1500 && rival.isActive(); i++) {
      release(Canvas.LEFT);
      release(Canvas.RIGHT);
      release(Canvas.DOWN);
      // Beside it while it comes past, braking; behind it once it is ahead.
      boolean past = rival.distance > 1 << 16;
      int dl = rival.lateral - (past ? 0 : 45000) - race.player.lateral;
      // A dead band of 1 << 13 each way stops the steering from swinging back and forth: with the
      // rival at 50000 and the player at 0 before it is past, dl is 5000 and no key is pressed.
      if (dl > 1 << 13)
        press(Canvas.RIGHT);
      else if (dl < -(1 << 13))
        press(Canvas.LEFT);
      // Braking stops at or below 7 << 16, so the brake never takes the car down to a stop.
      if (!past && race.player.speed > 7 << 16)
        press(Canvas.DOWN);
      frames(1);
    }
    // Released so that no key stays held into the mode 7 dialogue.
    release(Canvas.DOWN);
    release(Canvas.LEFT);
    release(Canvas.RIGHT);
    until(mode(7), 10);
    closeDialogue();
    // 7: the nitro; when it runs out the tutorial ends won and its result is kept.
    tap(Canvas.UP);
    // State 8 ends the race; outcome 1 is the won result.
    driveUntil(inState(8), 900);
    assertEquals(1, num(race, "outcome"));
    assertTrue(GameCanvas.isTrackCompleted(cup, track));
    until(new Condition() {
      public boolean holds() throws Exception {
        return screen() != race;
      }
    }, 600);
  }
}
