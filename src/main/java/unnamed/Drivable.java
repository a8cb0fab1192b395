/*
 * Maps each resource id to the path a loader opens, as one array indexed by id, where null marks
 * an id with no file of its own. The array has 63 entries, for ids 0 to 62.
 */
package unnamed;

/**
 * The resource names, indexed by resource id (ResourceLoader.lookupPath), beside the id tables
 * of ResourceIds. Ids 0 and 5 to 7 are the model groups that getNodeInGroup reads by bits 8-15
 * of a node id, 2 the root node, 60 to 62 the track packs.
 */
public interface Drivable extends ResourceIds {
  public static final String[] paths = {
    "/models/track.m3g", "/images/road.png", "/models/root.m3g", null, null,
    "/models/props.m3g", "/models/effects.m3g", "/models/cars.m3g", null, null,
    null, null, null, null, null, null, null, null, null, null,
    null, null, null, null, null, null, null, null, null, null,
    null, null, null, null, null, null, null, null, null, null,
    null, null, null, null, null, null, null, null, null, "/images/icon.png",
    "/images/hud.png", null, null, null, null, null, null, null, null, null,
    "/tracks/ring.dat", "/tracks/targets.dat", "/tracks/links.dat"
  };
}
