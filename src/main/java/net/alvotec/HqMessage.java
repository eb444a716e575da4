package net.alvotec;

import java.util.List;
import java.util.Map;

/** Result set of a reply in form {@link Packet#FORM_HQ} (order lists, order and cancel answers). */
public class HqMessage extends ReplyRows {

    public HqMessage(List<Map<Integer, String>> rows) {
        super(rows);
    }

    public int getCount() {
        return rows.size();
    }

    public void seek(int row) {
        this.row = row;
    }
}
