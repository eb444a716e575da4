package com.sellalia.common.view;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import net.alvotec.HqMessage;
import net.alvotec.Packet;

/**
 * Hands a quote-server push (arg1 243) to the screen in front: each row's text is shown.
 */
public class HqMessageDispatcher {

    private static final HqMessageDispatcher INSTANCE = new HqMessageDispatcher();

    public static HqMessageDispatcher getInstance() {
        return INSTANCE;
    }

    public void dispatch(Activity activity, HqMessage msg) {
        for (int i = 0; i < msg.getCount(); i++) {
            msg.seek(i);
            String text = msg.getString(Packet.F_TEXT);
            if (!TextUtils.isEmpty(text)) {
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
