/*
 * Drives SplashActivity's first-start consent dialog under Robolectric. start builds the launcher
 * and drains the main looper, then returns the latest dialog. The tests tick the two document
 * rows, open a document's text, and then accept or decline. They check the value stored under
 * yinSiXieYiAndMianZe. Accepting stores true and stops the dialog from coming back; declining
 * stores false and exits with status 0, which a temporary SecurityManager catches.
 */
package com.sellalia.common.basenew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.mszq.sjqqb.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.utils.AssetUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** First start: the privacy consent dialog of the launcher. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Runs the main looper's pending tasks so a posted dialog is shown, then returns the latest
     * dialog; after ShadowDialog.reset this is null unless a new one opened.
     */
    private static Dialog start() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Asks the adapter for a new row with no view to reuse, so the row reflects the state the
     * adapter holds rather than an earlier view's.
     */
    private static View row(Dialog dialog, int i) {
        ListView list = dialog.findViewById(R.id.list_tip);
        return list.getAdapter().getView(i, null, list);
    }

    @Test
    public void consentIsAskedOnceThenTheHomeShows() {
        Dialog dialog = start();
        assertTrue(dialog.isShowing());
        assertEquals("隐私政策及免责声明", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        ListView list = dialog.findViewById(R.id.list_tip);
        assertEquals(2, list.getAdapter().getCount());
        View first = row(dialog, 0), second = row(dialog, 1);
        assertEquals("《隐私政策》", ((TextView) first.findViewById(R.id.item_name)).getText().toString());
        assertEquals("《免责声明》", ((TextView) second.findViewById(R.id.item_name)).getText().toString());

        Button confirm = dialog.findViewById(R.id.btn_confirm);
        // Confirm stays disabled until both documents are ticked; ticking one is not enough.
        assertFalse(confirm.isEnabled());
        ((CheckBox) first.findViewById(R.id.item_check)).setChecked(true);
        assertFalse(confirm.isEnabled());
        // A newly built first row is still ticked, so the tick was kept in the adapter's data, not
        // just in the old view.
        assertTrue(((CheckBox) row(dialog, 0).findViewById(R.id.item_check)).isChecked());
        ((CheckBox) second.findViewById(R.id.item_check)).setChecked(true);
        assertTrue(confirm.isEnabled());

        // Tapping a document's name opens a second dialog holding that document's asset text.
        first.findViewById(R.id.item_name).performClick();
        Dialog detail = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, detail);
        String text = ((TextView) detail.findViewById(R.id.tv_content)).getText().toString();
        assertEquals(AssetUtils.readAsset(detail.getContext(), "privacy_policy.txt"), text);
        assertTrue(text.startsWith("隐私政策"));
        detail.findViewById(R.id.tv_confirm).performClick();
        assertFalse(detail.isShowing());

        // Accepting closes the consent dialog and stores consent as true.
        confirm.performClick();
        assertFalse(dialog.isShowing());
        assertTrue(QlMobileApp.getInstance().spUtils.getBoolean("yinSiXieYiAndMianZe"));

        // Clears the latest-dialog record, so a null from the second start shows that no consent
        // dialog opened once consent was stored.
        ShadowDialog.reset();
        assertEquals(null, start());
    }

    @Test
    public void decliningStoresFalseAndExits() {
        Dialog dialog = start();
        // Declining calls System.exit, so a SecurityManager is installed to turn the exit into an
        // exception and keep the test runner alive.
        SecurityManager before = System.getSecurityManager();
        // checkPermission allows every other check, including the later restore of the old
        // manager; checkExit throws with the exit status in its message.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            dialog.findViewById(R.id.btn_cancel).performClick();
            fail("declining must exit");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // The old manager is put back even when the click does not exit.
            System.setSecurityManager(before);
        }
        // Declining stores the string false under the same key that accepting sets to true.
        assertEquals("false", QlMobileApp.getInstance().spUtils.getString("yinSiXieYiAndMianZe"));
    }
}
