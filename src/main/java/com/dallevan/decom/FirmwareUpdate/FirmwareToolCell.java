/*
 * Binds one tool's data to a list cell's views. The constructor looks up the name, serial,
 * firmware and image views once, and setSIKTool stores the tool and fills them through
 * updateCellValues. getToolName picks the title from the tool index and also sets imageName as a
 * side effect, so it must run before the image lookup; the adapter later reads imageName to hand
 * it to the update wizard.
 */
package com.dallevan.decom.FirmwareUpdate;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallevan.decom.FPD.SIKTool;
import com.dallevan.decom.R;

public class FirmwareToolCell implements FirmwareToolCellInterface {
    SIKTool tool;
    TextView toolName = null;
    TextView serialNumberLabel = null;
    TextView fwLabel = null;
    ImageView toolImage = null;
    /**
     * Drawable name written by getToolName and read by updateCellValues and the adapter; it stays
     * empty until a listed index sets it.
     */
    String imageName = "";
    Context context = null;

    View firmwareToolView = null;

    String LOG_TAG = "firmwareToolCell";

    public FirmwareToolCell(View v, Context context) {
        firmwareToolView = v;
        toolName = firmwareToolView.findViewById(R.id.firmware_tool_name);
        serialNumberLabel = firmwareToolView.findViewById(R.id.firmware_tool_sn);
        fwLabel = firmwareToolView.findViewById(R.id.firmware_tool_fw);
        toolImage = firmwareToolView.findViewById(R.id.firmware_tool_image);
        this.context = context;
    }

    public void setSIKTool(SIKTool a_tool) {
        tool = a_tool;
        updateCellValues();
    }

    @Override
    public String getToolName() {
        toolName.setTextColor(Color.BLACK);
        String toolTypeShortName = "SIK Tool";
        // Unlisted indexes keep the generic title and, like index 7, leave imageName as it was.
        switch (tool.getIndex()) {
            case 0:
                toolTypeShortName = context.getString(R.string.tool_title_sman5);
                imageName = "sman_photo_v02";
                break;

            case 1:
                toolTypeShortName = context.getString(R.string.tool_title_pipe_clamp);
                imageName = "jl3_probes_pipe_clamp";
                break;

            case 2:
                toolTypeShortName = context.getString(R.string.tool_title_pressure);
                imageName = "jl3_probes_pressure";
                break;

            case 3:
                toolTypeShortName = context.getString(R.string.tool_title_psych);
                imageName = "jl3_probes_psych";
                break;

            case 4:
                toolTypeShortName = context.getString(R.string.tool_title_vacuum);
                imageName = "micron_gauge";
                break;

            case 5:
                toolTypeShortName = context.getString(R.string.tool_title_srs3);
                imageName = "srs3";
                toolName.setTextColor(Color.BLACK);
                break;

            case 7:
                toolTypeShortName = context.getString(R.string.tool_title_manometer);
                break;

            default:
                break;
        }
        return toolTypeShortName;
    }

    @Override
    public void updateCellValues() {
        String serialNumber = tool.getSerialNumber();
        // Show only the last four characters of the serial number
        int SNlength = 0;
        // For example "ABC12345" (length 8) starts at 4 and shows "2345"; a serial of four or
        // fewer characters starts at 0 and is shown whole.
        if (serialNumber.length() > 4) {
            SNlength = serialNumber.length() - 4;
        }
        serialNumber = serialNumber.substring(SNlength);
        serialNumberLabel.setText(serialNumber);

        // This must run before the image lookup below because getToolName is what sets imageName.
        toolName.setText(getToolName());
        // Three decimals, so 1.2 shows as "1.200"; String.format uses the default locale, so the
        // separator may be a comma.
        String fw = String.format("%.3f", tool.getFirmwareVersion());
        fwLabel.setText(fw);
        // getIdentifier returns 0 when no drawable has that name, such as an empty name, and a
        // background resource of 0 clears the background.
        int id = this.context.getResources().getIdentifier(imageName, "drawable", this.context.getPackageName());
        toolImage.setBackgroundResource(id);

    }

}
