package net.alvotec;

import android.os.Message;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.MessageEvent;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.ModfiyPwdBean;
import com.sellalia.common.bean.OrderBean;
import com.sellalia.common.bean.SdxInfo;
import com.sellalia.common.bean.StockBaseBean;
import com.sellalia.common.bean.TradeBaseBean;
import com.sellalia.common.bean.TradeLoginBean;
import com.sellalia.common.bean.TradePosition;
import com.sellalia.common.bean.WarnBean;

import org.greenrobot.eventbus.EventBus;

import java.util.Map;

/**
 * The stock-trade line (GpIp, connection type 5). ConnectionManager sends the version once the
 * socket is up; the login reply fills QlMobileApp.gpAccountInfo before the caller hears of it.
 * Every reply is also posted on EventBus as a MessageEvent of type 1.
 */
public class TradeNetClient extends NetChannel {

    public TradeNetClient(QlMobileApp app) {
        super(app, 5);
    }

    protected TradeNetClient(QlMobileApp app, int type) {
        super(app, type);
    }

    public void login(TradeLoginBean bean, int pageId) {
        send(Packet.request(Packet.GROUP, Packet.FN_LOGIN, pageId)
                .put(Packet.F_ACCOUNT, bean.account).put(Packet.F_PASSWORD, bean.tradePwd)
                .put(Packet.F_ACCOUNT_TYPE, bean.type).put(Packet.F_SAFE_TYPE, bean.safeType)
                .put(Packet.F_SAFE_PWD, bean.safePwd).put(Packet.F_YYB, bean.code_yyb)
                .put(Packet.F_CLIENT_VERSION, bean.version).put(Packet.F_IP, bean.ip)
                .put(Packet.F_MAC, bean.mac).put(Packet.F_IMEI, bean.imei).put(Packet.F_PHONE, bean.phone)
                .put(Packet.F_TOKEN, bean.token));
    }

    public void login(StockBaseBean bean, int pageId) {
        login(bean.zjzh, bean.Pwd, pageId);
    }

    protected void login(String account, String password, int pageId) {
        send(Packet.request(Packet.GROUP, Packet.FN_LOGIN, pageId)
                .put(Packet.F_ACCOUNT, account).put(Packet.F_PASSWORD, password));
    }

    /** Changes the trade password, or with pwdType 4 the command password; reply 100/25. */
    public void modifyPassword(ModfiyPwdBean bean) {
        send(Packet.request(Packet.GROUP, Packet.FN_MODIFY_PWD, 0)
                .put(Packet.F_ACCOUNT, bean.zjzh).put(Packet.F_PASSWORD, bean.tradePwd)
                .put(Packet.F_OLD_PASSWORD, bean.pwd).put(Packet.F_NEW_PASSWORD, bean.newPwd)
                .put(Packet.F_PWD_TYPE, bean.pwdType));
    }

    /** Risk questionnaire: questions (100/36), answers (100/37), paper (100/39). */
    public void queryRiskQuestions(SdxInfo info) {
        send(riskQuery(Packet.FN_RISK_QUESTIONS, info));
    }

    public void queryRiskAnswers(SdxInfo info) {
        send(riskQuery(Packet.FN_RISK_ANSWERS, info));
    }

    public void queryRiskPaper(SdxInfo info) {
        send(riskQuery(Packet.FN_RISK_PAPER, info));
    }

    /** The button the user pressed on the risk notice (SdxInfo.mutualValue); reply 100/38. */
    public void sendMutualValue(SdxInfo info) {
        send(Packet.request(Packet.GROUP, Packet.FN_MUTUAL_VALUE, 0).put(Packet.F_ACCOUNT, info.zjzh)
                .put(Packet.F_PASSWORD, info.tradePwd).put(Packet.F_MUTUAL_VALUE, info.mutualValue));
    }

    /**
     * An account query by function: option open orders, the order just cancelled, orders of the day or holdings
     * (Packet.FN_QQ_*); stock positions, orders or funds (FN_POSITIONS / FN_ORDERS / FN_FUNDS, HqMessage rows).
     * An order number, when set, narrows the cancelled orders to that one.
     */
    public void queryPosition(TradePosition query, int function) {
        send(Packet.request(Packet.GROUP, function, 0)
                .put(Packet.F_ACCOUNT, query.zjzh).put(Packet.F_PASSWORD, query.tradePwd).put(Packet.F_WTBH, query.wtbh));
    }

    /** The most that can be bought (cash) or sold (holding) at the order's price: reply 100/26, an Integer. */
    public void queryMaxQuantity(OrderBean bean, int pageId, String priceFlag) {
        send(stockOrder(Packet.FN_MAX_QUANTITY, bean, pageId, priceFlag));
    }

    /** Checks a stock order's suitability first: reply 100/2 (TradeResponse, the prompt fields of Packet). */
    public void sendOrderCheck(OrderBean bean, int pageId, String priceFlag) {
        send(stockOrder(Packet.FN_ORDER_CHECK, bean, pageId, priceFlag));
    }

    /** Places a stock order: reply 100/27 (HqMessage; F_RESULT text with the order number, F_WTBH), or 102. */
    public void sendOrder(OrderBean bean, int pageId, String priceFlag) {
        send(stockOrder(Packet.FN_ORDER, bean, pageId, priceFlag));
    }

    /** Trade warning of a stock: reply 100/19 (HqMessage: F_MARKET, F_WARN_CODE, F_WARN_TYPE, F_RESULT text). */
    public void sendWarn(WarnBean bean) {
        send(Packet.request(Packet.GROUP, Packet.FN_WARN, 0).put(Packet.F_ACCOUNT, bean.zjzh)
                .put(Packet.F_PASSWORD, bean.Pwd).put(Packet.F_ZQDM, bean.zqdm).put(Packet.F_MARKET, bean.market)
                .put(Packet.F_MMLB, bean.mmlb));
    }

