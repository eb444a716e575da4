/*
 * Runs one stock buy-or-sell order form. A six-digit code typed on a popup keypad triggers a stock
 * search and then a quote request. The quote reply fills the price field, the limit-up and
 * limit-down labels and the depth list. Most price changes call checkOrder, which asks the trade
 * network for the maximum quantity that the hints, the fraction buttons and the order checks use.
 * The order button validates the form and opens a confirm dialog; submitOrder then builds
 * pendingOrder and sends it either directly or through a pre-check, whose reply may open prompt,
 * agreement or questionnaire steps before the same pendingOrder is sent. All network replies come
 * back through handleMessage, keyed by msg.what and the function number in msg.arg1. The app-wide
 * isMarket flag is shared state: it is true while a typed limit or after-hours price is used and
 * false while a market price type is chosen.
 */
package app.trade.order;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.mszq.sjqqb.R;
import com.sellalia.common.adapter.BuySellAdapter;
import com.sellalia.common.adapter.EmptyListAdapter;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.app.BusEvent;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.base.MessageEvent;
import com.sellalia.common.constant.OrderConstants;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.OrderBean;
import com.sellalia.common.bean.SdxInfo;
import com.sellalia.common.bean.SingleBuySellInfo;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockItemData;
import com.sellalia.common.bean.StockListData;
import com.sellalia.common.bean.StockWTJGType;
import com.sellalia.common.bean.WarnBean;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.common.view.EntrustConfirmDialog;
import com.sellalia.common.view.OrderActionListener;
import com.sellalia.common.view.PriceKeyboard;
import com.sellalia.common.view.PriceTypePicker;
import com.sellalia.common.view.RiskInfoDialog;
import com.sellalia.login.LoginForGPActivity;
import com.sellalia.login.RiskCheckData;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.stock.activity.ProtectPriceActivity;
import com.sellalia.utils.AssetUtils;
import com.sellalia.utils.CacheStore;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.Logger;
import com.sellalia.utils.PriceFormatter;
import com.sellalia.utils.PriceTypeUtils;
import com.sellalia.utils.StringUtils;
import com.sellalia.utils.TradeUtils;

import net.alvotec.HqMessage;
import net.alvotec.HqRequests;
import net.alvotec.Packet;
import net.alvotec.TradeResponse;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 股票-买入/卖出 Fragment
 */

public class StockOrderFragment extends BaseFragment implements View.OnClickListener, SubMainActivity.SubMainListener, OrderActionListener {
    private static final String TAG = StockOrderFragment.class.getSimpleName();
    private Button buyButton;
    private ListView buySellList;
    private TextView limitUpTipText;
    private TextView limitDownTipText;
    private StockInfo stockInfo;
    private QueryFragment queryFragment;
    /**
     * Scratch price written by the step buttons, by depth-row taps and by applyStockInfo. The step
     * buttons re-read it from the text field on every press, so the field, not this value, is the
     * source of truth.
     */
    private Double priceValue;
    private List<StockWTJGType> priceTypeOptions;//委托价格列表数据
    /**
     * Starts as limit with code "-01". Its value decides the order flag sent for market types and,
     * through isAfterHours, the buy/sell category in both checkOrder and submitOrder.
     */
    private StockWTJGType priceType = new StockWTJGType("限价", "-01"); //当前委托价格类型
    private String stockCode = "", stockName = "";
    /**
     * Market code sent with quote, account, max-quantity and order requests. It is replaced from
     * each accepted quote reply and from the cached stock in loadStockFromCache.
     */
    private byte market = 1;
    /**
     * Only consulted by onStockChanged, where true makes the query child reload. Several paths set
     * it to true and nothing in this class clears it.
     */
    public boolean needRefresh = true;
    /**
     * Step used by the price and protect-price plus/minus buttons. applyStockInfo sets it to 1 /
     * 10^priceTimes, so priceTimes 2 gives 0.01 and priceTimes 3 gives 0.001.
     */
    private Double priceTick = 0.01;
    /**
     * Gates the pushed depth updates in handleMessage case 101. clearQuote sets it to false, and
     * only a max-quantity reply sets it back to true.
     */
    private boolean quoteReady = true;
    /**
     * Defaults to three decimals until applyStockInfo rebuilds it with one zero per priceTimes
     * digit.
     */
    private DecimalFormat priceFormat = new DecimalFormat("#0.000");
    /**
     * Stays -1 until the first max-quantity reply. Because the order button rejects any quantity
     * greater than this value, every typed quantity, zero included, fails that check until a reply
     * has arrived. submitOrder also falls back to this value when the quantity field is empty.
     */
    public int maxQuantity = -1;//最大可买/可卖数量
    /**
     * Amount added or removed by the quantity plus and minus buttons.
     */
    private int quantityStep = 100;
    /**
     * Filled by loadHoldingPositions with one market number per configured holdings column.
     */
    private int[] holdingPositions;
    //配置文件
    private IniFile tradeConfig;
    /**
     * Chooses which quantity field is read everywhere. When true, the quantityEdit field with its
     * plus/minus buttons is used; otherwise entrustNumEdit is used. The validation path differs
     * for each.
     */
    private boolean useQuantityEdit = true;
    /**
     * Read from the login section of the app ini file. A value of 52 routes search results through
     * sendWarnRequest instead of loading the stock directly.
     */
    private int loginQsdm;//券商代码
    /**
     * Built by submitOrder and kept after sending. The order-check reply, the confirm and risk
     * dialogs and case 102 all resend this same object with the current orderFlag.
     */
    private OrderBean pendingOrder;
    /**
     * "0" when a typed price is sent, otherwise the selected market price type code. It must match
     * pendingOrder whenever a later dialog resends the order.
     */
    String orderFlag = "0";
    /**
     * Set just before the protect-price picker opens. The next onResume then skips its quote
     * reload, so returning from the picker keeps the form as it was. onResume and resetPriceType
     * clear it.
     */
    private boolean awaitingProtectResult;
    public boolean quoteRequested;
    /**
     * Built in three replies. Questions are added first, their answers are appended next, and the
     * list is then handed to the questionnaire screen with the paper title.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList<>();
    /**
     * Protocol index sent with the answer and paper requests and passed to the questionnaire
     * screen.
     */
    private String protocolIndex;//协议编号
    /**
     * Holder picked in the confirm dialog. When set, submitOrder uses this holder's account
     * instead of the main account. submitOrder clears both fields after each send, so a pick
     * applies to one order only.
     */
    private boolean hasSelectedHolder;
    private AccountInfo.StockHolderInfo selectedHolder;
    /**
     * Tag sent with every quote request. A StockInfo reply only updates the form when it carries
     * this same pageId.
     */
    int pageId = -3;

    /**
     * Defaults to buy. bindViews overwrites it from the "isPurchase" argument.
     */
    public boolean isBuy = true;      //是否买入

