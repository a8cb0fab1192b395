package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class TutorialTest extends RaceHarness {
  @Test
  public void theTutorialPlaysItsDialogueThenGivesHintsStepByStep() throws Exception {
    raceOfType(8);
    final RaceScene race = race();
    until(new Condition() {
      public boolean holds() throws Exception {
        return state() == 4;
      }
    }, 600);
    // The level's script set 4, slot 0: three lines, the first two spoken by speaker 40.
    short[][] lines = (short[][]) get(race, "scriptLines");
    assertEquals(3, lines.length);
    assertEquals(110, lines[0][1]);
    assertEquals(40, num(race, "currentKind"));
    // Fire turns the lines; after the last one the race starts with the first hint.
    until(new Condition() {
      public boolean holds() throws Exception {
        if (state() == 4) {
          press(Canvas.FIRE);
          frames(1);
          release(Canvas.FIRE);
        }
        return state() == 6;
      }
    }, 1500);
    assertEquals(1, num(race, "mode"));
    assertEquals(183, num(race, "messageId"));
    // Braking to a crawl is what the first step asks; the second hint follows.
    clearRoad();
    drive(60);
    press(Canvas.DOWN);
    until(new Condition() {
      public boolean holds() throws Exception {
        return num(race, "mode") == 2;
      }
    }, 300);
    release(Canvas.DOWN);
    until(new Condition() {
      public boolean holds() throws Exception {
        return num(race, "messageId") == 184;
      }
    }, 300);
  }
}
