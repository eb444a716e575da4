// Stand-in for the shrunk view holder of c.g.a.a_2 (not served): a(id) finds a row's view once
// and keeps it.
package c.g.a;

import android.util.SparseArray;
import android.view.View;

public class b_2 {

    private final View root;
    private final SparseArray<View> views = new SparseArray<>();

    b_2(View root) {
        this.root = root;
    }

    public View a(int viewId) {
        View v = views.get(viewId);
        if (v == null) {
            v = root.findViewById(viewId);
            views.put(viewId, v);
        }
        return v;
    }
}
