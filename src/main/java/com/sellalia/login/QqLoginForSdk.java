package com.sellalia.login;

/**
 * The SDK's option-trade login entry. QLOptionsSDK only keeps a reference to it; the token login
 * itself runs through QQTradeLoginPresenter.
 */
public class QqLoginForSdk {

    private static QqLoginForSdk instance;

    public static synchronized QqLoginForSdk getInstance() {
        if (instance == null) {
            instance = new QqLoginForSdk();
        }
        return instance;
    }
}
