package com.sellalia.common.app;

/**
 * EventBus event of the app's state: type 4 = quotes connected; type 3 with "DisconnectGPSucceed"
 * or "DisconnectQQSucceed" = the stock or option trade line is logged in again after a drop.
 */
public class BusEvent {

    private final int type;
    private final Object data;

    public BusEvent(int type) {
        this(type, null);
    }

    public BusEvent(int type, Object data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public Object getData() {
        return data;
    }
}
