/*
 * Plays the first race and checks driving from outside the car. It covers acceleration and
 * shifting without input, braking with DOWN, steering with LEFT and RIGHT, the heading following
 * the first corner, and dirt shown when the car runs wide.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.m3g.Node;
import org.junit.Test;

public class DrivingTest extends RaceHarness {
  @Test
  public void theCarSpeedsUpShiftsBrakesSteersAndTurnsWithTheTrack() throws Exception {
    raceOfType(0);
    toRacing();
    final RaceCar car = race().player;
    int startPos = car.trackPosition();
    frames(60);
    // It accelerates by itself and shifts up on the way.
    assertTrue(car.speed > 4 << 16);
    assertTrue(car.gear >= 1);
    int speed = car.speed;
    press(Canvas.DOWN);
    frames(10);
    release(Canvas.DOWN);
    assertTrue(car.speed < speed);
    // Left and right move the car across the road in opposite directions.
    int lateral = car.lateral;
    press(Canvas.LEFT);
    frames(8);
    release(Canvas.LEFT);
    int left = car.lateral - lateral;
    lateral = car.lateral;
    press(Canvas.RIGHT);
    frames(8);
    release(Canvas.RIGHT);
    int right = car.lateral - lateral;
    // Only the signs are compared: the two moves must be non-zero and go opposite ways.
    assertTrue(left != 0 && right != 0 && (left < 0) != (right < 0));
    // The heading follows the road: the first corner turns the car a quarter round.
    int heading = MathUtil.atan2(car.getDirectionX(), car.getDirectionZ());
    until(new Condition() {
      public boolean holds() {
        // 38 << 16 is track position 38.0.
        return car.trackPosition() > 38 << 16;
      }
    }, 400);
    int turned = Math.abs(MathUtil.angleDiff(heading, MathUtil.atan2(car.getDirectionX(), car.getDirectionZ())));
    // Taken as an absolute short-way difference, so the turn's direction does not matter. The
    // bounds 80000 to 125000 lie around a quarter turn of about 102944.
    assertTrue(turned > 80000 && turned < 125000);
    assertTrue(car.trackPosition() != startPos);
  }

  @Test
  public void runningWideAtSpeedThrowsDirtFromThatSide() throws Exception {
    raceOfType(0);
    toRacing();
    clearRoad();
    final RaceCar car = race().player;
    Node[] dirt = (Node[]) get(race(), "fxNodes");
    drive(60);
    // Neither dirt node draws while the car stays on the road.
    assertFalse(dirt[0].isRenderingEnabled() || dirt[1].isRenderingEnabled());
    press(Canvas.LEFT);
    until(new Condition() {
      public boolean holds() {
        return car.lateral < -72089 - 4096;
      }
    }, 200);
    frames(1);
    release(Canvas.LEFT);
    // Running wide to the left enables the first dirt node.
    assertTrue(dirt[0].isRenderingEnabled());
  }
}
