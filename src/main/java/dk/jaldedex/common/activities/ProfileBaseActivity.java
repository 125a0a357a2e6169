/*
 * Base for the profile screens, adding one helper that reports a form field that failed
 * validation.
 */
package dk.jaldedex.common.activities;

import android.widget.EditText;

import dk.jaldedex.resources.R;

public class ProfileBaseActivity extends DrawerActivity {

  /**
   * Marks the field with the generic validation title as its error and moves focus to it, then
   * shows a message with that title and the specific text, passing actionName through to
   * showMessage.
   */
  protected final void showValidationError(int messageId, EditText editText, String actionName) {
    editText.setError(getString(R.string.profile_validation_error_title));
    editText.requestFocus();
    showDialog(getString(R.string.profile_validation_error_title), getString(messageId), actionName);
  }

}
