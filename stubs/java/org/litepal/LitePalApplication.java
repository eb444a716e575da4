// Stand-in for LitePal's LitePalApplication (org.litepal, not served here): keeps the context
// that LitePal's database would use. Nothing in the project uses LitePal beyond this call.
package org.litepal;

import android.app.Application;
import android.content.Context;

public class LitePalApplication extends Application {

    private static Context sContext;

    public static void initialize(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
