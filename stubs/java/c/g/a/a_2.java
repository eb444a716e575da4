// Stand-in for a shrunk list-adapter library class (c.g.a.a, not served): a BaseAdapter over a
// List<T> whose rows are inflated from the given layouts and bound by a(holder, item).
// a = the context, a(List) = set the items, a(int) = the item at a position.
package c.g.a;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class a_2<T> extends BaseAdapter {

    public Context a;
    private final int[] layoutIds;
    private final List<T> items = new ArrayList<>();

    public a_2(Context context, int[] layoutIds) {
        this.a = context;
        this.layoutIds = layoutIds;
    }

    protected abstract void a(b_2 holder, T item);

    public void a(List<T> list) {
        items.clear();
        if (list != null) items.addAll(list);
        notifyDataSetChanged();
    }

    public T a(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return a(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return layoutIds.length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        b_2 holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(a).inflate(layoutIds[getItemViewType(position)], parent, false);
            holder = new b_2(convertView);
            convertView.setTag(holder);
        } else {
            holder = (b_2) convertView.getTag();
        }
        a(holder, a(position));
        return convertView;
    }
}
