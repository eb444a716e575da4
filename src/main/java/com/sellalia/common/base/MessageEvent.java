package com.sellalia.common.base;

import android.os.Message;

/**
 * EventBus event of a line's reply: type 1 = trade line, and the reply as a Message (what, arg1
 * function, arg2 group, obj, data "pageId").
 */
public class MessageEvent {

    private final int type;
    private final Message message;

    public MessageEvent(int type, Message message) {
        this.type = type;
        this.message = message;
    }

    public int getType() {
        return type;
    }

    public int getWhat() {
        return message.what;
    }

    public int getArg1() {
        return message.arg1;
    }

    public int getArg2() {
        return message.arg2;
    }

    public Object getObj() {
        return message.obj;
    }

    public Message getMessage() {
        return message;
    }
}
