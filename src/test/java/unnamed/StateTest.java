/*
 * Checks race states and outcomes. One level of scene type 3 skips the countdown and ends either
 * by its clock or by its takedowns, and the private shouldSwap orders the standings by lap and
 * position.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class StateTest extends RaceHarness {
  @Test
  public void aTargetLevelSkipsTheCountdownAndEndsWhenItsTimeRunsOut() throws Exception {
    raceOfType(3);
    final boolean[] countdown = new boolean[1];
    until(new Condition() {
      public boolean holds() throws Exception {
        if (state() == 2) {
          tap(Canvas.FIRE);
        }
        // Any frame spent in state 5 is remembered, since a countdown would pass through that
        // state before racing.
        countdown[0] |= state() == 5;
        return state() == 6;
      }
    }, 600);
    assertFalse(countdown[0]);
    // The clock starts at the level's 90 seconds; with targets left when it runs out, the race
    // is lost and the next one of the list comes up.
    final RaceScene race = race();
    // The check allows up to 5000 below the level's 90 seconds.
    assertTrue(num(race, "timeLeft") > 85000);
    set(race, "timeLeft", new Integer(100));
    frames(5);
    assertEquals(2, num(race, "outcome"));
    until(new Condition() {
      public boolean holds() throws Exception {
        return screen() != race;
      }
    }, 100);
  }

  @Test
  public void aTargetLevelHitPastItsCountIsWonOnceTheHoldClears() throws Exception {
    raceOfType(3);
    toRacing();
    final RaceScene race = race();
    // One takedown more than the level needs, as one in the hold after the last target counts;
    // the level is won all the same and the next one of the list comes up.
    RaceCar police = first(race, 4);
    // i runs from 0 to checkpointCount inclusive, which makes one hit more than the count.
    for (int i = 0; i <= num(race, "checkpointCount"); i++)
      race.onTargetHit(police);
    until(inState(8), 600);
    assertEquals(1, num(race, "outcome"));
    until(new Condition() {
      public boolean holds() throws Exception {
        return screen() != race;
      }
    }, 600);
  }

  @Test
  public void standingsCountLapsFirstWhenTheLevelCountsLaps() throws Exception {
    raceOfType(0);
    RaceScene race = race();
    Method swap = RaceScene.class.getDeclaredMethod("shouldSwap", int.class, int.class, int.class, int.class);
    swap.setAccessible(true);
    // Laps counted (debug bit 1): a car a lap up is ahead whatever its position.
    assertEquals(1, num(race, "levelOptions") & 1);
    // Lap 2 at position 0 against lap 1 at position 50 swaps, because the lap is compared before
    // the position.
    assertTrue((Boolean) swap.invoke(race, 2, 0, 1, 50 << 16));
    // Reversed, the car a lap behind does not pass, whatever its position.
    assertFalse((Boolean) swap.invoke(race, 1, 50 << 16, 2, 0));
    assertTrue((Boolean) swap.invoke(race, 1, 50 << 16, 1, 10 << 16));
    // Equal laps and equal positions give no swap, so tied cars keep their order.
    assertFalse((Boolean) swap.invoke(race, 1, 10 << 16, 1, 10 << 16));
    // Without, position alone decides.
    set(race, "levelOptions", new Byte((byte) 0));
    // With laps not counted, position 0 against 50 decides, so there is no swap even though the
    // first car is a lap up.
    assertFalse((Boolean) swap.invoke(race, 2, 0, 1, 50 << 16));
  }
}
