/*
 * Plays one animation by moving a time in milliseconds through that animation's key table and
 * posing the target node with Node.animate. Instances come from EffectFactory.createAnim, which
 * shares one key table among all of them. play sets the time to zero, update advances it and wraps
 * or stops it at the last key's end, and every change of time ends in apply. currentKey and
 * currentFlags look up the same table to find the key span that holds the time.
 */
package unnamed;

import javax.microedition.m3g.Node;

/**
 * Plays one animation of an M3G node: the time runs through the keys that EffectFactory holds
 * for the animation id, at playRate / 128 of real time, and the node is animated to it.
 */
public final class AnimState {
  public Node target;
  public int animId = -1;
  /** Playback time in milliseconds, the world time the node is animated to. */
  public int frame;
  /** 128 plays at normal speed. */
  public int playRate = 128;
  private boolean playing;
  private boolean loop;
  private final EffectFactory keys;

  AnimState(EffectFactory keys) {
    this.keys = keys;
  }

  /**
   * Starts animation id from its first key, looping or once. Without restart, asking again for
   * the animation already playing changes nothing.
   */
  public final void play(int id, boolean restart, boolean loop) {
    if (!restart && playing && animId == id)
      return;
    animId = id;
    this.loop = loop;
    frame = 0;
    playing = true;
    apply();
  }

  public final void update(int dt) {
    if (!playing)
      return;
    // Multiplies before shifting right by 7, which divides by 128. For example, dt 40 at playRate
    // 64 adds 40 * 64 >> 7 = 20 ms.
    frame += dt * playRate >> 7;
    int end = keys.keyEnd(animId, keys.keyCount(animId) - 1);
    if (frame >= end) {
      // An end of 0 would make the modulo divide by zero, so such an animation stops instead of
      // looping.
      if (loop && end > 0) {
        frame %= end;
      } else {
        frame = end;
        playing = false;
      }
    }
    apply();
  }

  public final boolean isPlaying() {
    return playing;
  }

  public final void setActive(boolean on) {
    playing = on && animId != -1;
  }

  /** The key whose span holds the time, or -1 when nothing plays. */
  public final int currentKey() {
    if (!playing)
      return -1;
    for (int key = 0, n = keys.keyCount(animId); key < n; key++)
      if (frame >= keys.keyStart(animId, key) && frame < keys.keyEnd(animId, key))
        return key;
    return -1;
  }

  public final int currentFlags() {
    int key = currentKey();
    return key == -1 ? 0 : keys.keyFlags(animId, key);
  }

  public final int elapsed() {
    return frame;
  }

  /** Stops and leaves the node at the given time. */
  public final void finish(int pose) {
    playing = false;
    setPose(pose);
  }

  public final void setPose(int pose) {
    frame = pose;
    apply();
  }

  private void apply() {
    if (target != null)
      target.animate(frame);
  }
}
