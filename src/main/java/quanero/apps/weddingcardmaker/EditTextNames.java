package quanero.apps.weddingcardmaker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An edit field that reports the back key pressed while the soft keyboard is up, so the screen
 * can drop the focus (first press) or close its dialog (later presses).
 */
public class EditTextNames extends AppCompatEditText {

    public interface EditTextNameListener {
        void onKeyboardDismissed(boolean closeKeyboard);
    }

    private EditTextNameListener listener;

    public EditTextNames(Context context) {
        super(context);
    }

    public EditTextNames(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextNames(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setKeyEvent(EditTextNameListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && listener != null) {
            listener.onKeyboardDismissed(true);
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
