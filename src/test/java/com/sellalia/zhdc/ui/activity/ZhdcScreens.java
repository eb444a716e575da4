package com.sellalia.zhdc.ui.activity;

import static com.sellalia.options.OptionTrade.await;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mszq.sjqqb.R;
import com.sellalia.options.activity.TradeOptionsActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Test helper: the option-trade page, one of its combination order entries, the screen's tables. */
class ZhdcScreens {

    ActivityController<TradeOptionsActivity> page;
    ActivityController<? extends Activity> screen;

    /** Opens the option-trade page, taps the entry, and waits until the screen lists its contract line. */
    <T extends Activity> T open(int tab, Class<T> type) {
        page = Robolectric.buildActivity(TradeOptionsActivity.class).setup();
        page.get().findViewById(tab).performClick();
        Intent started = shadowOf(page.get()).getNextStartedActivity();
        assertNotNull(started);
        page.pause().stop();
        ActivityController<T> c = Robolectric.buildActivity(type, started).setup();
        screen = c;
        await(() -> ((ListView) c.get().findViewById(R.id.lv_right_content)).getChildCount() == 1);
        return c.get();
    }

    /** Back on the option-trade page: the number of orders its cancel list shows. */
    int cancelListRows() {
        screen.pause().stop().destroy();
        page.restart().start().resume();
        ListView list = page.get().findViewById(R.id.lv_cancel);
        await(() -> page.get().findViewById(R.id.pb_loading).getVisibility() == View.GONE);
        return list.getChildCount();
    }

    void close() {
        if (screen != null && !screen.get().isDestroyed()) screen.pause().stop().destroy();
        if (page != null && !page.get().isDestroyed()) page.destroy();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The texts of row 0 of a list, cell by cell. */
    static List<String> row(Activity a, int list) {
        List<String> cells = new ArrayList<>();
        collect(((ListView) a.findViewById(list)).getChildAt(0), cells);
        return cells;
    }

    private static void collect(View v, List<String> cells) {
        if (v instanceof TextView && !(v instanceof android.widget.CheckBox)) cells.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), cells);
        }
    }

    /** Taps the price view and picks a price type from the list that opens under the panel. */
    static void pickPriceType(Activity a, int priceView, String type) {
        a.findViewById(priceView).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (type.equals(list.getAdapter().getItem(i))) list.performItemClick(null, i, i);
        }
    }
}
