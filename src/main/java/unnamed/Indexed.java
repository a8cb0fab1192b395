package unnamed;

/**
 * Reads the group table, indexes, of ResourceIds.
 */
public interface Indexed extends ResourceIds {
}
