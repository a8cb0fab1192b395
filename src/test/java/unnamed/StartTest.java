/*
 * Checks that the MIDlet's first race loads its track, scene groups and car models, and that
 * starting the race puts the racers in the world. The second test swaps the canvas's resource
 * table for a short one that holds a missing image, runs the loading pass, and then restores both
 * the table and the entry count derived from it, whatever the outcome.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.World;
import org.junit.Test;

public class StartTest extends RaceHarness {
  @Test
  public void theMidletShowsTheCanvasAndTheRaceLoadsItsTrackCarsAndModels() throws Exception {
    raceOfType(0);
    RaceScene race = race();
    assertEquals(100, race.loadProgress);
    assertEquals(2, state());
    NavGrid track = race.track;
    // The shipped ring: 4 straights of 2 nodes and 4 corners of 3, closed, about 142 units round.
    assertEquals(20, track.pointCount);
    // The 20 nodes are 4 × 2 + 4 × 3, and the closed lap measures between 140 and 145 units.
    assertTrue(track.trackLength > 140 << 16 && track.trackLength < 145 << 16);
    World world = (World) get(race, "world");
    Group[] lanes = (Group[]) get(race, "groups");
    assertEquals(8, lanes.length);
    assertNotNull(get(race, "carRoot"));
    assertNotNull(((Node) get(race, "leftWheelNode")).find(10));
    // Fire starts the race: the player and the three opponents stand in the world.
    toRacing();
    RaceCar[] actors = (RaceCar[]) get(race, "actors");
    int racers = 0;
    for (int i = 0; i < actors.length; i++)
      if (actors[i].isActive() && actors[i].type == 3)
        racers++;
    assertEquals(3, racers);
    // The player's first node hangs directly from the world.
    assertSame(world, race.player.nodes[0].getParent());
  }

  @Test(timeout = 120000)
  public void aResourceOfTheLoadingPassThatFailsIsPassedOver() throws Exception {
    long[] table = GameCanvas.resourceTable;
    // A missing image joins the pass before the model groups.
    GameCanvas.resourceTable = new long[] {3, 64, 5, 64, 6, 64, 7, 64};
    set(canvas, "segmentCount", new Integer(4));
    Drivable.paths[3] = "/images/none.png";
    try {
      raceOfType(0);
    } finally {
      GameCanvas.resourceTable = table;
      set(canvas, "segmentCount", new Integer(table.length >> 1));
      Drivable.paths[3] = null;
    }
    // State 2 shows the race loaded and waiting even though one file was missing.
    assertEquals(2, state());
  }
}
