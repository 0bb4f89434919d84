/*
 * Builds a rounded white box inside a title-less Dialog, with a SpinView above an optional
 * message. Callers adjust it through setters that return this and end with show. The box's
 * background is one GradientDrawable kept as a field, so the colour and border setters change the
 * drawn box in place. Sizes given in dp are converted with the display density read once at
 * construction.
 */
package quanero.apps.weddingcardmaker.image_down_loading;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import quanero.apps.weddingcardmaker.SpinView;

/** A small modal dialog with a spinner and a message, built with chained setters. */
public class ProgressDialog {

    /**
     * The only style; setStyle shows the spinner for it and hides it for null.
     */
    public enum ProgressStyle {
        SPIN_INDETERMINATE
    }

    private final Dialog dialog;
    private final LinearLayout box;
    private final SpinView spinner;
    private final TextView message;
    private final GradientDrawable background = new GradientDrawable();
    private final float density;

    /**
     * Private, so instances come only from create.
     */
    private ProgressDialog(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        dialog = new Dialog(context);
        // The window feature is requested before setContentView, as the platform requires.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        // 16 dp of padding; at density 2.0 that is 32 px.
        int pad = (int) (16 * density);
        box.setPadding(pad, pad, pad, pad);
        background.setColor(Color.WHITE);
        background.setCornerRadius(8 * density);
        box.setBackground(background);
        spinner = new SpinView(context);
        box.addView(spinner);
        message = new TextView(context);
        message.setGravity(Gravity.CENTER);
        message.setVisibility(View.GONE);
        box.addView(message);
        dialog.setContentView(box);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background leaves only the rounded box visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public static ProgressDialog create(Context context) {
        return new ProgressDialog(context);
    }

    public ProgressDialog setStyle(ProgressStyle style) {
        spinner.setVisibility(style == ProgressStyle.SPIN_INDETERMINATE ? View.VISIBLE : View.GONE);
        return this;
    }

    public ProgressDialog setBackgroundColor(int color) {
        background.setColor(color);
        return this;
    }

    public ProgressDialog setDimAmount(float amount) {
        Window window = dialog.getWindow();
        if (window != null) {
            window.setDimAmount(amount);
        }
        return this;
    }

    /** Width in dp of the box's outline (drawn in the message colour, gray until a message is set). */
    public ProgressDialog setBorderWidth(float widthDp) {
        // The stroke colour is read once, at this call. Call setMessage first if the border should
        // match the message colour, because a later setMessage does not recolour it. A width of
        // 1.5 dp at density 2.0 gives (int) 3.0, which is 3 px.
        background.setStroke((int) (widthDp * density), message.getCurrentTextColor());
        return this;
    }

    public ProgressDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        // Back-press and outside-touch cancelling are switched on or off together.
        dialog.setCanceledOnTouchOutside(cancelable);
        return this;
    }

    public ProgressDialog setMessage(String text, int color) {
        message.setText(text);
        message.setTextColor(color);
        // A null or empty text hides the message row, leaving only the spinner.
        message.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        return this;
    }

    public ProgressDialog setMaxLines(int lines) {
        message.setMaxLines(lines);
        return this;
    }

    public ProgressDialog show() {
        // Guarded, so repeated show or dismiss calls do nothing extra.
        if (!dialog.isShowing()) {
            dialog.show();
        }
        return this;
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
