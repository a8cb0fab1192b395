/*
 * Puts the player in contact with a car or object spawned ahead by type, then waits for the
 * result. Traffic reaches state 6 and stops, a police car knocked off raises targetsHit, a
 * roadside object spins the player and cuts its speed, and a police car just alongside gives a
 * positive sideImpulse.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class CollisionTest extends RaceHarness {
  @Test
  public void runningIntoTrafficStopsItAndHitsTheCar() throws Exception {
    raceOfType(0);
    toRacing();
    frames(60);
    final RaceCar player = race().player;
    // Spawned 3.0 ahead in the player's own lateral place, so it is in the car's path.
    final RaceCar traffic = spawnAhead(6, 3 << 16, player.lateral);
    until(new Condition() {
      public boolean holds() {
        return traffic.state == 6;
      }
    }, 200);
    // Hit traffic brakes hard to a stop.
    until(new Condition() {
      public boolean holds() {
        return traffic.speed == 0;
      }
    }, 200);
  }

  @Test
  public void policeRammedOftenEnoughAreKnockedOffAndCountAsTargets() throws Exception {
    raceOfType(3);
    toRacing();
    frames(30);
    final RaceScene race = race();
    final int before = num(race, "targetsHit");
    final RaceCar player = race.player;
    // The player is put just behind one police car of the track's spawns until it is knocked off;
    // the level's clock is kept from running out meanwhile.
    final RaceCar[] target = new RaceCar[1];
    until(new Condition() {
      public boolean holds() throws Exception {
        set(race, "timeLeft", new Integer(90000));
        if (target[0] == null)
          target[0] = first(race, 4);
        RaceCar police = target[0];
        // The player is moved only while the police car is not yet in state 6 and the player is
        // not spinning, and only when the gap is negative or over 3.0. It is then set 1.0 behind
        // the police car at the same lateral place.
        if (police != null && police.state != 6 && !player.isSpinning() && (police.distance < 0 || police.distance > 3 << 16)) {
          player.setTrackPosition(police.trackPosition() - (1 << 16));
          player.lateral = police.lateral;
        }
        return num(race, "targetsHit") > before;
      }
    }, 6000);
    // Exactly one more, since the wait stops at the first target hit.
    assertEquals(before + 1, num(race, "targetsHit"));
  }

  @Test
  public void aRoadsideObjectSpinsTheCarAndCutsItsSpeed() throws Exception {
    raceOfType(0);
    toRacing();
    frames(60);
    final RaceCar player = race().player;
    // Taken before the spawn, so the later drop is measured from the speed before contact.
    final int speed = player.speed;
    spawnAhead(11, 2 << 16, player.lateral);
    until(new Condition() {
      public boolean holds() {
        return player.isSpinning();
      }
    }, 200);
    assertTrue(player.speed < speed);
  }

  @Test
  public void aPoliceCarAlongsideBouncesThePlayerAway() throws Exception {
    raceOfType(0);
    toRacing();
    clearRoad();
    drive(60);
    final RaceScene race = race();
    RaceCar player = race.player;
    // Just ahead of the player, a little to its left: on contact the player is pushed right.
    set(race, "playerCollided", Boolean.FALSE);
    // The police car is 0.25 ahead and 30000 to the left of the player's lateral place.
    spawnAhead(4, 1 << 14, player.lateral - 30000);
    until(new Condition() {
      public boolean holds() throws Exception {
        return (Boolean) get(race, "playerCollided");
      }
    }, 10);
    assertTrue(num(race, "sideImpulse") > 0);
  }
}
