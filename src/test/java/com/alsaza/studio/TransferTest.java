/*
 * Drives the file bridge end to end. Each test builds a JSON bridge message, hands it to the
 * activity, waits for the file worker, and inspects the intent the activity started or the toast
 * it showed. Save goes through a document picker with a staged copy under the cache's
 * shared-exports folder, share goes through a chooser, and refused requests start nothing. The
 * last two tests cover studio downloads handed back to the page and the ExportPolicy rules called
 * directly.
 */
package com.alsaza.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    /**
     * A base64 data URL whose payload decodes to hello, the form that the save and share commands
     * accept.
     */
    private static final String HELLO = "data:text/plain;base64,"
        + Base64.getEncoder().encodeToString("hello".getBytes(StandardCharsets.UTF_8));

    private static String message(String command, int files, String data, String text) {
        // Every file carries the name ../notes:1.txt, which the picker is expected to offer as
        // notes_1.txt, with the folder part dropped and the colon replaced.
        String file = "{\"name\":\"../notes:1.txt\",\"data\":\"" + data + "\"}";
        // Joins the values in without escaping, so command, data and text must not contain quotes;
        // files gives the number of copies of the same file.
        return "{\"id\":\"1\",\"command\":\"" + command + "\",\"files\":["
            + String.join(",", Collections.nCopies(files, file)) + "],\"text\":\"" + text + "\"}";
    }

    /** Sends a bridge message, lets the file worker finish, and returns what the app started. */
    private static Intent started(MainActivity activity, String message) throws Exception {
        Studio.receive(activity, message);
        Studio.settle(activity);
        // Gives null when nothing was started, which the refusal test relies on.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void saveWritesThePickedDocumentAndCleansUp() throws Exception {
        MainActivity activity = Studio.start();
        Intent picker = started(activity, message("save", 1, HELLO, ""));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("notes_1.txt", picker.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("text/plain", picker.getType());
        File folder = new File(activity.getCacheDir(), "shared-exports");
        // Until the picker answers, the data sits as one staged file in the cache folder.
        assertEquals(1, folder.list().length);

        Uri document = Uri.parse("content://documents/notes");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(document, written);
        // Answering the picker with a document Uri has the app write the staged bytes there, toast
        // saved, and empty the folder.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        Studio.settle(activity);
        assertEquals("hello", written.toString("UTF-8"));
        assertEquals(activity.text("saved"), ShadowToast.getTextOfLatestToast());
        assertEquals(0, folder.list().length);

        picker = started(activity, message("save", 1, HELLO, ""));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        // A cancelled picker must not block the next save, which opens a picker again.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started(activity, message("save", 1, HELLO, "")).getAction());
    }

    @Test
    public void shareOffersFilesThroughTheProviderAndText() throws Exception {
        MainActivity activity = Studio.start();
        Intent chooser = started(activity, message("share", 2, HELLO, "look"));
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(2, streams.size());
        // Both files are offered as content Uris under the exports provider authority, and the
        // send intent grants read permission.
        for (Uri stream : streams) assertTrue(stream.toString().startsWith("content://com.alsaza.studio.exports/"));
        assertEquals("look", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // With no files and some text, share falls back to a plain-text ACTION_SEND.
        send = started(activity, message("share", 0, "", "just text")).getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("just text", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refusedTransfersFailAndOldExportsAreSwept() throws Exception {
        MainActivity activity = Studio.start();
        // These are, in turn, eleven files to share, two files to save, a data URL that is not
        // base64, and a share with neither files nor text; each starts nothing and toasts failed.
        for (String refused : new String[]{message("share", 11, HELLO, ""), message("save", 2, HELLO, ""),
                message("save", 1, "data:text/plain,hello", ""), message("share", 0, "", "")}) {
            ShadowToast.reset();
            assertNull(refused, started(activity, refused));
            assertEquals(refused, activity.text("failed"), ShadowToast.getTextOfLatestToast());
        }

        File old = new File(activity.getCacheDir(), "shared-exports/old");
        assertTrue(old.mkdirs() && new File(old, "a.txt").createNewFile());
        // Backdates the folder by 90,000,000 ms, which is 25 hours, and the next save is expected
        // to sweep it away.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 90_000_000L));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started(activity, message("save", 1, HELLO, "")).getAction());
        assertFalse(old.exists());
        // The picker from the save just above was never answered, and a second save started
        // meanwhile starts nothing.
        assertNull(started(activity, message("save", 1, HELLO, "")));
    }

    @Test
    public void studioDownloadsGoBackToThePage() throws Exception {
        WebView web = Studio.web(Studio.start());
        shadowOf(web).getDownloadListener().onDownloadStart("https://studio.example/files/report.pdf",
            "agent", "attachment; filename=\"report.pdf\"", "application/pdf", 5);
        // A download on the studio host is handed to the page as a Code369App.download call
        // carrying the URL and the name taken from the Content-Disposition header.
        String script = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(script, script.endsWith("Code369App.download("
            + JSONObject.quote("https://studio.example/files/report.pdf") + ",\"report.pdf\")"));
        shadowOf(web).getDownloadListener().onDownloadStart("https://other.test/report.pdf",
            "agent", null, "application/pdf", 5);
        // A download on another host evaluates no new script, so the last evaluated script is
        // unchanged.
        assertEquals(script, shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void exportRules() {
        // The media type is lower-cased and parameters such as charset are dropped; anything that
        // is not a base64 data URL with a type/subtype pair gives null.
        assertEquals("image/png", ExportPolicy.mimeFromDataURL("data:Image/PNG;base64,iVBOR"));
        assertEquals("text/plain", ExportPolicy.mimeFromDataURL("data:text/plain;charset=utf-8;base64,aGk="));
        for (String bad : new String[]{null, "https://studio.example/a.png", "data:text/plain;base64",
                "data:text/plain,aGk=", "data:text/plain;base64x,aGk=", "data:;base64,aGk=", "data:text;base64,aGk=",
                "data:text/;base64,aGk=", "data:/plain;base64,aGk=", "data:a/b/c;base64,aGk=", "data:te xt/plain;base64,aGk="}) {
            assertNull(bad, ExportPolicy.mimeFromDataURL(bad));
        }
        // Only the part after the last slash or backslash is kept. The listed characters and the
        // newline each become an underscore, surrounding spaces and leading dots are stripped, an
        // empty result becomes export, and names are cut to 100 characters.
        assertEquals("report.pdf", ExportPolicy.safeFilename("C:\\Users\\me/report.pdf"));
        assertEquals("a_b_c_d_e_f_g_h_i", ExportPolicy.safeFilename("a:b*c?d\"e<f>g|h\ni"));
        assertEquals("hidden", ExportPolicy.safeFilename("  ..hidden "));
        assertEquals("export", ExportPolicy.safeFilename("folder/..."));
        assertEquals("export", ExportPolicy.safeFilename(""));
        assertEquals(100, ExportPolicy.safeFilename("x".repeat(150)).length());
    }
}
