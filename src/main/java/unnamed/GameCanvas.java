/*
 * Runs a loop of about 30 frames a second on its own thread. Each pass calls step, which gives the
 * screen the key bits gathered by the event callbacks, updates the screen and the fade, and on a
 * pending request saves the result, moves to the next level and opens a new RaceScene. repaint
 * then draws the screen with the fade over it. The constructor reads every data table from text
 * resources and selects level 0; that level's row and car row feed the many getters the race
 * calls. The static methods reach the single instance set in the constructor, so none of them
 * works before a GameCanvas exists.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas: it runs the frame loop, turns key and pointer events into the key state
 * the screen reads, holds the race's shared services (resources, animations, options, 3D) and
 * the game's data tables, and plays the level list race after race.
 */
public final class GameCanvas extends Canvas implements Runnable {
  // Key bits: the number keys 0 to 9, then *, #, and the game actions.
  static final int KEY_STAR = 1 << 10;
  static final int KEY_POUND = 1 << 11;
  static final int KEY_FIRE = 1 << 12;
  static final int KEY_UP = 1 << 13;
  static final int KEY_DOWN = 1 << 14;
  static final int KEY_LEFT = 1 << 15;
  static final int KEY_RIGHT = 1 << 16;
  /**
   * Bits 17 and 18 are not assigned. KEY_BACK is the bit the clear key sets.
   */
  static final int KEY_BACK = 1 << 19;
  /**
   * Raw key codes that keyPressed and keyBit check before any game-action lookup; the soft keys
   * send actions rather than key bits.
   */
  private static final int SOFT_LEFT = -6;
  private static final int SOFT_RIGHT = -7;
  private static final int CLEAR = -8;

  /**
   * Set by the constructor; every static accessor works on the GameCanvas made most recently.
   */
  private static GameCanvas instance;

  private final Display display;
  private Thread thread;
  /**
   * Written by start and stop and read by the loop thread, hence volatile; clearing it ends run
   * after the current frame.
   */
  private volatile boolean running;
  /**
   * The start time of the previous step, so each delta is the wall time between steps; resetTiming
   * sets it to now so that a pause does not arrive as one huge delta.
   */
  private long lastFrame;
  /**
   * advanceClock adds to it and resetTiming sets it back to zero.
   */
  private long clock;
  private boolean paused;
  private BaseScreen screen;

  public final ResourceLoader loader = new ResourceLoader();
  /**
   * The animation table is read once here, so every AnimState the factory makes reads the same
   * keys.
   */
  public final EffectFactory hud = new EffectFactory(readTable("/data/anims.txt"));
  /**
   * Field initializers run before the constructor body, so MenuOptions receives this canvas before
   * instance is set.
   */
  public final MenuOptions input = new MenuOptions(this);
  public final Graphics3D graphics3D = Graphics3D.getInstance();

  // Key state: held now, hit since the screen last read the keys, and the soft-key actions.
  private int heldKeys;
  /**
   * Kept apart from heldKeys so that a key pressed and released within one frame still reaches the
   * screen once.
   */
  private int hitKeys;
  // The keys hit since the frame before, which keyHit acts on: a held key acts once a press.
  static int newKeys;
  /**
   * The OR of the soft-key actions sent since the last step; cleared once they are handed to the
   * screen.
   */
  private int actions;
  /**
   * Static so that keyPressed, which sends these actions, and paintOverlay, which labels them, use
   * the same values.
   */
  private static int leftAction;
  private static int rightAction;
  public static boolean pendingAction;

  public GameCanvas(Display display) {
    this.display = display;
    instance = this;
    setFullScreenMode(true);
    levels = readTable("/data/levels.txt");
    cars = readTable("/data/cars.txt");
    blocks = readTable("/data/blocks.txt");
    spawnTypes = readTable("/data/spawns.txt");
    texts = readLines("/data/text.txt");
    int[][] res = readTable("/data/resources.txt");
    // Row 0 holds the type of each resource id and row 1 the loading pass, widened to long;
    // resources.txt must hold both rows.
    resourceTypes = res[0];
    resourceTable = new long[res[1].length];
    for (int i = 0; i < resourceTable.length; i++)
      resourceTable[i] = res[1][i];
    // Half the pass length: 10 values hold 5 pairs, and an odd last value is not counted.
    segmentCount = resourceTable.length >> 1;
    int[][] panels = readTable("/data/panels.txt");
    // panels.txt must hold at least eight rows; each value is cut to a short, so values outside
    // the short range wrap.
    soundFlags = shorts(panels[0]);
    slotIcons = shorts(panels[1]);
    slotLabels = shorts(panels[2]);
    slotFlags = shorts(panels[3]);
    slotCounts = shorts(panels[4]);
    slotOrder = shorts(panels[5]);
    slotBonus = shorts(panels[6]);
    slotExtra = shorts(panels[7]);
    // Stored results load before the first level is selected, so isLoadComplete sees the saved
    // track flags from the start.
    readResults();
    // Comes last because it indexes levels and cars; levels.txt must hold at least one row, and
    // every car id it names must exist in cars.txt.
    selectLevel(0);
  }

  public static GameCanvas getInstance() {
    return instance;
  }

  // === Frame loop and screens ===

  /** Starts the loop on a thread of its own; the first call also opens the first race. */
  public final void start() {
    // The first race is made before the thread starts, so the loop begins with a screen to step.
    if (screen == null)
      openRace();
    // A second start while the loop runs keeps the existing thread.
    if (running)
      return;
    running = true;
    // Timing is reset so the first delta covers only the time since start.
    resetTiming();
    thread = new Thread(this);
    thread.start();
  }

  public final void stop() {
    running = false;
    Thread t = thread;
    thread = null;
    // join waits for the loop to finish its current frame. It is skipped when stop runs on the
    // loop thread itself, since that thread would then wait on itself.
    if (t != null && t != Thread.currentThread()) {
      try {
        t.join();
      } catch (InterruptedException e) {
      }
    }
  }

  public final void run() {
    while (running) {
      long start = System.currentTimeMillis();
      // The delta spans from the start of the previous step to the start of this one, so painting
      // and sleeping count toward it.
      step((int) (start - lastFrame));
      lastFrame = start;
      repaint();
      // Blocks until paint has run, so the next step does not change state while the frame is
      // being drawn.
      serviceRepaints();
      long spent = System.currentTimeMillis() - start;
      // Aims at 33 ms a frame: a 20 ms frame sleeps 13 ms, and a frame longer than 33 ms goes on
      // to the next one at once.
      if (spent < 33) {
        try {
          Thread.sleep(33 - spent);
        } catch (InterruptedException e) {
        }
      }
    }
  }

  /**
   * One frame of game time: the screen reads the keys, then updates, and fades move on. A frame
   * while loading is capped, so a slow loading step does not come back as one long frame.
   */
  final void step(int delta) {
    // The paused cap comes first, then every delta is held within 0 to 250. A 900 ms stall counts
    // as 250, or as 100 while paused, and a clock that goes back gives 0.
    if (paused)
      delta = Math.min(delta, 100);
    delta = Math.max(0, Math.min(delta, 250));
    // The screen is read once, so the screen that is updated is the same one that onLeave is later
    // called on.
    BaseScreen s = screen;
    // While MenuOptions is active only fresh presses count, so a held key does not repeat through
    // a menu; in play, held keys count too.
    int keys = MenuOptions.active ? hitKeys : heldKeys | hitKeys;
    int act = actions;
    // Taken before hitKeys is cleared, so it holds exactly this frame's presses.
    newKeys = hitKeys;
    hitKeys = 0;
    actions = 0;
    s.handleInput(keys, act);
    s.update(delta);
    updateFade(delta);
    // The switch waits until the screen and the fade have been updated. The result is saved before
    // onLeave, then the level advances and a fresh race opens.
    if (pendingScreen) {
      pendingScreen = false;
      savePendingResult();
      s.onLeave();
      nextLevel();
      openRace();
    }
  }

  private void openRace() {
    RaceScene race = new RaceScene(this);
    // screen is set before restart, so the new race is already current while it starts.
    screen = race;
    race.restart(0);
  }

  protected final void paint(Graphics g) {
    // The static text helpers draw with this Graphics.
    current = g;
    // The clip is reset to the whole canvas so that a clip left by the last frame does not narrow
    // this one.
    g.setClip(0, 0, getWidth(), getHeight());
    if (screen != null)
      screen.render(g);
    // The fade is painted last so it covers everything the screen drew.
    paintFade(g);
  }

  protected final void hideNotify() {
    if (screen != null)
      screen.onHide();
  }

