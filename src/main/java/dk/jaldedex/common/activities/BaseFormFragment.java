package dk.jaldedex.common.activities;

import android.app.AlertDialog;
import android.widget.EditText;

import dk.jaldedex.common.util.StringUtils;
import dk.jaldedex.resources.R;

public class BaseFormFragment extends ContentFragment {

  /**
   * Validate that the input parameter has to be like a valid
   * email format. Otherwise it is an invalid email.
   */
  protected static boolean isValidEmail(String target){

    if(target.matches("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")){
      return true;
    }
    return false;
  }

  /**
   * Show an alert with an error message.
   *
   * Logs an 'input error' event with the field name and the
   * error message.
   *
   * @param titleRestId Title to show on the Dialog
   * @param editText the input field that has an error
   */
  protected final void showValidationError(int titleRestId, EditText editText, String fieldName){
    editText.setError(getString(R.string.profile_validation_error_title));
    editText.requestFocus();

    AlertDialog.Builder alert = new AlertDialog.Builder((BaseActivity) getActivity(),
        R.style.AlertDialogStyle);
    alert.setMessage(R.string.profile_validation_error_title)
        .setTitle(titleRestId)
        .setPositiveButton(
            getContext().getResources().getString(R.string.app_ok),
            null);
    alert.show();

    if (!StringUtils.isEmpty(fieldName)) {
      BaseActivity.logErrorEvent(
          "input_error_dialog",
          fieldName,
          getString(R.string.profile_validation_error_title));
    }
  }
}
