/*
 * Wraps a StringBuffer together with a colour. append returns the same buffer for chaining, and
 * tail copies the text's end and the colour into a new buffer, leaving this one unchanged.
 */
package unnamed;

/**
 * A pooled line of text that GameCanvas's text helpers fill and draw, with its colour.
 */
public final class TextBuffer {
  final StringBuffer text = new StringBuffer();
  /**
   * Stays -1 until a caller sets it.
   */
  int color = -1;

  public final TextBuffer append(String s) {
    text.append(s);
    return this;
  }

  /** A new buffer with the last count characters of this one. */
  public final TextBuffer tail(int count) {
    TextBuffer tail = new TextBuffer();
    // A count larger than the text gives the whole text.
    int from = Math.max(0, text.length() - count);
    tail.text.append(text.toString().substring(from));
    tail.color = color;
    return tail;
  }

  public final String toString() {
    return text.toString();
  }
}
