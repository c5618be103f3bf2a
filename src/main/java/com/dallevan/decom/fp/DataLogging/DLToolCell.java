/*
 * Binds one detected tool to a row view: the last four characters of its serial, a name and
 * description looked up by device type, and an image chosen from the tool's index. The constructor
 * only finds the views; setSIKTool must be called next, since updateCellValues reads the tool.
 */
package com.dallevan.decom.fp.DataLogging;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallevan.decom.fp.FPD.SIKTool;
import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.SIKToolsManager;

public class DLToolCell {
    int imageResId;
    Resources res;
    String sn;
    SIKTool tool;
    TextView toolName = null;
    TextView code = null;
    TextView toolDescription = null;
    ImageView toolImage = null;
    String imageName = "";
    Context context = null;
    View dataLoggingToolView;
    String LOG_TAG = "DLToolCell";

    public DLToolCell(View v, Context c) {
        this.dataLoggingToolView = v;
        this.toolName = (TextView) v.findViewById(R.id.data_logging_tool_name);
        this.toolImage = (ImageView) this.dataLoggingToolView.findViewById(R.id.data_logging_tool_image);
        this.code = (TextView) this.dataLoggingToolView.findViewById(R.id.data_logging_code);
        this.toolDescription = (TextView) this.dataLoggingToolView.findViewById(R.id.data_logging_description);
        this.context = c;
    }

    public void setSIKTool(SIKTool tool) {
        this.tool = tool;
        updateCellValues();
    }

    /**
     * Maps the tool index to a drawable name. Index 6 and any unlisted index leave imageName
     * unchanged, so it keeps its earlier value, or "" on first use.
     */
    public void getToolImage() {
        int index = this.tool.getIndex();
        switch (index) {
            case 0:
                this.imageName = "sman_photo_v02";
                return;
            case 1:
                this.imageName = "jl3_probes_pipe_clamp";
                return;
            case 2:
                this.imageName = "jl3_probes_pressure";
                return;
            case 3:
                this.imageName = "jl3_probes_psych";
                return;
            case 4:
                this.imageName = "micron_gauge";
                return;
            case 5:
                this.imageName = "srs3";
                return;
            case 6:
            default:
                return;
            case 7:
                this.imageName = "jl3_probes_manometer";
                return;
        }
    }

    /**
     * Shows at most the last four serial characters. For example, "AB123456" has length 8, so it
     * starts at 4 and shows "3456", while a serial of four characters or fewer is shown whole.
     */
    public void updateCellValues() {
        this.sn = this.tool.getSerialNumber();
        int startingIndex = 0;
        if (this.sn.length() > 4) {
            startingIndex = this.sn.length() - 4;
        }
        this.code.setText(this.sn.substring(startingIndex));
        getToolImage();
        this.toolName.setText(SIKToolsManager.getSikToolNameByCode(this.tool.getDeviceType()));
        this.toolDescription.setText(SIKToolsManager.getSikToolDescriptionByCode(this.tool.getDeviceType(), this.context));
        this.res = this.context.getResources();
        Context context = this.context;
        // getIdentifier returns 0 when no drawable has that name, and setBackgroundResource(0)
        // leaves the image with no background.
        this.imageResId = this.res.getIdentifier(this.imageName, "drawable", context.getPackageName());
        this.toolImage.setBackgroundResource(this.imageResId);
    }
}
