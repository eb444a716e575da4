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
}
