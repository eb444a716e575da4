/*
 * Prints the launcher's visible views and every dialog still showing as indented text, one
 * labelled line per text view or checkbox. settle advances the main looper by 100 ms so posted
 * work, such as showing the dialog, is done before printing.
 */
package com.sellalia.common.basenew;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The program's start on this host (README "Start"): runs the launcher activity under Robolectric
 * and prints what its screen shows, the consent dialog on top. With -Dconsent=yes it ticks every
 * document, confirms, and prints the screen again.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() {
        Activity home = Robolectric.buildActivity(SplashActivity.class).setup().get();
        settle();
        print(home);
        Dialog consent = ShadowDialog.getLatestDialog();
        // Without the consent property set to "yes", nothing is clicked and only the first print
        // happens.
        if (consent != null && consent.isShowing() && "yes".equals(System.getProperty("consent"))) {
            // Ticks every CheckBox anywhere in the dialog's view tree, walking ViewGroups depth
            // first.
            tickAll(consent.getWindow().getDecorView());
            consent.findViewById(com.mszq.sjqqb.R.id.btn_confirm).performClick();
            settle();
            print(home);
        }
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void print(Activity activity) {
        System.out.println("==== " + activity.getClass().getSimpleName());
        dump(activity.getWindow().getDecorView(), "  ");
        // The shown-dialogs list also holds dialogs since dismissed, hence the isShowing filter.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing()) continue;
            System.out.println("==== dialog");
            dump(d.getWindow().getDecorView(), "  ");
        }
    }

    private static void tickAll(View v) {
        if (v instanceof CheckBox) ((CheckBox) v).setChecked(true);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) tickAll(((ViewGroup) v).getChildAt(i));
        }
    }

    private static void dump(View v, String indent) {
        // A view that is not visible is skipped along with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            // CheckBox is tested before Button because a CheckBox is also a Button; text views of
            // other kinds get no prefix.
            String kind = v instanceof CheckBox ? (((CheckBox) v).isChecked() ? "[x] " : "[ ] ")
                    : v instanceof android.widget.Button ? (v.isEnabled() ? "[button] " : "[button, disabled] ") : "";
            System.out.println(indent + kind + ((TextView) v).getText());
        } else if (v instanceof CheckBox) {
            System.out.println(indent + (((CheckBox) v).isChecked() ? "[x]" : "[ ]"));
        }
        // An AdapterView with no laid-out children prints its adapter's rows, built through
        // getView; any other ViewGroup prints its own children, one level deeper.
        if (v instanceof AdapterView && ((ViewGroup) v).getChildCount() == 0) {
            Adapter a = ((AdapterView<?>) v).getAdapter();
            for (int i = 0; a != null && i < a.getCount(); i++) dump(a.getView(i, null, (ViewGroup) v), indent + "  ");
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}
