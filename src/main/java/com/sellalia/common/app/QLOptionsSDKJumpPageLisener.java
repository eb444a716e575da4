package com.sellalia.common.app;

/** The host's listener for QLOptionsSDK.jumpToPage: told when a page cannot be opened. */
public interface QLOptionsSDKJumpPageLisener {

    void jumpFail(String reason);
}