  protected final void showNotify() {
    // Timing is reset first so that the time the canvas was hidden does not count as one long
    // frame.
    resetTiming();
    if (screen != null)
      screen.onShow();
  }

  // === Keys ===

  private int keyBit(int keyCode) {
    // The number keys take bits 0 to 9: KEY_NUM3 gives 1 << 3 = 8.
    if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
      return 1 << (keyCode - KEY_NUM0);
    if (keyCode == KEY_STAR)
      return GameCanvas.KEY_STAR;
    if (keyCode == KEY_POUND)
      return GameCanvas.KEY_POUND;
    if (keyCode == CLEAR)
      return KEY_BACK;
    int action = 0;
    // getGameAction throws for a code that is not a valid key, and such a code is left with no
    // bit.
    try {
      action = getGameAction(keyCode);
    } catch (IllegalArgumentException e) {
    }
    switch (action) {
      case FIRE:
        return KEY_FIRE;
      case UP:
        return KEY_UP;
      case DOWN:
        return KEY_DOWN;
      case LEFT:
        return KEY_LEFT;
      case RIGHT:
        return KEY_RIGHT;
      default:
        // A key with no game action gives 0, so pressing it changes no state.
        return 0;
    }
  }

  protected final void keyPressed(int keyCode) {
    // A soft key sends its action instead of a key bit, so it never shows as held.
    if (keyCode == SOFT_LEFT) {
      actions |= leftAction;
      return;
    }
    if (keyCode == SOFT_RIGHT) {
      actions |= rightAction;
      return;
    }
    int bit = keyBit(keyCode);
    // A press sets both the held and the hit bit; a release clears only the held bit, so the press
    // still reaches the next step.
    heldKeys |= bit;
    hitKeys |= bit;
  }

  protected final void keyReleased(int keyCode) {
    heldKeys &= ~keyBit(keyCode);
  }

  /** A touch on the soft-key bar acts as that soft key; anywhere else it is fire. */
  protected final void pointerPressed(int x, int y) {
    // The bottom 20 pixels act as the soft-key bar, split at half the width: on a 240 pixel wide
    // screen, x 100 is the left soft key and x 150 the right.
    if (y >= getHeight() - 20)
      keyPressed(x < getWidth() >> 1 ? SOFT_LEFT : SOFT_RIGHT);
    else
      keyPressed(getKeyCode(FIRE));
  }

  protected final void pointerReleased(int x, int y) {
    // Releases in the bar are ignored, since the soft keys set no held bit.
    if (y < getHeight() - 20)
      keyReleased(getKeyCode(FIRE));
  }

  public final boolean isPressed(int key) {
    // key is a bit index, not a mask: isPressed(13) tests KEY_UP.
    return ((heldKeys | hitKeys) & (1 << key)) != 0;
  }

  public final void clearPressed(int key) {
    heldKeys &= ~(1 << key);
    hitKeys &= ~(1 << key);
  }

  /** Drops the keys of the mask, so a held key acts once. */
  public static void clearFlags(int mask) {
    // Unlike clearPressed, this takes a mask of bits rather than a bit index.
    instance.heldKeys &= ~mask;
    instance.hitKeys &= ~mask;
  }

  public final void notifyKeyDown(int key) {
    // Sets only the held bit, so a key set this way counts while held but never as a fresh press
    // for keyHit.
    heldKeys |= 1 << key;
  }

  public final void notifyKeyUp(int key) {
    heldKeys &= ~(1 << key);
  }

  public final void notifyAllKeysUp() {
    heldKeys = 0;
  }

  public final void resetKeys() {
    // Drops every held key, every pending press and every pending action.
    heldKeys = 0;
    hitKeys = 0;
    actions = 0;
  }

  /** The soft keys' actions: what the left and the right soft key send. */
  public static void setSoftKeys(int left, int right) {
    // A zero action sends nothing when its soft key is pressed, and paintOverlay draws no label
    // for it.
    leftAction = left;
    rightAction = right;
  }

  // === Timing, fades, sound and vibration ===

  public static void resetTiming() {
    instance.lastFrame = System.currentTimeMillis();
    instance.clock = 0;
  }

  public static void advanceClock(long delta) {
    instance.clock += delta;
  }

  /** While paused (a screen loading), frames are capped so the first frame after is short. */
  public final void setPaused(boolean paused) {
    this.paused = paused;
  }

  /**
   * A full fade from 0 to 255 takes about 400 ms of game time.
   */
  private static final int FADE_TIME = 400;
  private int fade;
  private int fadeTarget;
  private int fadeColor;

  private void updateFade(int delta) {
    // The + 1 keeps a fade moving when the delta is 0 or tiny. At a delta of 33 the step is 255 *
    // 33 / 400 + 1 = 22, so a full fade takes 12 frames.
    int step = 255 * delta / FADE_TIME + 1;
    if (fade < fadeTarget)
      fade = Math.min(fadeTarget, fade + step);
    else if (fade > fadeTarget)
      fade = Math.max(fadeTarget, fade - step);
  }

  /** Fades in from black. */
  public static void setFadeBlack() {
    instance.fadeColor = 0x000000;
    // Starts fully covered and clears toward 0.
    instance.fade = 255;
    instance.fadeTarget = 0;
  }

  /** Fades out to white. */
  public static void setFadeWhite() {
    instance.fadeColor = 0xFFFFFF;
    // fade is left where it is, so a fade to white starts from whatever cover remains.
    instance.fadeTarget = 255;
  }

  /** True once a fade out has covered the screen. */
  public static boolean isFading() {
    // True only once the target is full cover and has been reached; a fade in from black reads
    // false throughout.
    return instance.fadeTarget == 255 && instance.fade == 255;
  }

  public final boolean isFadeActive() {
    return fade != fadeTarget;
  }

  private void paintFade(Graphics g) {
    if (fade == 0)
      return;
    int w = getWidth(), h = getHeight();
    int[] row = new int[w];
    // fade is the alpha byte: 128 over white gives 0x80FFFFFF, which covers the screen by half.
    int argb = fade << 24 | fadeColor;
    for (int i = 0; i < w; i++)
      row[i] = argb;
    // The clip is reset because the screen's render may have narrowed it.
    g.setClip(0, 0, w, h);
    // Drawn one row at a time from a single row buffer, so the buffer holds one screen width of
    // pixels instead of the whole screen.
    for (int y = 0; y < h; y++)
      g.drawRGB(row, 0, w, 0, y, w, 1, true);
  }

  private static boolean soundOn = true;
  private static boolean vibrationOn = true;
  /**
   * All bits are set, so every effect may play until loadSounds narrows the mask.
   */
  private static long soundMask = -1L;

  public static boolean isSoundOn() {
    return soundOn;
  }

  public static void setSoundOn(boolean on) {
    soundOn = on;
  }

  public static boolean isVibrationEnabled() {
    return vibrationOn;
  }

  public static void setVibrationEnabled(boolean on) {
    vibrationOn = on;
  }

  /** Chooses the effects that may play: bit n for effect n. */
  public static void loadSounds(long mask) {
    soundMask = mask;
  }

  /** Plays effect id as a short tone, while sound is on and the effect is loaded. */
  public final void playEffect(int id) {
    playEffect(0, id);
  }

  public static void playEffect(int channel, int id) {
    // Ids outside 0 to 63 are dropped before the shift, since a long shift uses only the low six
    // bits of id.
    if (!soundOn || id < 0 || id > 63 || (soundMask & 1L << id) == 0)
      return;
    try {
      // The note is 60 + id % 24, two octaves up from middle C, played for 80 ms at volume 60:
      // effect 30 plays note 66.
      Manager.playTone(60 + id % 24, 80, 60);
    } catch (Throwable e) {
      // A host without a tone generator plays nothing.
    }
  }

  public final void vibrate(int ms) {
    if (vibrationOn)
      display.vibrate(ms);
  }

  // === Random numbers ===

  private static final Random RANDOM = new Random();

  /** A whole number from min to max, both included. */
  public final int randomInt(int min, int max) {
    // An empty or inverted range gives min.
    if (max <= min)
      return min;
    // nextInt can be negative, so the mask makes it 0 to 2^31 - 1 before the modulo. The span is
    // computed in long, so the full int range cannot overflow. For example, randomInt(3, 5) takes
    // the value modulo 3 and adds 3.
    return min + (int) ((RANDOM.nextInt() & 0x7FFFFFFFL) % ((long) max - min + 1));
  }

  public final int randomPercent() {
    return randomInt(0, 99);
  }

  // === Array helpers ===

  public static void fill(byte[] a, byte value) {
    for (int i = 0; i < a.length; i++)
      a[i] = value;
  }

