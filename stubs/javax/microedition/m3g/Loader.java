// Stand-in for JSR 184's Loader. A model resource is a placeholder text file that holds only
// the structure the game looks up, one object a line in file order:
//   <class> <userID> [<index of a child line> ...]
// with class Group, World or Camera. A .png resource gives an Image2D of the PNG's size.
// A missing resource throws an IOException, as the real Loader does.
package javax.microedition.m3g;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

public class Loader {
  private Loader() {}

  public static Object3D[] load(String name) throws IOException {
    InputStream in = Loader.class.getResourceAsStream(name);
    if (in == null) throw new IOException("no resource " + name);
    try {
      if (name.endsWith(".png")) return new Object3D[] {loadImage(new DataInputStream(in))};
      return loadStructure(in);
    } finally {
      in.close();
    }
  }

  private static Image2D loadImage(DataInputStream in) throws IOException {
    // Signature (8 bytes), IHDR length and type (8 bytes), then width and height.
    in.skipBytes(16);
    int width = in.readInt();
    int height = in.readInt();
    return new Image2D(Image2D.RGBA, width, height);
  }

  private static Object3D[] loadStructure(InputStream in) throws IOException {
    Reader reader = new InputStreamReader(in, "UTF-8");
    StringBuffer text = new StringBuffer();
    int c;
    while ((c = reader.read()) != -1) text.append((char) c);
    Vector lines = new Vector();
    int start = 0;
    for (int i = 0; i <= text.length(); i++) {
      if (i == text.length() || text.charAt(i) == '\n') {
        String line = text.toString().substring(start, i).trim();
        if (line.length() > 0) lines.addElement(split(line));
        start = i + 1;
      }
    }
    Object3D[] objects = new Object3D[lines.size()];
    for (int i = 0; i < objects.length; i++) {
      String[] words = (String[]) lines.elementAt(i);
      Object3D o;
      if (words[0].equals("World")) o = new World();
      else if (words[0].equals("Group")) o = new Group();
      else if (words[0].equals("Camera")) o = new Camera();
      else throw new IOException("unknown class " + words[0]);
      // A bad number throws NumberFormatException, and a child index past the last line throws
      // ArrayIndexOutOfBoundsException, not the IOException that JSR 184 gives for invalid data.
      o.setUserID(Integer.parseInt(words[1]));
      objects[i] = o;
    }
    for (int i = 0; i < objects.length; i++) {
      String[] words = (String[]) lines.elementAt(i);
      for (int k = 2; k < words.length; k++)
        ((Group) objects[i]).addChild((Node) objects[Integer.parseInt(words[k])]);
    }
    return objects;
  }

  private static String[] split(String line) {
    Vector words = new Vector();
    int start = -1;
    for (int i = 0; i <= line.length(); i++) {
      boolean space = i == line.length() || line.charAt(i) <= ' ';
      if (!space && start < 0) start = i;
      if (space && start >= 0) {
        words.addElement(line.substring(start, i));
        start = -1;
      }
    }
    String[] out = new String[words.size()];
    words.copyInto(out);
    return out;
  }
}