    /** Dynamic evaluation: reply 100/0 in group 18 (TradeResponse), whose text goes to BasicInfo.Compwdforcmodiflag. */
    public void queryEvaluation(TradeBaseBean bean) {
        send(Packet.request(Packet.GROUP_EVALUATION, Packet.FN_EVALUATION, 0).put(Packet.F_ACCOUNT, bean.zjzh)
                .put(Packet.F_PASSWORD, bean.tradePwd));
    }

    /** Confirms the dynamic evaluation; reply 100/2 in group 18. */
    public void confirmEvaluation(TradeBaseBean bean) {
        send(Packet.request(Packet.GROUP_EVALUATION, Packet.FN_EVALUATION_CONFIRM, 0).put(Packet.F_ACCOUNT, bean.zjzh)
                .put(Packet.F_PASSWORD, bean.tradePwd));
    }

    /** Signs the risk notice of an order (SdxInfo.mutualValue "0" = signed); reply 100/40. */
    public void submitSign(SdxInfo info) {
        send(Packet.request(Packet.GROUP, Packet.FN_SIGN, 0).put(Packet.F_ACCOUNT, info.zjzh)
                .put(Packet.F_PASSWORD, info.tradePwd).put(Packet.F_MUTUAL_VALUE, info.mutualValue));
    }

    private static Packet stockOrder(int function, OrderBean bean, int pageId, String priceFlag) {
        return Packet.request(Packet.GROUP, function, pageId).put(Packet.F_ACCOUNT, bean.zjzh)
                .put(Packet.F_PASSWORD, bean.tradePwd).put(Packet.F_GDZH, bean.gdzh).put(Packet.F_MARKET, bean.market)
                .put(Packet.F_HYDM, bean.hydm).put(Packet.F_MMLB, bean.mmlb).put(Packet.F_ZQ_TYPE, bean.zqType)
                .put(Packet.F_WT_PRICE, bean.wtPrice).put(Packet.F_WT_NUM, bean.wtNum).put(Packet.F_PRICE_FLAG, priceFlag);
    }

    private static Packet riskQuery(int function, SdxInfo info) {
        return Packet.request(Packet.GROUP, function, 0).put(Packet.F_ACCOUNT, info.zjzh)
                .put(Packet.F_PASSWORD, info.tradePwd).put(Packet.F_PROTOCOL_INDEX, info.ProtocalIndex);
    }

    protected AccountInfo account() {
        return app.gpAccountInfo;
    }

    @Override
    protected void onConnected(String address) {
        app.mConnectAddress.gpAddress = address;
    }

    @Override
    protected boolean onReply(Packet p) {
        if (p.function == Packet.FN_LOGIN) {
            fillAccount(account(), p);
            loggedIn();
        }
        if (p.group == Packet.GROUP_EVALUATION && p.function == Packet.FN_EVALUATION) {
            account().mBasicInfo.Compwdforcmodiflag = p.get(Packet.F_COMPWD_FLAG);
        }
        return true;
    }

    /** A logged-in line may be reconnected when it drops. */
    protected void loggedIn() {
        app.isgpReconnect = false;
        app.echoInfo = account().mBasicInfo.echoInfo;
    }

    private static void fillAccount(AccountInfo info, Packet p) {
        AccountInfo.BasicInfo b = info.mBasicInfo;
        b.ZJZH = p.get(Packet.F_ACCOUNT);
        b.loginType = p.get(Packet.F_LOGIN_TYPE);
        b.AccountHint = p.get(Packet.F_ACCOUNT_HINT);
        b.RiskInfo = p.get(Packet.F_RISK_INFO);
        b.MutualInfo = p.get(Packet.F_MUTUAL_INFO);
        b.ForceRiskBJ = p.get(Packet.F_FORCE_RISK);
        b.MutualBJ = p.get(Packet.F_MUTUAL_BJ);
        b.QQBIniURL = p.get(Packet.F_QQB_URL);
        b.Compwdforcmodiflag = p.get(Packet.F_COMPWD_FLAG);
        b.echoInfo = p.get(Packet.F_ECHO);
        b.HaveCheckBox = p.get(Packet.F_HAVE_CHECKBOX);
        b.LetterContentOne = p.get(Packet.F_LETTER_ONE);
        b.LetterContentTwo = p.get(Packet.F_LETTER_TWO);
        b.RiskMark = p.get(Packet.F_RISK_MARK);
        info.gdzhList.clear();
        info.gpFunctionList.clear();
        for (Map<Integer, String> row : p.rows) {
            if (row.get(Packet.F_FUNC_ID) != null) {
                AccountInfo.FunctionInfo f = new AccountInfo.FunctionInfo();
                f.intFuncID = Integer.parseInt(row.get(Packet.F_FUNC_ID));
                String[] types = row.get(Packet.F_FUNC_BSTYPES).split(",");
                f.bstypes = new int[types.length];
                for (int i = 0; i < types.length; i++) f.bstypes[i] = Integer.parseInt(types[i].trim());
                info.gpFunctionList.add(f);
            }
            if (row.get(Packet.F_GDZH) == null) continue;
            AccountInfo.StockHolderInfo h = new AccountInfo.StockHolderInfo();
            h.gdzh = row.get(Packet.F_GDZH);
            h.market = Integer.parseInt(row.get(Packet.F_MARKET));
            info.gdzhList.add(h);
        }
    }

    @Override
    protected void publish(Message m) {
        EventBus.getDefault().post(new MessageEvent(1, m));
    }
}
