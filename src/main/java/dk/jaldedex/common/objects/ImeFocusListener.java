/*
 * Handles keyboard actions for text fields, either moving focus to an optional next view or
 * dropping focus, and hides the soft keyboard when Done is pressed.
 */
package dk.jaldedex.common.objects;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

public final class ImeFocusListener implements TextView.OnEditorActionListener, ImeBackListener {
	
	private View nextView;
	
	public ImeFocusListener(View nextView) {
		this.nextView = nextView;
	}
	
	public ImeFocusListener() {}
	
	/**
	 * Done is always consumed: the keyboard is hidden, then focus moves to nextView or is cleared.
	 * Next is consumed only when nextView is set. Otherwise false lets the platform handle it, as
	 * it does for every other action.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
        	InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        	
	        if (nextView != null)
	        	nextView.requestFocus();
	        else
	        	v.clearFocus();
	        
            return true;
        } else if (actionId == EditorInfo.IME_ACTION_NEXT) {
	        if (nextView != null) {
	        	nextView.requestFocus();
	        	return true;
	        }	        
        }
        
        return false;
	}

	/**
	 * Back clears focus without moving it to nextView.
	 */
	@Override
	public void onImeBack(BLEditText ctrl) {
		ctrl.clearFocus();
	}
}
