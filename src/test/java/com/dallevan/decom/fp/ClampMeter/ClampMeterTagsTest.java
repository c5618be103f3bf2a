/*
 * Runs the tag flow of an electrical tab log on MockScreen. The tag button sends a loadTags event
 * to the web side, and MockScreen.call plays the web side's answer into the loadCMTags callback.
 * The answer fills a picker dialog, and picking an entry retitles the log row and its logged
 * values. Creating a tag sends addTagFromNative with a loadingCMTags callback. The row is retitled
 * before that answer comes back, and an "error" answer opens an error dialog.
 */
package com.dallevan.decom.fp.ClampMeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.fp.R;
import com.facebook.react.bridge.ReadableMap;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


/** Tags of the electrical tab's logs, which the JS keeps. */
@RunWith(RobolectricTestRunner.class)
public class ClampMeterTagsTest {
    /**
     * Three tags, one with status "deleted", so the picker should list only the two active ones.
     */
    private static final String TAGS = "[{\"id\":\"1\",\"name\":\"Condenser\",\"status\":\"active\"},"
            + "{\"id\":\"2\",\"name\":\"Old unit\",\"status\":\"deleted\"},{\"id\":\"3\",\"name\":\"Air handler\",\"status\":\"active\"}]";

    /**
     * The cast fails if the id doesn't name a TextView in the given parent.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void tagsFromTheJsAppearInThePickerAndNameTheLog() throws Exception {
        MockScreen screen = new MockScreen();
        ClampMeterFragment electrical = screen.activity.getClampMeterFragment();
        View tab = electrical.getView();
        ((TabLayout) screen.activity.findViewById(R.id.tabs)).getTabAt(0).select();
        // The log button only logs once a reading has come in, which is why the test waits for it
        // to be enabled.
        screen.runUntil(() -> tab.findViewById(R.id.log_button_clamp_meter).isEnabled());
        tab.findViewById(R.id.log_button_clamp_meter).performClick();
        RecyclerView logs = tab.findViewById(R.id.list_view_container_logs);
        // One row is needed before its tag button exists.
        screen.runUntil(() -> logs.getChildCount() == 1);

        // the tag button asks the JS for the tags, which answers with loadCMTags
        logs.getChildAt(0).findViewById(R.id.tag_button_clamp_meter).performClick();
        // lastEvent is the most recent event the native side sent to the web side.
        assertEquals("loadTags", screen.lastEvent().name);
        assertEquals("loadCMTags", ((ReadableMap) screen.lastEvent().data).getString("callback"));
        // The answer arrives as a JSON array string through the callback name given in the
        // request.
        screen.call("loadCMTags", TAGS);
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView list = picker.findViewById(R.id.list_view_tags);
        // The deleted tag is left out, and the others keep their order.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Condenser", text(list.getAdapter().getView(0, null, list), R.id.item_tag_name));
        assertEquals("Air handler", text(list.getAdapter().getView(1, null, list), R.id.item_tag_name));

        // Position 1 is "Air handler".
        shadowOf(list).performItemClick(1);
        screen.runUntil(() -> "Air handler".equals(text(logs.getChildAt(0), R.id.clamp_meter_log_title)));
        // A pick closes the picker.
        assertFalse(picker.isShowing());
        // The tag is stored in the logged values as well as on the row title.
        assertEquals("Air handler", new JSONArray(electrical.getLoggedValues()).getJSONObject(0).getString("tag"));

        // a new tag is sent to the JS, whose answer closes the loader or tells of its error
        logs.getChildAt(0).findViewById(R.id.tag_button_clamp_meter).performClick();
        screen.call("loadCMTags", TAGS);
        // The create button opens a further dialog for the tag's name.
        ShadowDialog.getLatestDialog().findViewById(R.id.create_tag_btn).performClick();
        Dialog newTag = ShadowDialog.getLatestDialog();
        ((TextView) newTag.findViewById(R.id.sc_edit_text_value)).setText("Roof");
        newTag.findViewById(R.id.sc_btn_dialog).performClick();
        // The new tag goes to the web side together with the name of the callback for its answer.
        assertEquals("addTagFromNative", screen.lastEvent().name);
        assertEquals("Roof", ((ReadableMap) screen.lastEvent().data).getString("tagName"));
        assertEquals("loadingCMTags", ((ReadableMap) screen.lastEvent().data).getString("callback"));
        // The row shows "Roof" before the web side answers.
        screen.runUntil(() -> "Roof".equals(text(logs.getChildAt(0), R.id.clamp_meter_log_title)));
        // An "error" answer to loadingCMTags opens a dialog titled "ERROR" instead of just closing
        // the loader.
        screen.call("loadingCMTags", "error");
        assertEquals("ERROR", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txt_default_dialog_title));
    }
}
