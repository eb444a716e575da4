/*
 * Fills each quote row's six cells from a StockInfo, picking for each cell the column named by the
 * int array given to setData, so one row layout serves both the plain and the mirrored table.
 * setData and setSelection both redraw through notifyDataSetChanged, and convert then paints the
 * selected row's background.
 */
package core.trade.zhdc.adapter.list;

import android.content.Context;

import com.mszq.sjqqb.R;
import com.sellalia.common.adapter.BuySellAdapter;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockItemData;
import com.sellalia.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The quote rows of one side of a combination order screen, a row per contract line. The columns
 * (COL_*) come in the order given to setData, so the left-hand table can show them mirrored; the
 * selected row is highlighted.
 */
public class QuoteListAdapter extends BuySellAdapter<StockInfo> {

    /** Columns: last price, change, bid, bid volume, ask, ask volume. */
    public static final int COL_NOW = 0, COL_CHANGE = 1, COL_BID = 2, COL_BID_VOLUME = 3, COL_ASK = 4, COL_ASK_VOLUME = 5;
    /**
     * Cell views in layout order; columns[i] decides what cell i shows.
     */
    private static final int[] CELLS = {R.id.tv_zhdc_cell1, R.id.tv_zhdc_cell2, R.id.tv_zhdc_cell3,
            R.id.tv_zhdc_cell4, R.id.tv_zhdc_cell5, R.id.tv_zhdc_cell6};

    private int[] columns = {};
    private int selection = -1;

    public QuoteListAdapter(Context context) {
        super(context, R.layout.trade_zhdc_item_quote, new ArrayList<>());
    }

    public void setData(List<StockInfo> stocks, int[] columns) {
        // A copy, so later changes to the caller's list do not reach the rows until setData is
        // called again.
        data = new ArrayList<>(stocks);
        this.columns = columns;
        notifyDataSetChanged();
    }

    public void setSelection(int position) {
        selection = position;
        notifyDataSetChanged();
    }

    @Override
    public void convert(ViewHolder holder, StockInfo stock) {
        holder.getItemView().setBackgroundResource(holder.getPosition() == selection
                ? R.color.zhdc_row_selected : android.R.color.transparent);
        for (int i = 0; i < CELLS.length; i++) {
            // Cells beyond the columns array get -1 and fall through to empty text; with the
            // default empty array every cell is blank.
            int column = i < columns.length ? columns[i] : -1;
            int color = context.getResources().getColor(R.color.zhdc_cell_text);
            String text;
            if (column == COL_NOW || column == COL_BID || column == COL_ASK) {
                int price = column == COL_NOW ? stock.now : column == COL_BID ? stock.buyprice[0] : stock.sellprice[0];
                // Price cells take text and color from StringUtils.getPriceItem, given yesterday
                // and priceTimes; all other cells keep zhdc_cell_text.
                StockItemData item = StringUtils.getPriceItem(context, price, stock.yesterday, stock.priceTimes, 4);
                text = item.stockItem;
                color = item.colorId;
            } else if (column == COL_CHANGE) {
                // Percent change to two decimals: now 2500 and yesterday 2400 give 100 * 100.0 /
                // 2400 = 4.1666, shown as "4.17%". A zero previous close shows "----" instead of
                // dividing by zero.
                text = stock.yesterday == 0 ? "----" : String.format(Locale.US, "%.2f%%",
                        (stock.now - stock.yesterday) * 100.0 / stock.yesterday);
            } else if (column == COL_BID_VOLUME || column == COL_ASK_VOLUME) {
                text = String.valueOf(column == COL_BID_VOLUME ? stock.buyvolume[0] : stock.sellvolume[0]);
            } else {
                text = "";
            }
            holder.setText(CELLS[i], text).setTextColor(CELLS[i], color);
        }
    }
}
