package unnamed;

public class MenuOptions {
}
