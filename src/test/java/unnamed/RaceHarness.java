/*
 * Gives the game tests one shared emulator session and a set of frame-stepping helpers. The game's
 * own loop is stopped once at start; after that, every helper advances the game only through
 * frames, which steps 33 ms and paints into an offscreen image, so a test decides exactly when
 * time passes. Private fields and methods are reached by reflection through get, set, num and a
 * few getDeclaredMethod calls. The steering helpers release LEFT and RIGHT before pressing one, so
 * at most one of the two is ever held.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.BeforeClass;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts the MIDlet once in MicroEmulator's headless device and then runs the game frame by
 * frame on the test's thread, so each step is the same as a frame of the program.
 */
abstract class RaceHarness {
  /**
   * The field is static so the emulator starts only once per JVM: JUnit calls startGame for every
   * test class, and the null check returns at once after the first.
   */
  static GameCanvas canvas;
  /**
   * Graphics of an offscreen image the size of the canvas; paint draws into it on every frame.
   */
  private static Graphics frameGraphics;

  @BeforeClass
  public static void startGame() throws Exception {
    if (canvas != null)
      return;
    System.setProperty("java.awt.headless", "true");
    // The emulator runs with headless AWT and an in-memory record store, and loads the MIDlet with
    // the system class loader, so the tests see the same classes and statics as the game.
    org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "unnamed.RaceMIDlet"});
    // Waits up to 200 × 20 ms, four seconds, for the canvas to exist and to have its first screen.
    for (int i = 0; i < 200 && (GameCanvas.getInstance() == null || get(GameCanvas.getInstance(), "screen") == null); i++)
      Thread.sleep(20);
    canvas = GameCanvas.getInstance();
    // With the canvas's own loop stopped, the game advances only when frames is called.
    canvas.stop();
    frameGraphics = Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics();
  }

  static Object screen() throws Exception {
    return get(canvas, "screen");
  }

  static RaceScene race() throws Exception {
    return (RaceScene) screen();
  }

  static void frames(int n) {
    for (int i = 0; i < n; i++) {
      // Each frame is 33 ms of game time, about 30 frames a second.
      canvas.step(33);
      canvas.paint(frameGraphics);
    }
  }

  /** No traffic and no police to come; the cars on the road stay. */
  static void stopTraffic() throws Exception {
    set(race(), "maxActive", new Integer(0));
    GameCanvas.fillFlags((boolean[]) get(race(), "spawnDone"), true);
  }

  /** Leaves the player alone on the road: no other car, no traffic, no police to come. */
  static void clearRoad() throws Exception {
    stopTraffic();
    RaceCar[] actors = (RaceCar[]) get(race(), "actors");
    // Cars with flag 16 stay on the road, as does the player; ModesTest steers into these cars as
    // props.
    for (int i = 0; i < actors.length; i++)
      if (actors[i].isActive() && !actors[i].isPlayer() && !actors[i].hasFlag(16))
        actors[i].despawn();
  }

  /** Runs frames with the player steering back to the middle of the road, as a driver would. */
  static void drive(int n) throws Exception {
    for (int i = 0; i < n; i++)
      steerAndStep();
  }

  private static void steerAndStep() throws Exception {
    steer();
    frames(1);
  }

  /** Holds the key that brings the player back to the middle of the road. */
  static void steer() throws Exception {
    RaceCar car = race().player;
    release(Canvas.LEFT);
    release(Canvas.RIGHT);
    // Steering applies only in the racing state 6. The band is a quarter unit (1 << 14) on each
    // side of the middle: at lateral -20000 RIGHT is held, and at 10000 no key is held.
    if (car != null && state() == 6) {
      if (car.lateral < -(1 << 14))
        press(Canvas.RIGHT);
      else if (car.lateral > 1 << 14)
        press(Canvas.LEFT);
    }
  }

  /** As until, driving meanwhile. */
  static void driveUntil(Condition c, int max) throws Exception {
    for (int i = 0; i < max; i++) {
      // Both steering keys are let go once the condition holds, so neither stays pressed into
      // later steps.
      if (c.holds()) {
        release(Canvas.LEFT);
        release(Canvas.RIGHT);
        return;
      }
      steerAndStep();
    }
    // After max frames the condition is checked once more, and only then does the test fail.
    assertTrue("condition not reached in " + max + " frames", c.holds());
  }

  interface Condition {
    boolean holds() throws Exception;
  }

  static Condition inState(final int state) {
    return new Condition() {
      public boolean holds() throws Exception {
        return state() == state;
      }
    };
  }

  /** The active cars of the type in the race. */
  static int count(RaceScene race, int type) throws Exception {
    RaceCar[] actors = (RaceCar[]) get(race, "actors");
    int n = 0;
    for (int i = 0; i < actors.length; i++)
      if (actors[i].isActive() && actors[i].type == type)
        n++;
    return n;
  }

  /** The first active car of the type in the race, or null. */
  static RaceCar first(RaceScene race, int type) throws Exception {
    RaceCar[] actors = (RaceCar[]) get(race, "actors");
    for (int i = 0; i < actors.length; i++)
      if (actors[i].isActive() && actors[i].type == type)
        return actors[i];
    return null;
  }

  /** A car of the type, placed by the race as its spawns are, ahead of the player. */
  static RaceCar spawnAhead(int type, int ahead, int lateral) throws Exception {
    RaceScene race = race();
    Method acquire = RaceScene.class.getDeclaredMethod("acquireVehicle", int.class, int.class, int.class, int.class);
    acquire.setAccessible(true);
    // acquireVehicle is private, so it is called by reflection; wrapPos keeps the position on the
    // track, so a negative ahead places the car behind the player.
    return (RaceCar) acquire.invoke(race, type, -1, race.track.wrapPos(race.player.trackPosition() + ahead), lateral);
  }

  /** Runs frames until the condition holds; fails after max frames. */
  static void until(Condition c, int max) throws Exception {
    for (int i = 0; i < max; i++) {
      if (c.holds())
        return;
      frames(1);
    }
    assertTrue("condition not reached in " + max + " frames", c.holds());
  }

  static Object get(Object o, String name) throws Exception {
    // getDeclaredField sees only one class's own fields, so the search climbs the superclasses
    // until one of them declares the name.
    for (Class k = o.getClass(); k != null; k = k.getSuperclass()) {
      try {
        Field f = k.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
      } catch (NoSuchFieldException e) {
      }
    }
    throw new NoSuchFieldException(name);
  }

  static int num(Object o, String name) throws Exception {
    // Any boxed number works, so byte, short and int fields all read the same way.
    return ((Number) get(o, name)).intValue();
  }

  static void set(Object o, String name, Object value) throws Exception {
    for (Class k = o.getClass(); k != null; k = k.getSuperclass()) {
      try {
        Field f = k.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
        return;
      } catch (NoSuchFieldException e) {
      }
    }
    throw new NoSuchFieldException(name);
  }

  static int state() throws Exception {
    return num(race(), "state");
  }

  static void press(int gameAction) {
    // Key codes come from the canvas's own mapping of game actions.
    canvas.keyPressed(canvas.getKeyCode(gameAction));
  }

  static void release(int gameAction) {
    canvas.keyReleased(canvas.getKeyCode(gameAction));
  }

  /** A press as a finger makes it: the key held down for four frames. */
  static void tap(int gameAction) {
    press(gameAction);
    frames(4);
    release(gameAction);
  }

  static void softKey(boolean left) {
    // -6 and -7 are the raw codes used here for the left and right soft keys; only a press is
    // sent.
    canvas.keyPressed(left ? -6 : -7);
  }

  /** Starts a new race: the next one of the scene type in the level list, loaded. */
  static void raceOfType(int sceneType) throws Exception {
    Condition loaded = new Condition() {
      public boolean holds() throws Exception {
        return race().loadProgress == 100;
      }
    };
    do {
      // Each pass waits for the current race to load, asks for screen 0 again and runs one frame,
      // which brings up the next race of the list, until that race's type matches.
      until(loaded, 400);
      GameCanvas.setPendingScreen(0, 0);
      frames(1);
    } while (canvas.getLevelType() != sceneType);
    until(loaded, 400);
  }

  /** From the loaded race to the racing state 6: fire starts it, then intro and countdown run. */
  static void toRacing() throws Exception {
    until(new Condition() {
      public boolean holds() throws Exception {
        // States 2, 4 and 7 wait for fire; each tap holds it for four frames, so the 2000 checks
        // can span more than 2000 frames.
        if (state() == 2 || state() == 4 || state() == 7) {
          tap(Canvas.FIRE);
        }
        return state() == 6;
      }
    }, 2000);
  }

  /** One frame holding the key that steers with the drift's lean, or against it. */
  static void lean(RaceScene race, boolean with) throws Exception {
    release(Canvas.LEFT);
    release(Canvas.RIGHT);
    // The expression parses as (reverseAngle > 0) == with: with a positive reverseAngle, leaning
    // with it holds RIGHT and leaning against it holds LEFT.
    press(num(race, "reverseAngle") > 0 == with ? Canvas.RIGHT : Canvas.LEFT);
    frames(1);
  }

  static void startDrift(final RaceScene race) throws Exception {
    driveUntil(new Condition() {
      public boolean holds() {
        // A drift is started only on a curve and above 4 units of speed.
        return race.player.curvature() != 0 && race.player.speed > 4 << 16;
      }
    }, 400);
    // LEFT is held for three frames and through fire's four-frame tap, then let go; the race's
    // dragging flag must be set after that.
    press(Canvas.LEFT);
    frames(3);
    tap(Canvas.FIRE);
    release(Canvas.LEFT);
    assertTrue((Boolean) get(race, "dragging"));
  }
}
