package com.dallevan.decom.fp.DataLogging.CSVList;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.SIKToolsManager;
import com.dallevan.decom.fp.util.Util;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * CSVAdapter Class that extends from RecyclerView.
 *
 */
public class CSVAdapter extends RecyclerView.Adapter<CSVAdapter.MyViewHolder> {

    /**
     * The list is held by reference, not copied. The context supplies resources and the
     * LocalBroadcastManager instance.
     */
    private List<DLFile> mDataset;
    private Context context;

    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public View view;

        public TextView type;
        public TextView description;
        public TextView code;
        public SimpleDraweeView imageTool;

        //share and show buttons
        public TextView shareCSV;
        public TextView showCSV;

        /**
         * Child views are looked up once per holder, so a recycled row reuses them on every bind.
         */
        public MyViewHolder(View v) {
            super(v);
            view = v;

            //Share button
            shareCSV = (TextView) v.findViewById(R.id.btn_share_csv);
            showCSV = (TextView) view.findViewById(R.id.btn_show_csv);

            //other TextViews
            code = view.findViewById(R.id.dl_file_code);
            imageTool = view.findViewById(R.id.dl_file_tool_image);
            description = view.findViewById(R.id.txt_csv_file_description);
            type = view.findViewById(R.id.txt_csv_file_type);

        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public CSVAdapter(Context context, List<DLFile> myDataset) {
        mDataset = myDataset;
        this.context = context;
    }
    // Create new views (invoked by the layout manager)
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.csv_file_cell, parent, false);
        MyViewHolder vh = new MyViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        TextView type = ((TextView) holder.view.findViewById(R.id.txt_csv_file_name));
        // Final so the click listeners below capture this row's file. Listeners are replaced on
        // every bind, so a recycled row never sends another row's file name.
        final DLFile dlFileObj = mDataset.get(position);

        //Set Tool Name
        type.setText(SIKToolsManager.getSikToolNameByCode(dlFileObj.getProductCode()));

        //set Type
        holder.type.setTextColor(context.getResources().getColor(dlFileObj.getColor()));
        // getColor on the file object must return a color resource id, since it is passed to
        // Resources.getColor.
        holder.type.setText(dlFileObj.getRbIndicatorName());

        //Set FP code
        holder.code.setText(dlFileObj.getCode());

        // The description is looked up from the product code, the same key used for the tool name
        // above.
        holder.description.setText(SIKToolsManager.getSikToolDescriptionByCode(dlFileObj.getProductCode(), context));


        String resName = dlFileObj.getImageName();
        // getIdentifier returns 0 when no drawable has that name, and 0 is then passed to
        // loadImage.
        int resID = context.getResources().getIdentifier(resName,"drawable", context.getPackageName());
        Util.loadImage(holder.imageTool, resID);

        //set button action
        holder.shareCSV.setOnClickListener (
                new View.OnClickListener(){
                    public void onClick (View v){
                            // The action strings "shareSCVfile" and "showSCVfile" must match the
                            // filters registered in DLCSVListDialogFragment. Only the raw file
                            // name is sent; the receiver builds the full path.
                            Intent intent = new Intent("shareSCVfile");
                            intent.putExtra("fileName", dlFileObj.getRawFilename());
                            // LocalBroadcastManager delivers only within this process. Nothing
                            // happens unless the list dialog has its receivers registered.
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);


                        }
                    }
                );
        //set button action
        holder.showCSV.setOnClickListener (new View.OnClickListener(){
                public void onClick (View v){
                Intent intent = new Intent("showSCVfile");
                intent.putExtra("fileName", dlFileObj.getRawFilename());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
        );

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }


}
