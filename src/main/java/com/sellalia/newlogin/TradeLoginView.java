package com.sellalia.newlogin;

import com.sellalia.common.basenew.MessageHandler;

/**
 * Screen side of the option-trade token login (QQTradeLoginPresenter); every message of the line
 * reaches handlerMsg first. qqTradeConnectFail: no server address answered (the view may connect again).
 */
public interface TradeLoginView extends MessageHandler {

    void qqLoginSuccess();

    void qqLoginFail(String error);

    void qqTradeConnectSuccess();

    void qqTradeConnectFail();

    /** The token the option-trade login uses (the host app's). */
    String getToken();
}
