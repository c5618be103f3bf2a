/*
 * Drives a tag picker for one log: it lists tag JSON objects, lets the user pick one, type a new
 * one in a pop-up, or swipe a row left to reveal its delete button. Picks and new names go through
 * dismissViewWithTagIndex to the delegate fragment, clamp meter or weight scale, as a JSON object.
 * Deletions remove the tag from the shared list, broadcast a script for the web layer and reset
 * the log's tag on the delegate. setDelegate and setAlertDialog need to be called before the user
 * interacts, because the click handlers read delegate, callback and alertDialog.
 */
package com.dallevan.decom.ClampMeter.Tags;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallevan.decom.ClampMeter.ClampMeterController;
import com.dallevan.decom.ClampMeter.ClampMeterFragment;
import com.dallevan.decom.R;
import com.dallevan.decom.WeightScale.WeightScaleFragment;
import com.dallevan.decom.util.OnSwipeTouchListener;
import com.dallevan.decom.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ClampMeterTagsView extends ListActivity {

    /**
     * The same list object is handed to TagAdapter, so removing from it and then calling
     * notifyDataSetChanged updates the rows.
     */
    public List<JSONObject> tags = new ArrayList<>();

    public ListView listViewTags;
    public TextView createTagBtn;
    /**
     * Position of the log being tagged; sent as the "log" value with every assignment and, for the
     * clamp meter, with tag removal.
     */
    public Integer index;
    AlertDialog alertDialog;
    String LOG_TAG = "ClampMeterTagsV LOG -- ";
    /**
     * Only a ClampMeterFragment or a WeightScaleFragment delegate triggers any action; with no
     * delegate, picks and deletions do nothing.
     */
    ClampMeterController delegate;
    TagAdapter adapter;
    View tagView;
    Context context;
    /**
     * Only the value "assignTagLog" lets a pick reach the delegate.
     */
    String callback;

    public ClampMeterTagsView(View view, Context context, List<JSONObject> tags, Integer index) {
        this.context = context;
        this.tagView = view;
        this.createTagBtn = tagView.findViewById(R.id.create_tag_btn);
        this.listViewTags = tagView.findViewById(R.id.list_view_tags);
        this.tags = tags;
        this.index = index;
        this.createTagBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCreateTagTapped();
            }
        });
        // With a null list no adapter or row listeners are set, so the list stays empty and only
        // the create button works.
        if(this.tags != null){

            adapter = new TagAdapter(context, this.tags );
            listViewTags.setAdapter(adapter);
            listViewTags.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    try {
                        // Picking an existing row passes its position as tagIndex, which marks it
                        // as an existing tag rather than a new name.
                        JSONObject m = ( getTags().get(position));
                        String tag = m.getString("name");
                        dismissViewWithTagIndex(position, tag);
                        alertDialog.dismiss();

                    } catch (JSONException e) {
                        Log.d(LOG_TAG,e.getMessage());
                    }
                }
            });
            listViewTags.setOnTouchListener(new OnSwipeTouchListener(context, listViewTags){
                @Override
                public void onSwipeRight(int pos) {
                    super.onSwipeRight(pos);
                    // Stops the list's parent from taking over the rest of the swipe gesture.
                    listViewTags.requestDisallowInterceptTouchEvent(true);
                    RelativeLayout relativeLayoutItemTag = (RelativeLayout) getViewByPosition(pos, listViewTags);
                    Button deleteTagButton = relativeLayoutItemTag.findViewById(R.id.item_delete_tag);
                    // A right swipe hides the delete button of the swiped row only.
                    deleteTagButton.setVisibility(View.GONE);

                }
                @Override
                public void onSwipeLeft(final int pos) {
                    super.onSwipeLeft(pos);
                    listViewTags.requestDisallowInterceptTouchEvent(true);
                    // Hides every row's delete button first so that at most one is shown, then
                    // reveals the swiped row's.
                    for (int i=0; i<listViewTags.getAdapter().getCount(); i++) {
                        RelativeLayout relativeLayoutItemTag = (RelativeLayout) getViewByPosition(i, listViewTags);
                        Button deleteTagButton = relativeLayoutItemTag.findViewById(R.id.item_delete_tag);
                        deleteTagButton.setVisibility(View.GONE);
                    }
                    RelativeLayout relativeLayoutItemTag = (RelativeLayout) getViewByPosition(pos, listViewTags);
                    final Button deleteTagButton = relativeLayoutItemTag.findViewById(R.id.item_delete_tag);
                    deleteTagButton.setVisibility(View.VISIBLE);

                    // The listener captures pos from this swipe, so pressing the button later
                    // removes whatever tag is at that position at that time.
                    deleteTagButton.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                if (delegate != null) {
                                                    //Clamp meter: remove the tag and reset the log's tag
                                                    if (delegate instanceof ClampMeterFragment) {
                                                        // The tag is read before removal so its id is still
                                                        // at hand for the script.
                                                        JSONObject m = (getTags().get(pos));
                                                        ClampMeterFragment dg = (ClampMeterFragment) delegate;
                                                        JSONObject object = new JSONObject();
                                                        // Notifying right after removal keeps the adapter's
                                                        // rows in step with the shared list.
                                                        getTags().remove(pos);
                                                        adapter.notifyDataSetChanged();

                                                        //Ask the web layer to remove the tag
                                                        StringBuilder sb = new StringBuilder("App.getApplication().getController('SystemProperties').removeTagFromNative('");
                                                        // With id "7" the script ends
                                                        // removeTagFromNative('7', 'loadingCMTags'); the
                                                        // weight scale branch passes 'loadingWSTags'
                                                        // instead.
                                                        sb.append(m.getString("id"));
                                                        sb.append("'");
                                                        sb.append(", 'loadingCMTags');");

                                                        Intent intent = new Intent("HGEventWebCall");
                                                        intent.putExtra("script", sb.toString());
                                                        // LocalBroadcastManager delivers the
                                                        // "HGEventWebCall" intent only to receivers
                                                        // registered inside this app.
                                                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                                                        // m is no longer in the list but still refers to the
                                                        // removed tag object, which is marked deleted here.
                                                        m.put("status", "deleted");
                                                        // The clamp meter reset is told which log through
                                                        // {"log": index}; the weight scale branch calls
                                                        // resetTagLog with no argument.
                                                        object.put("log", index);
                                                        dg.resetTagLog(object);
                                                        dg.loadingMask();
                                                    }
                                                    //Weight scale: remove the tag and reset the log's tag
                                                    if (delegate instanceof WeightScaleFragment) {
                                                        JSONObject m = (getTags().get(pos));
                                                        WeightScaleFragment dg = (WeightScaleFragment) delegate;
                                                        getTags().remove(pos);
                                                        adapter.notifyDataSetChanged();
                                                        //Ask the web layer to remove the tag
                                                        StringBuilder sb = new StringBuilder("App.getApplication().getController('SystemProperties').removeTagFromNative('");
                                                        sb.append(m.getString("id"));
                                                        sb.append("'");
                                                        sb.append(", 'loadingWSTags');");

                                                        Intent intent = new Intent("HGEventWebCall");
                                                        intent.putExtra("script", sb.toString());
                                                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                                        m.put("status", "deleted");
                                                        dg.resetTagLog();
                                                        dg.loadingMask();
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                Log.e(LOG_TAG, e.getMessage());
                                            }

                        }
                    });
                }
            });
        }
    }
    /**
     * Must be called before a tag is picked or created, since both paths dismiss this dialog.
     */
    public void setAlertDialog(AlertDialog alertDialog){
        this.alertDialog = alertDialog;
    }

    /**
     * Returns the live list rather than a copy, so callers share every change.
     */
    public List<JSONObject> getTags(){
        return tags;
    }

    /**
     * Opens a separate title-less dialog with a text field for a new tag name; OK stays disabled
     * until the field holds non-blank text.
     */
    public void onCreateTagTapped() {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.sc_tag_pop_up_style);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final EditText editTextValue = dialog.findViewById(R.id.sc_edit_text_value);
        ImageView cleanView = dialog.findViewById(R.id.sc_clean_edit_view_iv);
        final TextView btnOk = dialog.findViewById(R.id.sc_btn_dialog);

        btnOk.setEnabled(false);

        // For the weight scale the title text changes, the explanatory text is hidden and the
        // title gets 16dp of bottom padding converted to pixels.
        if (delegate instanceof WeightScaleFragment) {
            TextView textDialog = dialog.findViewById(R.id.text_dialog);
            TextView titleDialog = dialog.findViewById(R.id.title_dialog);
            titleDialog.setText(context.getString(R.string.lbl_add_tag_weight_scale));
            textDialog.setVisibility(View.GONE);
            titleDialog.setPadding(0, 0, 0, Util.convertDpToPx(context, 16));
        }

        editTextValue.setHint(context.getString(R.string.btn_tag_clamp_meter));

        editTextValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
               // Runs on every edit, so clearing the field or leaving only spaces disables OK
               // again.
               btnOk.setEnabled(validation());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
            // Trimmed text that is empty fails; any other trimmed text has length above zero and
            // passes, so " a " passes and "   " fails.
            private boolean validation() {
                String text = editTextValue.getText().toString().trim();
                if (text.equals("")) {
                    return false;
                } else {
                    return text.length() > 0;
                }
            }
        });

        // Keeps the soft keyboard visible while the name field has focus.
        editTextValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                }
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // This check compares the untrimmed text, and tagIndex -1 marks the name as new;
                // both dialogs close after the click even when the name turns out to be a
                // duplicate.
                if (!editTextValue.getText().toString().equals("")) {
                        dismissViewWithTagIndex(-1,editTextValue.getText().toString());
                        alertDialog.dismiss();
                }
                dialog.dismiss();
            }
        });
        cleanView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clearing the field fires onTextChanged, which disables OK.
                editTextValue.setText("");
            }
        });

        dialog.show();
    }

    /**
     * Sends a chosen tag to the delegate as {"log": index, "name": tagName, "tag": tagIndex},
     * where -1 means a new name and any other value is the position of an existing tag. callback
     * must be set whenever delegate is set.
     */
    public void dismissViewWithTagIndex(Integer tagIndex, String tagName){
        if(delegate != null){
            if(callback.equals("assignTagLog")) {
                //Assign log
                if (delegate instanceof ClampMeterFragment) {
                    try {
                        ClampMeterFragment cmf = (ClampMeterFragment) delegate;
                        // A new name is compared with every existing tag ignoring case, so
                        // "kitchen" against "Kitchen" shows the repeated-tag error and assigns
                        // nothing; existing tags skip the check.
                        if(tagIndex == -1){
                            for (int i = 0; i <= tags.size()-1; i++) {
                                JSONObject m = (tags.get(i));
                                String l = m.getString("name");
                                if (tagName.toLowerCase().equals(l.toLowerCase())) {
                                    cmf.errorDialogRepeatedTags();
                                    return;
                                }
                            }
                        }
                        JSONObject object = new JSONObject();
                        object.put("log",index);
                        object.put("name",tagName);
                        object.put("tag",tagIndex);
                        cmf.assignTagLog(object);
                        // Only a new tag shows the loading mask.
                        if(tagIndex == -1){
                            cmf.loadingMask();
                        }
                    } catch (JSONException e) {
                        Log.e(LOG_TAG,e.getMessage());

                    }
                }

                // Same steps as the clamp meter branch, sent to the weight scale fragment.
                if (delegate instanceof WeightScaleFragment) {
                    try {
                        WeightScaleFragment cmf = (WeightScaleFragment) delegate;
                        if(tagIndex == -1){
                            for (int i = 0; i <= tags.size()-1; i++) {
                                JSONObject m = (tags.get(i));
                                String l = m.getString("name");
                                if (tagName.toLowerCase().equals(l.toLowerCase())) {
                                    cmf.errorDialogRepeatedTags();
                                    return;
                                }
                            }
                        }
                        JSONObject object = new JSONObject();
                        object.put("log",index);
                        object.put("name",tagName);
                        object.put("tag",tagIndex);
                        cmf.assignTagLog(object);
                        if(tagIndex == -1){
                            cmf.loadingMask();
                        }
                    } catch (JSONException e) {
                        Log.e(LOG_TAG,e.getMessage());

                    }
                }
            }
        }
    }

    public void setDelegate(ClampMeterController delegate, String callback) {
        this.delegate = delegate;
        this.callback = callback;
    }


    /**
     * Returns the row view shown for pos when it is on screen; otherwise it returns a new view
     * built by the adapter that is not attached to the list.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            // With first visible position 3 and 5 children, rows 3 to 7 are on screen and pos 5
            // maps to child index 2.
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }
}
