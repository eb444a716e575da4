package com.sellalia.newlogin;

import com.sellalia.common.basenew.MessageHandler;

/** Screen side of the quote login (QlghLoginPresenter); every message of the line reaches handlerMsg first. */
public interface HqLoginView extends MessageHandler {

    void hqLoginSuccess();

    void hqLoginFail(String error);
}
