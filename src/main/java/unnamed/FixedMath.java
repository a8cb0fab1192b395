package unnamed;

/**
 * The name RaceCar and parts of RaceScene use for MathUtil; it adds nothing.
 */
public final class FixedMath extends MathUtil {
  private FixedMath() {
  }
}
