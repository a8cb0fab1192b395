/*
 * Drives real races to watch the cars other than the player: opponents of type 3, police of types
 * 4 and 5, traffic of types 6 and 7, and type 8 cars placed with spawnAhead. The first test
 * follows spawning and release within one race and checks that the race's activeCount matches the
 * active traffic. The other tests each set up a single situation and call private RaceCar methods
 * by reflection to check the blocker choice, the passing side and braking.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import org.junit.Test;

public class TrafficTest extends RaceHarness {
  @Test
  public void opponentsTrafficAndPoliceSpawnDriveAndAreReleased() throws Exception {
    raceOfType(0);
    toRacing();
    final RaceScene race = race();
    assertEquals(3, count(race, 3));
    // Traffic comes in around the player while racing, and the counter follows it.
    final RaceCar[] actors = (RaceCar[]) get(race, "actors");
    final RaceCar[] traffic = new RaceCar[1];
    final int[] seen = new int[1];
    driveUntil(new Condition() {
      public boolean holds() throws Exception {
        // Only the first traffic car seen is kept, so the later release check follows that one
        // car.
        for (int i = 0; i < actors.length && traffic[0] == null; i++)
          if (actors[i].isActive() && (actors[i].type == 6 || actors[i].type == 7))
            traffic[0] = actors[i];
        // Police cars may come and go, so the largest number seen at once is kept rather than the
        // current count.
        seen[0] = Math.max(seen[0], count(race, 4) + count(race, 5));
        return traffic[0] != null && seen[0] > 0;
      }
    }, 1500);
    // activeCount must equal the number of active cars of types 6 and 7.
    assertEquals(count(race, 6) + count(race, 7), num(race, "activeCount"));
    // The police car of the spawn list starts cruising; opponents move along the track.
    RaceCar opponent = first(race, 3);
    final RaceCar police = first(race, 4);
    int from = opponent.trackPosition();
    drive(30);
    assertTrue(opponent.trackPosition() != from);
    // A police car held up by traffic ahead waits for it to move on.
    driveUntil(new Condition() {
      public boolean holds() {
        return police.speed > 0;
      }
    }, 300);
    // Traffic that falls far behind is released and leaves the counter (its slot may be taken
    // again at once, with the time since its spawn started anew).
    final int[] life = new int[1];
    driveUntil(new Condition() {
      public boolean holds() throws Exception {
        // A lifeTime below its last value means the slot was released and taken again between two
        // frames.
        int now = num(traffic[0], "lifeTime");
        boolean released = !traffic[0].isActive() || now < life[0];
        life[0] = now;
        return released;
      }
    }, 1500);
    assertEquals(count(race, 6) + count(race, 7), num(race, "activeCount"));
  }

  @Test
  public void trafficTakesOnlyOtherTrafficAheadAsTheCarToPass() throws Exception {
    raceOfType(0);
    toRacing();
    clearRoad();
    drive(30);
    RaceCar player = race().player;
    // A parked car just behind the player and beside its lane: the player is not traffic to pass.
    RaceCar traffic = spawnAhead(8, -(1 << 16), player.lateral - 45000);
    frames(1);
    assertNull(traffic.blockerA);
    // This car is two units ahead of the player in the parked car's lane, three units ahead of it,
    // and it is traffic, so it becomes the blocker.
    RaceCar ahead = spawnAhead(8, 2 << 16, traffic.lateral);
    frames(1);
    assertSame(ahead, traffic.blockerA);
  }

  @Test
  public void anOpponentBehindACarInTheMiddleKeepsTheSideItChoseToPassOn() throws Exception {
    raceOfType(0);
    toRacing();
    stopTraffic();
    RaceCar opponent = first(race(), 3);
    opponent.lateral = 19661;
    // The car ahead is too wide to pass within the road on either side.
    int ahead = opponent.trackPosition() - race().player.trackPosition() + 163840;
    RaceCar blocker = spawnAhead(8, ahead, 0);
    // The blocker is set directly rather than waiting for the race to find it.
    opponent.setBlockerA(blocker);
    Method choose = RaceCar.class.getDeclaredMethod("choosePassLateral");
    choose.setAccessible(true);
    // The side chosen on the first call is read, and a second call must leave it unchanged.
    choose.invoke(opponent);
    int side = num(opponent, "passSide");
    choose.invoke(opponent);
    assertEquals(side, num(opponent, "passSide"));
  }

  @Test
  public void anOpponentThatBrakesLosesSpeedAtOnce() throws Exception {
    raceOfType(0);
    toRacing();
    RaceCar opponent = first(race(), 3);
    opponent.speed = 6 << 16;
    opponent.setBraking(true);
    Method step = RaceCar.class.getDeclaredMethod("updateSpeed", int.class);
    step.setAccessible(true);
    // A step is 33 ms, so a brake of 12.0 a second takes about 0.4 unit off, more than the quarter
    // unit (1 << 14) checked below.
    step.invoke(opponent, 33);
    // Its brake starts at 12.0 a second: a frame takes more than a quarter unit off.
    assertTrue(opponent.speed < (6 << 16) - (1 << 14));
  }
}
