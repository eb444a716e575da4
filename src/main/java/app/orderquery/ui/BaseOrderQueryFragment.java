/*
 * Base for list screens whose rows show a fixed name cell followed by a horizontally scrolling
 * strip of value cells under a matching header. initViews finds the header and list views and must
 * run before setupAdapter, which attaches the adapter to listView. Each time a row is drawn, its
 * scroll view is registered through bindScrollView in the shared scrollViews list, next to the
 * header's. Any scroll in one of them is copied to the others by onScrollChanged. Subclasses add
 * per-row binding in bindItem.
 */
package app.orderquery.ui;

import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mszq.sjqqb.R;
import com.sellalia.common.adapter.BuySellAdapter;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.view.LinkageHScrollView;
import app.orderquery.model.OrderQueryRow;
import app.skin.SkinResources;

import java.util.ArrayList;
import java.util.List;

/**
 * 委托查询类列表页面的基类，各列随表头横向联动滚动
 */
public abstract class BaseOrderQueryFragment extends BaseFragment implements LinkageHScrollView.OnScrollViewListener {

    protected BuySellAdapter<OrderQueryRow> adapter;
    protected ListView listView;
    private int dividerColor;

    protected TextView nameView;
    protected LinearLayout groupLayout;
    protected LinkageHScrollView scrollView;

    protected RelativeLayout bufferLayout;

    protected List<OrderQueryRow> items = new ArrayList<>();

    /**
     * Holds the header scroller and every row scroller; entries are only added, never removed, so
     * reused row views must not be added twice.
     */
    protected List<LinkageHScrollView> scrollViews = new ArrayList<>();

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_base_orderquery;
    }

    @Override
    public void handleMessage(Message msg) {

    }

    @Override
    public void setupAdapter() {
        // convert runs for each row shown; ViewHolder implies a reused row view, so every step
        // here must fully reset what a previous row left behind.
        adapter = new BuySellAdapter<OrderQueryRow>(getActivity(), R.layout.ql_item_listview_base_orderquery, items) {
            @Override
            public void convert(ViewHolder holder, OrderQueryRow item) {
                holder.setText(R.id.tv_name, TextUtils.isEmpty(item.name) ? "" : item.name);
                holder.setTextColor(R.id.tv_name, SkinResources.getInstance().getColor(R.color.ql_text_main));

                LinearLayout llGroup = (LinearLayout) holder.findView(R.id.ll_group);
                // Clearing first keeps a reused row from piling the new cells onto the old row's
                // cells.
                llGroup.removeAllViews();

                LinkageHScrollView scrollView = (LinkageHScrollView) holder.findView(R.id.lhsv);
                // A reused row's scroller is already in the list, so it is neither added again nor
                // re-aligned by the posted scroll.
                bindScrollView(scrollView);

                for (String str : item.values) {
                    TextView textView = new TextView(BaseOrderQueryFragment.this.context);
                    // Each cell is one fifth of the screen width, e.g. 1080 px gives 216 px. More
                    // than five values run past the screen and are reached by scrolling.
                    textView.setLayoutParams(new LinearLayout.LayoutParams(BaseOrderQueryFragment.this.screenWidth / 5, ViewGroup.LayoutParams.WRAP_CONTENT));
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextColor(SkinResources.getInstance().getColor(R.color.ql_text_main));
                    textView.setText(str);
                    llGroup.addView(textView);
                }

                // Called after the default cells are built, so a subclass can change or add to
                // them.
                bindItem(holder, item);
            }
        };

        listView.setAdapter(adapter);
    }

    public abstract void bindItem(ViewHolder holder, OrderQueryRow item);

    @Override
    public void initViews() {
        // The divider colour is used as the header background, setting the header apart from the
        // rows.
        dividerColor = SkinResources.getInstance().getColor(R.color.ql_divider);
        final RadioGroup rgMain = (RadioGroup) rootView.findViewById(R.id.rg_main);

        nameView = (TextView) rootView.findViewById(R.id.tv_name);
        nameView.setBackgroundColor(dividerColor);

        groupLayout = (LinearLayout) rootView.findViewById(R.id.ll_group);
        groupLayout.setBackgroundColor(dividerColor);
        scrollView = (LinkageHScrollView) rootView.findViewById(R.id.lhsv);
        // The header is registered here, and this.scrollView is its offset that new rows copy.
        bindScrollView(scrollView);

        listView = (ListView) rootView.findViewById(R.id.lv_query);
        bufferLayout = (RelativeLayout) rootView.findViewById(R.id.rl_buffer);

        ProgressBar pb = (ProgressBar) rootView.findViewById(R.id.pb);
        TextView tvResult = (TextView) rootView.findViewById(R.id.tv_result);
    }

    public void bindScrollView(LinkageHScrollView scrollView) {
        // The listener is set on every call; the contains check below only keeps the list free of
        // duplicates.
        scrollView.setOnScrollViewListener(this);
        if (!scrollViews.contains(scrollView)) {
            scrollViews.add(scrollView);
            // Once laid out, a new row starts at the header's offset.
            scrollView.post(() -> scrollView.scrollTo(this.scrollView.getScrollX(), 0));
        }
    }

    @Override
    public void onScrollChanged(LinkageHScrollView scrollView, int x, int y, int oldx, int oldy) {
        for (LinkageHScrollView view : scrollViews) {
            // The view that fired the event is skipped because it is already at that position.
            // Only the others are moved to follow it, at once: an animated follow would report
            // its first step back to the group and pull every view to that step.
            if (scrollView != view) {
                view.scrollTo(x, y);
            }
        }
    }
}
