/*
 * Renders each tag JSON object as a list row showing its "name" field. It is backed by the list
 * the caller passes in, so changes made by the caller appear after notifyDataSetChanged.
 */
package com.dallevan.decom.fp.ClampMeter.Tags;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dallevan.decom.fp.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TagAdapter extends ArrayAdapter<JSONObject> {

    public List<JSONObject> tags = new ArrayList<>();
    String name;
    private final Context context;
    String LOG_TAG = "TagAdapter LOG -- ";

    public TagAdapter(Context context, List<JSONObject> tags) {
        super(context, R.layout.tag_item, tags);
        this.context = context;
        this.tags = tags;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is ignored; ClampMeterTagsView calls
        // this with a null convertView for rows that are off screen.
        View rowView = inflater.inflate(R.layout.tag_item, parent, false);
        try {
            String name = tags.get(position).getString("name");
            TextView textView = rowView.findViewById(R.id.item_tag_name);
            textView.setText(name);
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage());
        }
        return rowView;
    }
}
