/*
 * Robolectric test of how page dialogs become StudioPrompts: texts in the page's language,
 * right-to-left layout, width, and how each JsResult ends. result() numbers every JsResult by its
 * place in the list. The receiver records a confirm in answers, while cancels are found afterwards
 * through the shadows, so both lists name results by that number.
 */
package com.alsaza.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PromptTest {
    private final List<JsResult> results = new ArrayList<>();
    private final List<String> answers = new ArrayList<>();

    private JsResult result() {
        // The receiver gets the JsResult itself, so indexOf recovers its number.
        JsResult result = new JsResult(done -> answers.add(results.indexOf(done) + " confirmed"));
        results.add(result);
        return result;
    }

    /** Robolectric's JsResult records a cancel instead of calling the receiver. */
    private List<String> cancelled() {
        List<String> found = new ArrayList<>();
        for (JsResult result : results) if (shadowOf(result).wasCancelled()) found.add(results.indexOf(result) + " cancelled");
        return found;
    }

    @Test
    public void pageDialogsShowAsStudioPrompts() throws Exception {
        ActivityController<MainActivity> controller = Studio.launch(null);
        MainActivity activity = controller.get();
        // The message switches the language to Hebrew before any dialog opens.
        Studio.receive(activity, "{\"id\":\"1\",\"command\":\"none\",\"language\":\"he\"}");
        WebView web = Studio.web(activity);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();

        assertTrue(chrome.onJsConfirm(web, "https://studio.example/", "Delete it?", result()));
        Dialog first = ShadowDialog.getLatestDialog();
        assertEquals(List.of("נא לאשר", "Delete it?", "ביטול", "אישור"), Studio.dialogTexts());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.LAYOUT_DIRECTION_RTL, first.<ViewGroup>findViewById(android.R.id.content)
            .getChildAt(0).getLayoutDirection());
        // The default screen is 320 dp, and 320 less 2 × 24 gives 272. After the change to 800 dp
        // the same dialog is capped at 420, so the activity resizes the prompt it already shows.
        assertEquals(272, first.getWindow().getAttributes().width);
        RuntimeEnvironment.setQualifiers("w800dp-h470dp");
        controller.configurationChange();
        assertEquals(420, first.getWindow().getAttributes().width);
        Studio.press("אישור");
        assertEquals(List.of("0 confirmed"), answers);
        assertFalse(first.isShowing());

        chrome.onJsConfirm(web, "https://studio.example/", "Again?", result());
        Dialog second = ShadowDialog.getLatestDialog();
        // Opening an alert closes the confirm that is still showing and cancels its result.
        chrome.onJsAlert(web, "https://studio.example/", "Done", result());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(second.isShowing());
        assertEquals(List.of("1 cancelled"), cancelled());
        // An alert has a title, the message and only the confirm button.
        assertEquals(List.of("הודעה", "Done", "אישור"), Studio.dialogTexts());

        // An empty beforeunload message still shows the fixed title and body.
        chrome.onJsBeforeUnload(web, "https://studio.example/", "", result());
        assertEquals(List.of("לעזוב את הדף?", "ייתכן שהשינויים שביצעת לא יישמרו.", "הישארות", "עזיבה"), Studio.dialogTexts());
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling this dialog cancels result 3, and result 2, from the alert it replaced, is
        // cancelled too.
        assertEquals(List.of("1 cancelled", "2 cancelled", "3 cancelled"), cancelled());

        ShadowDialog.reset();
        // An alert from another site is reported as handled, yet it is cancelled at once and no
        // dialog appears.
        assertTrue(chrome.onJsAlert(web, "https://other.test/", "Hi", result()));
        assertEquals(List.of("1 cancelled", "2 cancelled", "3 cancelled", "4 cancelled"), cancelled());
        assertEquals(List.of("0 confirmed"), answers);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
