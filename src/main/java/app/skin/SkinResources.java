package app.skin;

import com.sellalia.common.app.QlMobileApp;

/**
 * The app's colours for the current skin. There is one skin, so a colour is the app resource's own.
 */
public class SkinResources {
    private static final SkinResources INSTANCE = new SkinResources();

    public static SkinResources getInstance() {
        return INSTANCE;
    }

    public int getColor(int colorRes) {
        return QlMobileApp.getInstance().getContext().getResources().getColor(colorRes);
    }
}
