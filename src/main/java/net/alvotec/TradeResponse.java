package net.alvotec;

import java.util.List;
import java.util.Map;

/** Result set of a trade reply (Message.obj of 100 replies in form {@link Packet#FORM_TRADE}). */
public class TradeResponse extends ReplyRows {

    public TradeResponse(List<Map<Integer, String>> rows) {
        super(rows);
    }

    public int getRowCount() {
        return rows.size();
    }

    public void moveTo(int row) {
        this.row = row;
    }
}
