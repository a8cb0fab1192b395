/*
 * Each test loads the next race of one scene type through the shared harness, starts it and drives
 * it frame by frame, then reads the race's private fields by reflection to check how that race
 * ends. Most tests stop new traffic first, so only the racers and the rule decide the result. The
 * harness keeps one game for the whole run, so every test begins by asking for a fresh race rather
 * than by building one.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** The scene types 1, 2, 4 and 6 of the level list, each played to the end its rule gives. */
public class ModesTest extends RaceHarness {
  @Test
  public void aStandingsRaceShowsTheLevelCounterAndIsWonByTheLeader() throws Exception {
    raceOfType(1);
    toRacing();
    stopTraffic();
    RaceScene race = race();
    // The display flags are read after 90 steered frames and must be exactly 512 for this type.
    drive(90);
    assertEquals(512, num(race, "displayFlags"));
    // State 8 ends the race; 3000 frames of 33 ms each give it about 99 seconds of play.
    driveUntil(inState(8), 3000);
    assertEquals(1, num(race, "outcome"));
    assertEquals(0, race.player.standing);
    // Its results rows: the standing, the time and the score, with no best lap.
    int[][] rows = (int[][]) get(race, "menuEntries");
    // Only the first row's value is checked; the other rows are matched on their first entry
    // alone.
    assertArrayEquals(new int[] {153, 1}, rows[0]);
    assertEquals(154, rows[1][0]);
    assertEquals(166, rows[2][0]);
  }

  @Test
  public void anEliminationRaceRemovesTheLastCarEachLapAndThePlayerLosesWhenItIsLast() throws Exception {
    raceOfType(2);
    toRacing();
    stopTraffic();
    final RaceScene race = race();
    final RaceCar[] field = (RaceCar[]) get(race, "standings");
    final RaceCar[] last = new RaceCar[1];
    driveUntil(new Condition() {
      public boolean holds() throws Exception {
        // While three opponents still run, field[0] is remembered; on the frame the count falls
        // below three the condition returns before overwriting it, so last[0] is the car that held
        // standings[0] just before the removal.
        if (count(race, 3) == 3)
          last[0] = field[0];
        return count(race, 3) < 3;
      }
    }, 2000);
    // The removal came with the player's lap at 1, and it took an opponent rather than the player.
    assertEquals(1, race.player.lap);
    assertFalse(last[0].isActive());
    assertNotSame(race.player, last[0]);
    // Held back to the last place, the player is the one the next lap removes: the race is lost.
    press(Canvas.DOWN);
    // DOWN stays held until the race leaves the screen, so the player cannot climb back out of
    // last place.
    until(new Condition() {
      public boolean holds() throws Exception {
        return screen() != race;
      }
    }, 3000);
    release(Canvas.DOWN);
    assertEquals(2, num(race, "outcome"));
    // Two opponents are still active, so the lap that ended the race took no other racer, and the
    // player's standing is one above the field's last index.
    assertEquals(2, count(race, 3));
    assertEquals(field.length - 1 - 1, race.player.standing);
  }

