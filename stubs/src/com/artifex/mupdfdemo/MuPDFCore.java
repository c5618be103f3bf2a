// Stand-in for MuPDF's com.artifex.mupdfdemo.MuPDFCore (MuPDF isn't served here, and Android's
// PdfRenderer doesn't run under Robolectric): opens a PDF file and counts its pages.
package com.artifex.mupdfdemo;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MuPDFCore {
    /** A page object, not the /Pages tree nodes. */
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    private final int pageCount;

    /** Throws for a file that can't be read or doesn't start with a PDF header. */
    public MuPDFCore(Context context, String path) throws Exception {
        File file = new File(path);
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) {
            throw new Exception(file.getName() + " is not a PDF file");
        }
        int count = 0;
        for (Matcher pages = PAGE.matcher(text); pages.find(); ) {
            count++;
        }
        pageCount = count;
    }

    public int countPages() {
        return pageCount;
    }
}
