package unnamed;

public class AssetCache {
}
