/*
 * Shows the saved CSV logs from filesDir/csvReadings as a list in a dialog, using CSVAdapter. Rows
 * talk back through local broadcasts: onCreateDialog registers the shareSCVfile and showSCVfile
 * receivers, which open the system share chooser or CSVViewActivity for the named file. The
 * receivers are unregistered when the user confirms closing, and again in onDestroyView.
 * Confirming close also deletes every logged file in path through DLFile.removeAllDLFiles.
 */
package com.dallevan.decom.DataLogging.CSVList;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.MeasurementsViewActivity;
import com.dallevan.decom.R;
import com.dallevan.decom.ViewConfirmDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DLCSVListDialogFragment extends DialogFragment {

    /**
     * Set from getActivity in onCreateDialog; the receivers and share helpers read it, so they
     * rely on onCreateDialog having run first.
     */
    private Context context;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager layoutManager;
    List<DLFile> DLFilesList;
    /**
     * The host must be a MeasurementsViewActivity, or the cast in onCreateDialog throws
     * ClassCastException.
     */
    MeasurementsViewActivity activity;
    /**
     * The csvReadings directory, used for share-all and for deleting every file when the dialog is
     * closed.
     */
    String path;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.optClampMeterDialogTheme);
        View inflater = getActivity().getLayoutInflater().inflate(R.layout.data_logging_csv_list_pop_up, null, false);
        builder.setCancelable(false);
        activity = (MeasurementsViewActivity) getActivity();

        ImageView closeButton =(ImageView) inflater.findViewById(R.id.dl_close_csv_list_pop_up);
        context = getActivity();
        RecyclerView recyclerView = (RecyclerView) inflater.findViewById(R.id.recycle_view_csv_list);
        TextView shareAllBtn = (TextView)inflater.findViewById(R.id.dl_share_all_btn);
        shareAllBtn.setVisibility(View.GONE);
        // Registered on every dialog creation. They are unregistered when the dialog's view is
        // destroyed, or when the user confirms closing in displayDataLoggingReportAlert.
        LocalBroadcastManager.getInstance(context).registerReceiver(shareSCVfile, new IntentFilter("shareSCVfile"));
        LocalBroadcastManager.getInstance(context).registerReceiver(showSCVfile, new IntentFilter("showSCVfile"));

        // Tells RecyclerView that adapter changes do not change its own size, so it can skip some
        // layout passes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        //Load all saved CSV File
        path = context.getFilesDir()+"/csvReadings";

        // loadDLFiles may return null; then no adapter is set and the list shows nothing.
        DLFile dlFile = new DLFile();
        DLFilesList = dlFile.loadDLFiles(context,path);
        if (DLFilesList != null){
            mAdapter = new CSVAdapter(context, DLFilesList);
            recyclerView.setAdapter(mAdapter);
        }


        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayDataLoggingReportAlert();
            }
        });
        shareAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareMultipleFilesNativePopUp(DLFilesList,path);
            }
        });

        // The view was inflated with a null root, but detaching any parent guards setView against
        // the IllegalStateException thrown for a view that already has one.
        if (inflater.getParent() != null) {
            ((ViewGroup) inflater.getParent()).removeView(inflater);
        }

        builder.setView(inflater);
        // Create the AlertDialog object and return it
        return  builder.create();
    }

    /**
     * context is null if onCreateDialog never ran, in which case there is nothing registered to
     * remove; after a confirmed close this is the second unregister.
     */
    @Override
    public void onDestroyView() {
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(shareSCVfile);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(showSCVfile);
        }
        super.onDestroyView();
    }

    /**
     * Rebuilds the full path from the fragment's own context plus the "fileName" extra sent by
     * CSVAdapter, ignoring the context passed to onReceive.
     */
    private BroadcastReceiver shareSCVfile = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String fileName = bundle.getString("fileName");
            File csvPath = new File(DLCSVListDialogFragment.this.context.getFilesDir(), "csvReadings");
            shareNativePopUp(csvPath+ "/" + fileName,DLCSVListDialogFragment.this.context);
        }
    };

    /**
     * Static so CSVViewActivity can reuse it. The file is shared as a content URI from the
     * "com.dallevan.decom.fp" FileProvider, and FLAG_GRANT_READ_URI_PERMISSION lets the receiving
     * app open it. The file must lie in a path that provider exposes, or getUriForFile throws
     * IllegalArgumentException. A file that does not exist is skipped silently.
     */
    public static void shareNativePopUp(String filePath, Context context){
        Intent csvIntent = new Intent(Intent.ACTION_SEND);

        Uri uri = null;
        csvIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        File csvPath = new File(context.getFilesDir(), "csvReadings");
        File newFile = new File(filePath);
        if (newFile.exists()) {
            String CONTENT_TYPE = "text/csv";
            csvIntent.setType(CONTENT_TYPE);
            Log.d("directory",  newFile.toString());
            uri = FileProvider.getUriForFile(context, "com.dallevan.decom.fp", newFile);

            csvIntent.putExtra(Intent.EXTRA_STREAM, uri);
            csvIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.dl_csv_title));
            // The chooser is started only when some app can handle the send intent; otherwise
            // nothing happens.
            if (csvIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(Intent.createChooser(csvIntent,context.getString(R.string.dl_csv_title)));
            }
        }

    }

    /**
     * Passes the directory with a trailing "/" and the name separately, matching how
     * CSVViewActivity joins them.
     */
    private BroadcastReceiver showSCVfile = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String fileName = bundle.getString("fileName");
            File csvPath = new File(DLCSVListDialogFragment.this.context.getFilesDir(), "csvReadings");
            Intent i = new Intent(DLCSVListDialogFragment.this.context, CSVViewActivity.class);
            i.putExtra("directory", csvPath+ "/" );
            i.putExtra("filename", fileName);
            DLCSVListDialogFragment.this.context.startActivity(i);
        }
    };

    /**
     * Builds one content URI per listed file, with no existence check; getUriForFile runs outside
     * the try, so its exceptions reach the caller, while failures in building or starting the
     * chooser are only logged.
     */
    public void shareMultipleFilesNativePopUp(List<DLFile> csvFiles,String path){
        ArrayList<Uri> uriFilesList = new ArrayList<>();
        for (DLFile csvFile: csvFiles){
            File file = new File(path+ "/" +csvFile.getRawFilename());
            Uri uri = FileProvider.getUriForFile(context,"com.dallevan.decom.fp", file );
            uriFilesList.add(uri);
        }

        try {
            Intent shareAllIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            shareAllIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareAllIntent.setType("text/csv");
            shareAllIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            shareAllIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriFilesList);
            shareAllIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.dl_csv_title));

            startActivity(Intent.createChooser(shareAllIntent,context.getString(R.string.dl_csv_title)));

        }
        catch (Exception e){
            Log.d("Error",e.getMessage());
        }
    }

    /**
     * Asks for confirmation before closing. Yes dismisses the prompt, deletes every file under
     * path, unregisters both receivers and then dismisses this fragment's dialog; No only
     * dismisses the prompt, leaving the list open.
     */
    public void displayDataLoggingReportAlert(){
        final ViewConfirmDialog dialog = new ViewConfirmDialog();
        dialog.showConfirmDialog(getActivity(), getString(R.string.lbl_dl_close_alert_title),
                getString(R.string.lbl_dl_close_alert_subtitle),
                getString(R.string.lbl_dl_close_alert_message), "", "");
        dialog.getYesButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Files are removed before the dialog goes away, so closing the list always
                // discards the saved logs.
                DLFile.removeAllDLFiles(path);
                LocalBroadcastManager.getInstance(context).unregisterReceiver(shareSCVfile);
                LocalBroadcastManager.getInstance(context).unregisterReceiver(showSCVfile);
                getDialog().dismiss();
            }
        });

        dialog.getNoButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

}