  @Test
  public void smashedPropsScoreTheirTypesStepsAndTheGoalWinsAtTheFinish() throws Exception {
    raceOfType(4);
    toRacing();
    final RaceScene race = race();
    // Cup and track are taken before the race so that the track can be checked as completed
    // afterwards.
    final byte cup = canvas.selectedCup, track = canvas.selectedTrack;
    // No traffic in this type; alone on the road, the player steers into each prop it sees ahead.
    assertEquals(3, num(race, "flagBits"));
    clearRoad();
    final RaceCar[] actors = (RaceCar[]) get(race, "actors");
    // One flag per actor slot keeps a prop from scoring on every frame it spins; the flag is
    // cleared whenever the slot is inactive or not a prop, so a reused slot can score again.
    final boolean[] smashed = new boolean[actors.length];
    int steps = 0, count = 0;
    // The loop ends when the race leaves state 6, or after 3000 frames.
    for (int f = 0; f < 3000 && state() == 6; f++) {
      RaceCar prop = null;
      for (int i = 0; i < actors.length; i++) {
        RaceCar a = actors[i];
        if (!a.isActive() || !a.hasFlag(16)) {
          smashed[i] = false;
          continue;
        }
        if (a.isSpinning() && !smashed[i]) {
          smashed[i] = true;
          // Each newly spinning prop adds its type's score from the canvas, which is the same sum
          // the race must keep in smashPoints.
          steps += canvas.getScore(a.type);
          count++;
        }
        // The target is the nearest prop ahead that is still whole, within 12 units (12 << 16).
        if (!a.isSpinning() && a.distance > 0 && a.distance < 12 << 16 && (prop == null || a.distance < prop.distance))
          prop = a;
      }
      release(Canvas.LEFT);
      release(Canvas.RIGHT);
      // The dead zone is 1 << 13, an eighth of a unit: a target 32768 to the right of the player
      // holds RIGHT. With no prop the target lateral is 0, the middle of the road.
      int off = (prop != null ? prop.lateral : 0) - race.player.lateral;
      if (off > 1 << 13)
        press(Canvas.RIGHT);
      else if (off < -(1 << 13))
        press(Canvas.LEFT);
      frames(1);
    }
    assertTrue(count > 0);
    assertEquals(steps, num(race, "smashPoints"));
    assertEquals(count, num(race, "smashCount"));
    // The smash total must have reached the canvas's goal by the time the race stands in state 8
    // with outcome 1.
    assertTrue(steps >= canvas.getGoal());
    assertEquals(8, state());
    assertEquals(1, num(race, "outcome"));
    assertArrayEquals(new int[] {157, steps}, ((int[][]) get(race, "menuEntries"))[0]);
    assertTrue(GameCanvas.isTrackCompleted(cup, track));
    // The finished race must give way to another screen within 600 frames.
    until(new Condition() {
      public boolean holds() throws Exception {
        return screen() != race;
      }
    }, 600);
  }

  @Test
  public void aDuelIsWonFiftyAheadOfTheRivalAndLostFiftyBehind() throws Exception {
    // The first pass drives normally and must win; the second holds DOWN from the start and must
    // lose.
    for (int lose = 0; lose < 2; lose++) {
      raceOfType(6);
      toRacing();
      stopTraffic();
      final RaceScene race = race();
      // The lead is actors[1]'s distanceAhead, a signed value that is positive when the player
      // wins, as the first pass shows.
      final RaceCar rival = ((RaceCar[]) get(race, "actors"))[1];
      final int[] lead = new int[1];
      // Once its panel is in, the HUD shows the goal and, under it, the lead alone.
      driveUntil(new Condition() {
        public boolean holds() throws Exception {
          // The HUD is painted only once cameraShake has fallen to zero.
          return num(race, "cameraShake") == 0;
        }
      }, 300);
      java.util.Vector texts = HudTest.paintFrame().texts;
      assertTrue(texts.contains("50 " + (char) 247));
      // The lead is shown as MathUtil.mul with 71670, shifted down 16 bits; the same factor is
      // used below to judge the end.
      assertTrue(texts.contains((MathUtil.mul(rival.distanceAhead(), 71670) >> 16) + " " + (char) 247));
      if (lose == 1)
        press(Canvas.DOWN);
      driveUntil(new Condition() {
        public boolean holds() throws Exception {
          // The condition returns before recording, so lead[0] keeps the value from the last frame
          // on which the race was still running.
          if (screen() != race || state() != 6)
            return true;
          lead[0] = MathUtil.mul(rival.distanceAhead(), 71670);
          return false;
        }
      }, 3000);
      release(Canvas.DOWN);
      // The race ended the frame the lead, in the HUD's yards, passed 50 one way or the other.
      if (lose == 0) {
        assertEquals(8, num(race, "state"));
        assertEquals(1, num(race, "outcome"));
        // That last recorded frame comes one before the end, so the bound is 45 rather than 50,
        // leaving room for one frame's change in the lead.
        assertTrue(lead[0] > 45 << 16);
      } else {
        assertEquals(2, num(race, "outcome"));
        assertTrue(lead[0] < -(45 << 16));
      }
    }
  }
}
