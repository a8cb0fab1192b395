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
    final int top = car.gearTopSpeed(car.gearCount - 1);
    driveUntil(new Condition() {
      public boolean holds() {
        return car.speed == top;
      }
    }, 600);
    int bar = num(race(), "boostCount");
    press(Canvas.UP);
    frames(1);
    release(Canvas.UP);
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
        return race.player.lateralSpeed == 0 && race.player.curvature() == 0;
      }
    }, 300);
    press(Canvas.FIRE);
    frames(1);
    release(Canvas.FIRE);
    assertTrue((Boolean) get(race, "finishing"));
    frames(5);
    press(Canvas.FIRE);
    frames(1);
    release(Canvas.FIRE);
    assertFalse((Boolean) get(race, "finishing"));
    // In a corner, sliding sideways at speed, fire starts a drift; it ends by itself on the
    // straight after.
    driveUntil(new Condition() {
      public boolean holds() {
        return race.player.curvature() != 0;
      }
    }, 400);
    press(Canvas.LEFT);
    frames(3);
    press(Canvas.FIRE);
    frames(1);
    release(Canvas.FIRE);
    release(Canvas.LEFT);
    assertTrue((Boolean) get(race, "dragging"));
    driveUntil(new Condition() {
      public boolean holds() throws Exception {
        return !(Boolean) get(race, "dragging");
      }
    }, 400);
  }
}
