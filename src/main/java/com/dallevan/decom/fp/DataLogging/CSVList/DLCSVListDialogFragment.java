/*
 * Lists the CSV files stored in the app's "csvReadings" folder inside a non-cancelable dialog,
 * using CSVAdapter for the rows. Each row's share and show buttons send the local broadcasts
 * "shareSCVfile" and "showSCVfile" with a "fileName" extra. The two receivers here turn those
 * broadcasts into a share chooser or a CSVViewActivity launch, resolving the name against the same
 * folder. The receivers are registered in onCreateDialog and unregistered either when the user
 * confirms closing or in onDestroy. Closing from the toolbar always asks for confirmation first;
 * accepting passes the folder to DLFile.removeAllDLFiles.
 */
package com.dallevan.decom.fp.DataLogging.CSVList;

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
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.ViewConfirmDialog;
import com.dallevan.decom.fp.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Dialog that lists the logged CSV files
 */
public class DLCSVListDialogFragment extends DialogFragment {

    /**
     * Set by casting the host activity in onCreateDialog, so hosting this dialog in any activity
     * other than MeasurementsViewActivity throws ClassCastException.
     */
    MeasurementsViewActivity activity;
    View dataLoggingView;
    /**
     * Assigned in onCreateDialog; the receivers, shareMultipleFilesNativePopUp and the close
     * handler all rely on it, so they work only after the dialog has been created.
     */
    private Context context;

    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager layoutManager;
    List<DLFile> DLFilesList;

    /**
     * Folder the list is loaded from; the confirmed close hands the same folder to
     * DLFile.removeAllDLFiles.
     */
    String path;


    /**
     * Rebuilds the full path from the broadcast file name. For example, a name "a.csv" becomes the
     * app files directory followed by "/csvReadings/a.csv". It uses the fragment's context rather
     * than the receiver's own parameter.
     */
    private BroadcastReceiver shareSCVfile = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //We retrieve data that has been sent via intent
            String csv_file_name = intent.getExtras().getString("fileName");

            File SCVPath = new File(DLCSVListDialogFragment.this.context.getFilesDir(), "csvReadings");
            String csv_path = SCVPath + "/" + csv_file_name;

