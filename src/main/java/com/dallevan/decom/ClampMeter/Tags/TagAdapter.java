/*
 * Shows each tag JSON object as a tag_item row holding its "name" text. The list passed in is held
 * both here and by the ArrayAdapter, so changes the owner makes appear after notifyDataSetChanged.
 */
package com.dallevan.decom.ClampMeter.Tags;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dallevan.decom.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TagAdapter extends ArrayAdapter<JSONObject> {
    private final Context context;
    String name;
    public List<JSONObject> tags = new ArrayList<>();
    String LOG_TAG = "TagAdapter LOG -- ";

    public TagAdapter(Context context, List<JSONObject> logsTag) {
        super(context, R.layout.tag_item, logsTag);
        this.context = context;
        this.tags = logsTag;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View tagView = inflater.inflate(R.layout.tag_item, parent, false);
        try {
            JSONObject log = tags.get(position);
            String tagText = log.getString("name");
            TextView tagName = tagView.findViewById(R.id.item_tag_name);
            tagName.setText(tagText);
        } catch (JSONException e) {
            Log.e(LOG_TAG,e.getMessage());
        }
        return tagView;
    }
}
