package unnamed;

/**
 * The resource names, indexed by resource id (ResourceLoader.lookupPath), beside the id tables
 * of ResourceIds.
 */
public interface Drivable extends ResourceIds {
  public static final String[] paths = {
  };
}
