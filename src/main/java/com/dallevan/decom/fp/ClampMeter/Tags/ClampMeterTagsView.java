/*
 * Drives a tag-picker screen for one log entry, identified by index. It lists existing tags from a
 * list of JSON objects and lets the user pick one, create a new one in a dialog, or swipe left on
 * a row to reveal a delete button. Choices go to the delegate set by setDelegate, and each handler
 * acts only when that delegate is a ClampMeterFragment or a WeightScaleFragment. Picking or
 * creating a tag does anything only when the callback string is "assignTagLog", and it then closes
 * the AlertDialog supplied through setAlertDialog. Deletions also notify the React Native side
 * through MeasurementModule.sendEvent.
 */
package com.dallevan.decom.fp.ClampMeter.Tags;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dallevan.decom.fp.ClampMeter.ClampMeterController;
import com.dallevan.decom.fp.ClampMeter.ClampMeterFragment;
import com.dallevan.decom.fp.MeasurementModule.MeasurementModule;
import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.WeightScale.WeightScaleFragment;
import com.dallevan.decom.fp.util.OnSwipeTouchListener;
import com.dallevan.decom.fp.util.Util;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ClampMeterTagsView extends ListActivity {
    View tagView;
    Context context;
    public ListView listViewTags;
    LinearLayout emptyTagsView;
    /**
     * The same list object is handed to TagAdapter, so removing an item through getTags() changes
     * what the list shows once notifyDataSetChanged runs.
     */
    public List<JSONObject> tags = new ArrayList<>();
    TagAdapter adapter;
    ClampMeterController delegate;

    /**
     * Position of the log entry being tagged; it is sent as the "log" field to the delegate.
     */
    public Integer index;
    public TextView createTagBtn;
    String LOG_TAG = "ClampMeterTagsV LOG -- ";
    /**
     * Set by setDelegate; dismissViewWithTagIndex acts only when it equals "assignTagLog".
     */
    String callback;
    AlertDialog alertDialog;


    public ClampMeterTagsView(View view, Context context, List<JSONObject> tags, Integer index) {
        this.context = context;
        tagView = view;
        createTagBtn = view.findViewById(R.id.create_tag_btn);
        emptyTagsView = tagView.findViewById(R.id.empty_tags_view);
        Toolbar toolbar = tagView.findViewById(R.id.toolbar);
        TextView title = tagView.findViewById(R.id.title);
        listViewTags = tagView.findViewById(R.id.list_view_tags);
        this.tags = tags;
        this.index = index;
        title.setText(R.string.lbl_tag_title);

        // Loads an icon font from assets so the create button's text renders as a glyph.
        Typeface iconFont2 = Typeface.createFromAsset(context.getAssets(), "fonts/Font Awesome 5 Pro-Light-300.otf");
         createTagBtn.setTypeface(iconFont2);

        createTagBtn.setOnClickListener(
                (v) -> onCreateTagTapped()
        );

        // Back navigation runs the shared close animation on this view together with the dialog
        // that holds it.
        toolbar.setNavigationOnClickListener(
                (v) -> Util.closeAnimationAction(tagView, context, alertDialog)
        );

        // With a null tag list no adapter or listeners are installed, so rows cannot be picked,
        // swiped or deleted.
        if (this.tags != null) {
            adapter = new TagAdapter(context, this.tags);
            listViewTags.setAdapter(adapter);
            listViewTags.setOnItemClickListener((parent, view1, position, id) -> {
                try {
                    // Passing the row position marks the choice as an existing tag; the delegate
                    // receives that position as the "tag" field.
                    dismissViewWithTagIndex(position, getTags().get(position).getString("name"));
                    alertDialog.dismiss();
                } catch (JSONException e) {
                    Log.d(LOG_TAG, e.getMessage());
                }
            });
            // Swipe callbacks carry the row position: a right swipe hides that row's delete
            // button, and a left swipe hides every row's delete button and then shows only the
            // swiped row's.
            listViewTags.setOnTouchListener(new OnSwipeTouchListener(context, listViewTags) {
                @Override
                public void onSwipeRight(int position) {
                    super.onSwipeRight(position);
                    // Stops the ListView's parents from taking over the touch stream during the
                    // swipe.
                    listViewTags.requestDisallowInterceptTouchEvent(true);
                    RelativeLayout v = (RelativeLayout) getViewByPosition(position, listViewTags);
                    Button deleteTagButton;
                    deleteTagButton = v.findViewById(R.id.item_delete_tag);
                    deleteTagButton.setVisibility(View.GONE);
                }

                @Override
                public void onSwipeLeft(int position) {
                    super.onSwipeLeft(position);
                    listViewTags.requestDisallowInterceptTouchEvent(true);

                    // Rows off screen come through getViewByPosition as newly inflated adapter
                    // views, so hiding buttons affects only rows currently attached to the list.
                    for (int i = 0; i < listViewTags.getAdapter().getCount(); i++) {
                        RelativeLayout viewClosed = (RelativeLayout) getViewByPosition(i, listViewTags);
                        Button b = viewClosed.findViewById(R.id.item_delete_tag);
                        b.setVisibility(View.GONE);
                    }
                    RelativeLayout v = (RelativeLayout) getViewByPosition(position, listViewTags);
                    Button b = v.findViewById(R.id.item_delete_tag);
                    b.setVisibility(View.VISIBLE);
                    // position is captured from the swipe, so this button deletes the row that was
                    // swiped.
                    b.setOnClickListener((vie) -> {
                        onDeleteTagButtonTapped(position);

                    });
                }
            });
        }
        // The slide-in animation starts as soon as the screen is constructed.
        Animation slideUp = AnimationUtils.loadAnimation(context, R.anim.trans_left_in);
        tagView.startAnimation(slideUp);

    }

    /**
     * Removes the tag at position from the shared list, refreshes the adapter, asks the React
     * Native side to delete it by id, and then lets the delegate reset its tag log and show its
     * loading mask. Nothing happens without a delegate. A JSONException, such as one from a tag
     * without an "id", is logged after the tag has already left the list.
     */
    private void onDeleteTagButtonTapped(int position) {
        try {

            if (delegate != null) {

                if (delegate instanceof ClampMeterFragment) {
                    // The tag is read before it is removed so its id is still available for the
                    // event.
                    JSONObject tag = getTags().get(position);
                    ClampMeterFragment delegate = (ClampMeterFragment) this.delegate;
                    JSONObject jsonObject = new JSONObject();
                    getTags().remove(position);
                    adapter.notifyDataSetChanged();
                    WritableMap map = Arguments.createMap();
                    map.putString("tagId", tag.getString("id"));
                    // The callback name depends on the delegate: "loadingCMTags" here and
                    // "loadingWSTags" in the weight scale branch.
                    map.putString("callback", "loadingCMTags");
                    MeasurementModule.sendEvent(MeasurementModule.getReactContext(), "removeTagFromNative", map);
                    tag.put("status", "deleted");
                    // Only the clamp meter delegate receives the log index; the weight scale reset
                    // takes no argument.
                    jsonObject.put("log", index);
                    delegate.resetTagLog(jsonObject);
                    delegate.loadingMask();

                }

                if (delegate instanceof WeightScaleFragment) {
                    JSONObject tag = getTags().get(position);
                    WeightScaleFragment delegate = (WeightScaleFragment) this.delegate;
                    getTags().remove(position);
                    adapter.notifyDataSetChanged();
                    WritableMap map = Arguments.createMap();
                    map.putString("tagId", tag.getString("id"));
                    map.putString("callback", "loadingWSTags");
                    MeasurementModule.sendEvent(MeasurementModule.getReactContext(), "removeTagFromNative", map);
                    tag.put("status", "deleted");
                    delegate.resetTagLog();
                    delegate.loadingMask();
                }

            }


        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Opens a dialog for a new tag name. The OK button starts disabled and is enabled only while
     * the trimmed text is non-empty.
     */
    public void onCreateTagTapped() {
        final Dialog dialog = new Dialog(context, R.style.confirmationDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.sc_tag_pop_up_style);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        EditText editTextValue = dialog.findViewById(R.id.sc_edit_text_value);
        TextView btnOk = dialog.findViewById(R.id.sc_btn_dialog);
        ImageButton cancelButton = dialog.findViewById(R.id.btn_cancel_tag_creation);

        btnOk.setEnabled(false);
        editTextValue.setHint(context.getString(R.string.new_tag_name));
        editTextValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

        cancelButton.setOnClickListener(v -> {
            dialog.dismiss();
        });

        editTextValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Rechecked on every keystroke; for example, three spaces trim to an empty string
                // and keep the button gray and disabled.
                if (validation()) {
                    btnOk.setEnabled(true);
                    btnOk.setTextColor(context.getResources().getColor(R.color.gray_11));
                    btnOk.setBackground(context.getResources().getDrawable(R.drawable.measurement_btn));
                } else {
                    btnOk.setEnabled(false);
                    btnOk.setTextColor(context.getResources().getColor(R.color.gray_6));
                    btnOk.setBackground(context.getResources().getDrawable(R.drawable.gray_disabled_btn));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

            // True exactly when the trimmed text is non-empty; the equals test and the length test
            // check the same condition.
            private boolean validation() {
                String input1 = editTextValue.getText().toString().trim();
                if (input1.equals("")) {
                    return false;
                } else return input1.length() > 0;
            }
        });

        // Returning false lets the EditText still handle the touch after it has been made
        // focusable.
        editTextValue.setOnTouchListener((view1, motionEvent) -> {

            view1.setFocusable(true);
            view1.setFocusableInTouchMode(true);
            return false;
        });

        editTextValue.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // Forces the soft keyboard to show once the field gains focus.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });

        btnOk.setOnClickListener(v -> {

            // The untrimmed text is passed, so a name keeps any surrounding spaces; -1 marks the
            // tag as new. The screen's dialog is closed even when the call returns early for a
            // duplicate name.
            if (!editTextValue.getText().toString().equals("")) {
                dismissViewWithTagIndex(-1, editTextValue.getText().toString());
                alertDialog.dismiss();
            }
            dialog.dismiss();

        });

        dialog.show();
    }


    public void showHideTable() {
        if (tags.size() > 0) {
            emptyTagsView.setVisibility(View.GONE);
            listViewTags.setVisibility(View.VISIBLE);
        } else {
            emptyTagsView.setVisibility(View.VISIBLE);
            listViewTags.setVisibility(View.GONE);
        }
    }

    /**
     * Sends a tag assignment for the current log to the delegate as JSON with the fields log, name
     * and tag. index is the picked row, or -1 for a new tag, and in that case the name is first
     * compared case-insensitively with every existing tag; a match shows the delegate's
     * repeated-tag error and returns. For example, creating "Roof" while "roof" exists stops
     * there, and picking row 2 sends tag 2 with that row's name.
     */
    public void dismissViewWithTagIndex(Integer index, String tag) {

        if (delegate != null && callback.equals("assignTagLog")) {

            if (delegate instanceof ClampMeterFragment) {
                try {
                    ClampMeterFragment delegate = (ClampMeterFragment) this.delegate;
                    if (index == -1) {
                        for (int i = 0; i <= tags.size() - 1; i++) {
                            JSONObject object = this.tags.get(i);
                            if (tag.toLowerCase().equals(object.getString("name").toLowerCase())) {
                                delegate.errorDialogRepeatedTags();
                                return;
                            }
                        }

                    }
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("log", this.index);
                    jsonObject.put("name", tag);
                    jsonObject.put("tag", index);
                    delegate.assignTagLog(jsonObject);

                    // The loading mask is shown only for a new tag, not when an existing tag is
                    // picked.
                    if (index == -1) {
                        delegate.loadingMask();
                    }
                } catch (JSONException e) {
                    Log.e(LOG_TAG, e.getMessage());
                }
            }

            if (delegate instanceof WeightScaleFragment) {
                try {
                    WeightScaleFragment delegate = (WeightScaleFragment) this.delegate;
                    if (index == -1) {
                        for (int i = 0; i <= tags.size() - 1; i++) {
                            if (tag.equalsIgnoreCase(tags.get(i).getString("name"))) {
                                delegate.errorDialogRepeatedTags();
                                return;
                            }
                        }
                    }
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("log", this.index);
                    jsonObject.put("name", tag);
                    jsonObject.put("tag", index);
                    delegate.assignTagLog(jsonObject);

                    if (index == -1) {
                        delegate.loadingMask();
                    }
                } catch (JSONException e) {
                    Log.e(LOG_TAG, e.getMessage());
                }
            }

        }
    }

    // Returns the visible row for a position, or asks the adapter for rows that are off screen.
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        // For example, with first visible position 10 and 5 children, positions 10 to 14 map to
        // children 0 to 4, while position 20 gets a newly inflated view that is not attached to
        // the list.
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            View r = listView.getAdapter().getView(pos, null, listView);
            return r;
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    public List<JSONObject> getTags() {
        return tags;
    }

    public void setAlertDialog(AlertDialog alertDialog) {
        this.alertDialog = alertDialog;
    }

    /**
     * Must be called before a tag is picked or created, because dismissViewWithTagIndex reads both
     * the delegate and the callback string.
     */
    public void setDelegate(ClampMeterController delegate, String callback) {
        this.delegate = delegate;
        this.callback = callback;
    }
}