  public static void fill(short[] a, int value) {
    // Each value is cast to short, so only its low 16 bits are kept.
    for (int i = 0; i < a.length; i++)
      a[i] = (short) value;
  }

  public static void fillArray(int[] a, int value) {
    for (int i = 0; i < a.length; i++)
      a[i] = value;
  }

  public static void fillFlags(boolean[] a, boolean value) {
    for (int i = 0; i < a.length; i++)
      a[i] = value;
  }

  /** Sets x, y and z of a vector. */
  public static void setVector(int[] v, int value) {
    v[0] = value;
    v[1] = value;
    v[2] = value;
  }

  public static int findKey(int key, short[] a) {
    return findKeyFrom(key, a, (byte) 0);
  }

  /** The first index from start on that holds key, or -1. */
  public static int findKeyFrom(int key, short[] a, byte start) {
    // start is a byte, so only starts up to 127 can be given, and a negative start reads from 0.
    for (int i = Math.max(0, (int) start); i < a.length; i++)
      if (a[i] == key)
        return i;
    return -1;
  }

  /** The first slot whose type bits (the low 3) are type. */
  public static int findFlagged(int type, byte[] flags) {
    // Searches from slot 0.
    return findFlaggedFrom(type, flags, 0);
  }

  public static int findFlaggedFrom(int type, byte[] flags, int start) {
    for (int i = Math.max(0, start); i < flags.length; i++)
      if ((flags[i] & 7) == type)
        return i;
    return -1;
  }

  public static int findByteIndex(int value, byte[] a) {
    return findByteFrom(value, a, 0);
  }

  public static int findByteFrom(int value, byte[] a, int start) {
    for (int i = Math.max(0, start); i < a.length; i++)
      if (a[i] == value)
        return i;
    return -1;
  }

  public static int countBytes(int value, byte[] a) {
    int n = 0;
    // Bytes are compared after sign extension, so value must be given as -128 to 127: a byte 0xFF
    // matches -1, not 255.
    for (int i = 0; i < a.length; i++)
      if (a[i] == value)
        n++;
    return n;
  }

  /** Lets the VM take back what released cache slots held. */
  public static void compact() {
    // Only asks the VM to collect garbage; how much is freed, and when, is up to the VM.
    System.gc();
  }

  // === Data files ===

  /**
   * Reads a table: one row a line of whole numbers (decimal, or hex after 0x), separated by
   * blanks; a line starting with # is a comment. A missing file is an empty table.
   */
  public static int[][] readTable(String path) {
    String[] lines = readLines(path);
    Vector rows = new Vector();
    for (int i = 0; i < lines.length; i++) {
      String line = lines[i].trim();
      // Blank lines and # lines make no row, so row numbers count data lines only.
      if (line.length() == 0 || line.charAt(0) == '#')
        continue;
      Vector values = new Vector();
      int start = -1;
      // k runs one past the end, where the end counts as a blank, so the last token is closed off.
      for (int k = 0; k <= line.length(); k++) {
        // Any character up to and including space counts as a separator, tabs included.
        boolean blank = k == line.length() || line.charAt(k) <= ' ';
        if (!blank && start < 0)
          start = k;
        if (blank && start >= 0) {
          values.addElement(line.substring(start, k));
          start = -1;
        }
      }
      int[] row = new int[values.size()];
      for (int k = 0; k < row.length; k++) {
        String v = (String) values.elementAt(k);
        // The sign is split off first because the hex digits are parsed without it: -0x10 reads as
        // -16.
        boolean negative = v.startsWith("-");
        if (negative)
          v = v.substring(1);
        // Hex goes through parseLong and is then cast, so 0xFFFFFFFF reads as -1. A token that is
        // neither decimal nor 0x hex throws NumberFormatException out of readTable.
        row[k] = v.startsWith("0x") ? (int) Long.parseLong(v.substring(2), 16) : Integer.parseInt(v);
        if (negative)
          row[k] = -row[k];
      }
      rows.addElement(row);
    }
    int[][] table = new int[rows.size()][];
    rows.copyInto(table);
    return table;
  }

  /** The lines of a UTF-8 text resource; a missing file has none. */
  static String[] readLines(String path) {
    Vector lines = new Vector();
    // A null stream means the resource is absent, which gives no lines.
    InputStream in = GameCanvas.class.getResourceAsStream(path);
    if (in != null) {
      try {
        StringBuffer all = new StringBuffer();
        // The whole resource is decoded as UTF-8 into one buffer before it is split into lines.
        java.io.Reader reader = new java.io.InputStreamReader(in, "UTF-8");
        int c;
        while ((c = reader.read()) != -1)
          all.append((char) c);
        in.close();
        int start = 0;
        for (int i = 0; i <= all.length(); i++) {
          // i runs up to the length inclusive, so a last line without a newline is still emitted.
          if (i == all.length() || all.charAt(i) == '\n') {
            String line = all.toString().substring(start, i);
            // A CR before the LF is dropped, so CRLF files read the same as LF files.
            if (line.endsWith("\r"))
              line = line.substring(0, line.length() - 1);
            // An empty piece after a trailing newline is not a line: "a\nb\n" gives two lines, not
            // three.
            if (i < all.length() || line.length() > 0)
              lines.addElement(line);
            start = i + 1;
          }
        }
      } catch (IOException e) {
        // A read error discards the lines read so far, so the caller sees the file as empty.
        lines.removeAllElements();
      }
    }
    String[] out = new String[lines.size()];
    lines.copyInto(out);
    return out;
  }

  private static short[] shorts(int[] row) {
    short[] out = new short[row.length];
    for (int i = 0; i < row.length; i++)
      out[i] = (short) row[i];
    return out;
  }

  private static int[] slice(int[] row, int from, int count) {
    // count is cut to the values left from from onward: a 10 value row sliced from 8 for 4 gives 2
    // values.
    int[] out = new int[Math.max(0, Math.min(count, row.length - from))];
    System.arraycopy(row, from, out, 0, out.length);
    return out;
  }

  // Resources: the type flags of each resource id, and the loading pass (id, mask pairs).
  private final int[] resourceTypes;
  public static long[] resourceTable;
  public int segmentCount;

  public final int getResourceType(int id) {
    // An id outside the table has type 0.
    return id >= 0 && id < resourceTypes.length ? resourceTypes[id] : 0;
  }

  // === Levels ===
  // A row of /data/levels.txt: cup, track pack, scene type, laps, options, player car, traffic
  // limit, spawn flag mask, traffic density, lowest and highest opponent skill, goal, time in
  // seconds, sky colour, car group of scene 8, script slot, the opponents' cars.
  private static final int L_CUP = 0, L_PACK = 1, L_TYPE = 2, L_LAPS = 3, L_OPTIONS = 4,
      L_CAR = 5, L_LIMIT = 6, L_FLAGS = 7, L_DENSITY = 8, L_SKILL_MIN = 9, L_SKILL_MAX = 10,
      L_GOAL = 11, L_TIME = 12, L_SKY = 13, L_GROUP = 14, L_SCRIPTS = 15, L_OPPONENTS = 16;
  private final int[][] levels;
  private int levelIndex;
  private int[] level;
  public byte selectedCup;
  public byte selectedTrack;
  public byte lapCount;
  public int levelOptions;
  public int carModel;
  public int trackSeed;
  public int trackIndex;
  public int itemBase;
  public int extraSlots;
  public int stunFactor = 65536;

  private void selectLevel(int index) {
    levelIndex = index;
    level = levels[index];
    selectedCup = (byte) level[L_CUP];
    // The track number counts back over earlier rows of the same cup, so a cup's rows must be
    // consecutive: with cups 0, 0, 1, 1, 1, index 3 is track 1.
    int first = index;
    while (first > 0 && levels[first - 1][L_CUP] == level[L_CUP])
      first--;
    selectedTrack = (byte) (index - first);
    lapCount = (byte) level[L_LAPS];
    levelOptions = level[L_OPTIONS];
    carModel = level[L_CAR];
    trackSeed = carModel;
    trackIndex = level[L_GROUP];
    itemBase = index;
    extraSlots = 0;
    int[] car = cars[carModel];
    // The per-gear values are three blocks of gears columns from C_ACCEL: with 4 gears, columns 25
    // to 28, 29 to 32 and 33 to 36.
    playerAcceleration = slice(car, C_ACCEL, gears);
    playerTopSpeed = slice(car, C_ACCEL + gears, gears);
    playerBraking = slice(car, C_ACCEL + 2 * gears, gears);
    playerEngineTuning = car[C_ENGINE];
    playerSteerTuning = car[C_STEER];
    playerBrakeTuning = car[C_BRAKE];
    // Columns 21 to 24 fill steerRange, brakeBase, trackLength and laneTotal in that order.
    steerRange = car[C_STEER_RANGE];
    brakeBase = car[C_STEER_RANGE + 1];
    trackLength = car[C_STEER_RANGE + 2];
    laneTotal = car[C_STEER_RANGE + 3];
  }

