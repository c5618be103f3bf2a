// Stand-in for MuPDF's com.artifex.mupdfdemo.FilePicker (MuPDF isn't served here): the picker the
// reader would ask for a file, here only its support interface.
package com.artifex.mupdfdemo;

public abstract class FilePicker {
    public interface FilePickerSupport {
        void performPickFor(FilePicker picker);
    }
}