    /**
     * Stores the side in the arguments bundle so it survives fragment recreation. bindViews reads
     * it back and calls getArguments without a null check, so the fragment must be created through
     * this factory.
     */
    public static StockOrderFragment newInstance(boolean isPurchase) {
        Bundle args = new Bundle();
        args.putBoolean("isPurchase", isPurchase);
        StockOrderFragment fragment = new StockOrderFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Places the query child into fl_query and passes it sub_child_type 100, the current stock
     * name and the market. The child is created only while queryFragment is null, so later calls
     * reuse the same instance.
     */
    private void loadQueryFragment() {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putInt("sub_child_type", 100);
        bundle.putString("hyname", stockName);
        if (queryFragment == null) {
            // A child restored after recreation has lost this form; it gives way to the new one.
            Fragment restored = getChildFragmentManager().findFragmentById(R.id.fl_query);
            if (restored != null) ft.remove(restored);
            queryFragment = QueryFragment.newInstance(this, bundle, market);
        }
        ft.add(R.id.fl_query, queryFragment);
        ft.commit();
    }

    /**
     * Calls the child's onResume directly as a reload trigger. It is used after order replies and
     * when onStockChanged has needRefresh set.
     */
    private void resumeQueryFragment() {
        if (queryFragment != null) queryFragment.onResume();
    }

    /**
     * Restores the last stock from the JSON stored under "hyinfo", the key handleMessage writes
     * after each accepted quote. It shows the pair as "code name". An empty value leaves code,
     * name and market unchanged.
     */
    private void loadStockFromCache() {
        String hyData = app.spUtils.getString("hyinfo");
        if (!TextUtils.isEmpty(hyData)) {
            Gson gson = new Gson();
            ZxStockInfo zxstockInfo = gson.fromJson(hyData, ZxStockInfo.class);
            stockName = zxstockInfo.name;
            stockCode = zxstockInfo.zqdm;
            market = zxstockInfo.market;
            contractEdit.setText(stockCode + " " + stockName);
        }
    }

    private StockItemData limitUpData, limitDownData;

    private PriceKeyboard priceKeyboard;

    /**
     * Points the shared quote network's handler at this fragment before sending, so the reply
     * reaches handleMessage here and not the last screen that used it.
     */
    public void requestQuote(String stockCode, byte market) {
        app.mHqNet.setHandler(netHandler);
        HqRequests.requestStockInfo(app.mHqNet, market, stockCode, pageId);
    }

    /**
     * The quantity plus/minus buttons are not wired here; bindViews wires them only when
     * useQuantityEdit is true.
     */
    private void bindClickListeners() {
        registerHost();
        contractEdit.setOnClickListener(this);

        pricePlusLayout.setOnClickListener(this);
        priceMinusLayout.setOnClickListener(this);
        priceEdit.setOnClickListener(this);

        fractionText1.setOnClickListener(this);
        fractionText2.setOnClickListener(this);
        fractionText3.setOnClickListener(this);
        fractionText4.setOnClickListener(this);

        buyButton.setOnClickListener(this);

        priceTypeLayout.setOnClickListener(this);
        limitUpText.setOnClickListener(this);
        limitDownText.setOnClickListener(this);

        protectMinusLayout.setOnClickListener(this);
        protectPlusLayout.setOnClickListener(this);
        protectTypeText.setOnClickListener(this);

    }

    /**
     * Lets the hosting SubMainActivity call back into onRefresh. Other hosts are ignored.
     */
    private void registerHost() {
        if (getActivity() instanceof SubMainActivity) {
            ((SubMainActivity) getActivity()).setSubMainListener(this);
        }
    }

    /**
     * 展示股东账号
     */
    private void showMainAccount() {
        // Prefixes the market name to the holder account. The "----" placeholder appears only when
        // both parts are blank after trimming.
        String mainAccount = TradeUtils.getMarketName(market) + app.gpAccountInfo.getMainAccount(market);
        if (TextUtils.isEmpty(mainAccount.trim())) {
            mainAccount = "----";
        }
        accountText.setText(mainAccount);
    }

    /**
     * Shows placeholders and an empty depth list, and removes the row-tap handler so stale rows
     * cannot fill the price. With quoteReady false, pushed depth updates stay hidden until the
     * next max-quantity reply.
     */
    private void clearQuote() {
        priceEdit.setText("----");
        limitUpText.setText("涨停：----");
        limitDownText.setText("跌停：----");
        quantityEdit.setHint("");
        quoteReady = false;
        EmptyListAdapter emptyAdapter = new EmptyListAdapter(getActivity());
        buySellList.setAdapter(emptyAdapter);
        buySellList.setOnItemClickListener(null);
    }

    /**
     * Returns the form to limit pricing: it hides the protect-price row and re-enables price
     * editing. It does not change app.isMarket; applyPriceType and onStockChanged set that flag.
     */
    private void resetPriceType() {
        protectPriceLayout.setVisibility(View.GONE);
        priceTypeText.setText("限价");
        priceType = new StockWTJGType("限价", "-01");
        awaitingProtectResult = false;
        setControlsEnabled(true);
    }


    /**
     * Runs when the user confirms the entrust dialog opened by showEntrustConfirm.
     */
    private EntrustConfirmDialog.EntrustSubmitCallback entrustConfirmCallback = () -> {
        submitOrder();
    };

    /**
     * Validates the form, builds pendingOrder and sends it. The order goes through the pre-check
     * when the account's function list asks for it, and straight to the trade network otherwise.
     * Each failed check shows a toast and returns before anything is sent.
     */
    private void submitOrder() {
        if (TextUtils.isEmpty(priceEdit.getText().toString().trim())) {
            Toast.makeText(context, "委托价格无效", Toast.LENGTH_LONG).show();
            return;
        }
        // A holder picked in the confirm dialog overrides the main account for this market.
        String mainAccount = app.gpAccountInfo.getMainAccount(market);
        if (hasSelectedHolder && selectedHolder != null) {
            mainAccount = selectedHolder.gdzh;
        }
        Logger.debug(TAG, "send_146_27: 测试的股东账号" + mainAccount);
        if (TextUtils.isEmpty(mainAccount)) {
            Toast.makeText(context, "股东账号不能为null", Toast.LENGTH_LONG).show();
            return;
        }
        if (TextUtils.isEmpty(app.gpAccountInfo.mBasicInfo.ZJZH)) {
            Toast.makeText(context, "资金账号不能为null", Toast.LENGTH_LONG).show();
            return;
        }
        if (TextUtils.isEmpty(stockCode)) {
            Toast.makeText(context, "交易市场不能为null", Toast.LENGTH_LONG).show();
            return;
        }
        // Routes the order or order-check reply back to this fragment's handleMessage.
        app.mTradegpNet.setHandler(netHandler);
        pendingOrder = new OrderBean();
        pendingOrder.gdzh = mainAccount;
        pendingOrder.market = market;
        pendingOrder.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        pendingOrder.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        pendingOrder.hydm = stockCode;

        // An empty quantity field sends maxQuantity instead. For example, an empty field after a
        // reply of 2000 orders 2000 shares.
        if (useQuantityEdit) {
            if (TextUtils.isEmpty(quantityEdit.getText().toString().trim())) {
                pendingOrder.wtNum = maxQuantity;
            } else {
                pendingOrder.wtNum = Integer.parseInt(quantityEdit.getText().toString().trim());
            }
        } else {
            if (TextUtils.isEmpty(entrustNumEdit.getText().toString().trim())) {
                pendingOrder.wtNum = maxQuantity;
            } else {
                pendingOrder.wtNum = Integer.parseInt(entrustNumEdit.getText().toString().trim());
            }
        }
        // In typed-price mode the field text is the price and the flag is "0". In market mode the
        // price is "0" and the flag carries the chosen type code; star-board stocks send the
        // protect price in the price slot.
        if (app.isMarket) {
            //限价或盘后
            if (!"---".equals(priceEdit.getText().toString().trim())) {
                pendingOrder.wtPrice = priceEdit.getText().toString().trim();
            }
            orderFlag = "0";
        } else {
            //如果是市价
            pendingOrder.wtPrice = "0";
            orderFlag = priceType.value;
            if (TradeUtils.isStarBoard(stockInfo.market, stockInfo.zqlb)) {
                pendingOrder.wtPrice = protectPriceEdit.getText().toString();
            }
        }
        // The buy/sell category depends on both the side and whether the after-hours type is
        // selected. The pre-check lookup below matches on this value.
        pendingOrder.mmlb = TradeUtils.getMmlb(isBuy, PriceTypeUtils.isAfterHours(priceType.value));
        // Star-board and growth-board stocks override the security type with 32 and 34 before
        // sending; other stocks keep zqlb as received in the quote.
        pendingOrder.zqType = stockInfo.zqlb;
        if (TradeUtils.isStarBoard(stockInfo.market, (byte) pendingOrder.zqType)) {
            pendingOrder.zqType = 32;
        } else if (TradeUtils.isGemBoard(stockInfo.market, stockInfo.zqlb)) {
            pendingOrder.zqType = 34;
        }
        Logger.debug("买入下单：", "" + orderFlag);
        Logger.debug("  bean.wtPrice ：", "" + pendingOrder.wtPrice);
        //功能0x0300包含当前买卖类别时改走检测下单
        List<AccountInfo.FunctionInfo> functionInfo = app.gpAccountInfo.gpFunctionList;
        // zdjc records whether the pre-check was sent, so the direct send below is skipped in that
        // case.
        int zdjc = 0;
        // Parses the hex function id named in the comment above, so it can be compared with
        // intFuncID.
        int sttype = Integer.parseInt("0300", 16);
        // The pre-check runs only when gpSdxEnable is on and an entry with this function id lists
        // the current category in bstypes. Its reply arrives as FN_ORDER_CHECK and decides whether
        // and how pendingOrder is finally sent. In every other case the order goes out directly.
        if (app.gpSdxEnable) {
            if (functionInfo.size() > 0) {
                for (AccountInfo.FunctionInfo info : functionInfo) {
                    if (sttype == info.intFuncID) {
                        for (int b : info.bstypes) {
                            if (Integer.valueOf(b) == pendingOrder.mmlb) {
                                app.mTradegpNet.sendOrderCheck(pendingOrder, 0, orderFlag);
                                zdjc = 1;
                                break;
                            }
                        }
                    }
                }
                if (zdjc == 0 && pendingOrder != null)
                {
                    app.mTradegpNet.sendOrder(pendingOrder, 0, orderFlag);
                }
            } else {
                if (pendingOrder != null) {
                    app.mTradegpNet.sendOrder(pendingOrder, 0, orderFlag);
                }
            }
        } else {
            if (pendingOrder != null) {
                app.mTradegpNet.sendOrder(pendingOrder, 0, orderFlag);
            }
        }
        // Clears the dialog's holder pick so the next order starts from the main account again.
        hasSelectedHolder = false;
        this.selectedHolder = null;
    }


    /**
     * 校验下单
     */
    private void checkOrder() {
        // Asks the trade network for the maximum buy or sell quantity of the current form. The
        // reply arrives as FN_MAX_QUANTITY and sets maxQuantity. Nothing is sent unless the user
        // is logged in, the account, fund account and password are present, and the stock code is
        // exactly six characters; each of these cases returns silently.
        if (app.isGpLogin) {
            // Clears the old hint until the new maximum arrives.
            quantityEdit.setHint("");
            app.mTradegpNet.setHandler(netHandler);
            OrderBean bean = new OrderBean();
            String mainAccount1 = app.gpAccountInfo.getMainAccount(market);
            if (TextUtils.isEmpty(mainAccount1)) {
                showToast("股东账号不能为空");
                return;
            }
            if (TextUtils.isEmpty(app.gpAccountInfo.mBasicInfo.ZJZH)) {
                return;
            }
            if (TextUtils.isEmpty(app.gpAccountInfo.mBasicInfo.PassWord)) {
                return;
            }
            if (TextUtils.isEmpty(stockCode) || stockCode.length() != 6) {
                return;
            }
            bean.gdzh = mainAccount1;
            bean.market = market;
            bean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
            bean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
            bean.hydm = stockCode;
            // typePrice mirrors orderFlag's rule: "0" with the typed price in limit or after-hours
            // mode, or the type code with price "0" in market mode.
            String typePrice = orderFlag;
            if (app.isMarket) {
                bean.wtPrice = priceEdit.getText().toString().trim();
                typePrice = "0";
            } else {
                typePrice = priceType.value;
                bean.wtPrice = "0";
            }
            // Any price containing a minus sign ends the query, which covers the "----"
            // placeholder that clearQuote writes.
            if (bean.wtPrice.contains("-")) {
                return;
            }
            bean.mmlb = TradeUtils.getMmlb(isBuy, PriceTypeUtils.isAfterHours(priceType.value));
            // Without a loaded quote the board overrides are skipped. For a star-board market
            // order the protect price replaces "0", matching what submitOrder will send.
            if (stockInfo != null) {
                bean.zqType = stockInfo.zqlb;
                if (TradeUtils.isStarBoard(stockInfo.market, (byte) bean.zqType)) {
                    bean.zqType = 32;
                    if (!app.isMarket) {
                        bean.wtPrice = protectPriceEdit.getText().toString();
                    }
                } else if (TradeUtils.isGemBoard(stockInfo.market, stockInfo.zqlb)) {
                    bean.zqType = 34;
                }
            }
            app.mTradegpNet.queryMaxQuantity(bean, 1, typePrice);
        }
    }

    /**
     * Re-queries the maximum quantity whenever the price or the protect price changes, because the
     * maximum depends on both.
     */
    private void addPriceWatchers() {
        priceEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString();
                // Skips empty text and placeholders such as "----".
                if (TextUtils.isEmpty(text) || text.contains("-")) {
                    return;
                }
                // A star-board market order is governed by the protect price, so the price field's
                // own changes are ignored here and the protect-price watcher triggers the query
                // instead.
                if (stockInfo != null && TradeUtils.isStarBoard(stockInfo.market, stockInfo.zqlb) && PriceTypeUtils.isMarketPrice(priceType.value)) {
                    return;
                }
                checkOrder();
            }
        });
        protectPriceEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (TextUtils.isEmpty(editable.toString())) {
                    return;
                }
                checkOrder();
            }
        });
    }

    /**
     * Used by the limit-up, limit-down and depth-row taps, so a tapped price is always treated as
     * a limit price.
     */
    private void setLimitPriceType() {
        StockWTJGType wtjgType = new StockWTJGType("限价", "-01");
        applyPriceType(wtjgType);
    }


    /**
     * Handles every button and label of the form, told apart by view id. Every price written here
     * passes through the text watchers, so it also triggers a new max-quantity query.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Steps the price down by one tick and clamps at zero. For example, 10.00 with tick 0.01
        // becomes 9.99, and 0.005 with tick 0.01 becomes 0.00. There is no upper clamp on the plus
        // side.
        if (id == R.id.ll_sub_jian) {
            if (isInvalidNumber(priceEdit.getText().toString().trim())) {
                showToast("请输入委托价格！");
                return;
            }
            priceValue = Double.parseDouble(priceEdit.getText().toString().trim());
            priceValue = priceValue - priceTick;
            if (priceValue <= 0) {
                priceValue = 0.0;
            }
            priceEdit.setText(priceFormat.format(priceValue));
        } else if (id == R.id.ll_sub_jia) {
            if (isInvalidNumber(priceEdit.getText().toString().trim())) {
                showToast("请输入委托价格！");
                return;
            }
            priceValue = Double.parseDouble(priceEdit.getText().toString().trim());
            priceValue = priceValue + priceTick;
            priceEdit.setText("" + priceFormat.format(priceValue));
        } else if (id == R.id.tv_sub_ztdtjia) {

        } else if (id == R.id.btn_sub_mr) {

            // The checks run in order: contract code, price present, a numeric positive price
            // (typed-price mode only, since market mode shows the type name), quantity present, an
            // integer quantity, not above maxQuantity, and above zero.
            if(useQuantityEdit){
                if(TextUtils.isEmpty(this.contractEdit.getText().toString().trim())){
                    showToast("请输入正确的券商代码");
                    return;
                }
                String price = this.priceEdit.getText().toString().trim();
                if(TextUtils.isEmpty(price)) {
                    showToast("请输入委托价格");
                    return;
                }
                if(this.app.isMarket && (isInvalidNumber(price) || Double.parseDouble(price) <= 0.0D)) {
                    showToast("请输入正确的委托价格");
                    return;
                }
                if(TextUtils.isEmpty(this.quantityEdit.getText().toString().trim())) {
                    showToast("请输入委托数量");
                    return;
                }

                // A parse failure here means the number does not fit an int or is not a whole
                // number. For example, "99999999999" and "12.5" both stop with the over-range
                // toast.
                try {
                    Integer.parseInt(this.quantityEdit.getText().toString().trim());
                } catch (NumberFormatException ex) {
                    showToast("超出可输入数量");
                    return;
                }
                // Before any max-quantity reply, maxQuantity is -1, so every quantity, zero
                // included, is reported as over range.
                if(this.isBuy) {
                    if(Integer.parseInt(this.quantityEdit.getText().toString().trim()) > maxQuantity) {
                        showToast("最大可买超出范围");
                        return;
                    }
                } else if(Integer.parseInt(this.quantityEdit.getText().toString().trim()) > maxQuantity) {
                    showToast("最大可卖超出范围");
                    return;
                }

                if(Integer.parseInt(this.quantityEdit.getText().toString().trim()) <= 0) {
                    showToast("委托数量不能小于0");
                    return;
                }
            }else{
                if(TextUtils.isEmpty(this.entrustNumEdit.getText().toString().trim())) {
                    showToast("请输入委托数量！");
                    return;
                }

                try {
                    Integer.parseInt(this.entrustNumEdit.getText().toString().trim());
                } catch (NumberFormatException ex) {
                    showToast("超出可输入数量");
                    return;
                }

                if(this.isInvalidNumber(this.entrustNumEdit.getText().toString().trim())) {
                    showToast("委托数量格式有误");
                    return;
                }

                if(this.isBuy) {
                    if(Integer.parseInt(this.entrustNumEdit.getText().toString().trim()) > maxQuantity) {
                        showToast("最大可买超出范围");
                        return;
                    }
                } else if(Integer.parseInt(this.entrustNumEdit.getText().toString().trim()) > maxQuantity) {
                    showToast("最大可卖超出范围");
                    return;
                }
            }


            // The confirm dialog opens only when a main holder account exists. For a star-board
            // market order it also needs a protect price above zero.
            if(TextUtils.isEmpty(this.app.gpAccountInfo.getMainAccount(this.market))) {
                showToast("股东账号为空");
            } else {
                if(!this.app.isMarket && TradeUtils.isStarBoard(this.stockInfo.market, this.stockInfo.zqlb)) {
                    String protectPrice = this.protectPriceEdit.getText().toString().trim();
                    if(isInvalidNumber(protectPrice) || Double.parseDouble(protectPrice) <= 0.0D) {
                        showToast("请输入保护价");
                        return;
                    }
                }

                this.showEntrustConfirm(this.isBuy);
            }

        } else if (id == R.id.btn_sub_delete) {
            // Steps the quantity down only when the result stays above zero. For example, 300
            // becomes 200, while 100 or less is left as it is.
            if (isInvalidNumber(quantityEdit.getText().toString().trim())) {
                showToast("请输入购买数量！");
                return;
            }
            try {
                Integer.parseInt(quantityEdit.getText().toString().trim());
            } catch (NumberFormatException ex) {
                showToast("超出可输入数量");
                return;
            }
            int minusTemp = Integer.parseInt(quantityEdit.getText().toString().trim());
            if (minusTemp <= quantityStep) {
                return;
            }
            minusTemp -= quantityStep;
            quantityEdit.setText(String.valueOf(minusTemp));

        } else if (id == R.id.btn_sub_add) {
            // An empty or non-numeric field starts at one step (100). Otherwise one step is added
            // with no upper limit, and the order button later enforces maxQuantity.
            if (isInvalidNumber(quantityEdit.getText().toString().trim())) {
                quantityEdit.setText(String.valueOf(quantityStep));
                return;
            }

            try {
                Integer.parseInt(quantityEdit.getText().toString().trim());
            } catch (NumberFormatException ex) {
                showToast("超出可输入数量");
                return;
            }
            int plusNum = Integer.parseInt(quantityEdit.getText().toString().trim());
            plusNum += quantityStep;
            quantityEdit.setText(String.valueOf(plusNum));

        } else if (id == R.id.tv_sub_zt) {
            // Converts the stored integer limit price with priceTimes and writes it as a
            // limit-price order.
            if (stockInfo != null) {
                setLimitPriceType();
                priceEdit.setText(priceFormat.format(PriceFormatter.toPrice(stockInfo.upprice, stockInfo.priceTimes, stockInfo.priceTimes)));
            }

        } else if (id == R.id.tv_sub_dt) {
            if (stockInfo != null) {
                setLimitPriceType();
                priceEdit.setText(priceFormat.format(PriceFormatter.toPrice(stockInfo.downprice, stockInfo.priceTimes, stockInfo.priceTimes)));
            }

        } else if (id == R.id.tv_num1 || id == R.id.tv_num2 || id == R.id.tv_num3 || id == R.id.tv_num4) {
            // Fills the quantity with the whole, half, third or quarter of maxQuantity.
            fillQuantityFraction(id);

        } else if (id == R.id.re_price_type) {
            // The picker needs a loaded quote because the offered types depend on the stock's
            // market and board.
            if (stockInfo == null) {
                return;
            }
            PriceTypePicker pickerView = new PriceTypePicker(getContext());
            pickerView.setOnTypeSelectedListener((type, index) -> applyPriceType(type));
            pickerView.setData(buildPriceTypeOptions());
            pickerView.show(getActivity().getSupportFragmentManager(), "pickerView");
            //-----------保护价-------------------------
        } else if (id == R.id.re_protectprice_jian) {
            // The same tick stepping and zero clamp as the main price, applied to the protect
            // price.
            if (isInvalidNumber(protectPriceEdit.getText().toString().trim())) {
                showToast("请输入保护价！");
                return;
            }
            priceValue = Double.parseDouble(protectPriceEdit.getText().toString().trim());
            priceValue = priceValue - priceTick;
            if (priceValue <= 0) {
                priceValue = 0.0;
            }
            protectPriceEdit.setText(priceFormat.format(priceValue));
        } else if (id == R.id.re_protectprice_jia) {
            if (isInvalidNumber(protectPriceEdit.getText().toString().trim())) {
                showToast("请输入保护价！");
                return;
            }
            priceValue = Double.parseDouble(protectPriceEdit.getText().toString().trim());
            priceValue = priceValue + priceTick;
            protectPriceEdit.setText("" + priceFormat.format(priceValue));
        } else if (id == R.id.tv_protect_type) { //选择保护价类型
            // Sets the flag first so that onResume, on return from the picker, does not reload the
            // quote and wipe the protect-price state.
            awaitingProtectResult = true;
            Intent intent = new Intent(requireContext(), ProtectPriceActivity.class);
            intent.putExtra("isPurchase", isBuy);
            requireActivity().startActivityForResult(intent, 990);
        }
    }

    /**
     * Only a result with resultCode 990 and data is handled. "-1" copies the limit-up price when
     * buying or the limit-down price when selling. Any other value is a percentage applied to the
     * current price: with now at 10.00 and "2", a buy gets 10.20 and a sell gets 9.80. A missing
     * extra makes requireNonNull throw.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 990 && data != null) {
            String type = data.getStringExtra("protect_price_type");
            if (TextUtils.equals(type, "-1")) { //涨跌停价
                if (isBuy) {
                    protectPriceEdit.setText(limitUpData.stockItem);
                } else {
                    protectPriceEdit.setText(limitDownData.stockItem);
                }
            } else {
                double zrsp = PriceFormatter.toPrice(stockInfo.now, stockInfo.priceTimes, stockInfo.priceTimes);
                double rate = Double.parseDouble(Objects.requireNonNull(type));
                double currrentPrice = zrsp * rate / 100;
                double price = 0.0;
                if (isBuy) { //买入
                    price = zrsp + currrentPrice;
                } else { //卖出
                    price = zrsp - currrentPrice;
                }
                protectPriceEdit.setText(priceFormat.format(price));
            }
        }
    }

    /**
     * Sets the shared flag back to typed-price mode so later screens do not inherit a market price
     * type.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        app.isMarket = true;
    }

    /**
     * Reloads the quote after a "DisconnectGPSucceed" string event of type 3. The reload runs only
     * while the user is logged in, the fragment is visible and its views exist.
     */
    @Override
    public void onEvent(BusEvent busEvent) {
        super.onEvent(busEvent);
        if (busEvent.getType() == 3 && busEvent.getData() instanceof String) {
            String content = (String) busEvent.getData();
            if (TextUtils.equals("DisconnectGPSucceed", content)) {
                if (app.isGpLogin && !this.isHidden() && this.isViewCreated) {
                    needRefresh = true;
                    onStockChanged(stockCode, market);
                }
            }
        }
    }

    /**
     * When shown to a logged-in user, the fragment re-registers with the host, restores the cached
     * stock, requests a fresh quote and tells the query child it is visible. When shown to a
     * logged-out user, it opens the login screen instead.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && app.isGpLogin) {
            registerHost();
            loadStockFromCache();
            requestQuote(stockCode, market);
            queryFragment.onHiddenChanged(false);
        } else if (!hidden && !app.isGpLogin) {
            startActivity(new Intent(getActivity(), LoginForGPActivity.class));
        }
    }

    /**
     * Clears the price carried over from another screen, so a quote after this pause shows the
     * live price instead of reusing it.
     */
    @Override
    public void onPause() {
        super.onPause();
        app.dishPrice = "";
    }

    /**
     * Reloads only when the host's tab 4 is current, the user is logged in and the fragment is not
     * returning from the protect-price picker. The picker flag is cleared in every case.
     */
    @Override
    public void onResume() {
        super.onResume();
        SubMainActivity activity = (SubMainActivity) getActivity();
        if (activity != null && activity.currentTab == 4 && app.isGpLogin && !awaitingProtectResult) {
            needRefresh = true;
            onStockChanged(stockCode, market);
        }
        awaitingProtectResult = false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void initViews() {
        // Reads the broker code, colours the form for the side, and makes the contract field open
        // the custom keypad.
        loginQsdm = app.getMIniFile().getInt("login", "qsdm", 0);
        applyBuySellTheme(isBuy);
        // On touch the system keyboard is hidden and suppressed with TYPE_NULL, and a new keypad
        // is opened with the current text. The listener returns false so the field still handles
        // the touch itself.
        contractEdit.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                hideKeyboard(entrustNumEdit);
                contractEdit.setInputType(InputType.TYPE_NULL);
                contractEdit.setSelected(true);
                priceKeyboard = new PriceKeyboard(requireActivity(), app.mTradeqqNet);
                priceKeyboard.setContent("" + contractEdit.getText().toString());
                priceKeyboard.setKeyListener(keyListener);

                priceKeyboard.setOnDismissListener(() -> contractEdit.setSelected(false));
                priceKeyboard.showAtView(rootView.findViewById(R.id.ll_subject_main));
            }
            return false;
        });

        loadStockFromCache();
        showMainAccount();
        loadHoldingPositions();
    }

    /**
     * Reads the holdings column count from key "cn". For each key c1 to cn, it takes comma field 3
     * and then colon field 1 of that field as an integer.
     */
    private void loadHoldingPositions() {
        if (tradeConfig == null) tradeConfig = QlMobileApp.getInstance().getTradeCfg();
        int length = tradeConfig.getInt("tra_股票持仓列表", "cn", 0);
        holdingPositions = new int[length];
        for (int i = 0; i < length; i++) {
            String param = "c" + (i + 1);
            String entry = tradeConfig.getString("tra_股票持仓列表", param, "");
            entry = StringUtils.getField(entry, 3, ',');
            // This local variable shadows the market field; the form's market is not changed here.
            int market = StringUtils.getIntField(entry, 1, ':');
            holdingPositions[i] = market;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_stock_order;
    }

    /**
     * 控件
     */
    private TextView priceTypeText;
    public TextView tipNumText;//可买/可卖
    //----------------------------保护价--------------------------
    private LinearLayout protectPriceLayout;
    private RelativeLayout protectMinusLayout;
    private TextView protectMinusText;
    private EditText protectPriceEdit;
    private RelativeLayout protectPlusLayout;
    private TextView protectPlusText;
    private EditText priceEdit;
    public EditText  entrustNumEdit;

    @Override
    public void bindViews() {
        // Finds every view, then attaches the query child, the click listeners and the price
        // watchers, in that order. The side is read from the arguments first because
        // applyBuySellTheme in initViews relies on it.
        Bundle arguments = getArguments();
        isBuy = arguments.getBoolean("isPurchase");
        TextView account_ky;
        account_ky = (TextView) rootView.findViewById(R.id.tv_ky);
        accountText = (TextView) rootView.findViewById(R.id.tv_gdzh);
        contractEdit = (EditText) rootView.findViewById(R.id.tv_contract);
        priceTypeLayout = (RelativeLayout) rootView.findViewById(R.id.re_price_type);
        priceTypeText = (TextView) rootView.findViewById(R.id.tv_price_type);
        priceMinusLayout = (RelativeLayout) rootView.findViewById(R.id.ll_sub_jian);
        pricePlusLayout = (RelativeLayout) rootView.findViewById(R.id.ll_sub_jia);
        priceMinusText = (TextView) rootView.findViewById(R.id.tv_jian1);
        pricePlusText = (TextView) rootView.findViewById(R.id.tv_jia_1);
        limitUpText = (TextView) rootView.findViewById(R.id.tv_sub_zt);//涨停
        limitDownText = (TextView) rootView.findViewById(R.id.tv_sub_dt);//跌停
        priceEdit = (EditText) rootView.findViewById(R.id.tv_sub_ztdtjia);//委托价格
        entrustNumEdit = (EditText) rootView.findViewById(R.id.tv_sub_zdkm);
        tipNumText = (TextView) rootView.findViewById(R.id.tv_tip_num);
        fractionText1 = (TextView) rootView.findViewById(R.id.tv_num1);
        fractionText2 = (TextView) rootView.findViewById(R.id.tv_num2);
        fractionText3 = (TextView) rootView.findViewById(R.id.tv_num3);
        fractionText4 = (TextView) rootView.findViewById(R.id.tv_num4);
        buyButton = (Button) rootView.findViewById(R.id.btn_sub_mr);

        buySellList = (ListView) rootView.findViewById(R.id.lst_sub_Buy);
        limitUpTipText = (TextView) rootView.findViewById(R.id.tv_sub_zttv);
        limitDownTipText = (TextView) rootView.findViewById(R.id.tv_sub_dttv);
        //----------------------------保护价--------------------------
        protectPriceLayout = (LinearLayout) rootView.findViewById(R.id.line_protectprice);
        protectMinusLayout = (RelativeLayout) rootView.findViewById(R.id.re_protectprice_jian);
        protectMinusText = (TextView) rootView.findViewById(R.id.tv_protectprice_jian);

        protectPriceEdit = (EditText) rootView.findViewById(R.id.tv_protectprice);//保护价

        protectPlusLayout = (RelativeLayout) rootView.findViewById(R.id.re_protectprice_jia);
        protectPlusText = (TextView) rootView.findViewById(R.id.tv_protectprice_jia);

        protectTypeLayout = (RelativeLayout) rootView.findViewById(R.id.re_protect_type);
        protectTypeText = (TextView) rootView.findViewById(R.id.tv_protect_type);

        // The quantity controls are looked up only in this mode, yet applyBuySellTheme,
        // fillQuantityFraction and several replies use quantityEdit directly.
        if (useQuantityEdit) {
            quantityMinusButton = (Button) rootView.findViewById(R.id.btn_sub_delete);
            quantityPlusButton = (Button) rootView.findViewById(R.id.btn_sub_add);
            quantityEdit = (EditText) rootView.findViewById(R.id.ed_sub_num);
            quantityMinusButton.setOnClickListener(this);
            quantityPlusButton.setOnClickListener(this);
        }
        loadQueryFragment();
        bindClickListeners();
        addPriceWatchers();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            if (getActivity() == null) return;
            if (app.isGpLogin) {
                needRefresh = true;
                onStockChanged(stockCode, market);
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Asks the hosting SubMainActivity to refresh its page after each stock info reply.
     */
    public void refreshParent() {
        if (getActivity() instanceof SubMainActivity) {
            ((SubMainActivity) getActivity()).refreshPage();
        }
    }


    /**
     * 风险协议对话框
     *
     * @param content 对话框内容
     * @param button  按钮内容
     */
    private void showDialog(String content, String button) {
        // Shows a prompt whose only button dismisses it. Unlike the other dialogs, confirming it
        // does not send pendingOrder.
        Bundle bundle = new Bundle();
        bundle.putString("dialog_content", content);
        bundle.putString("dialog_button", button);
        RiskInfoDialog riskInfoDialog = RiskInfoDialog.newInstance(bundle);
        riskInfoDialog.setListener(new RiskInfoDialog.ConfirmListener() {
            @Override
            public void onConfirm(RiskInfoDialog.ConfirmResult result) {
                riskInfoDialog.dismiss();
            }
        });
        riskInfoDialog.show(getParentFragmentManager(), "retInfo");
    }

    /**
     * Shows the investor suitability text from assets with the level placeholder replaced by
     * riskLevel. The buttons are "code,label" pairs separated by "|". Code "0" signs the agreement
     * when type is "1" and then sends pendingOrder; code "1" sends nothing.
     */
    private void showRiskDialog(String type, String riskLevel) {
        String content = "";
        String text = AssetUtils.readAsset(requireActivity(), "RiskInvestorAdmit.txt");
        if (!TextUtils.isEmpty(text)) {
            //替换风险等级
            content = text.replace("风险等级", riskLevel);
        }
        Bundle bundle = new Bundle();
        bundle.putString("dialog_content", content);
        bundle.putString("dialog_button", "0,签署" + "|" + "1,不签署");
        RiskInfoDialog riskInfoDialog = RiskInfoDialog.newInstance(bundle);
        riskInfoDialog.setListener(new RiskInfoDialog.ConfirmListener() {
            @Override
            public void onConfirm(RiskInfoDialog.ConfirmResult result) {
                String protocalState = result.code;
                if ("0".equals(protocalState)) {
                    if ("1".equals(type)) {
                        submitRiskSign(result.code);
                    }
                    if (pendingOrder != null) {
                        app.mTradegpNet.sendOrder(pendingOrder, 0, orderFlag);
                    }
                } else if ("1".equals(protocalState)) {

                }
            }
        });
        riskInfoDialog.show(getParentFragmentManager(), "sign");
    }

    /**
     * 提交风险签署信息
     */
    private void submitRiskSign(String value) {
        // Sends the agreement signing result with the account credentials and routes its reply to
        // this fragment.
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = value;
        app.mTradegpNet.submitSign(sdxInfo);
    }


    /**
     * Lists the order details for confirmation and lets the user switch holder accounts. The
     * dialog's submit callback leads to submitOrder.
     */
    private void showEntrustConfirm(boolean isBuy) {
        List<String> entrustInfoList = new ArrayList<>();
        Bundle bundle = new Bundle();
        bundle.putString("order_name", "委托下单");

        entrustInfoList.add("资金账号：" + app.gpAccountInfo.mBasicInfo.ZJZH);
        //标的代码
        stockCode = contractEdit.getText().toString().trim();
        if (stockCode.length() > 6) {
            stockCode = stockCode.substring(0, 6);
        }
        Logger.info(TAG, "合约代码 ：" + stockCode);
        entrustInfoList.add("标的代码：" + stockCode + "(" + stockName + ")");
        if (isBuy) {
            entrustInfoList.add("买卖类型：买入");
        } else {
            entrustInfoList.add("买卖类型：卖出");
        }
        if (app.isMarket) {
            entrustInfoList.add("委托价格：" + priceEdit.getText().toString().trim());
        } else {
            entrustInfoList.add("市价方式：" + priceEdit.getText().toString().trim());
            //需要保护价时一并显示
            if (TradeUtils.isStarBoard(stockInfo.market, stockInfo.zqlb)) {
                entrustInfoList.add("保护价：" + protectPriceEdit.getText().toString().trim());
            }
        }
        if (useQuantityEdit) {
            entrustInfoList.add("委托数量：" + quantityEdit.getText().toString().trim());
        } else {
            entrustInfoList.add("委托数量：" + entrustNumEdit.getText().toString().trim());
        }
        // The account line always shows the main account. A holder picked in the dialog is shown
        // through setHolderAccount and applied in submitOrder.
        entrustInfoList.add("如果股东账号有误,请选择正确的股东账号.");
        entrustInfoList.add("股东账号：" + app.gpAccountInfo.getMainAccount(market));
        bundle.putStringArrayList("order_content", (ArrayList<String>) entrustInfoList);
        bundle.putBoolean("gp", true);
        EntrustConfirmDialog entrustDialog = EntrustConfirmDialog.newInstance(bundle);
        entrustDialog.setSubmitCallback(entrustConfirmCallback);
        entrustDialog.setHolderListener(new EntrustConfirmDialog.EntrustListener() {
            @Override
            public void onHolderSelected(AccountInfo.StockHolderInfo stockHolderInfo) {
                selectedHolder = stockHolderInfo;
                hasSelectedHolder = true;
                entrustDialog.setHolderAccount(stockHolderInfo.gdzh);
            }

            @Override
            public void onHolderReset() {
                selectedHolder = null;
                hasSelectedHolder = false;
            }
        });
        entrustDialog.show(getFragmentManager(), "entrustConfirmDialog");
    }


    /**
     * Accepts an optional minus sign followed by either digits with an optional point and
     * decimals, or a point followed by digits. "12", "12.", "-3.5" and ".5" pass; "", "1.2.3" and
     * "----" fail.
     */
    public boolean isInvalidNumber(String number) {
        //正数负数和小数
        String regular = "-?([0-9]+\\.?[0-9]*|\\.[0-9]+)";
        Pattern p = Pattern.compile(regular);
        Matcher match = p.matcher(number);

        if (TextUtils.isEmpty(number)) {
            return true;
        }
        return !match.matches();
    }

    /**
     * Custom keypad input for the contract field. "##" deletes and "**" clears the field and the
     * quote.
     */
    private PriceKeyboard.KeyListener keyListener = new PriceKeyboard.KeyListener() {
        @Override
        public void onKey(String key) {
            // Deletes one character from a bare code. A longer text such as "123456 name" is cut
            // back to the six-digit code in one press.
            if ("##".equals(key)) {
                String s = contractEdit.getText().toString();
                if (s.length() > 0 && s.length() <= 6) {
                    contractEdit.setText(s.substring(0, s.length() - 1));
                } else if (s.length() > 6) {
                    contractEdit.setText(s.substring(0, 6));
                }
            } else if ("**".equals(key)) {

                contractEdit.setText("");
                resetPriceType();
                clearQuote();//清空五档行情
            } else {
                // Digits are appended only while the field holds fewer than six characters. Reaching
                // exactly six starts a stock search, with needRefresh and quoteRequested reset for
                // the new code.
                if (contractEdit.getText().toString().length() < 6) {
                    contractEdit.getText().append(key);
                    if (contractEdit.getText().toString().length() == 6) {
                        needRefresh = true;
                        quoteRequested = false;
                        app.mHqNet.setHandler(netHandler);
                        HqRequests.searchStock(app.mHqNet,contractEdit.getText().toString(),OrderConstants.QUOTE_TYPE);
                    }
                }
            }

            // Keeps the keypad's own display in step with the field after every key.
            priceKeyboard.setContent("" + contractEdit.getText().toString());

        }
    };

    /**
     * Builds the depth list from the quote, or clears the quote area when the quote has no code.
     */
    private void showBuySellDepth(StockInfo stockInfo) {
        if(this.getActivity() != null) {
            int[] buyPrices = stockInfo.buyprice;
            long[] quantity = stockInfo.buyvolume;
            int[] priceArr = stockInfo.sellprice;
            long[] sellPriceVolume = stockInfo.sellvolume;
            if(null == stockInfo.zqdm) {
                this.clearQuote();
            } else {
                List lst = TradeUtils.getBuySellList(this.context, stockInfo, false);
                BuySellAdapter<SingleBuySellInfo> adapter = new BuySellAdapter<SingleBuySellInfo>(this.context, R.layout.ql_item_subject_lst_new, lst) {
                    @Override
                    public void convert(ViewHolder helper, SingleBuySellInfo item) {
                        helper.setText(R.id.tv_item_sub_sell, item.key);
                        TextView titleTextView = (TextView) helper.findView(R.id.tv_item_sub_num);
                        titleTextView.setText(item.value == null ? "" : item.value.stockItem);
                        if(item.value != null) {
                            titleTextView.setTextColor(item.value.colorId);
                        }

                        View textView = helper.findView(R.id.tv_value);
                        if(textView instanceof TextView) {
                            ((TextView)textView).setTextColor(item.value == null?0:item.value.colorId);
                        }

                        TextView vol = (TextView) helper.findView(R.id.tv_item_sub_dj);
                        // A value2 of "0" shows "----" in white (-1 is the ARGB int for white).
                        // Other non-empty values are shown in a gold colour.
                        if(item.value2.equals("0")) {
                            helper.setText(R.id.tv_item_sub_dj, "----");
                            vol.setTextColor(-1);
                        } else if(!TextUtils.isEmpty(item.value2)) {
                            helper.setText(R.id.tv_item_sub_dj, item.value2);
                            vol.setTextColor(Color.rgb(200, 152, 53));
                        }

                    }
                };
                this.buySellList.setAdapter(adapter);
                this.buySellList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Empty rows and "- - - -" rows do nothing. Any other tap switches to
                        // limit pricing, fills the row's price and immediately re-queries the
                        // maximum quantity.
                        if(((SingleBuySellInfo)lst.get(position)).value == null) {
                            return;
                        }

                        if(((SingleBuySellInfo)lst.get(position)).value.stockItem.equals("- - - -")) {
                            return;
                        }

                        StockOrderFragment.this.setLimitPriceType();
                        StockOrderFragment.this.priceEdit.setText(StockOrderFragment.this.priceFormat.format(Double.parseDouble(((SingleBuySellInfo)lst.get(position)).value.stockItem)));
                        StockOrderFragment.this.priceValue = Double.parseDouble(((SingleBuySellInfo)lst.get(position)).value.stockItem);
                        StockOrderFragment.this.checkOrder();
                    }
                });
            }
        }
    }

    /**
     * 查询风险测评答案
     */
    private void requestRiskAnswers(String protocolValue) {
        // Second step of the questionnaire chain; the FN_RISK_ANSWERS reply then requests the
        // paper.
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocolValue;
        app.mTradegpNet.queryRiskAnswers(sdxInfo);
    }

    /**
     * 查询风险测评试卷
     */
    private void requestRiskPaper(String protocolValue) {
        // Third and last step; the FN_RISK_PAPER reply opens the questionnaire screen.
        app.mTradegpNet.setHandler(netHandler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = protocolValue;
        app.mTradegpNet.queryRiskPaper(sdxInfo);
    }

    /**
     * Called by the host activity to reload the quote and the query child.
     */
    @Override
    public void onRefresh() {
        needRefresh = true;
        onStockChanged(stockCode, market);
    }

    /**
     * Applies a quote to the price controls. For example, priceTimes 2 gives tick 0.01 and pattern
     * "#0.00". The price field shows the current price, or yesterday's close when now is 0. Only
     * priceTimes 3 is formatted; other scales use Double.toString, so 10.5 stays "10.5".
     */
    private void applyStockInfo(StockInfo info) {
        limitUpData = StringUtils.getPriceItem(context, info.upprice, info.ZRJSJ, info.priceTimes, info.priceTimes);
        limitDownData = StringUtils.getPriceItem(context, info.downprice, info.ZRJSJ, info.priceTimes, info.priceTimes);
        limitUpText.setText("涨停：" + limitUpData.stockItem);
        limitDownText.setText("跌停：" + limitDownData.stockItem);
        priceTick = 1.0 / Math.pow(10, info.priceTimes);
        StringBuilder decimalPattern = new StringBuilder("#0.");
        for (int b = 0; b < Integer.parseInt(String.valueOf(info.priceTimes)); b++) {
            decimalPattern.append("0");
        }
        priceFormat = new DecimalFormat(decimalPattern.toString());
        //现价为0时用昨收价
        if (info.now == 0) {
            if (info.priceTimes == 3) {
                priceEdit.setText("" + priceFormat.format(PriceFormatter.toPrice(info.yesterday, info.priceTimes, info.priceTimes)));
            } else {
                priceEdit.setText("" + PriceFormatter.toPrice(info.yesterday, info.priceTimes, info.priceTimes));
            }
        } else {
            if (info.priceTimes == 3) {
                priceEdit.setText("" + priceFormat.format(PriceFormatter.toPrice(info.now, info.priceTimes, info.priceTimes)));
            } else {
                priceEdit.setText("" + PriceFormatter.toPrice(info.now, info.priceTimes, info.priceTimes));
            }
        }
        // A non-empty dishPrice, set by another screen, replaces the live price. onPause clears
        // it.
        if (!TextUtils.isEmpty(app.dishPrice)) {
            priceEdit.setText(app.dishPrice);//五档价格回显
        }
        if (!limitUpData.stockItem.equals("----")) {
            priceValue = PriceFormatter.toPrice(info.now, info.priceTimes, info.priceTimes);
        }
        limitUpTipText.setText("" + priceTick);
        limitDownTipText.setText("" + priceTick);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent messageEvent) {
        int type = messageEvent.getType();
        int vMsg = messageEvent.getWhat();
        int arg1 = messageEvent.getArg1();
        Object arg2 = messageEvent.getObj();
        Message msg = new Message();
        msg.arg1 = arg1;
        msg.arg2 = messageEvent.getArg2();
        msg.obj = arg2;
        msg.what = vMsg;
        Logger.info(TAG, "onEvent--->type:" + type + "--->[" + vMsg + "," + arg1 + "]");
        if (type != 0) {
            if (type == 1) {
                messageEvent.getArg2();
            }
        } else {
            messageEvent.getArg2();
        }
    }

    /**
     * Market price types disable the price field and its step buttons, since the price slot then
     * holds the type name.
     */
    private void setControlsEnabled(boolean enabled) {
        priceEdit.setEnabled(enabled);
        priceMinusLayout.setEnabled(enabled);
        pricePlusLayout.setEnabled(enabled);
    }

    /**
     * Handles every reply for this form. what 100 holds request replies sorted by msg.arg1, 101
     * only redraws the depth list, and 102 clears the quantity and, for an order check, sends
     * pendingOrder.
     */
    @Override
    public void handleMessage(Message msg) {
        dismissProgress();
        switch (msg.what) {
            case 100:
                int type = msg.arg1;
                Logger.debug(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
                // stockInfo is replaced even when the pageId differs; only the form update inside
                // the block is skipped, and the host refresh, account line and child code below
                // still run. When the code or name is empty, the method returns before those
                // lines.
                if(msg.arg1 == Packet.FN_STOCK_INFO) {
                    if(msg.obj instanceof StockInfo) {
                        this.stockInfo = (StockInfo)msg.obj;
                        if(this.stockInfo.pageId == this.pageId) {
                            TradeUtils.prepareStockInfo(this.stockInfo);
                            this.resetPriceType();
                            this.showBuySellDepth(this.stockInfo);
                            if(TextUtils.isEmpty(this.stockInfo.zqdm) || TextUtils.isEmpty(this.stockInfo.zqmc_qq)) {
                                return;
                            }
                            contractEdit.setText(this.stockInfo.zqdm + " " + this.stockInfo.zqmc_qq);
                            // From here on, the accepted code and name become the form's stock.
                            // The stock is cached under "hyinfo", and the host's favourite mark
                            // follows whether the code is in the watch list.
                            this.stockCode = this.stockInfo.zqdm;
                            this.stockName = this.stockInfo.zqmc_qq;
                            if(TextUtils.isEmpty("" + this.stockInfo.market)) {
                                if(this.contractEdit.getText().toString().contains("000")) {
                                    this.market = 2;
                                } else {
                                    this.market = 1;
                                }
                            } else {
                                this.market = this.stockInfo.market;
                            }

                            this.applyStockInfo(this.stockInfo);
                            ZxStockInfo cacheInfo = new ZxStockInfo();
                            cacheInfo.name = this.stockInfo.zqmc_qq;
                            cacheInfo.market = this.stockInfo.market;
                            cacheInfo.zqdm = this.stockInfo.zqdm;
                            CacheStore.getInstance(this.context).putString("hyinfo", (new Gson()).toJson(cacheInfo));
                            int flag = 0;

                            for (ZxStockInfo info : this.app.mZxStockInfos) {
                                if(TextUtils.equals(info.zqdm, this.stockInfo.zqdm)) {
                                    flag = 1;
                                    break;
                                }
                            }

                            if(this.getActivity() instanceof SubMainActivity) {
                                SubMainActivity activity = (SubMainActivity)this.getActivity();
                                if(activity != null && activity.tabState != null) {
                                    activity.tabState.setFavorite(flag != 0);
                                }
                            }
                        }

                        this.refreshParent();
                        this.showMainAccount();
                        this.queryFragment.setStockCode(this.stockInfo.zqdm);
                    }
                } else if(msg.arg1 == Packet.FN_SEARCH_STOCK) {
                    if(msg.obj instanceof StockListData) {
                        StockListData listData = (StockListData)msg.obj;
                        // Only the first search result is used. With broker code 52 a warning
                        // request goes out first, and its FN_WARN reply loads the stock.
                        if(listData.mStockInfos.size() > 0) {
                            String firstCode = listData.mStockInfos.get(0).zqdm;
                            byte firstMarket = listData.mStockInfos.get(0).market;
                            if(this.loginQsdm == 52) {
                                this.sendWarnRequest(firstCode, (int)firstMarket);
                            } else {
                                this.onStockChanged(firstCode, firstMarket);
                            }
                        }
                    }
                } else if(msg.arg1 == Packet.FN_MAX_QUANTITY) {
                    this.dismissProgress();
                    // The reply object must be an Integer. Setting quoteReady here also lets
                    // pushed depth updates show again.
                    this.maxQuantity = ((Integer)msg.obj).intValue();
                    this.updateMaxQuantityText();
                    if(this.isBuy) {
                        this.entrustNumEdit.setHint("最大可买:" + this.maxQuantity);
                    } else {
                        this.entrustNumEdit.setHint("最大可卖:" + this.maxQuantity);
                    }

                    if(this.useQuantityEdit) {
                        if(this.isBuy) {
                            this.quantityEdit.setHint("可买:" + this.maxQuantity);
                        } else {
                            this.quantityEdit.setHint("可卖:" + this.maxQuantity);
                        }
                    }

                    this.quoteReady = true;
                } else if(msg.arg1 == Packet.FN_WARN) {
                    if(msg.obj instanceof HqMessage) {
                        HqMessage hqMessage = (HqMessage)msg.obj;
                        // Rewinds the message before reading, because its fields are read in
                        // order. The warning type is read and not kept.
                        hqMessage.seek(0);
                        String code = hqMessage.getString(Packet.F_WARN_CODE);
                        byte codeMarket = (byte)hqMessage.getInt(Packet.F_MARKET);
                        hqMessage.getInt(Packet.F_WARN_TYPE);
                        String warnType = hqMessage.getString(Packet.F_RESULT);
                        if(!TextUtils.isEmpty(warnType)) {
                            this.showMessage(warnType);
                        }

                        this.onStockChanged(code, codeMarket);
                    }
                } else if(msg.arg1 == Packet.FN_ORDER) {
                    // After an order reply the quantity is cleared and the maximum is re-queried
                    // 500 ms later on the current thread's looper, so that it reflects the order
                    // just placed.
                    this.quantityEdit.setText("");
                    (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            StockOrderFragment.this.checkOrder();
                        }
                    }, 500L);
                    if(this.getActivity() == null) {
                        return;
                    }

                    if(msg.obj instanceof HqMessage) {
                        HqMessage hqMessage = (HqMessage)msg.obj;
                        String resultText = hqMessage.getString(Packet.F_RESULT);
                        hqMessage.getString(10);
                        Toast.makeText(this.context, resultText, Toast.LENGTH_LONG).show();
                        this.resumeQueryFragment();
                    }
                } else if(msg.arg1 != Packet.FN_FUNDS && msg.arg1 != Packet.FN_ORDERS && msg.arg1 != Packet.FN_POSITIONS) {
                    TradeResponse response;
                    String text;
                    if(msg.arg1 == Packet.FN_RISK_QUESTIONS && msg.obj instanceof TradeResponse) {
                        Logger.debug(TAG, "handlerRecvMsg: 取试题信息成功");
                        response = (TradeResponse)msg.obj;
                        // Questions are rebuilt from scratch on each pass, numbered as "n、title".
                        this.riskQuestions.clear();
                        int questionCnt = response.getRowCount();

                        for(int i = 0; i < questionCnt; ++i) {
                            response.moveTo(i);
                            int questNo = response.getInt(Packet.F_QUEST_NO);
                            String title = response.getString(Packet.F_QUEST_TITLE);
                            RiskCheckData questionItem = new RiskCheckData();
                            questionItem.questNo = questNo;
                            questionItem.title = questNo + "、" + title;
                            this.riskQuestions.add(questionItem);
                        }

                        this.requestRiskAnswers(this.protocolIndex);
                    } else if(msg.arg1 == Packet.FN_RISK_ANSWERS && msg.obj instanceof TradeResponse) {
                        Logger.debug(TAG, "handlerRecvMsg: 取取答案信息成功");
                        response = (TradeResponse)msg.obj;
                        int answerCnt = response.getRowCount();

                        for(int i1 = 0; i1 < answerCnt; ++i1) {
                            response.moveTo(i1);
                            text = response.getString(Packet.F_ANSWER);
                            // Answer rows are grouped four per question in reply order: rows 0 to
                            // 3 belong to question 0 and row 5 to question 1. More than four times
                            // the question count would index past the list.
                            int j = i1 / 4;
                            ((RiskCheckData)this.riskQuestions.get(j)).chooseItem.add(text);
                        }

                        this.requestRiskPaper(this.protocolIndex);
                    } else if(msg.arg1 == Packet.FN_RISK_PAPER && msg.obj instanceof TradeResponse) {
                        Logger.debug(TAG, "handlerRecvMsg: 取试卷信息成功");
                        response = (TradeResponse)msg.obj;
                        text = response.getString(Packet.F_PAPER_TITLE);

                        try {
                            Intent paperIntent = new Intent(this.getActivity(), RiskCheckActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("paper_title", text);
                            bundle.putString("protical_index", this.protocolIndex);
                            bundle.putInt("from_where", 2);
                            // The list is passed as a Serializable extra; the ArrayList behind the
                            // field is Serializable.
                            bundle.putSerializable("paper_item", (Serializable) this.riskQuestions);
                            paperIntent.putExtras(bundle);
                            this.getActivity().startActivity(paperIntent);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        type = msg.arg1;
                        // Function 0 is treated as a successful order and shows the entrust number
                        // from field 193.
                        if(type == 0) {
                            this.quantityEdit.setText("");
                            String wtbh = ((TradeResponse)msg.obj).getString(193);
                            Toast.makeText(this.getActivity(), "委托成功,委托编号:" + wtbh, Toast.LENGTH_SHORT).show();
                        } else if(type == Packet.FN_ORDER_CHECK && msg.obj instanceof TradeResponse) {
                            response = (TradeResponse)msg.obj;
                            String protocalState = response.getString(Packet.F_PROTOCOL_STATE);
                            String promptFlag = response.getString(Packet.F_PROMPT_FLAG);
                            String confirmInfo = response.getString(Packet.F_CONFIRM_INFO);
                            String promptInfo = response.getString(Packet.F_PROMPT_INFO);
                            String riskFlag = response.getString(Packet.F_RISK_FLAG);
                            text = response.getString(Packet.F_RISK_TEXT);
                            String riskLevel = response.getString(Packet.F_RISK_LEVEL);
                            // With no prompt the order is sent at once. A prompt without a
                            // protocol state opens a dialog that sends on OK. With no confirm
                            // text, state "1" only informs and never sends, while other states use
                            // the sending dialog. With confirm text, state "1" also only informs;
                            // other states go through showOrderPrompt.
                            if(TextUtils.isEmpty(promptInfo)) {
                                if(this.pendingOrder != null) {
                                    this.app.mTradegpNet.sendOrder(this.pendingOrder, 0, this.orderFlag);
                                }
                            } else if(TextUtils.isEmpty(protocalState)) {
                                this.showOrderConfirmDialog(promptInfo);
                            } else if(TextUtils.isEmpty(confirmInfo)) {
                                if("1".equals(protocalState)) {
                                    this.showInfoDialog(promptInfo);
                                } else {
                                    this.showOrderConfirmDialog(promptInfo);
                                }
                            } else if("1".equals(protocalState)) {
                                this.showDialog(promptInfo, confirmInfo);
                            } else {
                                this.showOrderPrompt(promptFlag, promptInfo, confirmInfo, riskFlag, text, riskLevel);
                            }
                        }
                    }
                } else if(msg.obj instanceof HqMessage && this.queryFragment != null) {
                    this.queryFragment.onHqMessage((HqMessage)msg.obj);
                }
                break;
            case 101:
                // Pushed updates only redraw the depth list; the price field is left alone so the
                // user's entry is kept.
                if(this.quoteReady && msg.arg1 == Packet.FN_STOCK_INFO && msg.obj instanceof StockInfo) {
                    this.stockInfo = (StockInfo)msg.obj;
                    this.showBuySellDepth(this.stockInfo);
                }
                break;
            case 102:
                this.quantityEdit.setText("");
                if(msg.arg1 == Packet.FN_ORDER_CHECK && this.pendingOrder != null) {
                    this.app.mTradegpNet.sendOrder(this.pendingOrder, 0, this.orderFlag);
                }
                break;
            default:
                break;
        }

    }


    /**
     * 单笔委托确认对话框
     *
     * @param promptInfo 提示信息
     */
    private void showOrderConfirmDialog(String promptInfo) {
        // Shows the pre-check prompt with an OK button that sends the pending order.
        Bundle bundle = new Bundle();
        bundle.putString("dialog_content", promptInfo);
        bundle.putString("dialog_button", getString(R.string.ql_ok));
        RiskInfoDialog riskInfoDialog = RiskInfoDialog.newInstance(bundle);
        riskInfoDialog.setListener(result -> {
            riskInfoDialog.dismiss();
            if (pendingOrder != null) {
                app.mTradegpNet.sendOrder(pendingOrder, 0, this.orderFlag);
            }
        });
        riskInfoDialog.show(getParentFragmentManager(), "retInfo");
    }

    /**
     * 风险提示弹出框
     *
     * @param promptFlag  是否需要签署协议 1:需要 0:不需要
     * @param promptInfo  提示信息
     * @param positiveBtn 确定按钮
     * @param riskFlag    是否执行风险调查
     * @param riskInfo    是否需要做风测卷
     * @param riskLevel   风险测评等级
     */
    private void showOrderPrompt(String promptFlag, String promptInfo, String positiveBtn,
                                 String riskFlag, String riskInfo, String riskLevel) {
        // Button code "0" abandons the order. Otherwise, when riskFlag is "1" and riskInfo is
        // present, the suitability dialog takes over signing and sending. If not, the agreement is
        // signed when promptFlag is "1", and the order is sent.
        Bundle bundle = new Bundle();
        bundle.putString("dialog_content", promptInfo);
        bundle.putString("dialog_button", positiveBtn);
        RiskInfoDialog riskInfoDialog = RiskInfoDialog.newInstance(bundle);
        riskInfoDialog.setListener(new RiskInfoDialog.ConfirmListener() {
            @Override
            public void onConfirm(RiskInfoDialog.ConfirmResult result) {
                riskInfoDialog.dismiss();
                boolean goToNext = false;//是否跳转下一页
                String protocalState = result.code;
                if ("0".equals(protocalState)) {
                    return;
                }
                //显示协议
                if ("1".equals(riskFlag)) {
                    if (!TextUtils.isEmpty(riskInfo)) {
                        goToNext = true;
                        showRiskDialog(promptFlag, riskLevel);
                    }
                }
                if (!goToNext) {
                    if ("1".equals(promptFlag)) {
                        submitRiskSign(result.code);
                    }
                    if (pendingOrder != null) {
                        app.mTradegpNet.sendOrder(pendingOrder, 0, orderFlag);
                    }
                }
            }
        });
        riskInfoDialog.show(getParentFragmentManager(), "retInfo");
    }

    /**
     * 显示信息
     *
     * @param info 提示信息
     */
    private void showInfoDialog(String info) {
        // Shows the text with an OK button that only dismisses it, so the pending order is not
        // sent.
        Bundle bundle = new Bundle();
        bundle.putString("dialog_content", info);
        bundle.putString("dialog_button", getString(R.string.ql_ok));
        RiskInfoDialog riskInfoDialog = RiskInfoDialog.newInstance(bundle);
        riskInfoDialog.setListener(new RiskInfoDialog.ConfirmListener() {
            @Override
            public void onConfirm(RiskInfoDialog.ConfirmResult result) {
                riskInfoDialog.dismiss();
            }
        });
        riskInfoDialog.show(getParentFragmentManager(), "retInfo");
    }

    /**
     * 按可买/可卖数量的几分之一填入委托数量
     */
    private void fillQuantityFraction(int id) {
        // Uses integer division with no rounding to lots. With maxQuantity 1000 the buttons give
        // 1000, 500, 333 and 250; before any reply (-1) they give -1, 0, 0 and 0.
        int num = id == R.id.tv_num1 ? maxQuantity
                : id == R.id.tv_num2 ? maxQuantity / 2
                : id == R.id.tv_num3 ? maxQuantity / 3 : id == R.id.tv_num4 ? maxQuantity / 4 : 0;
        quantityEdit.setText(String.valueOf(num));
    }

    /**
     * Sends the broker-specific warning check for a searched code, with category 1 for buy and 2
     * for sell. The reply returns as FN_WARN.
     */
    public void sendWarnRequest(String zqdm, int market) {
        app.mTradegpNet.setHandler(netHandler);
        WarnBean bean = new WarnBean();
        bean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        bean.Pwd = app.gpAccountInfo.mBasicInfo.PassWord;
        bean.zqdm = zqdm;
        bean.market = market;
        bean.mmlb = isBuy ? 1 : 2;
        app.mTradegpNet.sendWarn(bean);
    }


    /**
     * Hides the soft keyboard only while the input method manager reports it as active.
     */
    public static void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context
                .INPUT_METHOD_SERVICE);
        if (imm.isActive()) { //如果开启
            imm.hideSoftInputFromWindow(
                    v.getApplicationWindowToken(), 0);
        }
    }

    /**
     * Sets the shared flag back to typed-price mode, shows a progress dialog that handleMessage
     * dismisses, and requests the quote when a code is known. It does nothing while detached,
     * logged out or hidden.
     */
    public void onStockChanged(String stockCode, byte market) {
        if (getActivity() == null) {
            return;
        }
        if (app.isGpLogin && !isHidden()) {
            app.isMarket = true;
            if (!TextUtils.isEmpty(stockCode)) {
                showProgress("请求数据,请稍后...");
                requestQuote(stockCode, market);
            }
            if (needRefresh) {
                resumeQueryFragment();
            }
        }
    }

    //-----------保护价-------------------------
    private RelativeLayout protectTypeLayout;
    private TextView protectTypeText;
    private TextView accountText;
    private TextView limitUpText;
    private TextView limitDownText;
    private EditText contractEdit;
    private RelativeLayout priceTypeLayout;
    private TextView priceMinusText;
    private TextView pricePlusText;
    private RelativeLayout priceMinusLayout;
    private RelativeLayout pricePlusLayout;
    public TextView fractionText1;
    public TextView fractionText2;
    public TextView fractionText3;
    public TextView fractionText4;

    //----------------数量
    private Button quantityMinusButton;
    private Button quantityPlusButton;
    private EditText quantityEdit;


    /**
     * Colours the form red for buying and blue for selling. It ends with checkOrder, which quietly
     * does nothing until the user is logged in and a six-digit code is loaded.
     */
    private void applyBuySellTheme(boolean flag) {
        if (flag) {
            buyButton.setText("买入");
            buyButton.setBackgroundColor(getResources().getColor(R.color.btn_backgroud_buy_color));
            contractEdit.setBackground(getResources().getDrawable(R.drawable.bg_rectangle_red_circle));
            priceMinusLayout.setBackground(getResources().getDrawable(R.drawable.btn_sub_red_left_circle));
            priceMinusText.setTextColor(getResources().getColor(R.color.red));
            priceEdit.setBackground(getResources().getDrawable(R.drawable.bg_rectangle_red));
            pricePlusText.setTextColor(getResources().getColor(R.color.red));
            pricePlusLayout.setBackground(getResources().getDrawable(R.drawable.btn_sub_red_right_circle));
            priceTypeLayout.setBackground(getResources().getDrawable(R.drawable.bg_rectangle_red_circle));

            protectMinusLayout.setBackground(getResources().getDrawable(R.drawable.btn_sub_red_left_circle));
            protectMinusText.setTextColor(getResources().getColor(R.color.red));
            protectPriceEdit.setBackground(getResources().getDrawable(R.drawable.bg_rectangle_red));
            protectPlusLayout.setBackground(getResources().getDrawable(R.drawable.btn_sub_red_right_circle));
            protectPlusText.setTextColor(getResources().getColor(R.color.red));
            protectTypeLayout.setBackground(getResources().getDrawable(R.drawable.bg_rectangle_red_circle));

            quantityMinusButton.setBackground(getResources().getDrawable(R.drawable.btn_sub_red_left_circle));
            quantityMinusButton.setTextColor(getResources().getColor(R.color.red));
            quantityEdit.setBackground(getResources().getDrawable(R.drawable.bg_rectangle_red));
            quantityPlusButton.setBackground(getResources().getDrawable(R.drawable.btn_sub_red_right_circle));
            quantityPlusButton.setTextColor(getResources().getColor(R.color.red));
        } else {
            buyButton.setText("卖出");
            buyButton.setBackgroundColor(getResources().getColor(R.color.btn_backgroud_sell_color));
            contractEdit.setBackground(getResources().getDrawable(R.drawable.bg_rectangle_blue_circle));
            priceMinusLayout.setBackground(getResources().getDrawable(R.drawable.btn_sub_blue_left_circle));
            priceMinusText.setTextColor(getResources().getColor(R.color.beak_text_blue));
            priceEdit.setBackground(getResources().getDrawable(R.drawable.bg_rectangle_blue));
            pricePlusText.setTextColor(getResources().getColor(R.color.beak_text_blue));
            pricePlusLayout.setBackground(getResources().getDrawable(R.drawable.btn_sub_blue_right_circle));
            priceTypeLayout.setBackground(getResources().getDrawable(R.drawable.bg_rectangle_blue_circle));

            protectMinusLayout.setBackground(getResources().getDrawable(R.drawable.btn_sub_blue_left_circle));
            protectMinusText.setTextColor(getResources().getColor(R.color.beak_text_blue));
            protectPriceEdit.setBackground(getResources().getDrawable(R.drawable.bg_rectangle_blue));
            protectPlusLayout.setBackground(getResources().getDrawable(R.drawable.btn_sub_blue_right_circle));
            protectPlusText.setTextColor(getResources().getColor(R.color.beak_text_blue));
            protectTypeLayout.setBackground(getResources().getDrawable(R.drawable.bg_rectangle_blue_circle));

            quantityMinusButton.setBackground(getResources().getDrawable(R.drawable.btn_sub_blue_left_circle));
            quantityMinusButton.setTextColor(getResources().getColor(R.color.beak_text_blue));
            quantityEdit.setBackground(getResources().getDrawable(R.drawable.bg_rectangle_blue));
            quantityPlusButton.setBackground(getResources().getDrawable(R.drawable.btn_sub_blue_right_circle));
            quantityPlusButton.setTextColor(getResources().getColor(R.color.beak_text_blue));
        }
        checkOrder();
    }

    /**
     * Limit and after-hours types set the shared flag to true, re-enable editing and restore the
     * quote price. Market types set it to false, put the type name in the price field and lock it;
     * on the star board they also show the protect price, prefilled with limit up for a buy and
     * limit down for a sell.
     */
    private void applyPriceType(StockWTJGType type) {
        protectPriceLayout.setVisibility(View.GONE);
        this.priceType = type;
        if (this.priceType != null) {
            if (PriceTypeUtils.isLimitPrice(priceType.value)) { //限价
                app.isMarket = true;
                priceTypeText.setText("限价");
                setControlsEnabled(true);
                applyStockInfo(stockInfo);
            } else if (PriceTypeUtils.isAfterHours(priceType.value)) { //盘后
                app.isMarket = true;
                priceTypeText.setText("盘后");
                setControlsEnabled(true);
                applyStockInfo(stockInfo);
            } else if (PriceTypeUtils.isMarketPrice(priceType.value)) { //市价
                app.isMarket = false;
                priceTypeText.setText("市价");
                // Writing the name fires the price watcher. Off the star board that runs
                // checkOrder, which then sends price "0" with the type code.
                priceEdit.setText(priceType.name);
                setControlsEnabled(false);
                if (TradeUtils.isStarBoard(stockInfo.market, stockInfo.zqlb)) {
                    protectPriceLayout.setVisibility(View.VISIBLE);
                    //-----赋原值---
                    if (isBuy) { //买入
                        protectPriceEdit.setText(limitUpData.stockItem);
                    } else { //卖出
                        protectPriceEdit.setText(limitDownData.stockItem);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the shared list on each open, with limit always first. Market 1 gives six entries
     * on the star board and three otherwise. Market 2 gives seven on the growth board and six
     * otherwise. Any other market offers only limit.
     */
    private List<StockWTJGType> buildPriceTypeOptions() {
        if (priceTypeOptions == null) {
            priceTypeOptions = new ArrayList<>();
        }
        priceTypeOptions.clear();
        priceTypeOptions.add(new StockWTJGType("限价", "-01"));
        if (stockInfo.market == 1) {
            if (TradeUtils.isStarBoard(stockInfo.market, stockInfo.zqlb)) {
                priceTypeOptions.add(new StockWTJGType("盘后定价", "-02"));
                priceTypeOptions.add(new StockWTJGType("对手方最优价格", "01"));
                priceTypeOptions.add(new StockWTJGType("本方最优价格", "02"));
                priceTypeOptions.add(new StockWTJGType("最优五档即时成交剩余撤销", "04"));
                priceTypeOptions.add(new StockWTJGType("最优五档即时成交剩余转限价", "06"));
            } else {
                priceTypeOptions.add(new StockWTJGType("最优五档即时成交剩余撤销", "04"));
                priceTypeOptions.add(new StockWTJGType("最优五档即时成交剩余转限价", "06"));
            }
        } else if (stockInfo.market == 2) {
            if (TradeUtils.isGemBoard(stockInfo.market, stockInfo.zqlb)) {
                priceTypeOptions.add(new StockWTJGType("盘后定价", "-02"));
                priceTypeOptions.add(new StockWTJGType("对手方最优价格", "01"));
                priceTypeOptions.add(new StockWTJGType("本方最优价格", "02"));
                priceTypeOptions.add(new StockWTJGType("最优五档即时成交剩余撤销", "04"));
                priceTypeOptions.add(new StockWTJGType("即时成交剩余撤销(FAK)", "03"));
                priceTypeOptions.add(new StockWTJGType("全额成交或撤销委托(FOK)", "05"));
            } else {
                priceTypeOptions.add(new StockWTJGType("对手方最优价格", "01"));
                priceTypeOptions.add(new StockWTJGType("本方最优价格", "02"));
                priceTypeOptions.add(new StockWTJGType("最优五档即时成交剩余撤销", "04"));
                priceTypeOptions.add(new StockWTJGType("即时成交剩余撤销(FAK)", "03"));
                priceTypeOptions.add(new StockWTJGType("全额成交或撤销委托(FOK)", "05"));
            }
        }
        return priceTypeOptions;
    }

    /**
     * 显示可买/可卖
     */
    private void updateMaxQuantityText() {
        // Colours only the number between the two-character prefix and the one-character suffix.
        // For example, in "可买1200股" (length 7) the span covers positions 2 to 6, which is "1200".
        String typeString;
        int typeColorId;
        if (isBuy) {
            typeString = "可买" + maxQuantity + "股";
            typeColorId = R.color.red;
        } else {
            typeString = "可卖" + maxQuantity + "股";
            typeColorId = R.color.beak_text_blue;
        }

        SpannableStringBuilder builder = new SpannableStringBuilder(typeString);
        ForegroundColorSpan typeColor = new ForegroundColorSpan(getResources().getColor(typeColorId));
        //只给中间的数量着色
        builder.setSpan(typeColor, 2, typeString.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tipNumText.setText(builder);
    }

}