  /** The next race of the level list; after the last comes the first again. */
  private void nextLevel() {
    // With 5 levels the order runs 3, 4, 0.
    selectLevel((levelIndex + 1) % levels.length);
  }

  /**
   * Set by setPendingScreen and acted on at the end of the next step, so the switch does not
   * happen in the middle of an update.
   */
  private boolean pendingScreen;

  /**
   * A screen asks for the next screen. The menus are not part of this program, so every
   * request goes on with the next race of the level list.
   */
  public static void setPendingScreen(int kind, int id) {
    instance.pendingScreen = true;
  }

  public final boolean atListStart() {
    return selectedTrack == 0;
  }

  public final boolean atListEnd() {
    // A level is its cup's last when the next row belongs to another cup or when no row follows.
    return levelIndex + 1 >= levels.length || levels[levelIndex + 1][L_CUP] != level[L_CUP];
  }

  public final int getLevelType() {
    return level[L_TYPE];
  }

  public final short readTrackId() {
    return (short) level[L_PACK];
  }

  public final int getClearColor() {
    return level[L_SKY];
  }

  public final int getSpawnLimit() {
    return level[L_LIMIT];
  }

  public final int getFlagMask() {
    return level[L_FLAGS];
  }

  public final int getTrackFlags() {
    return level[L_DENSITY];
  }

  public final int getSpawnMin() {
    return level[L_SKILL_MIN];
  }

  public final int getSpawnMax() {
    return level[L_SKILL_MAX];
  }

  public final int getGoal() {
    return level[L_GOAL];
  }

  public final int getTimeLimit() {
    return level[L_TIME];
  }

  /** The opponents' cars, one per opponent. */
  public final int[] getSpawnTable() {
    // Every column from 16 to the end of the row, so a row of 19 values has 3 opponents.
    return slice(level, L_OPPONENTS, level.length);
  }

  /** The cars that take a pool node set at once: traffic up to its limit, and two pit cars. */
  public final int getOpponentCount() {
    return level[L_LIMIT] + 2;
  }

  public final boolean boostsRestricted() {
    // Bit 2 (value 4) of the options column.
    return (levelOptions & 4) != 0;
  }

  public final int getTrackNumber() {
    return selectedTrack + 1;
  }

  public final int getIconId(int levelIndex) {
    return 200 + levelIndex;
  }

  public static int sceneLabel(int sceneType) {
    return 190 + sceneType;
  }

  /** Scene scripts of the level: slot 0 before the race, 1 after it, 2 after a win, 3 after a loss. */
  public final short[][][] getTrackTables() {
    // Re-reads scripts.txt on every call. Each row is a script slot, a phase from 0 to 3, then
    // pairs of values: the row 5 1 10 20 30 40 gives slot 5, phase 1, the lines {10, 20} and {30,
    // 40}. A later row for the same slot and phase replaces an earlier one, and a phase with no
    // row stays null.
    short[][][] tables = new short[4][][];
    int[][] rows = readTable("/data/scripts.txt");
    for (int i = 0; i < rows.length; i++) {
      int[] row = rows[i];
      if (row[0] != level[L_SCRIPTS] || row[1] < 0 || row[1] > 3)
        continue;
      // The pair count halves what follows the first two columns, so an odd trailing value is
      // dropped.
      short[][] lines = new short[(row.length - 2) >> 1][];
      for (int k = 0; k < lines.length; k++)
        lines[k] = new short[] {(short) row[2 + 2 * k], (short) row[3 + 2 * k]};
      tables[row[1]] = lines;
    }
    return tables;
  }

  /** The race belongs to the level list, so its scripts play. */
  public final boolean isLoadPending() {
    return true;
  }

  public final boolean isLoadComplete() {
    // Reads the stored track flags, so a track completed in an earlier session already counts.
    return isTrackCompleted(selectedCup, selectedTrack);
  }

  // === Cars ===
  // A row of /data/cars.txt: the three model nodes, texture, length, width, class, skin node,
  // body bounds (4), effect offset, spacing and height, model node, head image, nitro level,
  // engine, steer and brake tuning, steer range, brake base, steer rates (2), then per gear its
  // acceleration, top speed and the speed to shift down at.
  private static final int C_SLOT = 0, C_TEXTURE = 3, C_LENGTH = 4, C_WIDTH = 5, C_CLASS = 6,
      C_SKIN = 7, C_BOUNDS = 8, C_LANE = 12, C_MODEL = 15, C_HEAD = 16, C_NITRO = 17,
      C_ENGINE = 18, C_STEER = 19, C_BRAKE = 20, C_STEER_RANGE = 21, C_ACCEL = 25;
  private final int[][] cars;
  /**
   * The number of columns in each per-gear block of a car row; changing it moves where the blocks
   * begin and end in cars.txt.
   */
  private static final int gears = 4;
  public int[] playerAcceleration;
  public int[] playerTopSpeed;
  public int[] playerBraking;
  public int playerEngineTuning;
  public int playerSteerTuning;
  public int playerBrakeTuning;
  public int steerRange;
  public int brakeBase;
  public int trackLength;
  public int laneTotal;
  public final short defaultTrack = 0;

  public final int getTrackCount() {
    // The number of car rows in cars.txt.
    return cars.length;
  }

  public final short getTrackCode(int car) {
    return (short) cars[car][C_TEXTURE];
  }

  /** The cars of this race: the player's and the opponents'. */
  public final int[] getTrackIds() {
    // The player's car comes first, so index 0 is the player's and the opponents follow in level
    // order.
    int[] opponents = getSpawnTable();
    int[] ids = new int[opponents.length + 1];
    ids[0] = carModel;
    System.arraycopy(opponents, 0, ids, 1, opponents.length);
    return ids;
  }

  public final int getSlotA(int car) {
    return cars[car][C_SLOT];
  }

  public final int getSlotB(int car) {
    return cars[car][C_SLOT + 1];
  }

  public final int getSlotC(int car) {
    return cars[car][C_SLOT + 2];
  }

  public final int modelLength(int car) {
    return cars[car][C_LENGTH];
  }

  public final int modelWidth(int car) {
    return cars[car][C_WIDTH];
  }

  public final short modelClass(int car) {
    return (short) cars[car][C_CLASS];
  }

  private int[] classCars(short cls, int exclude) {
    // Collects the race's opponents whose class column equals cls, skipping the one car id exclude
    // (-1 skips none); a car listed twice is collected twice.
    int n = 0;
    int[] all = getSpawnTable();
    int[] out = new int[all.length];
    for (int i = 0; i < all.length; i++)
      if (all[i] != exclude && cars[all[i]][C_CLASS] == cls)
        out[n++] = all[i];
    return slice(out, 0, n);
  }

  /** One more than the cars of the class in this race that a chaser may take. */
  public final int classSize(short cls) {
    return classCars(cls, carModel).length + 1;
  }

  public final int pickModel(short cls, int index, int exclude) {
    int[] list = classCars(cls, exclude);
    // index is clamped to the list: with 3 candidates, index 7 gives the third. With no candidate,
    // the excluded car comes back.
    return list.length == 0 ? exclude : list[Math.max(0, Math.min(index, list.length - 1))];
  }

  public final int[] getBodyBounds(int car) {
    return slice(cars[car], C_BOUNDS, 4);
  }

  public final int getLaneOffset(int car) {
    return cars[car][C_LANE];
  }

  public final int getLaneSpacing(int car) {
    return cars[car][C_LANE + 1];
  }

  public final int getLaneX(int car) {
    return cars[car][C_LANE + 2];
  }

  public final int getCarModelId() {
    return cars[carModel][C_MODEL];
  }

  public final int getHeadModelId() {
    return cars[carModel][C_HEAD];
  }

  public final boolean isAltLayout() {
    return cars[carModel][C_NITRO] > 0;
  }

  public final int getMaxRows() {
    return cars[carModel][C_NITRO];
  }

  public final int[] getPlayerStats() {
    return getCarStats(carModel);
  }

  public final int[] getCarStats(int car) {
    return slice(cars[car], C_ENGINE, 3);
  }

  public final int[] getCarAcceleration(int car) {
    return slice(cars[car], C_ACCEL, gears);
  }

  public final int[] getCarTopSpeed(int car) {
    return slice(cars[car], C_ACCEL + gears, gears);
  }

