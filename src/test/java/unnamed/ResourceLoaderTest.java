/*
 * Checks ResourceLoader's cache by object identity: a second request for a cached image returns
 * the same object, while a freed or evicted one comes back as a new object. Per-type limits and
 * releaseAll decide what stays loaded. The class extends RaceHarness because it uses the running
 * canvas's resource type table, which the last test patches and then restores.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import org.junit.Test;

public class ResourceLoaderTest extends RaceHarness {
  @Test
  public void resourcesLoadByIdAndStayCached() {
    ResourceLoader loader = new ResourceLoader();
    Image2D icon = loader.getImage2D(49);
    assertEquals(16, icon.getWidth());
    assertSame(icon, loader.getImage2D(49));
    // Nodes come as copies of the cached one: a model's root, or one object of a group.
    Node root = loader.getNode(2);
    assertNotSame(root, loader.getNode(2));
    assertNotNull(root.find(11));
    assertEquals(6, loader.getNodeInGroup(0x506).getUserID());
  }

  @Test
  public void aTypeAtItsLimitEvictsAnotherOfItsSlots() {
    ResourceLoader loader = new ResourceLoader();
    // Only one slot of type 1 may be loaded at a time.
    loader.setLimit(1, 1);
    Image2D icon = loader.getImage2D(49);
    // The effects group is of the same type: loading it evicts the icon.
    loader.getNodeInGroup(0x600);
    assertNotSame(icon, loader.getImage2D(49));
  }

  @Test
  public void releaseAllFreesOneTypeAndKeepsProtectedSlots() {
    ResourceLoader loader = new ResourceLoader();
    Image2D icon = loader.getImage2D(49);
    Image2D road = loader.getImage2D(1);
    // Freeing type 1 keeps the icon, though it is of type 1, and leaves the road image loaded too.
    loader.releaseAll(1);
    assertSame(road, loader.getImage2D(1));
    assertSame(icon, loader.getImage2D(49));
    // Freeing type 3 drops the road image, so the next request loads a new one.
    loader.releaseAll(3);
    assertNotSame(road, loader.getImage2D(1));
    Image2D again = loader.getImage2D(1);
    // releaseAll(0) drops the reloaded road image as well, while the icon is kept.
    loader.releaseAll(0);
    assertSame(icon, loader.getImage2D(49));
    assertNotSame(again, loader.getImage2D(1));
  }

  @Test
  public void aLoadThatFailsTakesNoPlaceOfItsType() throws Exception {
    ResourceLoader loader = new ResourceLoader();
    loader.setLimit(1, 1);
    // Id 3 has no file; here it is of the icon's type.
    int[] types = (int[]) get(canvas, "resourceTypes");
    types[3] = 1;
    try {
      assertNull(loader.getImage2D(3));
    } finally {
      // The shared table is restored even if the assertion fails, because every later test uses
      // the same canvas.
      types[3] = 0;
    }
    // The type is still under its limit, so the icon loads with nothing to evict.
    assertEquals(16, loader.getImage2D(49).getWidth());
  }
}
