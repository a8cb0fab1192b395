package unnamed;

public class EffectFactory {
}
