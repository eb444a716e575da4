package net.alvotec;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The one wire format of the certify, quote, option-trade and stock-trade lines, used by the
 * client classes and by the replacement server (stubs/).
 * <p>
 * A frame is a 20-byte little-endian header (ByteUtils) and a body:
 * <pre>
 *   int   frame length (header included)
 *   short kind      1 request, 2 reply, 3 error, 4 login lost (the line must log in again)
 *   short group     protocol family, 146 or 16 (reaches the caller as Message.arg2)
 *   int   function  function id (reaches the caller as Message.arg1)
 *   int   pageId    the caller's page id, echoed (Message data "pageId")
 *   short form      reply only: what the client hands on as Message.obj (FORM_*)
 *   short rows      row count
 *   rows: short field count, then per field: short field id, unsigned short byte count, GBK bytes
 * </pre>
 * A request is one row of fields. A reply is rows of fields. An error (or login lost) holds its
 * text in field 0 of row 0. Every value travels as text.
 */
public class Packet {

    public static final String VERSION = "20090514.01";
    private static final Charset GBK = Charset.forName("GBK");
    private static final int HEADER = 20;

    public static final int REQUEST = 1, REPLY = 2, ERROR = 3, RELOGIN = 4;
    public static final int GROUP = 146;

    /** Function ids; a reply carries the id of its request. */
    public static final int FN_VERSION = 0, FN_LOGIN = 1, FN_MODIFY_PWD = 25, FN_RISK_QUESTIONS = 36,
            FN_RISK_ANSWERS = 37, FN_RISK_PAPER = 39, FN_HEARTBEAT = 99;
    /** The answer to the login's risk notice (no reply is read). */
    public static final int FN_MUTUAL_VALUE = 38;
    /**
     * Pending suitability tasks after a login (group 108): request F_TASK_FLAG ("0" the login's check, a
     * TradeResponse; "1" the task page's list, an HqMessage), reply rows of task type (1 = risk evaluation) and name.
     */
    public static final int GROUP_MARK = 108, FN_PENDING_TASKS = 153, F_TASK_FLAG = 650, F_TASK_TYPE = 651,
            F_TASK_NAME = 652;
    /** The letter / e-signature confirmation after a login (group 108): F_MUTUAL_VALUE, F_RISK_MARK, F_ELEC_SIGN. */
    public static final int FN_RISK_MARK = 152, F_ELEC_SIGN = 653;
    /** Dynamic evaluation (group 18): the query (reply F_COMPWD_FLAG, the evaluation text) and its confirmation. */
    public static final int GROUP_EVALUATION = 18, FN_EVALUATION = 0, FN_EVALUATION_CONFIRM = 2;
    /** The option contract menu (T-menu) on the quote line: rows of F_ZQDM + F_HY_NAME. */
    public static final int FN_TMENU = 51;
    /**
     * A market's security code table (quote line, after the login): request F_MARKET and the stored F_MD5 of that
     * table; reply row 0 F_MARKET + the server's F_MD5, then a row per security (F_ZQDM, F_HY_NAME, F_ZQLB, and for
     * market 23 F_REAL_NAME), no such rows when the client's F_MD5 is still current.
     */
    public static final int FN_OBLATRA = 52, F_MD5 = 660, F_REAL_NAME = 661;
    /** Certify reply: the download address of a newer app version, when the request's F_CLIENT_VERSION is older. */
    public static final int F_UPGRADE_URL = 662;
    /** The host app's login token (SDK option-trade login, TradeLoginBean.token). */
    public static final int F_TOKEN = 90;

    /**
     * Stock order form: order check, the lists (positions, orders, funds), quote, code search, trade warning, max
     * quantity, order, signing the risk notice of an order.
     */
    public static final int FN_ORDER_CHECK = 2, FN_POSITIONS = 3, FN_ORDERS = 5, FN_FUNDS = 7, FN_STOCK_INFO = 10,
            FN_SEARCH_STOCK = 11, FN_WARN = 19, FN_MAX_QUANTITY = 26, FN_ORDER = 27, FN_SIGN = 40;

    /** Reply forms: TradeResponse, HqMessage, the Integer of field 0, the String of field 0. */
    public static final int FORM_TRADE = 0, FORM_HQ = 1, FORM_INT = 2, FORM_TEXT = 3;
    /** Quote reply forms: a StockInfo of row 0, a StockListData of all rows (HqRequests decodes them). */
    public static final int FORM_STOCK = 4, FORM_STOCK_LIST = 5;
    /**
     * K-line bars of a contract (quote line, the request carries the certify passport in F_ACCOUNT): request
     * F_MARKET, F_ZQDM, period (1 day), count, last date (yyyyMMdd); reply FORM_KLINE (a KLineData), a row per
     * bar, oldest first: date, open, high, low, close (scaled as the quote's prices), volume.
     */
    public static final int FN_KLINE = 32, FORM_KLINE = 6, F_KL_PERIOD = 620, F_KL_NUM = 621, F_KL_LASTDATE = 622,
            F_KL_TIME = 623, F_KL_OPEN = 624, F_KL_HIGH = 625, F_KL_LOW = 626, F_KL_CLOSE = 627, F_KL_VOLUME = 628;

