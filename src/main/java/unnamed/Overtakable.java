package unnamed;

/**
 * A role that ResourceLoader and RaceCar take; it declares nothing.
 */
public interface Overtakable {
}
