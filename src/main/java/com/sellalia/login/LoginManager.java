package com.sellalia.login;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.AccountInfo;

/** The option-trade login held in memory: the logged-in flag and the account its login reply filled. */
public class LoginManager {

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /** Forgets the option-trade login, e.g. before another token logs in. */
    public void clear() {
        QlMobileApp app = QlMobileApp.getInstance();
        app.isTradeLogin = false;
        app.qqAccountInfo = new AccountInfo();
        app.QQZJZH = "";
    }
}
