/*
 * Reads the saved trade accounts from the cache store, from the highest saved index down to 1, and
 * skips missing entries and repeated names. Each account is shown masked, while the unmasked name
 * of the tapped row goes back to the caller.
 */
package com.sellalia.main.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mszq.sjqqb.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.Account;
import com.sellalia.utils.AccountStore;
import com.sellalia.utils.CacheStore;

import java.util.ArrayList;
import java.util.List;

import base.app.account.util.crypto.AccountCrypto;

/**
 * The saved stock trade accounts (GP_Account1..GPACCOUNTVELUE), newest first and masked; a tap
 * returns result 577 with the account in "account_gp_zjzh".
 */
public class AccountManageActivity extends Activity {
    public static final int RESULT_ACCOUNT = 577;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.ql_login_saved_accounts);
        CacheStore store = QlMobileApp.getInstance().spUtils;
        Gson gson = new Gson();
        final List<String> accounts = new ArrayList<>();
        List<String> shown = new ArrayList<>();
        // Counting down from the stored count puts the latest index first, e.g. a count of 3 reads
        // GP_Account3, GP_Account2, then GP_Account1; a count of 0 reads nothing.
        for (int i = store.getInt("GPACCOUNTVELUE"); i >= 1; i--) {
            Account account = AccountStore.load(gson, store, "GP_Account" + i);
            // accounts and shown grow together, so a row's position picks its unmasked name in
            // accounts; a name seen at a higher index wins over its repeats lower down.
            if (account != null && !accounts.contains(account.accName)) {
                accounts.add(account.accName);
                shown.add(AccountCrypto.mask(account.accName));
            }
        }
        // With no usable account a plain message replaces the list and no result is set.
        if (accounts.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText(R.string.ql_login_no_accounts);
            setContentView(empty);
            return;
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, shown));
        list.setOnItemClickListener((parent, view, position, id) -> {
            setResult(RESULT_ACCOUNT, new Intent().putExtra("account_gp_zjzh", accounts.get(position)));
            finish();
        });
        setContentView(list);
    }
}
