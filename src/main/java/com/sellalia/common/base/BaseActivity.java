package com.sellalia.common.base;

import android.app.Activity;

/**
 * Base of the app's screens; KLineView's network handler is bound to one.
 */
public class BaseActivity extends Activity {
}
