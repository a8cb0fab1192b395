/*
 * Holds one int row per animation id as flat triples of start, end and flags, and reads key k at
 * index k * 3. row falls back to the shared one-key default for an id outside the table or a row
 * shorter than one triple.
 */
package unnamed;

/**
 * Makes the AnimStates of the race and holds the key ranges of every animation: for each
 * animation id, keys of a start and end time in milliseconds and flags, read from
 * /data/anims.txt. An animation the table lacks has one plain key of a second.
 */
public final class EffectFactory {
  private final int[][] keys;

  EffectFactory(int[][] keys) {
    this.keys = keys;
  }

  public final AnimState createAnim() {
    return new AnimState(this);
  }

  private int[] row(int animId) {
    return animId >= 0 && animId < keys.length && keys[animId].length >= 3 ? keys[animId] : DEFAULT_KEY;
  }

  private static final int[] DEFAULT_KEY = {0, 1000, 0};

  public final int keyCount(int animId) {
    return row(animId).length / 3;
  }

  public final int keyStart(int animId, int key) {
    return row(animId)[key * 3];
  }

  public final int keyEnd(int animId, int key) {
    return row(animId)[key * 3 + 1];
  }

  public final int keyFlags(int animId, int key) {
    return row(animId)[key * 3 + 2];
  }
}
