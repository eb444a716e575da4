package com.sellalia.common.base;

import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.mszq.sjqqb.R;
import com.sellalia.common.adapter.BuySellAdapter;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.basenew.MessageListener;
import com.sellalia.common.bean.OrderQueryInfo;
import com.sellalia.common.view.LinkageHScrollView;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.IniFile;

import net.ixvatra.ConnectionManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Base of the option-trade order lists: a fixed name column and configured value columns that
 * scroll together with the header, the 全撤 and 批量撤单 buttons, and the loading and result views.
 * A row's buttons (撤单, 改价) show while its isShowBtn is set; while the batch button reads 确定撤单
 * the rows show check-boxes instead.
 */
public abstract class BaseTradeFragment extends BaseFragment implements View.OnClickListener,
        LinkageHScrollView.OnScrollViewListener {

    private static final String BATCH_CONFIRM = "确定撤单";

    protected boolean isLarge = false;
    protected List<OrderQueryInfo> orders = new ArrayList<>();
    protected TradeAdapter adapter;
    protected TextView cancelButton;
    protected TextView headerTitle;
    protected ViewGroup headerLayout;
    protected List<Integer> columnKeys = new ArrayList<>();
    /** 31: orders with the same contract, price and business type show as one row. */
    protected int businessType = 0;
    /** Set while a cancel is the first half of a price change. */
    protected boolean manualCancel = false;
    protected View loadingView;
    protected View resultView;
    protected IniFile tradeConfig;
    protected DialogUtils confirmDialog;
    /** -1: normal rows; otherwise the rows take part in a batch cancel. */
    protected int batchMode = -1;
    protected boolean isReady = false;
    /** Routed packets that came while the page was not ready. */
    protected final List<Message> pendingMessages = new ArrayList<>();
    protected final MessageListener queryCallback = packet -> {
        Message m = Message.obtain(packet.message);
        if (isReady) {
            netHandler.sendMessage(m);
        } else {
            pendingMessages.add(m);
        }
    };
    private final Set<LinkageHScrollView> scrollViews = new LinkedHashSet<>();
    private int scrollX;
    private ListView listView;

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_trade_cancel;
    }

    @Override
    public void initViews() {
        headerTitle = rootView.findViewById(R.id.tv_name);
        headerLayout = rootView.findViewById(R.id.ll_group);
        bindScrollView(rootView.findViewById(R.id.lhsv));
        listView = rootView.findViewById(R.id.lv_cancel);
        listView.setEmptyView(rootView.findViewById(R.id.tv_result));
        loadingView = rootView.findViewById(R.id.pb_loading);
        resultView = rootView.findViewById(R.id.fl_result);
        rootView.findViewById(R.id.btn_all_chedan).setOnClickListener(this);
        cancelButton = rootView.findViewById(R.id.btn_confirm_chedan);
        cancelButton.setOnClickListener(this);
        cancelButton.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                batchMode = BATCH_CONFIRM.contentEquals(s) ? 0 : -1;
            }
        });
        initMenu();
    }

    @Override
    public void setupAdapter() {
        adapter = new TradeAdapter();
        listView.setAdapter(adapter);
        isReady = true;
    }

    /** Reads the menu and the columns; runs once, after the header views are found. */
    public void initMenu() {
    }

    public abstract void onBindItem(ViewHolder holder, OrderQueryInfo bean);

    protected boolean onItemLongClick(View view, OrderQueryInfo bean) {
        return false;
    }

    @Override
    public void handleMessage(Message msg) {
        dismissProgress();
        if (msg.what == 102 && msg.obj instanceof String && !((String) msg.obj).contains("结果集没有记录")) {
            showToast((String) msg.obj);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        for (Message m : pendingMessages) {
            netHandler.sendMessage(m);
        }
        pendingMessages.clear();
    }

    @Override
    public void onDestroyView() {
        isReady = false;
        scrollViews.clear();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        ConnectionManager.removeListener(queryCallback);
        super.onDestroy();
    }

    protected void registerCallback(MessageListener listener) {
        ConnectionManager.removeListener(listener);
        ConnectionManager.addListener(listener);
    }

    /** Joins a row's scroller to the header's group, at the group's current offset. */
    public void bindScrollView(LinkageHScrollView scrollView) {
        scrollView.setOnScrollViewListener(this);
        if (scrollViews.add(scrollView)) {
            scrollView.post(() -> scrollView.scrollTo(scrollX, 0));
        }
    }

    @Override
    public void onScrollChanged(LinkageHScrollView scrollView, int x, int y, int oldx, int oldy) {
        scrollX = x;
        for (LinkageHScrollView view : scrollViews) {
            if (view != scrollView && view.getScrollX() != x) {
                view.scrollTo(x, y);
            }
        }
    }

    /** A message dialog; info shows OK alone, otherwise OK and cancel. */
    public void showDialog(String title, String msg, boolean info) {
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
        confirmDialog = new DialogUtils(context, msg, title, null, !info);
        confirmDialog.show();
    }

    /** The rows of {@link #orders}; every row takes part in a batch cancel. */
    public class TradeAdapter extends BuySellAdapter<OrderQueryInfo> {

        TradeAdapter() {
            super(BaseTradeFragment.this.context, R.layout.ql_item_trade_cancel, orders);
        }

        public void setData(List<OrderQueryInfo> list) {
            data = list;
            notifyDataSetChanged();
        }

        public List<OrderQueryInfo> getSelectedItems() {
            return data;
        }

        @Override
        public void convert(ViewHolder holder, OrderQueryInfo item) {
            holder.setText(R.id.tv_name, item.hyName == null ? "" : item.hyName);
            boolean batch = batchMode != -1;
            CheckBox checkBox = (CheckBox) holder.findView(R.id.checkbox);
            checkBox.setVisibility(batch && item.isShowBtn ? View.VISIBLE : View.GONE);
            checkBox.setChecked(item.isCheckBox);
            holder.findView(R.id.iv_right).setVisibility(batch ? View.INVISIBLE : View.VISIBLE);
            holder.findView(R.id.ll_action).setVisibility(!batch && item.isShowBtn ? View.VISIBLE : View.GONE);
            holder.getItemView().setOnLongClickListener(v -> onItemLongClick(v, item));
            onBindItem(holder, item);
        }
    }
}
