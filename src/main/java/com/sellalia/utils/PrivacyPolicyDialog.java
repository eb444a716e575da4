/*
 * Shows a one-time privacy consent dialog driven by the PrivacyProtocol section of the app's ini
 * file. show() builds TipInfor entries from that section and displays them through TipAdapter with
 * the confirm button disabled. It records acceptance as the flag yinSiXieYiAndMianZe in
 * app.spUtils. TipCheckListener reads the tips and adapter fields here to enable confirm once
 * every entry is checked, and TipClickListener calls showDetail, so show() must run before either
 * is used. Declining exits the process, in one configuration only after showNoticeDialog.
 */
package com.sellalia.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mszq.sjqqb.R;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.TipInfor;

import java.util.ArrayList;
import java.util.List;

import c.g.a.a_2;

public class PrivacyPolicyDialog {

    protected IniFile iniFile;
    /**
     * Filled by show(). It is package-private, which lets TipCheckListener count checked entries
     * against its size.
     */
    List<TipInfor> tips = new ArrayList<>();
    a_2<TipInfor> adapter;
    private QlMobileApp app;
    private Activity activity;

    public static PrivacyPolicyDialog create() {
        return new PrivacyPolicyDialog();
    }

    /**
     * Does nothing unless protocol is 1 and consent has not been stored yet, so after the user
     * accepts, later calls show nothing.
     */
    public void show(Activity activity) {
        if (activity == null) return;
        this.activity = activity;
        app = QlMobileApp.getInstance();
        iniFile = app.getMIniFile();
        int protocol = iniFile.getInt("PrivacyProtocol", "protocol", 0);
        if (protocol == 1 && !app.spUtils.getBoolean("yinSiXieYiAndMianZe", false)) {
            // Cleared first so that calling show() again on the same instance does not duplicate
            // entries.
            tips.clear();
            int num = iniFile.getInt("PrivacyProtocol", "num", 0);
            // Keys run menu1 to menuN, and each value is a comma-separated record whose fields 1
            // to 4 are title, detail title, isUrl flag and URL or asset file name. Boolean.valueOf
            // gives true only for "true" in any case. Empty values are skipped, so num=3 with
            // menu2 empty yields two tips.
            for (int i = 0; i < num; i++) {
                String menu = "menu" + (i + 1);
                String strMenu = iniFile.getString("PrivacyProtocol", menu, "");
                TipInfor infor = new TipInfor();
                if (strMenu.length() > 0) {
                    infor.title = StringUtils.getField(strMenu, 1, ',');
                    infor.detailPageTitle = StringUtils.getField(strMenu, 2, ',');
                    infor.isUrl = Boolean.valueOf(StringUtils.getField(strMenu, 3, ','));
                    infor.urlOrFileName = StringUtils.getField(strMenu, 4, ',');
                    infor.isChecked = false;
                    tips.add(infor);
                }
            }

            View view = LayoutInflater.from(activity).inflate(R.layout.dialog_tip_infor, null, false);
            TextView tv_title = view.findViewById(R.id.tv_title);
            ListView list_tip = view.findViewById(R.id.list_tip);
            Button btn_cancel = view.findViewById(R.id.btn_cancel);
            Button btn_confirm = view.findViewById(R.id.btn_confirm);
            if (app.getQSIDFromMIniFile() == 49) {
                btn_cancel.setText("不同意");
                btn_confirm.setText("同意并继续");
            }
            tv_title.setText(iniFile.getString("PrivacyProtocol", "c_title", ""));
            // Only TipCheckListener enables confirm, once every tip is checked. With zero tips no
            // check event occurs, so it stays disabled.
            btn_confirm.setEnabled(false);
            setupList(list_tip, btn_confirm);


            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.dialog_translucent);
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.setView(view, 0, 0, 0, 0);

            dialog.show();
            btn_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Storing true is what keeps later show() calls from displaying the dialog
                    // again.
                    app.spUtils.putBoolean("yinSiXieYiAndMianZe", true);
                    dialog.dismiss();
                }
            });
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // When the value from getQSIDFromMIniFile is 49, declining opens a second
                    // notice instead of exiting at once, and the consent dialog stays open
                    // underneath.
                    if (app.getQSIDFromMIniFile() == 49) {
                        showNoticeDialog();
                    } else {
                        app.spUtils.putBoolean("yinSiXieYiAndMianZe", false);
                        dialog.dismiss();
                        System.exit(0);
                    }

                }
            });

        }
    }

    /**
     * Relies on activity having been set by show(). It attaches the adapter to the list view
     * before passing it the tips list.
     */
    private void setupList(ListView lv, final Button ok) {
        adapter = new TipAdapter(this, activity, new int[]{R.layout.dialog_tip_item}, ok);
        lv.setAdapter(adapter);
        adapter.a(tips);
    }


    /**
     * 再次提示dialog
     */
    public void showNoticeDialog() {
        // Cancel closes only the notice, returning the user to the consent dialog, while OK stores
        // false and exits the process. Any exception while building the notice is logged and
        // swallowed.
        try {
            String scontent = "根据《中华人民共和国网络安全法》相关规定，示例金融建议您同意签署《示例交易应用隐私协议》。如您不同意，可选择示例金融交易应用PC版、营业部现场交易等方式继续使用示例金融相关服务。";
            DialogUtils dialog = new DialogUtils(activity, scontent, "", null, true);
            dialog.show();
            dialog.setBtnYesTitle("我知道了");
            dialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    dialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    app.spUtils.putBoolean("yinSiXieYiAndMianZe", false);
                    dialog.dismiss();
                    System.exit(0);
                }

            });

        } catch (Exception e) {
            Logger.error("BaseActivity--->DialogShow:" + e.toString());
        }
    }


    /**
     * Shows the asset file's text in a non-cancelable dialog that only tv_confirm closes. A
     * missing or unreadable asset shows empty text, because readAsset then returns an empty
     * string.
     */
    void showDetail(String fileName) {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_yinsi_mianze_deteail, null, false);
        TextView tv_content = view.findViewById(R.id.tv_content);
        TextView tv_confirm = view.findViewById(R.id.tv_confirm);
        tv_content.setText(AssetUtils.readAsset(activity, fileName));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.dialog_translucent);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.setView(view, 0, 0, 0, 0);
        dialog.show();
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }
}
