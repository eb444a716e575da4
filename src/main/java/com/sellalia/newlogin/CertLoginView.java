package com.sellalia.newlogin;

import com.sellalia.common.basenew.MessageHandler;

/** Screen side of the certify login (CertLoginPresenter); every message of the line reaches handlerMsg first. */
public interface CertLoginView extends MessageHandler {

    void certSuccess();

    void certFail(String error);

    void showErrorMessage(String message);
}
