/*
 * Tests the PDF viewer as it is reached through the bridge call openPDF. The openPDF helper starts
 * the app, makes the call, builds PDFActivity from the intent that the call started, and waits for
 * the loading spinner to go away. Each test then checks the viewer's own state: the copy in the
 * cache directory, the title, the page count, the share button, the share intent, and the error
 * popup with its OK button. Every file the tests use is written as ISO-8859-1 so that each
 * character is one byte, which lets the test compare the copied bytes with the string it wrote.
 */
package com.dallevan.decom.fp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFReaderView;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.JSBridge;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** The PDF viewer as the JS opens it through openPDF. */
@RunWith(RobolectricTestRunner.class)
public class PDFActivityTest {
    /**
     * A minimal PDF body with a catalog, a pages node whose /Count is 2, and two page objects. The
     * first test expects the reader adapter to report those two pages.
     */
    private static final String PDF = "%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
            + "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >> endobj\n"
            + "3 0 obj << /Type /Page /Parent 2 0 R >> endobj\n4 0 obj << /Type /Page /Parent 2 0 R >> endobj\n%%EOF\n";

    /** Calls openPDF as the JS does and lets Android start the viewer and copy the file. */
    private ActivityController<PDFActivity> openPDF(String fileName, String subject, String source) throws Exception {
        // The main activity is set up first because the bridge lookup on the next line goes
        // through the current React context.
        Robolectric.buildActivity(MainActivity.class).setup();
        JSBridge bridge = ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext().getBridge();
        // The outer array is the argument list, and it holds one array of five strings. The tests
        // show that "Report" becomes the title and the share subject, and that fileName names the
        // copy.
        bridge.call("NativeMeasurementsModule", "openPDF",
                new JSONArray().put(new JSONArray().put("Report").put("Share").put(fileName).put(subject).put(source)));
        // Under Robolectric the bridge call only records the intent. The intent is taken here so
        // that PDFActivity is built with the same extras.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<PDFActivity> controller = Robolectric.buildActivity(PDFActivity.class, started).setup();
        // Runs at most 100 rounds of 20 ms sleep plus a main-looper idle, about 2 s in total,
        // while the spinner is still visible. If the spinner never hides, the loop ends quietly
        // and the later assertions fail instead.
        for (int i = 0; i < 100 && controller.get().findViewById(R.id.container_spinner).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return controller;
    }

    /**
     * Every call writes to the same report.pdf in the files directory. A later call overwrites the
     * earlier content, as the broken-file case relies on.
     */
    private static File source(String text) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "report.pdf");
        Files.write(file.toPath(), text.getBytes("ISO-8859-1"));
        return file;
    }

    @Test
    public void copiesTheFileShowsItsPagesAndDeletesTheCopyWhenClosed() throws Exception {
        ActivityController<PDFActivity> controller = openPDF("visit.pdf", "Visit", source(PDF).getPath());
        PDFActivity activity = controller.get();

        // The copy is named after the fileName argument and lives in the cache directory.
        File copy = new File(activity.getCacheDir(), "visit.pdf");
        assertEquals(PDF, new String(Files.readAllBytes(copy.toPath()), "ISO-8859-1"));
        assertEquals("Report", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        // The MuPDF reader is expected to be the first child of pdf_layout.
        MuPDFReaderView reader = (MuPDFReaderView) ((LinearLayout) activity.findViewById(R.id.pdf_layout)).getChildAt(0);
        assertEquals(2, reader.getAdapter().getCount());
        assertTrue(activity.findViewById(R.id.share_pdf_button).isEnabled());

        // Runs the full teardown that Android would run. The copy must be gone once destroy has
        // finished.
        controller.pause().stop().destroy();
        assertFalse(copy.exists());
    }

    @Test
    public void withoutNameAndSubjectSharesPreviewPdfUnderTheTitle() throws Exception {
        // With a null name and a null subject, the share uses preview.pdf and the title "Report".
        PDFActivity activity = openPDF(null, null, source(PDF).getPath()).get();
        // Registers an activity that accepts ACTION_SEND for application/pdf, so the share has a
        // target to resolve.
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/pdf");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mail, filter);

        activity.findViewById(R.id.share_pdf_button).performClick();

        // The share is wrapped in a chooser, and the real send intent is carried in EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/pdf", share.getType());
        assertEquals("Report", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The stream is a content URI under the app's package authority that points at
        // cache/preview.pdf, and that file must exist.
        assertEquals(Uri.parse("content://com.dallevan.decom.fp/cache/preview.pdf"), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(new File(activity.getCacheDir(), "preview.pdf").exists());
    }

    @Test
    public void aMissingOrBrokenFileEndsInTheErrorPopup() throws Exception {
        // A path that does not exist must open the popup, whose subtitle names the path, and must
        // leave the share button disabled.
        PDFActivity missing = openPDF("a.pdf", "A", "/no/such/report.pdf").get();
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals("PREVIEW ERROR", ((TextView) error.findViewById(R.id.txt_default_dialog_title)).getText().toString());
        assertTrue(((TextView) error.findViewById(R.id.txt_default_dialog_subtitle)).getText().toString().contains("/no/such/report.pdf"));
        assertFalse(missing.findViewById(R.id.share_pdf_button).isEnabled());
        // Tapping the popup's OK button finishes the viewer.
        error.findViewById(R.id.btn_default_ok_dialog).performClick();
        assertTrue(missing.isFinishing());

        // Overwrites report.pdf with text that is not a PDF. getLatestDialog then returns this
        // second popup.
        PDFActivity broken = openPDF("b.pdf", "B", source("not a pdf").getPath()).get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(broken.findViewById(R.id.share_pdf_button).isEnabled());
    }
}
