package com.sellalia.login;

/** Posted on EventBus after a login screen closes; (2, 3) = stock trade login succeeded. */
public class LoginEvent {
    private final int type;
    private final int code;

    public LoginEvent(int type, int code) {
        this.type = type;
        this.code = code;
    }

    public int getType() {
        return type;
    }

    public int getCode() {
        return code;
    }
}
