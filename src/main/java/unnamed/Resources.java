package unnamed;

public class Resources {
}
