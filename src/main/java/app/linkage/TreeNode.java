/*
 * Keeps an ordered list of child entries, registers a Behavior tick listener on its context when
 * built, and finds the last visible descendant by following last children into expanded subtrees.
 */
package app.linkage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class TreeNode<K, C extends Element> extends ConfigEntry<K, C> {
  private List<ConfigEntry> children = new ArrayList<>();

  public TreeNode(Object parent, String name, C context) {
    super(parent, name, context);

    getContext().getTickListeners().add(new Behavior());
  }

  public List<ConfigEntry> getChildren() {
    return children;
  }

  public abstract boolean isExpanded();

  /**
   * Returns null when there are no children. Example: children [a, b] with b expanded and holding
   * [c, d] gives d's own result, or d itself if d is not a TreeNode.
   */
  public ConfigEntry getLastLeaf() {
    for(ConfigEntry n: getChildren()) {
      if (n.equals(getChildren().get(getChildren().size() -1))) {
        if (n instanceof TreeNode) {
          TreeNode nn = (TreeNode) n;
          if (!nn.getChildren().isEmpty() && nn.isExpanded()) {
            ConfigEntry nnn = (ConfigEntry) nn.getChildren().get(nn.getChildren().size() -1);
            if (!nn.getChildren().isEmpty()) {
              return nn.getLastLeaf();
            }
            else return nnn;
          }
          else return n;
        }
        else return n;
      }
    }
    return null;
  }

  public abstract boolean canContain(ConfigEntry c);

  public TreeNode addChildren(ConfigEntry... children) {
    for(ConfigEntry c: children) {
      // Parents are set before appending; canContain is not consulted, and duplicates are kept.
      c.setParent(this);
    }
    this.children.addAll(Arrays.asList(children));
    return this;
  }
}
