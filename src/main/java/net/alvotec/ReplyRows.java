package net.alvotec;

import java.util.List;
import java.util.Map;

/**
 * The rows of one reply ({@link Packet}) with a current row; fields are read by their ids.
 * TradeResponse and HqMessage each add their own cursor.
 */
public abstract class ReplyRows {

    protected final List<Map<Integer, String>> rows;
    protected int row;

    protected ReplyRows(List<Map<Integer, String>> rows) {
        this.rows = rows;
    }

    /** The field of the current row, "" when absent. */
    public String getString(int fieldId) {
        String v = row < rows.size() ? rows.get(row).get(fieldId) : null;
        return v == null ? "" : v;
    }

    /** The field as a whole number, 0 when absent or not a number. */
    public int getInt(int fieldId) {
        try {
            return (int) Double.parseDouble(getString(fieldId).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A numeric field given as a byte code, e.g. the market. */
    public byte getField(int fieldId) {
        return (byte) getInt(fieldId);
    }
}
