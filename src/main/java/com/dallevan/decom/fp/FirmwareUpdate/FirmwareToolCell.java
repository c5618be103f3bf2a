/*
 * Fills one list cell with a SIKTool's details: the last four characters of its serial number, a
 * localized tool name, its firmware version and a picture. The constructor finds the four child
 * views once, and setSIKTool stores the tool and immediately refreshes them through
 * updateCellValues. getToolName returns the name and also sets imageName as a side effect.
 * updateCellValues calls it before turning imageName into a drawable, so that order must be kept.
 */
package com.dallevan.decom.fp.FirmwareUpdate;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallevan.decom.fp.FPD.SIKTool;
import com.dallevan.decom.fp.R;

public class FirmwareToolCell implements FirmwareToolCellInterface{

    TextView toolName = null;
    TextView serialNumberLabel = null;
    TextView fwLabel = null;
    ImageView toolImage = null;
    SIKTool tool;
    /**
     * Drawable resource name chosen by getToolName; FirmwareToolCellAdapter reads it on a tap and
     * passes it to the update wizard.
     */
    String imageName = "";
    View firmwareToolView;
    Context context = null;
    String LOG_TAG = "firmwareToolCell";

    public FirmwareToolCell(View view, Context context) {
        this.firmwareToolView = view;
        this.toolName = (TextView) this.firmwareToolView.findViewById(R.id.firmware_tool_name);
        this.serialNumberLabel = (TextView) this.firmwareToolView.findViewById(R.id.firmware_tool_sn);
        this.fwLabel = (TextView) this.firmwareToolView.findViewById(R.id.firmware_tool_fw);
        this.toolImage = (ImageView) this.firmwareToolView.findViewById(R.id.firmware_tool_image);
        this.context = context;
    }


    public void setSIKTool(SIKTool tool){
        this.tool = tool;
        updateCellValues();
    }

    @Override
    public String getToolName() {
        String name = "";
        toolName.setTextColor(Color.BLACK);
        // Each known index maps to a string resource and a picture name. Index 7 sets a name only,
        // and any other index, such as 6, gets the literal name "SIK Tool".
        switch (tool.getIndex()){
            case 0: //SMAN5
                name = this.context.getString(R.string.tool_title_sman5);
                this.imageName = "sman_photo_v02";
                break;
            case 1: //JL3 - pipe clamp
                name = this.context.getString(R.string.tool_title_pipe_clamp);
                this.imageName = "jl3_probes_pipe_clamp";
                break;
            case 2: //JL3 - pressure
                name = this.context.getString(R.string.tool_title_pressure);
                this.imageName = "jl3_probes_pressure";
                break;
            case 3: //JL3 - Psychrometer
                name = this.context.getString(R.string.tool_title_psych);
                this.imageName = "jl3_probes_psych";
                break;
            case 4: //Micron gauge
                name = this.context.getString(R.string.tool_title_mg44);
                this.imageName = "micron_gauge";
                break;
            case 5: //SRS3
                name = this.context.getString(R.string.tool_title_srs3);
                this.imageName = "srs3";
                toolName.setTextColor(Color.BLACK);
                break;
            case 7: //Manometer
                name = this.context.getString(R.string.tool_title_manometer);
                break;
            default:
                name = "SIK Tool";
        }
        return name;
    }

    @Override
    public void updateCellValues() {
        String serialNumber = this.tool.getSerialNumber();
        // Shows only the last four characters: "AB123456" has length 8, so substring(4) gives
        // "3456". A serial of four or fewer characters is shown whole.
        serialNumberLabel.setText(serialNumber.substring(serialNumber.length() > 4 ? serialNumber.length() - 4 : 0));
        toolName.setText(getToolName());
        // Three decimals in the default locale, so 1.2 shows as "1.200", with a comma separator in
        // some locales.
        fwLabel.setText(String.format("%.3f", this.tool.getFirmwareVersion()));
        // getIdentifier looks the name up among the app's drawables at run time and returns 0 when
        // none matches.
        int drawableResourceId = this.context.getResources().getIdentifier(this.imageName, "drawable", this.context.getPackageName());
        toolImage.setBackgroundResource(drawableResourceId);
    }
}
