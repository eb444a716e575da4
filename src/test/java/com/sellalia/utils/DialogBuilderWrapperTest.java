/*
 * Builds an action sheet through DialogBuilderWrapper.DialogParams on a bare Robolectric activity,
 * shows it, then walks its window's views once. It checks that the title, both items and the
 * cancel label are visible. It also checks that clicking list position 1 reaches the item listener
 * with 1, and that clicking the cancel label closes the sheet.
 */
package com.sellalia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogBuilderWrapperTest {

    @Test
    public void actionSheetShowsItemsTitleAndCancelAndHandsOnThePick() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DialogBuilderWrapper.DialogParams params = new DialogBuilderWrapper.DialogParams()
                .setContext(activity)
                .setMessage("委托方式")
                .setItems(new String[]{"限价委托", "市价委托"});
        params.cancelText = "关闭";
        // create then build yields a c.b.b.d.a_2; the listener is attached before show.
        c.b.b.d.a_2 sheet = params.create().build();
        int[] picked = {-1};
        sheet.setOnItemClickListener((parent, view, position, id) -> picked[0] = position);
        sheet.show();
        // Idling lets show finish layout so the list has child rows to click.
        shadowOf(Looper.getMainLooper()).idle();

        View root = sheet.getWindow().getDecorView();
        List<View> views = new ArrayList<>();
        collect(root, views);
        ListView list = null;
        List<String> texts = new ArrayList<>();
        for (View v : views) {
            if (v instanceof ListView) list = (ListView) v;
            // Only shown TextViews count, so hidden labels in the layout cannot satisfy the
            // containsAll check.
            if (v instanceof TextView && v.isShown()) texts.add(((TextView) v).getText().toString());
        }
        assertTrue(texts.toString(), texts.containsAll(List.of("委托方式", "限价委托", "市价委托", "关闭")));

        // Clicks the second row; the listener must receive position 1.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(1, picked[0]);

        for (View v : views) {
            // Clicks every TextView whose text is the cancel label, from views gathered before any
            // click.
            if (v instanceof TextView && "关闭".contentEquals(((TextView) v).getText())) v.performClick();
        }
        assertFalse(sheet.isShowing());
    }

    /**
     * Gathers every view, parent before children.
     */
    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }
}
