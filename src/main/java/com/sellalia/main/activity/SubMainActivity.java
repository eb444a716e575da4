package com.sellalia.main.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.trade.order.StockOrderFragment;

import com.google.gson.Gson;
import com.mszq.sjqqb.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.newlogin.CertLoginPresenter;
import com.sellalia.newlogin.CertLoginView;
import com.sellalia.newlogin.HqLoginView;
import com.sellalia.newlogin.QlghLoginPresenter;
import com.sellalia.utils.CacheStore;

import core.lib.net.conn.hq.ConnectionState;

/**
 * Host of the stock order page (extra "sub_index" 4): buy and sell forms (StockOrderFragment) under two tabs, a
 * title with the current stock, its watchlist mark, and a refresh button that asks the shown form to reload. The
 * forms' quotes need the quote line: without it the page logs in to the certify and quote servers first, as the
 * SDK does before its quote pages, and then has the shown form reload.
 */
public class SubMainActivity extends FragmentActivity {

    /** The shown order form; it registers itself when it is shown. */
    public interface SubMainListener {
        void onRefresh();
    }

    /** The watchlist mark of the current stock in the title. */
    public static class TabState {
        private final TextView view;

        TabState(TextView view) {
            this.view = view;
        }

        public void setFavorite(boolean favorite) {
            view.setText(favorite ? R.string.ql_order_favorite : R.string.ql_order_not_favorite);
        }
    }

    public int currentTab;
    public TabState tabState;
    private SubMainListener subMainListener;
    private final StockOrderFragment[] pages = new StockOrderFragment[2];
    private TextView[] tabs;
    private TextView titleText;
    private int currentPage = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ql_activity_sub_main);
        currentTab = getIntent().getIntExtra("sub_index", 4);
        titleText = findViewById(R.id.tv_sub_title);
        tabState = new TabState(findViewById(R.id.tv_sub_favorite));
        tabs = new TextView[]{findViewById(R.id.tv_sub_tab_buy), findViewById(R.id.tv_sub_tab_sell)};
        for (int i = 0; i < tabs.length; i++) {
            int page = i;
            tabs[i].setOnClickListener(v -> showPage(page));
        }
        findViewById(R.id.btn_sub_refresh).setOnClickListener(v -> {
            if (subMainListener != null) subMainListener.onRefresh();
        });
        // Both forms are added (or, after recreation, taken back) hidden; showing one (onStart) tells it to load its
        // stock, or to ask for the login.
        pages[0] = (StockOrderFragment) getSupportFragmentManager().findFragmentByTag("order_buy");
        pages[1] = (StockOrderFragment) getSupportFragmentManager().findFragmentByTag("order_sell");
        if (pages[0] != null && pages[1] != null) {
            getSupportFragmentManager().beginTransaction().hide(pages[0]).hide(pages[1]).commitNow();
        } else {
            pages[0] = StockOrderFragment.newInstance(true);
            pages[1] = StockOrderFragment.newInstance(false);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_sub_main, pages[0], "order_buy").hide(pages[0])
                    .add(R.id.fl_sub_main, pages[1], "order_sell").hide(pages[1])
                    .commitNow();
        }
        refreshPage();
        if (ConnectionState.getInstance().channel(2) == null) loginQuotes();
    }

    private void loginQuotes() {
        QuoteLogin view = new QuoteLogin();
        QlghLoginPresenter hq = new QlghLoginPresenter(view, this, this);
        hq.init();
        view.quotes = hq;
        CertLoginPresenter cert = new CertLoginPresenter(view, this);
        cert.init();
        cert.connect();
    }

    /** Certify, then the quote login; a failure is shown. */
    private class QuoteLogin implements CertLoginView, HqLoginView {
        QlghLoginPresenter quotes;

        @Override
        public void certSuccess() {
            quotes.connect();
        }

        @Override
        public void certFail(String error) {
            showErrorMessage(error);
        }

        @Override
        public void showErrorMessage(String message) {
            Toast.makeText(SubMainActivity.this, message, Toast.LENGTH_SHORT).show();
        }

        /** The login took the quote line's handler: the shown form asks for its quote again. */
        @Override
        public void hqLoginSuccess() {
            if (subMainListener != null) subMainListener.onRefresh();
        }

        @Override
        public void hqLoginFail(String error) {
            showErrorMessage(error);
        }

        @Override
        public void handlerMsg(Message msg) {
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (currentPage < 0) showPage(QlMobileApp.getInstance().isPurchase ? 0 : 1);
    }

    private void showPage(int page) {
        if (page == currentPage) return;
        if (currentPage >= 0) {
            getSupportFragmentManager().beginTransaction().hide(pages[currentPage]).commitNow();
        }
        currentPage = page;
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setTextColor(i != page ? Color.GRAY
                    : getResources().getColor(i == 0 ? R.color.btn_backgroud_buy_color : R.color.btn_backgroud_sell_color));
        }
        getSupportFragmentManager().beginTransaction().show(pages[page]).commitNow();
        // Both forms register when their views are made; the shown one is the listener.
        subMainListener = pages[page];
    }

    public void setSubMainListener(SubMainListener listener) {
        this.subMainListener = listener;
    }

    /** Shows the stock that the order forms last loaded (CacheStore "hyinfo") in the title. */
    public void refreshPage() {
        String cached = CacheStore.getInstance(this).getString("hyinfo");
        ZxStockInfo info = TextUtils.isEmpty(cached) ? null : new Gson().fromJson(cached, ZxStockInfo.class);
        if (info != null && !TextUtils.isEmpty(info.zqdm)) {
            titleText.setText(getString(R.string.ql_stock_order) + " " + info.zqdm + " " + info.name);
        }
    }

    /** ProtectPriceActivity is started through this activity: its result goes to the shown form. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment shown = currentPage >= 0 ? pages[currentPage] : null;
        if (shown != null) shown.onActivityResult(requestCode, resultCode, data);
    }
}
