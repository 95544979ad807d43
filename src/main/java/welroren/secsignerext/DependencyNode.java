/*
 * Records a chain of resolved service instances as a tree and detects when one instance appears in
 * it more than once. The resolver gives each injected field a node holding the field's instance
 * and adds the owning service's node as its child. A depth-first walk from that node therefore
 * runs from the new dependency back toward the root. Instances are matched with equals, and a
 * count above one counts as a cycle.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class DependencyNode {
    private Object instance;
    private List<DependencyNode> children = new ArrayList<>();

    public void setInstance(Object service) {
        this.instance = service;
    }

    public boolean isCircular(Object instance) {
        return countOccurrences(instance) > 1;
    }

    /**
     * The walk includes the start node, so a match on the node itself already counts as one.
     */
    private final long countOccurrences(Object instance) {
        AtomicLong counter = new AtomicLong(0L);

        traverse(new NodeVisitor() {
            @Override
            public void visit(DependencyNode target) {
                if (instance.equals(target.getInstance())) {
                    counter.incrementAndGet();
                }
            }
        });

        return counter.get();
    }

    private final void traverse(DependencyNode.NodeVisitor visitor) {
        visitor.visit(this);

        for (DependencyNode child : children) {
            child.traverse(visitor);
        }
    }

    public void addChild(DependencyNode child) {
        this.children.add(child);
    }

    @Override
    public String toString() {
        return "DependencyNode [instance=" + instance + "]";
    }

    public Object getInstance() {
        return this.instance;
    }

    public String describePath(Object instance) {
        StringBuilder path = new StringBuilder();
        traverse(new NodeVisitor() {
            @Override
            public void visit(DependencyNode target) {
                // For a chain Foo, Bar, Foo searched for Foo, this yields "[Foo] -> Bar -> [Foo]"
                // with full class names.
                boolean circular = instance.equals(target.getInstance());
                if (circular) {
                    path.append("[");
                }

                path.append(target.getInstance().getClass().getName());

                if (circular) {
                    path.append("]");
                }

                if (path.length() != 0) {
                    path.append(" -> ");
                }
            }
        });

        // Every visited name is followed by the separator, so the final one is cut off here.
        return path.substring(0, path.length() - " -> ".length());
    }

    abstract class NodeVisitor {
        public abstract void visit(DependencyNode target);
    }

}
