package com.sellalia.ui.anxin.sdx;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mszq.sjqqb.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.MessageEvent;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.SdxInfo;

import net.alvotec.HqMessage;
import net.alvotec.Packet;
import net.alvotec.TradeMarkSender;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The pending suitability tasks (待办事项) that the anxin stock-trade login finds (extras title,
 * from_where "from_gp" = the stock-trade line, token_flag). The list is fetched with
 * TradeMarkSender.queryPendingTasks (flag "1") and read from the line's EventBus copy of the reply,
 * so that the login screen below keeps the line's handler: tapping a risk-evaluation task asks for
 * the questionnaire there, and the login screen takes the replies and opens RiskCheckActivity.
 * The done button gives RESULT_OK (the login goes on).
 */
public class AnXinAgencyActivity extends Activity {
    private final List<String> names = new ArrayList<>();
    private final List<Integer> types = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24, 24, 24, 24);
        emptyText = new TextView(this);
        emptyText.setText(R.string.ql_agency_empty);
        root.addView(emptyText);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (types.get(position) == 1) {
                queryRiskQuestions();
            }
        });
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        Button done = new Button(this);
        done.setText(R.string.ql_agency_done);
        done.setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
        root.addView(done);
        setContentView(root);
        EventBus.getDefault().register(this);
        AccountInfo.BasicInfo basic = QlMobileApp.getInstance().gpAccountInfo.mBasicInfo;
        TradeMarkSender.queryPendingTasks(QlMobileApp.getInstance().mTradegpNet, basic.ZJZH, basic.PassWord, "1");
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent event) {
        if (event.getType() != 1 || event.getWhat() != 100 || event.getArg1() != Packet.FN_PENDING_TASKS
                || !(event.getObj() instanceof HqMessage)) {
            return;
        }
        HqMessage rows = (HqMessage) event.getObj();
        names.clear();
        types.clear();
        for (int i = 0; i < rows.getCount(); i++) {
            rows.seek(i);
            names.add(rows.getString(Packet.F_TASK_NAME));
            types.add(rows.getInt(Packet.F_TASK_TYPE));
        }
        emptyText.setVisibility(names.isEmpty() ? TextView.VISIBLE : TextView.GONE);
        adapter.notifyDataSetChanged();
    }

    private void queryRiskQuestions() {
        QlMobileApp app = QlMobileApp.getInstance();
        SdxInfo info = new SdxInfo();
        info.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        app.mTradegpNet.queryRiskQuestions(info);
    }
}
