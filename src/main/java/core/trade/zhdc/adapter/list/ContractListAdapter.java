package core.trade.zhdc.adapter.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mszq.sjqqb.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The contract lines of a combination order screen (expiry and strike, e.g. "3月2450"). Each row
 * has a check box per side the screen trades: mode 2 (buy only) the buy box, mode 3 (sell and buy)
 * both. A box carries its row index as tag and goes to the given click listener; the selected row
 * is shown checked.
 */
public class ContractListAdapter extends BaseAdapter {

    private final Context context;
    private final int mode;
    private final View.OnClickListener clickListener;
    private final List<String> contracts = new ArrayList<>();
    private int selection = -1;

    public ContractListAdapter(Context context, int mode, View.OnClickListener clickListener) {
        this.context = context;
        this.mode = mode;
        this.clickListener = clickListener;
    }

    public void setData(List<String> data) {
        contracts.clear();
        contracts.addAll(data);
        notifyDataSetChanged();
    }

    public void setSelection(int position) {
        selection = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return contracts.size();
    }

    @Override
    public String getItem(int position) {
        return contracts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.trade_zhdc_item_contract, parent, false);
        ((TextView) row.findViewById(R.id.tv_contract_name)).setText(contracts.get(position));
        CheckBox sell = row.findViewById(R.id.cb_click_sell);
        CheckBox buy = row.findViewById(R.id.cb_rg_click_buy);
        sell.setVisibility(mode == 3 ? View.VISIBLE : View.GONE);
        for (CheckBox box : new CheckBox[]{sell, buy}) {
            box.setTag(position);
            box.setChecked(position == selection);
            box.setOnClickListener(clickListener);
        }
        return row;
    }
}
