/*
 * Drives races to check several things: lap counting and the lap banner, lap times and the best
 * result, and the standings order. It also checks the checkpoint count of a target level, and the
 * end of a race through the results rows and the saved result to a new race's loading.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class LapsTest extends RaceHarness {
  @Test
  public void crossingTheLineCountsLapsTimesThemAndRanksTheCars() throws Exception {
    raceOfType(0);
    toRacing();
    final RaceScene race = race();
    final RaceCar car = race.player;
    // The start is 1.0 before the line: the first crossing only starts lap 0.
    driveUntil(new Condition() {
      public boolean holds() {
        return car.lap == 0;
      }
    }, 200);
    // The first crossing shows no banner.
    assertEquals(0, num(race, "lapBannerTimer"));
    driveUntil(new Condition() {
      public boolean holds() {
        return car.lap == 1;
      }
    }, 2000);
    // The lap banner shows the lap's time, which is also the best lap so far.
    assertTrue(num(race, "lapBannerTimer") > 0);
    int lapTime = num(race, "lastLapTime");
    assertTrue(lapTime > 5000 && lapTime < 60000);
    assertEquals(lapTime, num(race, "bestResult"));
    assertTrue(car.driveTime < lapTime);
    // Standings: the car with standing 0 is ahead of every other on laps, then position.
    RaceCar[] field = (RaceCar[]) get(race, "standings");
    RaceCar leader = null;
    for (int i = 0; i < field.length; i++)
      if (field[i].standing == 0)
        leader = field[i];
    for (int i = 0; i < field.length; i++) {
      RaceCar other = field[i];
      // The leader must be ahead of every car or level with it. It compares with itself too, which
      // passes through the >= on position.
      assertTrue(leader.lap > other.lap || leader.lap == other.lap && leader.trackPosition() >= other.trackPosition());
    }
  }

  @Test
  public void aTargetLevelCountsItsPoliceAsCheckpoints() throws Exception {
    raceOfType(3);
    assertEquals(4, num(race(), "checkpointCount"));
  }

  @Test
  public void winningTheRaceShowsTheResultsSavesThemAndGoesOnToTheNextRace() throws Exception {
    raceOfType(0);
    toRacing();
    clearRoad();
    final RaceScene race = race();
    // Read before the race ends, because the canvas moves on to another race afterwards.
    final byte cup = canvas.selectedCup, track = canvas.selectedTrack;
    driveUntil(new Condition() {
      public boolean holds() throws Exception {
        return state() == 8;
      }
    }, 3000);
    assertTrue(race.player.isFinished());
    assertEquals(0, race.player.standing);
    // The results rows: the standing first, then the time and the best lap.
    int[][] rows = (int[][]) get(race, "menuEntries");
    assertEquals(153, rows[0][0]);
    assertEquals(1, rows[0][1]);
    assertTrue(GameCanvas.isTrackCompleted(cup, track));
    until(new Condition() {
      public boolean holds() throws Exception {
        // Waits until the current screen is a different object from the finished race.
        return screen() != race;
      }
    }, 600);
    // The race now current must not have started loading.
    assertEquals(0, race().loadProgress);
    // Leaving keeps the results page's values for the track: the best lap and the race time.
    assertEquals(num(race, "bestResult"), GameCanvas.getResult(cup, track)[0]);
    assertEquals(race.player.totalTime, GameCanvas.getResult(cup, track)[1]);
  }
}
