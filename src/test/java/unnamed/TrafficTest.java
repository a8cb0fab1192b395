package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class TrafficTest extends RaceHarness {
  @Test
  public void opponentsTrafficAndPoliceSpawnDriveAndAreReleased() throws Exception {
    raceOfType(0);
    toRacing();
    final RaceScene race = race();
    assertEquals(3, count(race, 3));
    // Traffic comes in around the player while racing, and the counter follows it.
    final int[] seen = new int[2];
    driveUntil(new Condition() {
      public boolean holds() throws Exception {
        int traffic = count(race, 6) + count(race, 7);
        seen[0] = Math.max(seen[0], traffic);
        seen[1] = Math.max(seen[1], count(race, 4) + count(race, 5));
        return seen[0] > 0 && seen[1] > 0;
      }
    }, 1500);
    assertEquals(count(race, 6) + count(race, 7), num(race, "activeCount"));
    // The police car of the spawn list starts cruising; opponents move along the track.
    RaceCar[] actors = (RaceCar[]) get(race, "actors");
    RaceCar opponent = null;
    final RaceCar[] police = new RaceCar[1];
    for (int i = 0; i < actors.length; i++) {
      if (actors[i].isActive() && actors[i].type == 3)
        opponent = actors[i];
      if (actors[i].isActive() && actors[i].type == 4)
        police[0] = actors[i];
    }
    int from = opponent.trackPosition();
    drive(30);
    assertTrue(opponent.trackPosition() != from);
    // A police car held up by traffic ahead waits for it to move on.
    driveUntil(new Condition() {
      public boolean holds() {
        return police[0].speed > 0;
      }
    }, 300);
    // Traffic that falls far behind is released and leaves the counter.
    driveUntil(new Condition() {
      public boolean holds() throws Exception {
        return count(race, 6) + count(race, 7) < seen[0];
      }
    }, 1500);
    assertEquals(count(race, 6) + count(race, 7), num(race, "activeCount"));
  }
}