    /** Field ids. 0 holds the error text and the single value of FORM_INT / FORM_TEXT. */
    public static final int F_TEXT = 0, F_ACCOUNT = 1, F_PASSWORD = 2, F_ACCOUNT_TYPE = 3, F_SAFE_TYPE = 4,
            F_GDZH = 5, F_SAFE_PWD = 6, F_MARKET = 7, F_NEW_PASSWORD = 8, F_PWD_TYPE = 9, F_VERSION = 10,
            F_OLD_PASSWORD = 11, F_PROTOCOL_INDEX = 12, F_IP = 13, F_MAC = 14, F_IMEI = 15, F_PHONE = 16,
            F_YYB = 17, F_CLIENT_VERSION = 18, F_MUTUAL_VALUE = 19;
    /** Login reply, row 0: the BasicInfo fields the login screens read. */
    public static final int F_LOGIN_TYPE = 600, F_ACCOUNT_HINT = 601, F_RISK_INFO = 602, F_MUTUAL_INFO = 603,
            F_FORCE_RISK = 604, F_MUTUAL_BJ = 605, F_QQB_URL = 606, F_COMPWD_FLAG = 607, F_ECHO = 608,
            F_HAVE_CHECKBOX = 609, F_LETTER_ONE = 610, F_LETTER_TWO = 611, F_RISK_MARK = 612;
    /** Risk questionnaire: question no, multi-select flag, question title, answer text, paper title. */
    public static final int F_QUEST_NO = 682, F_QUEST_MULTI = 683, F_QUEST_TITLE = 685, F_ANSWER = 687,
            F_PAPER_TITLE = 693;
    /**
     * Quote (with F_MARKET, F_ZQDM code, F_HY_NAME name): category (zqlb), decimals, last, previous close, limit
     * up/down (prices as whole numbers scaled by 10^decimals), five-level depth as comma lists (level 1 first);
     * search type of a code search.
     */
    public static final int F_ZQLB = 802, F_PRICE_TIMES = 803, F_NOW = 804, F_YESTERDAY = 805, F_UP_PRICE = 806,
            F_DOWN_PRICE = 807, F_BUY_PRICES = 808, F_BUY_VOLUMES = 809, F_SELL_PRICES = 810, F_SELL_VOLUMES = 811,
            F_SEARCH_TYPE = 812;
    /**
     * Stock orders use the option order ids (F_MMLB, F_ZQ_TYPE, F_WT_NUM, F_WT_PRICE; rows F_WTBH, F_WT_TIME,
     * F_ZQDM, F_HY_NAME, F_KP side text, F_WT_STATE, F_CJ_NUM) plus the price flag ("0" limit, "01".."06" market
     * type). Answer of an order or a warning: F_RESULT text; a warning also F_WARN_CODE code and F_WARN_TYPE level.
     * Positions: F_HOLD_NUM, F_HOLD_AVAILABLE, F_COST_PRICE. Funds: balance, available, frozen.
     */
    public static final int F_PRICE_FLAG = 822, F_RESULT = 19, F_WARN_CODE = 8, F_WARN_TYPE = 20, F_BALANCE = 84,
            F_AVAILABLE = 85, F_FROZEN = 86;
    /** Order check: prompt, protocol state, prompt flag, buttons ("code,label|..."), risk flag, risk info, risk level. */
    public static final int F_PROMPT_INFO = 559, F_PROTOCOL_STATE = 433, F_PROMPT_FLAG = 1854, F_CONFIRM_INFO = 1855,
            F_RISK_FLAG = 1856, F_RISK_TEXT = 1857, F_RISK_LEVEL = 1862;
    /** Login reply: rows of the account's functions (id, buy/sell categories as a comma list), beside the holder rows. */
    public static final int F_FUNC_ID = 613, F_FUNC_BSTYPES = 614;
    /** Option trade (HqMessage replies): order (reply: the order number as text), cancel, the order
     *  just cancelled, open orders, all orders of the day, holdings. */
    public static final int FN_QQ_ORDER = 213, FN_QQ_CANCEL = 214, FN_QQ_CANCELLED = 221, FN_QQ_OPEN_ORDERS = 222,
            FN_QQ_ORDERS = 223, FN_QQ_POSITIONS = 224;
    /** The option contracts of the combination order screens (option-trade line): a row per contract with its
     *  quote (the quote fields, F_ZQDM its code) and its contract line (expiry and strike, e.g. "3月2450") and
     *  side ("C" call / "P" put); the call and the put of one line form one row of those screens. */
    public static final int FN_QQ_CONTRACTS = 225, F_LINE = 840, F_CP = 841;
    /** Option order rows: number, date, time, contract code and name, underlying, business type (买入开仓…),
     *  open/close flag (1 open, 2 close), 备兑 name, quantity, price, state, filled, cancelled quantity,
     *  seat numbers. Option order requests: direction (1 buy, 2 sell), open/close, 备兑 (1/0), price type,
     *  FOK, security type. Holdings: type (权利/义务), quantity, available, cost price. */
    public static final int F_WTBH = 20, F_WT_DATE = 21, F_WT_TIME = 23, F_HYDM = 24, F_HY_NAME = 26, F_ZQDM = 27,
            F_KP = 30, F_KP_FLAG = 32, F_BD_NAME = 35, F_WT_NUM = 38, F_WT_PRICE = 39, F_WT_STATE = 42,
            F_CJ_NUM = 43, F_CANCELLED = 46, F_XWH = 62, F_ORDER_XWH = 63,
            F_MMLB = 70, F_KPC_FLAG = 71, F_BD_FLAG = 72, F_JGLB = 73, F_FOK_FLAG = 74, F_ZQ_TYPE = 75,
            F_HOLD_TYPE = 80, F_HOLD_NUM = 81, F_HOLD_AVAILABLE = 82, F_COST_PRICE = 83;

