// Stand-in for the AndroidTreeView library's tree node (not served here): value, children, parent, expanded state, view holder and click listener.
package c.f.a.a.c;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class a_2 {

    /** Builds the row view of a node. */
    public static abstract class a_3<E> {
        protected Context e;

        public a_3(Context context) {
            e = context;
        }

        public abstract View a(a_2 node, E value);

        /** The node was expanded (true) or collapsed (false). */
        public void a(boolean expanded) {
        }
    }

    /** Tap on a node; runs before the node changes state. */
    public interface b_2 {
        void a(a_2 node, Object value);
    }

    private final Object value;
    private final List<a_2> children = new ArrayList<>();
    private a_2 parent;
    private boolean expanded;
    private a_3<?> holder;
    private b_2 clickListener;

    public a_2(Object value) {
        this.value = value;
    }

    /** A root node (level 0, not shown). */
    public static a_2 j() {
        return new a_2(null);
    }

    public a_2 a(a_3<?> holder) {
        this.holder = holder;
        return this;
    }

    public a_2 a(b_2 listener) {
        clickListener = listener;
        return this;
    }

    public a_2 a(a_2 child) {
        child.parent = this;
        children.add(child);
        return this;
    }

    public List<a_2> a() {
        return children;
    }

    /** Expanded. */
    public boolean h() {
        return expanded;
    }

    /** Level: root 0, top nodes 1. */
    public int c() {
        int level = 0;
        for (a_2 p = parent; p != null; p = p.parent) level++;
        return level;
    }

    /** Parent (the root for top nodes). */
    public a_2 e() {
        return parent;
    }

    // Used by the tree view (c.f.a.a.d.a_2).

    public Object getValue() {
        return value;
    }

    public a_3<?> getHolder() {
        return holder;
    }

    public b_2 getClickListener() {
        return clickListener;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /** The holder's row view; a plain text row when the node has no holder. */
    @SuppressWarnings("unchecked")
    public View createView(Context context) {
        if (holder == null) {
            TextView text = new TextView(context);
            text.setText(String.valueOf(value));
            return text;
        }
        return ((a_3<Object>) holder).a(this, value);
    }
}
