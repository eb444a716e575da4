package com.sellalia.main.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mszq.sjqqb.R;
import com.sellalia.common.app.QlMobileApp;

/**
 * Phone check before a trade login (from_which_page 10): the phone number is stored as "phone"
 * and the result is RESULT_OK; going back gives RESULT_CANCELED. A stand-in for the broker's SMS
 * check: no code is sent, as there is no SMS service here.
 */
public class AuthCodeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.ql_login_phone_title);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 32, 32, 32);
        final EditText phone = new EditText(this);
        phone.setHint(R.string.ql_login_phone_hint);
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        root.addView(phone);
        Button ok = new Button(this);
        ok.setText(R.string.ql_ok);
        ok.setOnClickListener(v -> {
            String number = phone.getText().toString().trim();
            if (!number.matches("1\\d{10}")) {
                Toast.makeText(this, R.string.ql_login_phone_wrong, Toast.LENGTH_SHORT).show();
                return;
            }
            QlMobileApp.getInstance().spUtils.putString("phone", number);
            setResult(RESULT_OK);
            finish();
        });
        root.addView(ok);
        setContentView(root);
    }
}
