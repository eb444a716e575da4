/*
 * Callback through which the host app supplies the current trade token on request.
 */
package com.sellalia.common.app;

public interface QLOptionsSDKGetTokenLisener {

    public String getToken();
}