    public int kind, group, function, pageId, form;
    public final List<Map<Integer, String>> rows = new ArrayList<>();

    public static Packet request(int group, int function, int pageId) {
        Packet p = new Packet();
        p.kind = REQUEST;
        p.group = group;
        p.function = function;
        p.pageId = pageId;
        return p;
    }

    /** A reply to this request, in the given form. */
    public Packet reply(int form) {
        Packet p = request(group, function, pageId);
        p.kind = REPLY;
        p.form = form;
        return p;
    }

    /** An error reply (or RELOGIN) to this request, with its text. */
    public Packet error(int kind, String text) {
        Packet p = reply(FORM_TEXT);
        p.kind = kind;
        return p.put(F_TEXT, text);
    }

    /** Starts a new row; put() writes to the last row. */
    public Packet row() {
        rows.add(new LinkedHashMap<>());
        return this;
    }

    public Packet put(int field, Object value) {
        if (rows.isEmpty()) row();
        rows.get(rows.size() - 1).put(field, value == null ? "" : String.valueOf(value));
        return this;
    }

    /** Field of row 0, "" when absent. */
    public String get(int field) {
        String v = rows.isEmpty() ? null : rows.get(0).get(field);
        return v == null ? "" : v;
    }

    public byte[] encode() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] two = new byte[2];
        for (Map<Integer, String> row : rows) {
            ByteUtils.writeShort(two, 0, (short) row.size());
            body.write(two, 0, 2);
            for (Map.Entry<Integer, String> f : row.entrySet()) {
                byte[] v = f.getValue().getBytes(GBK);
                ByteUtils.writeShort(two, 0, f.getKey().shortValue());
                body.write(two, 0, 2);
                ByteUtils.writeChar(two, 0, (char) v.length);
                body.write(two, 0, 2);
                body.write(v, 0, v.length);
            }
        }
        byte[] b = new byte[HEADER + body.size()];
        ByteUtils.writeInt(b, 0, b.length);
        ByteUtils.writeShort(b, 4, (short) kind);
        ByteUtils.writeShort(b, 6, (short) group);
        ByteUtils.writeInt(b, 8, function);
        ByteUtils.writeInt(b, 12, pageId);
        ByteUtils.writeShort(b, 16, (short) form);
        ByteUtils.writeShort(b, 18, (short) rows.size());
        ByteUtils.copyFrom(b, HEADER, body.toByteArray(), 0, body.size());
        return b;
    }

    public static Packet decode(byte[] b) {
        Packet p = new Packet();
        p.kind = ByteUtils.readShort(b, 4);
        p.group = ByteUtils.readShort(b, 6);
        p.function = ByteUtils.readInt(b, 8);
        p.pageId = ByteUtils.readInt(b, 12);
        p.form = ByteUtils.readShort(b, 16);
        int rowCount = ByteUtils.readShort(b, 18);
        int pos = HEADER;
        for (int r = 0; r < rowCount; r++) {
            p.row();
            int fields = ByteUtils.readShort(b, pos);
            pos += 2;
            for (int i = 0; i < fields; i++) {
                int id = ByteUtils.readShort(b, pos);
                int len = ByteUtils.readUnsignedShort(b, pos + 2);
                p.put(id, new String(b, pos + 4, len, GBK));
                pos += 4 + len;
            }
        }
        return p;
    }

    /** Reads one frame; null at the end of the stream. */
    public static Packet read(InputStream in) throws IOException {
        DataInputStream din = new DataInputStream(in);
        byte[] head = new byte[4];
        try {
            din.readFully(head);
        } catch (EOFException e) {
            return null;
        }
        int length = ByteUtils.readInt(head, 0);
        if (length < HEADER) throw new IOException("bad frame length " + length);
        byte[] b = new byte[length];
        ByteUtils.copyFrom(b, 0, head, 0, 4);
        din.readFully(b, 4, length - 4);
        return decode(b);
    }
}