            //share file
            shareNativePopUp(csv_path, DLCSVListDialogFragment.this.context);
        }
    };

    /**
     * Opens the chosen file in CSVViewActivity, passing the folder and the name as separate
     * extras.
     */
    private BroadcastReceiver showSCVfile = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //We retrieve data that has been sent via intent
            String csv_file_name = intent.getExtras().getString("fileName");


            File csvPath = new File(DLCSVListDialogFragment.this.context.getFilesDir(), "csvReadings");
            // launching the new activity
            Intent i = new Intent(DLCSVListDialogFragment.this.context, CSVViewActivity.class);

            // sending data to new activity
            i.putExtra("directory", csvPath + "/");
            // The directory extra already ends in "/" because CSVViewActivity joins the two extras
            // with plain string concatenation.
            i.putExtra("filename", csv_file_name);
            DLCSVListDialogFragment.this.context.startActivity(i);
        }
    };

    /**
     * An empty public constructor lets the framework re-create the fragment, for example after a
     * configuration change.
     */
    public DLCSVListDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder =  new AlertDialog.Builder(getActivity(), R.style.confirmationDialogTheme);
        dataLoggingView = getActivity().getLayoutInflater().inflate(R.layout.data_logging_csv_list_pop_up, null, false);
        // The dialog ignores back presses and outside touches; the only way to close it is the
        // toolbar confirmation path.
        builder.setCancelable(false);

        activity = (MeasurementsViewActivity)getActivity();
        context = getActivity();

        //Toolbar
        Toolbar toolbar = (Toolbar) dataLoggingView.findViewById(R.id.toolbar);
        TextView myTitle = (TextView) dataLoggingView.findViewById(R.id.title);
        myTitle.setText(R.string.dl_log_view_data);
        //Recycle View
        RecyclerView recyclerView = (RecyclerView) dataLoggingView.findViewById(R.id.recycle_view_csv_list);

        //Logic
        LocalBroadcastManager.getInstance(context).registerReceiver(shareSCVfile, new IntentFilter("shareSCVfile"));
        // Both receivers stay registered until the user confirms closing in
        // displayDataLoggingReportAlert, or until this fragment is destroyed.
        LocalBroadcastManager.getInstance(context).registerReceiver(showSCVfile, new IntentFilter("showSCVfile"));

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        //Load CSV Files
        path = context.getFilesDir() + "/" + "csvReadings";
        // If loading returns null, no adapter is attached and the list stays empty.
        DLFilesList = new DLFile().loadDLFiles(context, path);

        if(null != DLFilesList ) {
            // specify an adapter
            mAdapter = new CSVAdapter(context, DLFilesList);
            recyclerView.setAdapter(mAdapter);
        }

        //Toolbar Listener
        toolbar.setNavigationOnClickListener(v -> {
            // The navigation icon does not close the dialog directly; it routes through the
            // confirmation dialog.
            displayDataLoggingReportAlert();
        });

        // Detach the view from any previous parent before reusing it
        if (dataLoggingView.getParent()!=null) {
            ((ViewGroup)dataLoggingView.getParent()).removeView(dataLoggingView);
        }
        // Gives the content a slide-in from the left that matches the activity transitions.
        dataLoggingView.setAnimation(AnimationUtils.loadAnimation(context, R.anim.trans_left_in));

        builder.setView(dataLoggingView);



        return  builder.create();
    }

    /**
     * Show the shareNativePopUp to share the csv file
     * *
     */
    public static void shareNativePopUp(String csv_full_path, Context context) {

        // The read-URI grant lets the receiving app open the content URI without storage
        // permission.
        Intent mailIntent = new Intent(Intent.ACTION_SEND);
        mailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        File csvPath = new File(context.getFilesDir(), "csvReadings");
        File newFile = new File(csv_full_path);

        // A missing file produces no chooser and no message.
        if(newFile.exists()) {
            mailIntent.setType("text/csv");
            Log.d("directory", newFile.toString());

            // FileProvider.getUriForFile requires this authority to match a FileProvider declared
            // by the app, and it throws IllegalArgumentException for files outside that provider's
            // configured paths.
            mailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.dallevan.decom.fp", newFile));
            mailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.dl_csv_title));

            // When no installed app can handle the send, nothing is launched.
            if(mailIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(Intent.createChooser(mailIntent, context.getString(R.string.dl_csv_title)));
            }
        }
    }

    /**
     * Builds one content URI per listed file under exports_path and sends them all in a single
     * multi-file share. An empty list still opens the chooser, just with no attachments. The
     * method uses this fragment's context and startActivity, so the fragment must be attached and
     * onCreateDialog must already have run.
     */
    public void shareMultipleFilesNativePopUp(List<DLFile> file_list_path, String exports_path) {

        ArrayList<Uri> paths = new ArrayList<>();
        for(DLFile file : file_list_path) {
            File fileIn = new File(exports_path + "/" + file.getRawFilename());
            Uri u = FileProvider.getUriForFile(context, "com.dallevan.decom.fp", fileIn);
            paths.add(u);
        }

        // URI creation happens in the loop above, outside this try, so exceptions thrown there
        // reach the caller; only failures while building or launching the intent are logged.
        try {
            Intent mailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            mailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mailIntent.setType("text/csv");
            mailIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            mailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, paths);
            mailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.dl_csv_title));
            startActivity(Intent.createChooser(mailIntent, context.getString(R.string.dl_csv_title)));
        } catch (Exception e) {
            Log.d("Error", e.getMessage());
        }
    }

    /**
     * Show Data Logging Report Alert,
     * Show dialog with user button redirection options
     *
     */

    public void displayDataLoggingReportAlert() {
        ViewConfirmDialog confirmDialog = new ViewConfirmDialog();
        confirmDialog.showConfirmDialog(
            getActivity(),
                getString(R.string.lbl_dl_close_alert_title),
                getString(R.string.lbl_dl_close_alert_message),
                getString(R.string.lbl_dl_close_alert_subtitle),
                "",
                ""
        );
        // Order on Yes: close the confirmation, pass the folder to removeAllDLFiles, unregister
        // both receivers so later row broadcasts are ignored, then run the closing animation on
        // this dialog.
        confirmDialog.getYesButton().setOnClickListener(v -> {

            confirmDialog.dismiss();
            DLFile.removeAllDLFiles(path);
            // onDestroy unregisters both receivers again; LocalBroadcastManager ignores a receiver
            // that is no longer registered, so the second call does nothing.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(shareSCVfile);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(showSCVfile);
            Util.closeAnimationAction(dataLoggingView, context, getDialog());
        });
        // No only closes the confirmation and leaves the file list open.
        confirmDialog.getNoButton().setOnClickListener(v -> {
            confirmDialog.dismiss();

        });
    }

    @Override
    public void onDestroy() {
        // The context is null when the dialog was never created, and in that case no receivers
        // were registered.
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(shareSCVfile);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(showSCVfile);
        }
        super.onDestroy();
    }

}
