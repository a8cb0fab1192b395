/*
 * Looks up sprite rows and palette colours from tables that are read on first use, and draws
 * sprite frames from sheet images cached by resource id. Every frame accessor goes through sprite,
 * which falls back to row 0 for a bad id, and field, which clamps the frame index, so callers may
 * pass any id or frame. drawSprite loads the sheet on demand, clips the frame's rectangle to the
 * sheet and places the frame so that anchor point 0 lands on the given position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;

/**
 * Sprites, colours and HUD metrics. A sprite is a row of /data/sprites.txt: the resource id of
 * its sheet image, the time of one frame in milliseconds, then per frame its rectangle on the
 * sheet (x, y, width, height) and two anchor points. Colours are the rows of /data/palette.txt,
 * by id. The HUD is laid out for a 240 x 320 screen and scaled to the canvas.
 */
public final class HudRenderer {
  /**
   * Ints per frame in a sprite row: x, y, width and height on the sheet, then two anchor points as
   * x/y pairs.
   */
  private static final int FRAME = 8;
  private static int[][] sprites;
  private static int[][] palette;
  /**
   * Sheet images indexed by image resource id, grown by drawSprite as higher ids appear; a slot is
   * null until its sheet loads.
   */
  private static Image[] sheets = new Image[0];

  private HudRenderer() {
  }

  private static int[] sprite(int id) {
    if (sprites == null)
      sprites = GameCanvas.readTable("/data/sprites.txt");
    // A row needs its two header values and at least one full frame; any other id or a shorter row
    // yields row 0, so row 0 must hold a complete sprite.
    return id >= 0 && id < sprites.length && sprites[id].length >= 2 + FRAME ? sprites[id] : sprites[0];
  }

  public static int frameCount(int id) {
    // Partial frames at the end of a row are dropped: a row of 21 values gives (21 - 2) / 8 = 2
    // frames.
    return (sprite(id).length - 2) / FRAME;
  }

  public static int frameTime(int id) {
    return Math.max(1, sprite(id)[1]);
  }

  private static int field(int id, int frame, int index) {
    int[] s = sprite(id);
    // Clamps the frame: with 2 frames, frame 5 reads frame 1 and frame -1 reads frame 0.
    frame = Math.max(0, Math.min(frameCount(id) - 1, frame));
    return s[2 + frame * FRAME + index];
  }

  public static int getSpriteWidth(int id, int frame) {
    return field(id, frame, 2);
  }

  public static int getMetricY(int id, int frame) {
    // Field 3 of the frame, the height of its sheet rectangle.
    return field(id, frame, 3);
  }

  /** out[0] and out[1] get anchor point which (0 or 1) of the frame. */
  public static void readMetrics(int[] out, int id, int frame, int which) {
    out[0] = field(id, frame, 4 + which * 2);
    out[1] = field(id, frame, 5 + which * 2);
  }

  public static void drawSprite(Graphics g, int id, int frame, int x, int y) {
    int image = sprite(id)[0];
    if (image >= sheets.length) {
      Image[] grown = new Image[image + 1];
      System.arraycopy(sheets, 0, grown, 0, sheets.length);
      sheets = grown;
    }
    // A failed load leaves the slot null, so the load is tried again on the next draw.
    if (sheets[image] == null)
      sheets[image] = ResourceLoader.loadImage(image);
    Image sheet = sheets[image];
    if (sheet == null)
      return;
    int sx = field(id, frame, 0), sy = field(id, frame, 1);
    // Clips the rectangle to the sheet so drawRegion never reads past its edge; nothing is drawn
    // when it lies wholly outside.
    int w = Math.min(getSpriteWidth(id, frame), sheet.getWidth() - sx);
    int h = Math.min(getMetricY(id, frame), sheet.getHeight() - sy);
    // The frame is offset by anchor point 0: with anchor (4, 10), drawing at (100, 100) puts the
    // region's top-left at (96, 90).
    if (w > 0 && h > 0)
      g.drawRegion(sheet, sx, sy, w, h, 0, x - field(id, frame, 4), y - field(id, frame, 5), Graphics.TOP | Graphics.LEFT);
  }

  public static void selectColor(Graphics g, int id) {
    if (palette == null)
      palette = GameCanvas.readTable("/data/palette.txt");
    // The colour is the first value of the row; an unknown id or an empty row gives 0, black.
    g.setColor(id >= 0 && id < palette.length && palette[id].length > 0 ? palette[id][0] : 0);
  }

  /** A length of the 240 x 320 layout on this canvas: axis 0 scales with the height, 1 with the width. */
  public static int scaled(int value, int axis) {
    GameCanvas canvas = GameCanvas.getInstance();
    // Multiplies before dividing to keep precision: 24 on a 176-pixel-wide canvas with axis 1
    // gives 24 * 176 / 240 = 17.
    return axis == 0 ? value * canvas.getHeight() / 320 : value * canvas.getWidth() / 240;
  }

  public static Cursor createHud() {
    return new Cursor();
  }

  /**
   * Brings one resource of the loading pass into the cache: an image, or the objects of a
   * model. False when it could not be loaded.
   */
  public static boolean loadResource(ResourceLoader loader, int id) {
    // Resources are told apart by the extension of their path: .png paths load as Image2D, all
    // others as model groups.
    if (ResourceLoader.lookupPath(id).endsWith(".png")) {
      Image2D image = loader.getImage2D(id);
      return image != null;
    }
    // Models are fetched by the id shifted left by 8 bits.
    return loader.getNodeInGroup(id << 8) != null;
  }
}
