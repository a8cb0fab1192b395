package unnamed;

public class Cursor {
}
