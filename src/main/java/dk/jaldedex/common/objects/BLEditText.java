/*
 * EditText that reports the back key to a listener before the soft keyboard handles it.
 * setOnEditTextDismissListener registers one ImeFocusListener both for the back key and for editor
 * actions, while setOnEditTextImeBackListener sets only the back handler.
 */
package dk.jaldedex.common.objects;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class BLEditText extends AppCompatEditText {

    private ImeBackListener imeBackListener;

    public BLEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BLEditText(Context context) {
        super(context);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Fires only on key release, so one press calls the listener once rather than on both down
        // and up.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (imeBackListener != null) imeBackListener.onImeBack(this);
            }
        }
        // The event is then passed on through dispatchKeyEvent, whose result becomes this method's
        // result.
        return super.dispatchKeyEvent(event);
    }

    /**
     * ImeFocusListener implements both interfaces, so one object serves as back listener and
     * editor action listener.
     */
    public void setOnEditTextDismissListener(ImeFocusListener listener) {
        imeBackListener = listener;
        setOnEditorActionListener(listener);
    }

    public void setOnEditTextImeBackListener(ImeBackListener listener) {
        imeBackListener = listener;
    }

    public BLEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
