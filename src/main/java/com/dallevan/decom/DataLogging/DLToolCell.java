/*
 * Fills one row view of the tool list from a SIKTool: the full serial number, its last four
 * characters as a short code, a display name and an image chosen by the tool's index. setSIKTool
 * stores the tool and redraws the row at once.
 */
package com.dallevan.decom.DataLogging;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallevan.decom.FPD.SIKTool;
import com.dallevan.decom.R;

public class DLToolCell implements DLToolCellInterface {

    View dataLoggingToolView = null;
    Context context =  null;
    TextView toolName = null;
    TextView serialNumberLabel = null;
    TextView code = null;
    ImageView toolImage = null;
    /**
     * Drawable name set as a side effect of getToolName and read afterwards by updateCellValues.
     */
    String imageName = "";
    int id;
    SIKTool tool;
    String sn;
    Resources res;
    String LOG_TAG = "DLToolCell";


    public DLToolCell(View dataLoggingToolView, Context context){
        this.dataLoggingToolView = dataLoggingToolView;
        toolName = (TextView) this.dataLoggingToolView.findViewById(R.id.data_logging_tool_name);
        serialNumberLabel = (TextView) this.dataLoggingToolView.findViewById(R.id.data_logging_tool_sn);
        toolImage = (ImageView)this.dataLoggingToolView.findViewById(R.id.data_logging_tool_image);
        this.code = (TextView)this.dataLoggingToolView.findViewById(R.id.data_logging_code);
        dataLoggingToolView.setBackgroundResource(R.drawable.border_selected_tools);
        this.context = context;
    }

    public void setSIKTool(SIKTool tool) {
        this.tool = tool;
        updateCellValues();
    }

    /*Specific methods to determine tool names and images*/
    @Override
    public String getToolName() {
        // Indexes 0 to 5 pick a name string and image name; any other index keeps the "SIK Tool"
        // label and leaves imageName as it was. Only indexes 0 and 5 set the name colour to black.
        int toolId = tool.getIndex();

        String toolsName = "SIK Tool";
        switch (toolId){
            case 0:
                toolsName = context.getString(R.string.tool_title_sman5);
                this.toolName.setTextColor(Color.BLACK);

                this.imageName = "sman_photo_v02";
                break;

            case 1: toolsName = context.getString(R.string.tool_title_pipe_clamp);
                this.imageName="jl3_probes_pipe_clamp";
                break;

            case 2: toolsName = context.getString(R.string.tool_title_pressure);
                this.imageName="jl3_probes_pressure";
                break;

            case 3: toolsName = context.getString(R.string.tool_title_psych);
                this.imageName="jl3_probes_psych";
                break;

            // Index 4 uses the micron gauge image.
            case 4: toolsName = context.getString(R.string.tool_title_vacuum);
                this.imageName="micron_gauge";
                break;

            case 5: toolsName = context.getString(R.string.tool_title_srs3);
                this.imageName="srs3";
                this.toolName.setTextColor(Color.BLACK);
                break;
        }

        return toolsName;
    }

    @Override
    public void updateCellValues() {
        // The short code is the last four characters, e.g. serial "AB123456" gives "3456"; a
        // serial of four characters or fewer is shown whole.
        this.sn = tool.getSerialNumber();
        int beginIndex = 0;
        if(this.sn.length()>4) {
            beginIndex = this.sn.length() - 4;
        }
        this.code.setText(this.sn.substring(beginIndex));
        this.serialNumberLabel.setText(sn);
        // getToolName must run before the identifier lookup because it sets imageName.
        this.toolName.setText(getToolName());
        this.res = context.getResources();
        // getIdentifier resolves the drawable by name at run time and returns 0 when no drawable
        // has that name.
        id = this.res.getIdentifier(imageName, "drawable", context.getPackageName());
        this.toolImage.setBackgroundResource(id);
    }
}
