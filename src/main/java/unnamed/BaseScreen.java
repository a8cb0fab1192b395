package unnamed;

public abstract class BaseScreen {
  protected GameCanvas canvas;
  public int loadProgress;
  public int screenState;

  protected BaseScreen(GameCanvas canvas) {
    this.canvas = canvas;
  }
}
