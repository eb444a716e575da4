package com.sellalia.common.app;

import com.sellalia.utils.IniFile;

/**
 * The options of qlmobile.cfg, read once.
 */
public class QlmobileConfig {

    final IniFile ini;

    public QlmobileConfig(QlMobileApp app) {
        ini = app.getMIniFile();
    }

    /** qlmobile.cfg [AccountHint] enable: 1 (the default) = show the account hint and risk notice after a stock login. */
    public boolean isAccountHintEnabled() {
        return ini.getInt("AccountHint", "enable", 1) == 1;
    }
}
