// Stand-in for JSR 184's Node: a parent and the rendering-enable flag.
package javax.microedition.m3g;

/**
 * Unlike JSR 184's Node, this stub has no picking-enable or alpha-factor state.
 */
public abstract class Node extends Transformable {
  Node parent;
  private boolean renderingEnabled = true;
  private int scope = -1;

  public Node getParent() { return parent; }

  public void setRenderingEnable(boolean enable) { renderingEnabled = enable; }

  public boolean isRenderingEnabled() { return renderingEnabled; }

  public void setScope(int scope) { this.scope = scope; }

  public int getScope() { return scope; }

  void copyTo(Object3D copy) {
    super.copyTo(copy);
    ((Node) copy).renderingEnabled = renderingEnabled;
    ((Node) copy).scope = scope;
  }
}
