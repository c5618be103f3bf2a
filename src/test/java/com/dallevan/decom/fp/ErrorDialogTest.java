/*
 * Checks ErrorDialog on a plain Activity. showDialog puts the title, message and button text into
 * the default dialog layout, and the button dismisses the dialog. setShowTitle(false), called
 * before showing, hides the title view even when a title is given.
 */
package com.dallevan.decom.fp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The one-button error popup the screens show. */
@RunWith(RobolectricTestRunner.class)
public class ErrorDialogTest {

    @Test
    public void showsTheGivenTextsAndClosesOnItsButton() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // ShadowDialog.getLatestDialog() on the next line returns the dialog this call just
        // showed.
        new ErrorDialog().showDialog(activity, "Error", "No logs to save", "OK");
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(R.id.txt_default_dialog_title);
        assertEquals("Error", title.getText().toString());
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals("No logs to save", ((TextView) dialog.findViewById(R.id.txt_default_dialog_subtitle)).getText().toString());
        TextView button = dialog.findViewById(R.id.btn_default_ok_dialog);
        assertEquals("OK", button.getText().toString());
        button.performClick();
        assertFalse(dialog.isShowing());

        // A second instance is used, so the title setting of the first one does not carry over;
        // "Hidden" is passed as a title but its view is GONE.
        ErrorDialog untitled = new ErrorDialog();
        untitled.setShowTitle(false);
        untitled.showDialog(activity, "Hidden", "Repeated tag", "OK");
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, dialog.findViewById(R.id.txt_default_dialog_title).getVisibility());
    }
}
