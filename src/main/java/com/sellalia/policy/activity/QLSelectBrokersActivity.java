/*
 * Reads the broker table from brokers.cfg and offers it in two ways: as static helpers, which
 * LoginForGPActivity uses to pick a login screen, and as a tappable list. Each row shows the
 * broker's name and icon. A tap saves the code and name in spUtils and posts a BrokersEvent, so a
 * subscribed login screen can rebuild before this activity finishes.
 */
package com.sellalia.policy.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mszq.sjqqb.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.BrokersEvent;
import com.sellalia.common.bean.BrokersInfo;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.StringUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the brokers of brokers.cfg; a tap stores the choice (brokers_code, brokers_name), posts
 * a BrokersEvent and closes.
 */
public class QLSelectBrokersActivity extends Activity {

    /** brokers.cfg [brokers] brokerN = qsdm,name,login screen class: {qsdm, name, class} each. */
    public static List<String[]> loadBrokers(Context context) {
        IniFile cfg = new IniFile(context, "brokers.cfg");
        List<String[]> brokers = new ArrayList<>();
        int num = cfg.getInt("brokers", "num", 0);
        for (int i = 1; i <= num; i++) {
            String entry = cfg.getString("brokers", "broker" + i, "");
            // Fields are 1-based comma positions, so "7,Name,Cls" gives {"7", "Name", "Cls"};
            // every brokerN from 1 to num adds one array, keeping list positions aligned with the
            // config entries.
            brokers.add(new String[]{StringUtils.getField(entry, 1, ','), StringUtils.getField(entry, 2, ','),
                    StringUtils.getField(entry, 3, ',')});
        }
        return brokers;
    }

    /** The broker whose screen shows before one is picked. */
    public static int defaultBroker(Context context) {
        // This is 0 when brokers.cfg sets no default; LoginForGPActivity then falls back to the
        // first broker whose screen is in the build.
        return new IniFile(context, "brokers.cfg").getInt("brokers", "default", 0);
    }

    /** mipmap appicon_<qsdm>, else login_icon. */
    public static int iconOf(Context context, int qsdm) {
        // getIdentifier returns 0 when the resource is absent, so qsdm 12 with no appicon_12 shows
        // login_icon.
        int id = context.getResources().getIdentifier("appicon_" + qsdm, "mipmap", context.getPackageName());
        return id == 0 ? R.mipmap.login_icon : id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.ql_login_select_broker);
        final List<String[]> brokers = loadBrokers(this);
        ListView list = new ListView(this);
        // Each row overrides the default text, which would be the array's toString, with the name
        // in field 1.
        list.setAdapter(new ArrayAdapter<String[]>(this, android.R.layout.simple_list_item_1, brokers) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                String[] broker = getItem(position);
                row.setText(broker[1]);
                row.setCompoundDrawablePadding(24);
                row.setCompoundDrawablesWithIntrinsicBounds(iconOf(getContext(), Integer.parseInt(broker[0])), 0, 0, 0);
                return row;
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            String[] broker = brokers.get(position);
            BrokersInfo info = new BrokersInfo();
            info.qsdm = Integer.parseInt(broker[0]);
            info.qsName = broker[1];
            QlMobileApp app = QlMobileApp.getInstance();
            // The code is saved before the post because the BrokersEvent subscriber reads
            // brokers_code to choose its screen.
            app.spUtils.putInt("brokers_code", info.qsdm);
            app.spUtils.putString("brokers_name", info.qsName);
            EventBus.getDefault().post(new BrokersEvent(info));
            finish();
        });
        setContentView(list);
    }
}
