// Stand-in for a shrunk string utility of a library (b.a.a.a.e.f, not served):
// a = is empty, b = equal texts; both hand on to android.text.TextUtils.
package b.a.a.a.e;

import android.text.TextUtils;

public class f {

    public static boolean a(CharSequence s) {
        return TextUtils.isEmpty(s);
    }

    public static boolean b(CharSequence x, CharSequence y) {
        return TextUtils.equals(x, y);
    }
}