  public final int[] getCarBraking(int car) {
    return slice(cars[car], C_ACCEL + 2 * gears, gears);
  }

  public final int getCarEngineTuning(int car) {
    return cars[car][C_ENGINE];
  }

  public final int getCarSteerTuning(int car) {
    return cars[car][C_STEER];
  }

  public final int getCarBrakeTuning(int car) {
    return cars[car][C_BRAKE];
  }

  public final int laneTableSize() {
    return gears;
  }

  public final short getTrackGroup(int group) {
    return (short) group;
  }

  /** Cars whose class is the group, in this race. */
  public final int getTrackCount(short group) {
    return classCars(group, -1).length + 1;
  }

  public final int resolveCarIndex(short group, int index, int exclude) {
    // -1 is passed as the exclude, so a group with no car in this race gives -1.
    return pickModel(group, index, -1);
  }

  public final boolean isSkinPackLoaded() {
    return true;
  }

  public final boolean areSkinsEnabled() {
    // Only scene type 7 uses skins.
    return sceneType() == 7;
  }

  private int sceneType() {
    return level[L_TYPE];
  }

  public final short getSkinId(int car) {
    return (short) cars[car][C_SKIN];
  }

  // === Track blocks and spawn types ===
  // A row of /data/blocks.txt: block id, its bounds (min x, min z, max x, max z), then its nodes
  // (x, y, z, curve). A row of /data/spawns.txt: spawn type, flags, model node, grip, score.
  private final int[][] blocks;
  private final int[][] spawnTypes;

  private int[] block(int id) {
    for (int i = 0; i < blocks.length; i++)
      if (blocks[i][0] == id)
        return blocks[i];
    // A missing id falls back to the first row, so blocks.txt must hold at least one row.
    return blocks[0];
  }

  public final int[][] getTrackSegments(short id) {
    int[] b = block(id);
    // After the id and four bounds come nodes of four values each: a row of 13 values holds 2
    // nodes.
    int[][] nodes = new int[(b.length - 5) >> 2][];
    for (int i = 0; i < nodes.length; i++)
      nodes[i] = slice(b, 5 + 4 * i, 4);
    return nodes;
  }

  public final int[] getTrackBlock(short id) {
    return slice(block(id), 1, 4);
  }

  private int[] spawnType(int type) {
    for (int i = 0; i < spawnTypes.length; i++)
      if (spawnTypes[i][0] == type)
        return spawnTypes[i];
    // A type with no row gets a new default row on each call, with zero flags, grip and score.
    return new int[] {type, 0, 0x500, 0, 0};
  }

  public final int getTypeFlags(byte type) {
    return spawnType(type)[1];
  }

  public final int getModelIndex(int type) {
    return spawnType(type)[2];
  }

  public final int getGrip(int type) {
    return spawnType(type)[3];
  }

  public final int getScore(int type) {
    return spawnType(type)[4];
  }

  // === Text ===
  // Text by id is /data/text.txt, one entry a line. Fonts are the device's: 0 small, 1 and 2
  // medium, 3 medium bold.

  private final String[] texts;
  /**
   * Set at the start of each paint; the static draws that use it work only while paint runs.
   */
  static Graphics current;

  public final String getText(int id) {
    // An id out of range gives an empty string, so callers never get null.
    return id >= 0 && id < texts.length ? texts[id] : "";
  }

  private static Font font(int font) {
    // Font numbers other than 0 and 3 fall to the plain medium font.
    switch (font) {
      case 0:
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      case 3:
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      default:
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }
  }

  public static int getLineHeight(int font) {
    return font(font).getHeight();
  }

  /**
   * Reuses TextBuffers: acquireBuffer takes the last one released, and releaseBuffer clears a
   * buffer and returns it.
   */
  private static final Vector POOL = new Vector();

  public static TextBuffer acquireBuffer() {
    if (POOL.isEmpty())
      return new TextBuffer();
    TextBuffer buf = (TextBuffer) POOL.lastElement();
    POOL.removeElementAt(POOL.size() - 1);
    return buf;
  }

  public static void releaseBuffer(TextBuffer buf) {
    buf.text.setLength(0);
    buf.color = -1;
    // The contains check stops a double release from putting one buffer into the pool twice, which
    // would later hand it to two users.
    if (!POOL.contains(buf))
      POOL.addElement(buf);
  }

  public static void appendText(TextBuffer buf, String s) {
    buf.text.append(s);
  }

  public static void appendBuffer(TextBuffer buf, TextBuffer other) {
    buf.text.append(other.text.toString());
  }

  public final void appendText(TextBuffer buf, int id) {
    buf.text.append(getText(id));
  }

  /** The buffer holds text id alone. */
  public final void fillBuffer(TextBuffer buf, int id) {
    buf.text.setLength(0);
    appendText(buf, id);
  }

  public final void appendChar(TextBuffer buf, int c) {
    buf.text.append((char) c);
  }

  public final void appendNumber(TextBuffer buf, int n) {
    buf.text.append(n);
  }

  // The format methods write a value as the buffer's whole text, so one buffer serves a list.
  public final void formatNumber(int n, TextBuffer buf) {
    formatInt(n, false, buf);
  }

  /** With sign, a positive number gets a plus. */
  public final void formatInt(int n, boolean sign, TextBuffer buf) {
    buf.text.setLength(0);
    // Zero and negative numbers get no plus; append writes the minus.
    if (sign && n > 0)
      buf.text.append('+');
    appendNumber(buf, n);
  }

  /** Milliseconds as minutes:seconds, and with detail 1 also hundredths: 83450 is 1:23.45. */
  public final void formatTime(int ms, int detail, TextBuffer buf) {
    int s = ms / 1000;
    buf.text.setLength(0);
    buf.text.append(s / 60).append(':');
    // Seconds are padded to two digits and minutes are not: 600000 ms is 10:00.
    if (s % 60 < 10)
      buf.text.append('0');
    buf.text.append(s % 60);
    if (detail > 0) {
      // Hundredths come from the leftover milliseconds, truncated: 83459 gives 45.
      int cs = ms % 1000 / 10;
      buf.text.append(cs < 10 ? ".0" : ".").append(cs);
    }
  }

  public final void copyBuffer(TextBuffer to, TextBuffer from) {
    to.text.setLength(0);
    to.text.append(from.text.toString());
    // The colour is copied too, so the copy draws the same as the source.
    to.color = from.color;
  }

  public final void setText(TextBuffer buf, String s) {
    buf.text.setLength(0);
    buf.text.append(s);
  }

  public final void setTextColor(TextBuffer buf, int color) {
    buf.color = color;
  }

  public static int measure(TextBuffer buf, int font) {
    return font(font).stringWidth(buf.toString());
  }

  public final int measureText(int id, int font) {
    return font(font).stringWidth(getText(id));
  }

  public static int extractLives(int slots) {
    // The slot word packs lives into bits 0 to 7, ammo into 8 to 15 and the gauge into 16 to 23:
    // 0x030205 gives lives 5, ammo 2 and gauge 3.
    return slots & 0xFF;
  }

  public static int extractAmmo(int slots) {
    return slots >> 8 & 0xFF;
  }

  public static int extractGauge(int slots) {
    return slots >> 16 & 0xFF;
  }

  /**
   * Filled from rows 0 to 7 of panels.txt in the constructor.
   */
  public static short[] soundFlags, slotIcons, slotLabels, slotFlags, slotCounts, slotOrder, slotBonus, slotExtra;

