/*
 * Builds an option-account table whose columns come from one of two parallel title/key arrays,
 * chosen by the function argument, and fills it from the option-trade line's reply. newInstance
 * stores the function in the arguments. initViews, run from the base fragment's onCreateView,
 * picks the arrays and adds one header per value column. onResume sends the query with this
 * fragment's netHandler attached, and handleMessage turns the reply records into rows and shows or
 * hides the progress bar, empty text and buffer layout.
 */
package app.orderquery.ui;

import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mszq.sjqqb.R;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.bean.TradePosition;

import app.orderquery.model.OrderQueryRow;
import app.skin.SkinResources;

import net.alvotec.HqMessage;
import net.alvotec.Packet;

/**
 * The option account's query tables: its orders of the day or its holdings, as the option-trade
 * line answers them. The first column is the fixed name column.
 */
public class OptionQueryFragment extends BaseOrderQueryFragment {

    /**
     * Function codes passed to newInstance; any value other than POSITIONS shows the order tables.
     */
    public static final int ORDERS = Packet.FN_QQ_ORDERS;
    public static final int POSITIONS = Packet.FN_QQ_POSITIONS;

    /**
     * Titles and keys are parallel arrays: index 0 of each is the fixed name column and the rest
     * are value columns, so each pair must keep the same length (8 for orders, 6 for holdings).
     */
    private static final String[] ORDER_TITLES = {"合约名称", "业务类型", "委托价格", "委托数量", "成交数量", "委托状态", "委托时间", "委托编号"};
    private static final int[] ORDER_KEYS = {Packet.F_HY_NAME, Packet.F_KP, Packet.F_WT_PRICE, Packet.F_WT_NUM,
            Packet.F_CJ_NUM, Packet.F_WT_STATE, Packet.F_WT_TIME, Packet.F_WTBH};
    private static final String[] POSITION_TITLES = {"合约名称", "合约代码", "持仓类别", "持仓数量", "可用数量", "成本价"};
    private static final int[] POSITION_KEYS = {Packet.F_HY_NAME, Packet.F_HYDM, Packet.F_HOLD_TYPE, Packet.F_HOLD_NUM,
            Packet.F_HOLD_AVAILABLE, Packet.F_COST_PRICE};

    private int function;
    private int[] keys;
    private ProgressBar progressBar;
    private TextView resultText;

    public static OptionQueryFragment newInstance(int function) {
        OptionQueryFragment fragment = new OptionQueryFragment();
        Bundle args = new Bundle();
        args.putInt("function", function);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void initViews() {
        super.initViews();
        function = requireArguments().getInt("function");
        String[] titles = function == POSITIONS ? POSITION_TITLES : ORDER_TITLES;
        keys = function == POSITIONS ? POSITION_KEYS : ORDER_KEYS;
        nameView.setText(titles[0]);
        // Starts at 1 because titles[0] went to nameView; each header is a fifth of the screen
        // wide, so on a 1080-pixel screen a column is 216 pixels and about five fit before the row
        // scrolls.
        for (int i = 1; i < titles.length; i++) {
            TextView header = new TextView(context);
            header.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 5, ViewGroup.LayoutParams.MATCH_PARENT));
            header.setGravity(Gravity.CENTER);
            header.setTextColor(SkinResources.getInstance().getColor(R.color.text_gray));
            header.setText(titles[i]);
            groupLayout.addView(header);
        }
        progressBar = rootView.findViewById(R.id.pb);
        resultText = rootView.findViewById(R.id.tv_result);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (app.isTradeLogin) {
            query();
        }
    }

    private void query() {
        bufferLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        resultText.setVisibility(View.GONE);
        TradePosition query = new TradePosition();
        query.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        query.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        // The handler is set before sending so that the reply is posted to this fragment's
        // netHandler and reaches handleMessage.
        app.mTradeqqNet.setHandler(netHandler);
        app.mTradeqqNet.queryPosition(query, function);
    }

    @Override
    public void handleMessage(Message msg) {
        // arg1 carries the function of the reply; a reply for the other table is ignored so it
        // cannot overwrite these rows.
        if (msg.arg1 != function) {
            return;
        }
        // what 100 with an HqMessage replaces the rows, one per record, reading keys[0] into the
        // name and the remaining keys into values in column order. what 102 with a String clears
        // the rows and shows the text. Anything else returns before the views change.
        if (msg.what == 100 && msg.obj instanceof HqMessage) {
            HqMessage result = (HqMessage) msg.obj;
            items.clear();
            for (int i = 0; i < result.getCount(); i++) {
                result.seek(i);
                OrderQueryRow row = new OrderQueryRow();
                row.name = result.getString(keys[0]);
                for (int k = 1; k < keys.length; k++) {
                    row.values.add(result.getString(keys[k]));
                }
                items.add(row);
            }
        } else if (msg.what == 102 && msg.obj instanceof String) {
            items.clear();
            showToast((String) msg.obj);
        } else {
            return;
        }
        adapter.notifyDataSetChanged();
        progressBar.setVisibility(View.GONE);
        // With no rows, the result text and buffer layout stay visible in place of the table.
        resultText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        bufferLayout.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void bindItem(ViewHolder holder, OrderQueryRow item) {
    }
}
