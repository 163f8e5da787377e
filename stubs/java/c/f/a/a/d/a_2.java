// Stand-in for the AndroidTreeView library's tree view (not served here): a vertical list of the nodes' rows; tapping a node calls its click listener, then expands or collapses it.
package c.f.a.a.d;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.IdentityHashMap;
import java.util.Map;

public class a_2 {

    private final Context context;
    private final c.f.a.a.c.a_2 root;
    private int styleRes;
    private boolean selectionMode;
    private LinearLayout content;
    /** Each shown node's box of children. */
    private final Map<c.f.a.a.c.a_2, LinearLayout> childBoxes = new IdentityHashMap<>();

    public a_2(Context context, c.f.a.a.c.a_2 root) {
        this.context = context;
        this.root = root;
    }

    /** Selection mode on/off (remembered). */
    public void a(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    /** Theme of the tree's containers; takes effect when the view is built. */
    public void b(int styleRes) {
        this.styleRes = styleRes;
    }

    /** The tree's view, built on the first call. */
    public View b() {
        if (content == null) {
            Context themed = styleRes != 0 ? new ContextThemeWrapper(context, styleRes) : context;
            content = newBox(themed);
            for (c.f.a.a.c.a_2 child : root.a()) addNode(themed, content, child);
        }
        return content;
    }

    /** Collapses a node and everything under it. */
    public void b(c.f.a.a.c.a_2 node) {
        collapse(node, true);
    }

    /** Collapses a node (its subnodes keep their state, hidden). */
    public void a(c.f.a.a.c.a_2 node) {
        collapse(node, false);
    }

    /** Collapses every node. */
    public void a() {
        for (c.f.a.a.c.a_2 child : root.a()) collapse(child, true);
    }

    private void addNode(Context themed, ViewGroup parentBox, c.f.a.a.c.a_2 node) {
        LinearLayout wrap = newBox(themed);
        View row = node.createView(themed);
        wrap.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout box = newBox(themed);
        box.setVisibility(node.h() ? View.VISIBLE : View.GONE);
        for (c.f.a.a.c.a_2 child : node.a()) addNode(themed, box, child);
        wrap.addView(box);
        parentBox.addView(wrap);
        childBoxes.put(node, box);
        row.setOnClickListener(v -> tap(node));
    }

    private void tap(c.f.a.a.c.a_2 node) {
        c.f.a.a.c.a_2.b_2 listener = node.getClickListener();
        if (listener != null) listener.a(node, node.getValue());
        if (node.a().isEmpty()) return;
        if (node.h()) collapse(node, false);
        else expand(node);
    }

    private void expand(c.f.a.a.c.a_2 node) {
        node.setExpanded(true);
        show(node, true);
    }

    private void collapse(c.f.a.a.c.a_2 node, boolean withSubnodes) {
        node.setExpanded(false);
        show(node, false);
        if (withSubnodes) {
            for (c.f.a.a.c.a_2 child : node.a()) collapse(child, true);
        }
    }

    private void show(c.f.a.a.c.a_2 node, boolean expanded) {
        LinearLayout box = childBoxes.get(node);
        if (box == null) return; // not built yet: only the state changes
        box.setVisibility(expanded ? View.VISIBLE : View.GONE);
        if (node.getHolder() != null) node.getHolder().a(expanded);
    }

    private static LinearLayout newBox(Context context) {
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        return box;
    }
}