  /** Text has no vertical centre anchor: VCENTER becomes TOP half a line higher. */
  private static void drawString(Graphics g, String s, int font, int x, int y, int anchor, int color) {
    Font f = font(font);
    if ((anchor & Graphics.VCENTER) != 0) {
      anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
      y -= f.getHeight() >> 1;
    }
    // A missing axis is filled in so the anchor names one horizontal and one vertical position, as
    // drawString requires: HCENTER alone becomes HCENTER | TOP.
    if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0)
      anchor |= Graphics.LEFT;
    if ((anchor & (Graphics.TOP | Graphics.BASELINE | Graphics.BOTTOM)) == 0)
      anchor |= Graphics.TOP;
    g.setFont(f);
    g.setColor(color);
    g.drawString(s, x, y, anchor);
  }

  public final void drawText(Graphics g, int id, int font, int x, int y, int anchor) {
    drawString(g, getText(id), font, x, y, anchor, 0xFFFFFF);
  }

  /** Draws a buffer with the Graphics of the frame being painted. */
  public static void drawTextFont(TextBuffer buf, int font, int x, int y, int anchor) {
    if (buf != null)
      drawString(current, buf.toString(), font, x, y, anchor, buf.color == -1 ? 0xFFFFFF : buf.color);
  }

  /**
   * Fills a rectangle: mode 65 in the opaque colour, any other mode blends the colour over it by
   * half.
   */
  public static void drawText(Graphics g, int mode, int color, int x, int y, int w, int h) {
    if (w <= 0 || h <= 0)
      return;
    if (mode == 65) {
      // The top byte is dropped, so the fill is opaque whatever alpha color carries.
      g.setColor(color & 0xFFFFFF);
      g.fillRect(x, y, w, h);
      return;
    }
    int[] row = new int[w];
    for (int i = 0; i < w; i++)
      row[i] = 0x80000000 | color & 0xFFFFFF;
    for (int j = 0; j < h; j++)
      g.drawRGB(row, 0, w, x, y + j, w, 1, true);
  }

  // Laid-out text: the lines of one text wrapped to a width, and the line slots.
  private static String[] layout = new String[0];
  private static String[][] lineSlots = new String[2][0];

  private static String[] wrap(String text, int font, int width) {
    Font f = font(font);
    Vector lines = new Vector();
    int start = 0;
    while (start < text.length()) {
      int end = start, lastBreak = -1;
      // Grows the line while the text up to end still fits the width and no newline has been
      // reached, remembering the last space.
      while (end < text.length() && text.charAt(end) != '\n'
          && f.substringWidth(text, start, end - start + 1) <= width) {
        if (text.charAt(end) == ' ')
          lastBreak = end;
        end++;
      }
      // When the line stopped on width, it is cut back to its last space so words stay whole; a
      // single word wider than the line is cut where it stopped fitting.
      if (end < text.length() && text.charAt(end) != '\n' && lastBreak > start)
        end = lastBreak;
      // A first character wider than the width would leave an empty line that never advances, so
      // it is taken alone.
      if (end == start)
        end++;
      lines.addElement(text.substring(start, end).trim());
      // The space or newline at the break is skipped so the next line does not start with it; the
      // trim removes any other spaces at the line's ends.
      start = end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\n') ? end + 1 : end;
    }
    String[] out = new String[lines.size()];
    lines.copyInto(out);
    return out;
  }

  public final void layoutText(int id, int font, int width) {
    // One shared layout: laying out a new text replaces the lines the previous layout held.
    layout = wrap(getText(id), font, width);
  }

  public static int getLayoutLines() {
    return layout.length;
  }

  public static void drawLayout(int font, int x, int y, int anchor) {
    drawLayout(font, x, y, anchor, 0, layout.length);
  }

  /** Draws count laid-out lines from line first on, one line height apart. */
  public static void drawLayout(int font, int x, int y, int anchor, int first, int count) {
    int h = getLineHeight(font);
    for (int i = first; i < Math.min(layout.length, first + count); i++, y += h)
      drawString(current, layout[i], font, x, y, anchor, 0xFFFFFF);
  }

  public final void setLineSlot(int slot, int id, int font, int width) {
    // lineSlots holds two slots, so slot must be 0 or 1.
    lineSlots[slot] = wrap(getText(id), font, width);
  }

  public static int getSecondaryLines(int slot) {
    return lineSlots[slot].length;
  }

  /** Draws a line slot's lines centred on y. */
  public static void drawText(int slot, int font, int x, int y, int anchor) {
    String[] lines = lineSlots[slot];
    int h = getLineHeight(font);
    // y moves up by half the block's height: 3 lines of 16 pixels start 24 pixels above y.
    y -= lines.length * h >> 1;
    for (int i = 0; i < lines.length; i++, y += h)
      drawString(current, lines[i], font, x, y, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
  }

  /** The x the message bar's text is centred on. */
  public final int getBarHeight() {
    return getWidth() >> 1;
  }

  // === Panels ===
  // The pause panel and the result boxes: a box of a width and rows of a font, centred.

  public int listX;
  public int listY;
  public int fontSize = 1;
  private int panelWidth = 145;
  private int panelRows;
  private int panelTitle = -1;
  private int layoutTop;
  private boolean softRow;
  private int softRowY;

  public final int getHalfWidth() {
    return getWidth() >> 1;
  }

  public final int getHalfHeight() {
    return getHeight() >> 1;
  }

  public final int getPanelWidth() {
    // Adds a margin of 5 pixels on each side: the default 145 gives 155.
    return panelWidth + 10;
  }

  public final int getPanelHeight() {
    // Two extra rows for the title plus 10 pixels of margin: 4 rows of 16 pixel lines give 6 * 16
    // + 10 = 106.
    return (panelRows + 2) * getLineHeight(fontSize) + 10;
  }

  public final int getTextWidth() {
    return panelWidth;
  }

  /** Lays out a panel width wide with rows of the font; the list starts below the title. */
  public final void startLoad(boolean visible, int width, int rows, int font) {
    panelWidth = width;
    panelRows = rows;
    fontSize = font;
    // Each new layout scrolls back to its first line.
    layoutTop = 0;
    listX = getHalfWidth() - (getPanelWidth() >> 1);
    // The list starts two lines below the top of the box, under the title: on a screen 320 pixels
    // high, with the 106 pixel box and 16 pixel lines, that is 160 - 53 + 32 = 139.
    listY = getHalfHeight() - (getPanelHeight() >> 1) + 2 * getLineHeight(font);
    // A hidden panel drops its title; a visible one keeps the title set before.
    panelTitle = visible ? panelTitle : -1;
  }

  /** A panel of text body under the title. */
  public final void showLayer(int title, int body) {
    panelTitle = title;
    // The text is laid out first because startLoad sizes the box by its line count.
    layoutText(body, 1, 145);
    startLoad(true, 145, getLayoutLines(), 1);
  }

  /** The panel box, centred on (x, y), with title id at its top. */
  public final void drawLabel(Graphics g, int title, int x, int y, int anchor) {
    int w = getPanelWidth(), h = getPanelHeight();
    HudRenderer.selectColor(g, 115);
    g.fillRect(x - (w >> 1), y - (h >> 1), w, h);
    HudRenderer.selectColor(g, 114);
    // Drawn at w - 1 by h - 1, since drawRect covers one pixel more than its size on each axis.
    g.drawRect(x - (w >> 1), y - (h >> 1), w - 1, h - 1);
    drawText(g, title, 2, x, y - (h >> 1) + 4, Graphics.TOP | Graphics.HCENTER);
  }

  /** A box of the panel's size, its centre at (x, y) when anchor is 3, its corner otherwise. */
  public final void drawSprite(Graphics g, int id, int x, int y, int anchor) {
    int w = getPanelWidth(), h = getPanelHeight();
    if (anchor == 3) {
      x -= w >> 1;
      y -= h >> 1;
    }
    HudRenderer.selectColor(g, 115);
    g.fillRect(x, y, w, h);
    HudRenderer.selectColor(g, 114);
    g.drawRect(x, y, w - 1, h - 1);
  }

  public final void drawCursorAt(Graphics g, int x, int y, int width) {
    HudRenderer.selectColor(g, 116);
    // Two pixels taller than one line of the panel font.
    g.fillRect(x, y, width, getLineHeight(fontSize) + 2);
  }

  /** The text panel of showLayer, scrolled to its first shown line. */
  public final void drawHint(Graphics g) {
    drawLabel(g, panelTitle, getHalfWidth(), getHalfHeight(), 3);
    // The rows that fit in the box under the title, at least one: a 106 pixel box with 16 pixel
    // lines shows 96 / 16 - 2 = 4 rows.
    int rows = Math.max(1, (getPanelHeight() - 10) / getLineHeight(1) - 2);
    drawLayout(1, getHalfWidth(), listY, Graphics.TOP | Graphics.HCENTER, layoutTop, rows);
  }

  /** Up and down scroll the text panel by a line. */
  public final void handleSoftKey(int keys) {
    // Bit 2 is the 2 key and bit 8 the 8 key, so number keys scroll as well as the direction keys.
    // Scrolling stops once the last line is at the top.
    if ((keys & (KEY_UP | 4)) != 0 && layoutTop > 0)
      layoutTop--;
    if ((keys & (KEY_DOWN | 1 << 8)) != 0 && layoutTop < getLayoutLines() - 1)
      layoutTop++;
  }

  /** Places a row of soft key labels under a list, row rows below listY. */
  public final void setSoftKeys(boolean visible, int width, int row, int font) {
    softRow = visible;
    // The row's y comes from the current listY, so startLoad must run before this.
    softRowY = listY + row * getLineHeight(font);
  }

  public static void drawRect(Graphics g, int x1, int y1, int x2, int y2) {
    // Turns two corners into a position and a size.
    g.drawRect(x1, y1, x2 - x1, y2 - y1);
  }

  public final void setClip(Graphics g, boolean full) {
    g.setClip(0, 0, getWidth(), getHeight());
  }

  public final void resetClip(Graphics g) {
    setClip(g, true);
  }

  /** The loading screen: the background's colour, or black, under sprite 64. */
  public final void drawFrame(Graphics g, javax.microedition.m3g.Background background, int height) {
    // The background's alpha is dropped, so the loading screen is opaque.
    g.setColor(background != null ? background.getColor() & 0xFFFFFF : 0);
    g.fillRect(0, 0, getWidth(), getHeight());
    HudRenderer.drawSprite(g, 64, 0, getHalfWidth(), height >> 1);
  }

  /** The soft key labels at the bottom edge, and the soft key row of a result list. */
  public final void paintOverlay(Graphics g) {
    // The labels sit on the soft-key row when a result list has set one, and otherwise on the last
    // line of the small font at the bottom of the screen.
    int y = softRow ? softRowY : getHeight() - getLineHeight(0);
    if (leftAction != 0)
      drawText(g, 170 + leftAction % 30, 0, 2, y, Graphics.TOP | Graphics.LEFT);
    if (rightAction != 0)
      drawText(g, 170 + rightAction % 30, 0, getWidth() - 2, y, Graphics.TOP | Graphics.RIGHT);
  }

  private static int widthOverride;

  /** The world width at unit depth that projectPoint maps to the view width, in 16.16. */
  public static void setWidthOverride(int width) {
    widthOverride = width;
  }

  // === M3G helpers ===
  // Positions, scales and axes are 16.16; angles are degrees in 16.16.

  private static float f(int fixed) {
    // Converts 16.16 to float: 98304 is 1.5.
    return fixed / 65536f;
  }

  public static void translateTransform(Transform t, int x, int y, int z) {
    // The post methods multiply on the right, so the step added last is the first one applied to a
    // point.
    t.postTranslate(f(x), f(y), f(z));
  }

  public static void scaleTransform(Transform t, int x, int y, int z) {
    t.postScale(f(x), f(y), f(z));
  }

  public static void rotateTransform(Transform t, int angle, int ax, int ay, int az) {
    t.postRotate(f(angle), f(ax), f(ay), f(az));
  }

  /** Transforms the point (x, y, z, w) in v by t, in place. */
  public static void applyMatrix(Transform t, int[] v) {
    float[] p = {f(v[0]), f(v[1]), f(v[2]), f(v[3])};
    t.transform(p);
    // Results are truncated back to 16.16. A w of 1 moves the point with the translation; a w of 0
    // leaves it out, as for a direction.
    for (int i = 0; i < 4; i++)
      v[i] = (int) (p[i] * 65536f);
  }

  public static void setNodeTranslation(Node node, int x, int y, int z) {
    node.setTranslation(f(x), f(y), f(z));
  }

  public static void setNodeRotation(Node node, int angle, int ax, int ay, int az) {
    node.setOrientation(f(angle), f(ax), f(ay), f(az));
  }

  /** Scales a car's body across (x) and along (z) the track. */
  public static void scaleNode(int x, int z, Node[] nodes) {
    // Only node 3, the body, is scaled; its height stays at 1.
    nodes[3].setScale(f(x), 1f, f(z));
  }

  /** Poses every node of a set at the world time. */
  public static void setNodeFrame(int time, Node[] nodes) {
    for (int i = 0; i < nodes.length; i++)
      if (nodes[i] != null)
        nodes[i].animate(time);
  }

  /** Makes a node set like new: shown, unturned, unscaled, posed at the time. */
  public static void resetNodes(int time, Node[] nodes) {
    for (int i = 0; i < nodes.length; i++) {
      Node node = nodes[i];
      // Node 13, the boost effect, keeps its rendering state; every other node is shown again.
      if (node == null || i == 13)
        continue;
      node.setRenderingEnable(true);
      // The yaw, the body and the wheels, which the race turns and scales, go back to no rotation
      // and unit scale.
      if (i == 1 || i == 3 || i >= 8 && i <= 11) {
        node.setOrientation(0, 0, 1, 0);
        node.setScale(1, 1, 1);
      }
    }
    setNodeFrame(time, nodes);
  }

  /** Spins the four wheels (nodes 8 to 11) to the angle, about their axles. */
  public static void rotateWheels(int angle, Node[] nodes) {
    for (int i = 8; i <= 11; i++)
      if (nodes[i] != null)
        nodes[i].setOrientation(f(MathUtil.toDegrees(angle)), 1, 0, 0);
  }

  /** Turns the front wheels (nodes 8 and 9) by the steering angle, about the vertical. */
  public static void applySteerAngle(int angle, Node[] nodes) {
    for (int i = 8; i <= 9; i++)
      if (nodes[i] != null)
        nodes[i].setOrientation(f(angle), 0, 1, 0);
  }

  /** The node's scope; nodes outside the camera's scope are left out of the 3D view. */
  public static void applyScope(Node node, int scope) {
    node.setScope(scope);
  }

  /** Adds the bits to the node's scope. */
  public static void setNodeFlag(Transformable node, int bits) {
    Node n = (Node) node;
    // The OR keeps the scope bits already set. The Transformable must be a Node, or the cast
    // throws.
    n.setScope(n.getScope() | bits);
  }

  /** Binds the texture image to the node; it is the node's user object. */
  public static void bindImage(Node node, Image2D image) {
    if (node != null)
      node.setUserObject(image);
  }

  public static Image2D getSkin(Node node) {
    // Casts the user object, so a node holding another kind of user object throws
    // ClassCastException.
    return (Image2D) node.getUserObject();
  }

  public static Node duplicateNode(Node node) {
    return (Node) node.duplicate();
  }

  /**
   * A car's node set, with the groups the race reaches into: 0 the car in the world, 1 its yaw,
   * 3 its body (height, pitch, roll), 4 the body's effects, 7 the lane effects, 13 the hidden
   * boost effect holding 14 and 15; 2, 5 and 6 are the models, 8 to 11 the wheels, 12 the shadow,
   * 16 and 17 the lights, 18 and 19 the gate, 20 the skin, 24 the node the car's animations play.
   */
  public final Node[] buildCarNodes(int car, Node base, Node detail, Node skin, Node extra,
      Node gate, Node light, Node wheel, Node shadow, boolean racer) {
    Node[] nodes = new Node[25];
    // The groups nest root > yaw > body > effects > boost, with the lane group directly under the
    // root.
    Group root = new Group(), yaw = new Group(), body = new Group(), effects = new Group();
    Group lanes = new Group(), boost = new Group();
    nodes[0] = root;
    nodes[1] = yaw;
    nodes[3] = body;
    nodes[4] = effects;
    nodes[7] = lanes;
    nodes[13] = boost;
    root.addChild(yaw);
    root.addChild(lanes);
    yaw.addChild(body);
    body.addChild(effects);
    // add duplicates each model, so the caller's nodes stay untouched and every car owns its
    // copies; a null model leaves its slot null.
    nodes[2] = add(body, base);
    nodes[5] = add(body, detail);
    nodes[6] = add(body, extra);
    for (int i = 8; i <= 11; i++)
      nodes[i] = add(body, wheel);
    nodes[12] = add(yaw, shadow);
    effects.addChild(boost);
    // Without a light model, slots 14, 16 and 17 take copies of the gate or the wheel instead.
    nodes[14] = add(boost, light != null ? light : gate);
    nodes[15] = add(boost, gate);
    nodes[16] = add(effects, light != null ? light : wheel);
    nodes[17] = add(effects, light != null ? light : wheel);
    nodes[18] = add(effects, gate);
    nodes[19] = add(effects, gate);
    nodes[20] = add(body, skin);
    // Animations play on the body group, the same node as slot 3.
    nodes[24] = body;
    if (!racer)
      applyScope(root, 8);
    return nodes;
  }

  private static Node add(Group group, Node node) {
    if (node == null)
      return null;
    Node copy = duplicateNode(node);
    group.addChild(copy);
    return copy;
  }

  /** The camera's perspective: field of view in degrees, aspect, near and far, all 16.16. */
  public static void setCameraRange(Camera camera, int fov, int aspect, int near, int far) {
    camera.setPerspective(f(fov), f(aspect), f(near), f(far));
  }

  /** A camera at the eye looking at the target, with y up. */
  public static void setCameraTransform(Transform t, int eyeX, int eyeY, int eyeZ, int atX, int atY, int atZ) {
    // z points from the target to the eye, since an M3G camera looks down its negative z.
    float zx = f(eyeX - atX), zy = f(eyeY - atY), zz = f(eyeZ - atZ);
    float len = (float) Math.sqrt(zx * zx + zy * zy + zz * zz);
    // An eye on the target gives no direction, so z falls back to +z.
    if (len == 0) {
      zz = 1;
      len = 1;
    }
    zx /= len;
    zy /= len;
    zz /= len;
    // x = up (0, 1, 0) cross z; y = z cross x.
    float xx = zz, xy = 0, xz = -zx;
    float xl = (float) Math.sqrt(xx * xx + xz * xz);
    // Looking straight up or down makes up parallel to z, so x falls back to +x.
    if (xl == 0) {
      xx = 1;
      xl = 1;
    }
    xx /= xl;
    xz /= xl;
    float yx = zy * xz - zz * xy, yy = zz * xx - zx * xz, yz = zx * xy - zy * xx;
    // The columns are the x, y and z axes and the eye position, in the row-major order
    // Transform.set reads.
    t.set(new float[] {xx, yx, zx, f(eyeX), xy, yy, zy, f(eyeY), xz, yz, zz, f(eyeZ), 0, 0, 0, 1});
  }

  /** The view transform is the inverse of the camera's: it takes world points into the camera. */
  public static void alignCamera(Camera camera, Transform cameraTransform, Transform view) {
    float[] m = new float[16];
    cameraTransform.get(m);
    float[] inv = new float[16];
    for (int r = 0; r < 3; r++) {
      for (int c = 0; c < 3; c++)
        inv[r * 4 + c] = m[c * 4 + r];
      // The rotation is orthonormal, so its inverse is its transpose, and the translation becomes
      // minus the eye dotted with each axis: an eye at (0, 0, 10) with unrotated axes gives (0, 0,
      // -10).
      inv[r * 4 + 3] = -(m[3] * m[r] + m[7] * m[4 + r] + m[11] * m[8 + r]);
    }
    inv[15] = 1;
    view.set(inv);
  }

  /**
   * Projects a world point through the view transform to the screen of w x h pixels; x is
   * Integer.MAX_VALUE when the point is behind the camera.
   */
  public static void projectPoint(int[] out, int[] point, int w, int h, Transform view) {
    float[] p = {f(point[0]), f(point[1]), f(point[2]), 1};
    view.transform(p);
    // Camera space looks down -z, so z at or beyond -0.01 is on or behind the eye plane, where
    // dividing by depth would blow up.
    if (p[2] >= -0.01f) {
      out[0] = Integer.MAX_VALUE;
      out[1] = 0;
      return;
    }
    // A 70 degree vertical field of view: the focal length is half the height / tan(35).
    float focal = (h >> 1) / 0.7002f;
    // On a 240 by 320 screen the focal length is 160 / 0.7002 = 228.5, so a point 1 unit right at
    // depth 2 lands 114 pixels right of the centre.
    out[0] = (w >> 1) + (int) (p[0] / -p[2] * focal);
    // Screen y grows downward, hence the minus.
    out[1] = (h >> 1) - (int) (p[1] / -p[2] * focal);
  }

  /** Takes the point v, given in node's space, into the space of ancestor. */
  public static void transformPoint(Node node, Node ancestor, int[] v) {
    Transform t = new Transform();
    Transform step = new Transform();
    // Walks up from node and puts each parent's transform in front, so t ends up taking node space
    // to ancestor space; a node that is not on the path leads to the root's space.
    for (Node n = node; n != null && n != ancestor; n = n.getParent()) {
      n.getCompositeTransform(step);
      step.postMultiply(t);
      t.set(step);
    }
    applyMatrix(t, v);
  }

  // === Results ===
  // The race's result (best lap or drift, time, maximum, score) and what has been completed:
  // a flag per track of a cup and per cup, and the points won, kept in the record store.

  private int amount;
  private int limit;
  private int max;
  private int timer;
  private boolean resultsPending;
  private static int points;
  /**
   * Bit t of trackFlags[c] marks track t of cup c as done, for up to eight cups.
   */
  private static int[] trackFlags = new int[8];
  private static int cupFlags;
  /** The last result committed for each track of each cup: amount, limit, max and timer. */
  private static int[][] results = new int[64][4];

  /** The result last committed for the track: amount, limit, max and timer. */
  public static int[] getResult(byte cup, byte track) {
    // Cup and track pack into one index: (cup & 7) << 3 | track & 7, so cup 2, track 3 is entry
    // 19.
    return results[(cup & 7) << 3 | track & 7];
  }

  public final void setAmount(int value) {
    amount = value;
  }

  public final void setLimit(int value) {
    limit = value;
  }

  public final void setMax(int value) {
    max = value;
  }

  public final void setTimer(int value) {
    timer = value;
  }

  public static void setResultsPending(boolean pending) {
    instance.resultsPending = pending;
  }

  public static void awardPoints(int count) {
    points += count;
  }

  /** The tracks of the cup completed so far. */
  public final int countCompletedTracks(byte cup, byte track) {
    int n = 0;
    // Counts the set bits by clearing the lowest one each pass: flags 0b1011 take three passes.
    for (int bits = trackFlags[cup & 7]; bits != 0; bits &= bits - 1)
      n++;
    return n;
  }

  /** The race belongs to a cup of the level list, whose results count. */
  public final boolean isCupRace() {
    return true;
  }

  public static boolean isTrackCompleted(byte cup, byte track) {
    return (trackFlags[cup & 7] & 1 << track) != 0;
  }

  /** A cup counts as won once every one of its tracks is completed. */
  public final boolean isCupWon(byte cup) {
    return (cupFlags & 1 << cup) != 0;
  }

  public final void markCupWon(byte cup) {
    cupFlags |= 1 << cup;
  }

  /** Completes the track and, with it the cup's last, the cup; then saves. */
  public static void commitResult(byte cup, byte track) {
    trackFlags[cup & 7] |= 1 << track;
    GameCanvas g = instance;
    int tracks = 0;
    // A cup's size is the number of level rows that name it; once that many of its tracks are
    // completed, the cup is won.
    for (int i = 0; i < g.levels.length; i++)
      if (g.levels[i][L_CUP] == cup)
        tracks++;
    if (g.countCompletedTracks(cup, track) >= tracks)
      cupFlags |= 1 << cup;
    // Saves every flag and result, not just this track's.
    writeResults();
  }

  /** The values of the results page, once it is left, are kept for the race's track. */
  private void savePendingResult() {
    if (!resultsPending)
      return;
    // Cleared before the write, so a result is saved once per race.
    resultsPending = false;
    int[] result = getResult(selectedCup, selectedTrack);
    result[0] = amount;
    result[1] = limit;
    result[2] = max;
    result[3] = timer;
    writeResults();
  }

  private static final String STORE = "results";

  private static void readResults() {
    try {
      RecordStore rs = RecordStore.openRecordStore(STORE, true);
      try {
        // The record holds points, cupFlags, eight track words and 64 x 4 result ints, all written
        // by DataOutputStream: (2 + 8 + 256) * 4 = 1064 bytes. writeResults must write the same
        // order.
        if (rs.getNumRecords() > 0) {
          // Record ids start at 1, so the one record is id 1.
          byte[] data = rs.getRecord(1);
          java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(data));
          points = in.readInt();
          cupFlags = in.readInt();
          for (int i = 0; i < trackFlags.length; i++)
            trackFlags[i] = in.readInt();
          for (int i = 0; i < results.length; i++)
            for (int k = 0; k < 4; k++)
              results[i][k] = in.readInt();
        }
      } finally {
        // Closed in finally, so a failed read still closes the store.
        rs.closeRecordStore();
      }
    } catch (Exception e) {
      // Without a record store the results last as long as the program.
    }
  }

  private static void writeResults() {
    try {
      java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
      java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
      out.writeInt(points);
      out.writeInt(cupFlags);
      for (int i = 0; i < trackFlags.length; i++)
        out.writeInt(trackFlags[i]);
      for (int i = 0; i < results.length; i++)
        for (int k = 0; k < 4; k++)
          out.writeInt(results[i][k]);
      byte[] data = bytes.toByteArray();
      RecordStore rs = RecordStore.openRecordStore(STORE, true);
      try {
        // The first save adds the record, and later saves overwrite record 1.
        if (rs.getNumRecords() > 0)
          rs.setRecord(1, data, 0, data.length);
        else
          rs.addRecord(data, 0, data.length);
      } finally {
        rs.closeRecordStore();
      }
    } catch (Exception e) {
      // Without a record store the results last as long as the program.
    }
  }

  public final void applySpeedLevel(int level) {
    // Hands the level to MenuOptions, which applies it.
    input.applyLevel(level);
  }
}
