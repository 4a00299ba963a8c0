/*
 * Builds a whole dialog in code: a title, a scrolling message, an optional cancel button and a
 * confirm button, coloured from the light flag and laid out in either direction. Every way of
 * closing reaches the dismiss listener, so deliver is the single exit, and its answered flag makes
 * the first value win. Callers construct the dialog and call show; they may call updateSize again
 * when the screen changes.
 */
package com.alsaza.studio;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The app's own dialog for the page's alert, confirm and leave prompts, in the app's colours.
 * The answer is given exactly once: true for confirm, false for every other way it closes.
 */
public final class StudioPrompt extends Dialog {
    private final ValueCallback<Boolean> answer;
    /**
     * Set by the first deliver. Later calls, such as the dismiss that follows a confirm, are
     * ignored.
     */
    private boolean answered;

    public StudioPrompt(Context context, boolean light, boolean rtl, String title, String message,
            String confirm, String cancel, boolean leaving, ValueCallback<Boolean> answer) {
        super(context);
        this.answer = answer;
        // Must come before setContentView, because Android refuses window features once content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int background = light ? Color.rgb(242, 247, 243) : Color.rgb(16, 27, 36);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(24), dp(24), dp(24), dp(16));
        content.setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);

        TextView heading = new TextView(context);
        heading.setText(title);
        heading.setTextSize(20);
        heading.setTextColor(light ? Color.rgb(32, 56, 44) : Color.WHITE);
        content.addView(heading);

        // A long message scrolls, so the buttons stay on screen.
        TextView body = new TextView(context);
        body.setText(message);
        body.setTextSize(15);
        body.setTextColor(light ? Color.rgb(82, 104, 90) : Color.rgb(180, 196, 207));
        body.setPadding(0, dp(12), 0, dp(20));
        ScrollView scroll = new ScrollView(context);
        scroll.addView(body);
        // A height of 0 with weight 1 gives the scroll view whatever space the title and buttons
        // leave.
        content.addView(scroll, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        int accent = light ? Color.rgb(40, 100, 67) : Color.rgb(189, 255, 105);
        int accentText = light ? Color.WHITE : Color.rgb(16, 27, 36);
        // A null cancel text leaves only the confirm button, as for an alert.
        if (cancel != null) {
            Button no = new Button(context);
            no.setText(cancel);
            no.setTextColor(accent);
            // Tinted with the dialog background, so the cancel button reads as plain text.
            no.setBackgroundTintList(ColorStateList.valueOf(background));
            no.setOnClickListener(view -> dismiss());
            buttons.addView(no);
        }
        // Leaving the page takes a warning red, so it stands apart from staying.
        Button yes = new Button(context);
        yes.setText(confirm);
        yes.setTextColor(leaving ? Color.WHITE : accentText);
        yes.setBackgroundTintList(ColorStateList.valueOf(leaving ? Color.rgb(179, 38, 30) : accent));
        yes.setOnClickListener(view -> {
            // True is delivered before dismiss, so the listener's false arrives second and is
            // dropped.
            deliver(true);
            dismiss();
        });
        buttons.addView(yes);
        content.addView(buttons);

        setContentView(content);
        getWindow().setBackgroundDrawable(new ColorDrawable(background));
        setCanceledOnTouchOutside(true);
        // The cancel button, the back key and an outside touch all end here and answer false.
        setOnDismissListener(dialog -> deliver(false));
    }

    @Override
    public void show() {
        super.show();
        // Sizing runs after super.show, so it applies to the window now showing. At density 1 on a
        // 320 dp screen this gives 320 - 48 = 272 px; on an 800 dp screen it stops at 420.
        updateSize();
    }

    /** As wide as the screen less 24 dp on each side, and at most 420 dp. */
    public void updateSize() {
        int width = getContext().getResources().getDisplayMetrics().widthPixels - 2 * dp(24);
        getWindow().setLayout(Math.min(width, dp(420)), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void deliver(boolean value) {
        if (answered) return;
        answered = true;
        answer.onReceiveValue(value);
    }

    private int dp(int value) {
        // Density 2, for example, turns 24 into 48 pixels, and rounding takes fractional densities
        // to the nearest pixel.
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }
}
