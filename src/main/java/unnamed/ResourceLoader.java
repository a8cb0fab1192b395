package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;

// Loads resources (images, m3g objects) by resource id and caches them in 100 slots.
// The low 3 bits of a resource's flags select one of 7 types, each with its own slot limit.
public final class ResourceLoader implements Steerable, Collidable, Indexed, Drivable, Renderable, Updatable, Trackable, Scorable, ResourceIds, Overtakable {

  /**
   * These are parallel arrays of 100 slots. A key of -1 marks a free slot.
   */
  private Object[] objects;
  private byte[] flags;
  private short[] keys;
  private byte[] counts;
  private byte[] limits;
  private byte[] lastSlot;

  public ResourceLoader() {
    objects = new Object[100];
    flags = new byte[100];
    keys = new short[100];
    // Per-type tables are indexed by type - 1 for types 1..7. Type 0 is not counted or limited.
    counts = new byte[7];
    limits = new byte[7];
    lastSlot = new byte[7];
    GameCanvas.fill(keys, -1);
    GameCanvas.fill(counts, (byte)0);
    GameCanvas.fill(limits, (byte)100);
    GameCanvas.fill(lastSlot, (byte)0);
  }

  // === Path resolution ===

  public static final int lookupId(int index) { return Drivable.primaryIds[index]; }
  public static final String lookupPath(int index) { return Drivable.paths[index]; }

  public static Image loadImage(int index) {
    // Any failure yields null.
    try { return Image.createImage(lookupPath(index)); }
    catch (Throwable e) { return null; }
  }

  public final InputStream openResource(int i) {
    return getClass().getResourceAsStream(lookupPath(i));
  }

  // === Model loading ===

  // Loads all objects of a resource; null on failure
  private static Object3D[] loadObject3Ds(int i) {
    String path = lookupPath(i);
    Object3D[] scene = null;
    // Load failures are swallowed, so callers get null.
    try { scene = Loader.load(path); }
    catch (Throwable e) {}
    return scene;
  }
  // First object of a resource as a Node, or null
  public final Node loadNode(int i) {
    Object3D[] obj = loadObject3Ds(i);
    if (obj != null) return (Node)obj[0];
    return null;
  }
  public final Image2D loadImage2D(int i) {
    Object3D[] obj = loadObject3Ds(i);
    if (obj != null) return (Image2D)obj[0];
    return null;
  }

  // === Resource cache ===

  // Type/flags byte of the given resource id
  private static int resolveIndex(int i) {
    return GameCanvas.getInstance().getResourceType(i);
  }

  // Slot limit for type key; -1 → 100
  public final void setLimit(int key, int limit) {
    // A limit of -1 becomes 100, which is every slot.
    limits[key - 1] = (byte)( limit == -1 ? 100 : limit );
  }

  // Get or load a cached resource; evicts a slot of the same type when that type is at its limit.
  // kind: 0=Image2D, 1=Node, anything else=Object3D[]
  private Object acquire(int key, int kind) {
    Object result = null;
    int raw = resolveIndex(key);
    int slot;
    // Slot already cached — return it without reloading
    if ((slot = GameCanvas.findKey(key, keys)) == -1) {
      // Missed — need to load it
      int type = raw & 7;
      int cls = type - 1;
      int newSlot;
      // Has type tracking -- evict if over limit, then pick a free slot starting from last
      if (cls != -1) {
        if (counts[cls] >= limits[cls]) {
          // The eviction search starts just past this type's last slot and wraps to the start,
          // rotating through the type's entries.
          int v = GameCanvas.findFlaggedFrom(type, flags, lastSlot[cls] + 1);
          if (v == -1) v = GameCanvas.findFlagged(type, flags);
          release(v);
        }
        // Free-slot search also starts at the type's last slot before falling back to a search
        // from slot 0.
        int free = GameCanvas.findKeyFrom(-1, keys, lastSlot[cls]);
        if (free == -1) free = GameCanvas.findKey(-1, keys);
        newSlot = free;
        lastSlot[cls] = (byte)newSlot;
      }
      // No type tracking — just pick any free slot
      else {
        newSlot = GameCanvas.findKey(-1, keys);
      }
      // Load the resource
      if (kind == 0) result = loadImage2D(key);
      else if (kind == 1) result = loadNode(key);
      else result = loadObject3Ds(key);
      // Cache if load succeeded. The counter is kept only for tracked types, matching the
      // decrement in release.
      if (result != null) {
        flags[newSlot] = (byte)raw;
        keys[newSlot] = (short)key;
        objects[newSlot] = result;
        if (type != 0) counts[cls]++;
      }
    }
    else result = objects[slot];
    return result;
  }

  // Get image2d for key
  public final Image2D getImage2D(int key) {
    return (Image2D)acquire(key, 0);
  }

  // Get a duplicate of the cached node for key
  public final Node getNode(int key) {
    // The cached original is duplicated so that callers' changes never reach the cache.
    return (Node)((Object3D)acquire(key, 1)).duplicate();
  }

  // Bits 8-15 of id index the scene group table
  public static int extractGroup(int id) { return Indexed.indexes[(id & 0xFF00) >> 8]; }

  // Loads the scene of the group in bits 8-15 of nodeId and returns a duplicate of the object
  // at the index given by the remaining bits; null when the group fails to load
  public final Node getNodeInGroup(int nodeId) {
    int group = Indexed.indexes[(nodeId & 0xFF00) >> 8];
    Object3D[] objs = (Object3D[])acquire(group, 2);
    if (objs == null) return null;
    // Bits 8-15 are dropped to give the index. For nodeId 0x0203 this is group indexes[2], object
    // 3.
    int localId = nodeId & 0xFFFF00FF;
    Object3D src = objs[localId];
    Node copy = (Node)src.duplicate();
    return copy;
  }

  // Release all slots matching the given type (0=all). Skips flag 0x10 (protected) slots.
  public final void releaseAll(int type) {
    byte[] flag = flags;
    for (int i = 0; i < 100; i++) {
      byte value = flag[i];
      // The 0x10 bit protects a slot. With type 0, every other slot is released, including empty
      // ones.
      if ((value & 0x10) != 0 || (type != 0 && (value & 7) != type)) continue;
      release(i);
    }
    GameCanvas.compact();
  }

  // Release a single slot: decrement type counter and clear all three arrays
  private void release(int i) {
    int type = flags[i] & 7;
    if (type != 0) counts[type - 1]--;
    flags[i] = 0;
    keys[i] = -1;
    objects[i] = null;
  }

}
