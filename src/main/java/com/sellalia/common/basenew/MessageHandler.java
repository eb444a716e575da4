package com.sellalia.common.basenew;

import android.os.Message;

/** Receives the Message of a routed connection packet. */
public interface MessageHandler {
    void handlerMsg(Message msg);
}
