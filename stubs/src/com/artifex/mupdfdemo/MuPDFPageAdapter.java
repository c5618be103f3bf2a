// Stand-in for MuPDF's com.artifex.mupdfdemo.MuPDFPageAdapter (MuPDF isn't served here): hands the
// reader view the pages of an opened document.
package com.artifex.mupdfdemo;

import android.content.Context;

public class MuPDFPageAdapter {
    private final FilePicker.FilePickerSupport filePickerSupport;
    private final MuPDFCore core;

    public MuPDFPageAdapter(Context context, FilePicker.FilePickerSupport filePickerSupport, MuPDFCore core) {
        this.filePickerSupport = filePickerSupport;
        this.core = core;
    }

    public int getCount() {
        return core.countPages();
    }
}
