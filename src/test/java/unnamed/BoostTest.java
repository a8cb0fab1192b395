/*
 * Drives the player's car to check the UP, FIRE and drift controls. UP pushes the car past its top
 * gear's speed and drains boostCount. FIRE on a straight toggles finishing, and FIRE while sliding
 * in a corner sets dragging. Leaning against a drift lets driftScore grow into powerupValue, while
 * leaning with it makes the drift fail and leaves pendingEvent at 3.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class BoostTest extends RaceHarness {
  @Test
  public void nitroLiftsTheTopSpeedAndDrainsTheBar() throws Exception {
    raceOfType(0);
    toRacing();
    clearRoad();
    final RaceCar car = race().player;
    // Gears are indexed from 0, so the last one is gearCount - 1.
    final int top = car.gearTopSpeed(car.gearCount - 1);
    driveUntil(new Condition() {
      public boolean holds() {
        return car.speed == top;
      }
    }, 600);
    // Read before the tap so the drain can be compared afterwards.
    int bar = num(race(), "boostCount");
    tap(Canvas.UP);
    // isStunned is expected to be true while the nitro runs, and the later wait ends when it turns
    // false again.
    assertTrue(car.isStunned());
    drive(40);
    assertTrue(car.speed > top);
    assertTrue(num(race(), "boostCount") < bar);
    // The nitro runs out by itself and the speed bleeds back under the top speed.
    until(new Condition() {
      public boolean holds() {
        return !car.isStunned();
      }
    }, 600);
  }

  @Test
  public void fireDriftsWhileSlidingAndTurbosOnAStraight() throws Exception {
    raceOfType(0);
    toRacing();
    clearRoad();
    drive(90);
    final RaceScene race = race();
    // On a straight with no sideways motion fire starts the turbo, and fire again ends it.
    driveUntil(new Condition() {
      public boolean holds() {
        // Both the sideways speed and the curvature must be exactly 0 before FIRE is tried.
        return race.player.lateralSpeed == 0 && race.player.curvature() == 0;
      }
    }, 300);
    tap(Canvas.FIRE);
    assertTrue((Boolean) get(race, "finishing"));
    frames(5);
    tap(Canvas.FIRE);
    assertFalse((Boolean) get(race, "finishing"));
    // In a corner, sliding sideways at speed, fire starts a drift; it ends by itself on the
    // straight after.
    startDrift(race);
    driveUntil(new Condition() {
      public boolean holds() throws Exception {
        return !(Boolean) get(race, "dragging");
      }
    }, 400);
  }

  @Test
  public void aDriftHeldStraightScoresAndOneThatFailsDropsItsScore() throws Exception {
    raceOfType(0);
    toRacing();
    clearRoad();
    final RaceScene race = race();
    startDrift(race);
    // The needle leans out; steering against it keeps the drift going while the score grows,
    // and fire ends it with a score that shows and boosts the car.
    for (int i = 0; i < 100 && num(race, "driftScore") >> 12 <= 200; i++)
      lean(race, false);
    tap(Canvas.FIRE);
    assertFalse((Boolean) get(race, "dragging"));
    assertTrue(num(race, "powerupValue") > 200);
    assertTrue(race.player.hasFlag(512));
    // On the next corner, steering with the lean takes the needle to its end: the drift fails
    // and the score falls away.
    driveUntil(new Condition() {
      // A straight is reached first so that the second drift begins in a later corner.
      public boolean holds() {
        return race.player.curvature() == 0;
      }
    }, 400);
    startDrift(race);
    // Leans with the drift until dragging is cleared, at most 100 times.
    for (int i = 0; i < 100 && (Boolean) get(race, "dragging"); i++)
      lean(race, true);
    assertEquals(3, num(race, "pendingEvent"));
  }
}
