/*
 * Binds a list of DLFile entries to rows of the csv_file_cell layout in a RecyclerView, showing
 * each file's name, colour, code and tool image. The share and show buttons do not act on the file
 * themselves; they send the local broadcasts "shareSCVfile" and "showSCVfile" with the file's raw
 * name under "fileName", and DLCSVListDialogFragment's receivers do the work, so the buttons only
 * have an effect while those receivers are registered.
 */
package com.dallevan.decom.DataLogging.CSVList;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.R;
import com.dallevan.decom.util.Util;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class CSVAdapter extends RecyclerView.Adapter<CSVAdapter.MyViewHolder> {

    /**
     * Kept as passed in, not copied, so changes the caller makes to the list are what getItemCount
     * and onBindViewHolder read.
     */
    private List<DLFile> mDataset;
    private Context context;



    /**
     * Caches a row's buttons, code text and tool image so binding need not look them up again; the
     * file-name TextView is not cached and is found on each bind.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {

        public View view;

        public TextView shareCSV;

        public TextView showCSV;

        public TextView code;

        public SimpleDraweeView imageTool;



        public MyViewHolder(View v) {

            super(v);

            view = v;

            shareCSV = view.findViewById(R.id.btn_share_csv);
            showCSV = view.findViewById(R.id.btn_show_csv);
            code = view.findViewById(R.id.dl_file_code);
            imageTool =  view.findViewById(R.id.dl_file_tool_image);
        }

    }



    public CSVAdapter(Context ctx, List<DLFile> data){

        mDataset = data;
        context = ctx;

    }



    @Override

    public CSVAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The parent is passed so the row gets its layout params, but attachToRoot is false
        // because RecyclerView adds the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.csv_file_cell, parent, false);

        CSVAdapter.MyViewHolder vh = new CSVAdapter.MyViewHolder(v);

        return vh;

    }



    @Override

    public void onBindViewHolder(MyViewHolder holder, int position) {

        TextView fileName = holder.view.findViewById(R.id.txt_csv_file_name);
        final DLFile dlFileObj = mDataset.get(position);
        fileName.setText(dlFileObj.getName());
        // DLFile.getColor must return a colour resource id, since it is resolved through
        // Resources.getColor here.
        fileName.setTextColor(context.getResources().getColor(dlFileObj.getColor()));
        holder.code.setText(dlFileObj.getCode());
        // Looks up the drawable by name at runtime; a name with no matching drawable gives 0,
        // which is still passed to Util.loadImage.
        int toolImage = context.getResources().getIdentifier(dlFileObj.getImageName(), "drawable", context.getPackageName());
        Util.loadImage(holder.imageTool, toolImage);

        // Listeners are set again on every bind, so a recycled row always acts on the file now at
        // its position, captured in the final dlFileObj.
        holder.shareCSV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This action name and the "fileName" key must match the IntentFilter and extra
                // read in DLCSVListDialogFragment.
                Intent intent = new Intent("shareSCVfile");
                intent.putExtra("fileName", dlFileObj.getRawFilename());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

        });

        holder.showCSV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("showSCVfile");
                intent.putExtra("fileName", dlFileObj.getRawFilename());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            }
        });


    }



    @Override

    public int getItemCount() {

        return mDataset.size();

    }









}
