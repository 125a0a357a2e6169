/*
 * Lets a user log in to a profile with email and password, or request a password reset. The login
 * button checks the fields and restarts loader 0, whose ProfileLoginLoader is built from the
 * current field text in onCreateLoader. onLoadFinished then either saves an opted-in profile and
 * hands it back to the activity as its result, offers to resend the confirmation mail through
 * OkClickListener and ResendClickListener, or shows an error. The reset button opens an
 * EditTextDialogFragment whose callbacks, setTitleAndSubtitle and onEditCancelled, handle the
 * typed address. Both network requests run in inner AsyncTasks against URLs from Firebase Remote
 * Config and report only success or failure back to the UI.
 */
package dk.jaldedex.common.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import dk.jaldedex.common.data.Profile;
import dk.jaldedex.common.data.ProfileLoginLoader;
import dk.jaldedex.common.objects.BLEditText;
import dk.jaldedex.common.objects.ImeFocusListener;
import dk.jaldedex.common.util.DisplayUtils;
import dk.jaldedex.resources.R;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Fragment for presenting profile login dialog
 */
public final class ProfileLoginFragment extends BaseFormFragment implements LoaderManager.LoaderCallbacks, EditTextDialogFragment.EditTextListener {
	private static String TAG = "ProfileLoginFragment";
	/**
	 * Holds the looked-up form views and stays null until onCreateView, so onCreateLoader and the
	 * click handlers rely on the view having been created first.
	 */
	FormViews views = null;


	/* Create fragment with data to display */
	static ProfileLoginFragment newInstance() {
		// No arguments are needed; the empty bundle only makes getArguments return a non-null
		// value.
		ProfileLoginFragment fragment = new ProfileLoginFragment();
		Bundle info = new Bundle();
		fragment.setArguments(info);
		return fragment;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View         result = inflater.inflate(R.layout.profile_login_fragment, parent, false);
		views = new FormViews(result);

		views.loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Logs the tap with the button's visible label before validation, so rejected
				// attempts are logged too.
				BaseActivity.stopEvent("profile_login", "profile_login", ((Button) view).getText().toString());

				// Validate email and password before attempting login
				String email = views.emailField.getText().toString();
				String password = views.passwordField.getText().toString();
				if (isValidEmail(email) == false) {
					// Email is checked first, so when both fields are bad only the email error is
					// shown.
					showValidationError(R.string.profile_validation_error_email, views.emailField, "profile_validation_error_email");
				} else if (password.length() < 6) {
					// Passwords shorter than six characters are rejected before any request:
					// "abc12" (5 characters) fails here, while "abc123" passes.
					showValidationError(R.string.profile_validation_error_password, views.passwordField, "profile_validation_error_password");
				} else {
					// restartLoader discards any earlier loader with id 0, so each valid tap calls
					// onCreateLoader again and logs in with the text now in the fields rather than
					// reusing an old result.
					LoaderManager.getInstance((BaseActivity) getActivity()).restartLoader(0, null, ProfileLoginFragment.this);
				}
			}
		});

		views.resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the address prompt with an empty initial value; this fragment is the
				// listener, so Send ends in setTitleAndSubtitle and Cancel ends in
				// onEditCancelled.
				EditTextDialogFragment.show(((BaseActivity) getActivity()).getSupportFragmentManager(),
						getString(R.string.profile_reset_password_title),
						getString(R.string.profile_reset_password_message),
						getString(R.string.profile_enter_email_label), "", null, null, ProfileLoginFragment.this);
			}
		});

		return result;
	}


	@Override
	public Loader<Profile> onCreateLoader(int id, Bundle args) {
		((BaseActivity) getActivity()).showProgress("");
		// Field text is captured when the loader is created, so later edits do not change this
		// request; the progress shown above is dismissed at the end of onLoadFinished on every
		// outcome.
		return new ProfileLoginLoader((BaseActivity) getActivity(), views.emailField.getText().toString(), views.passwordField.getText().toString());
	}


	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// A null result, or one failing isValid, falls through to the generic login error dialog.
		Profile profile = (Profile) data;
		if (profile != null && profile.isValid()) {
			// Only a profile with mail opt-in set is stored and returned; otherwise a dialog
			// offers to resend the confirmation mail.
			if (profile.mailOptIn) {
				Profile.saveProfile(profile);
				BaseActivity.logEmailEvent();
				BaseActivity.logErrorEvent("toast", "profile_login_successful", getString(R.string.profile_login_successful));

				// setResult has to run before the activity closes, because the result is delivered
				// when it finishes; the caller reads the profile from the dk.jaldedex.profile
				// extra.
				Intent returnIntent = new Intent();
				returnIntent.putExtra("dk.jaldedex.profile", profile);
				((BaseActivity) getActivity()).setResult(Activity.RESULT_OK, returnIntent);

				/* Close activity right here */
				((BaseActivity) getActivity()).onBackPressed();
			} else {
				/* Ask to resend OptIn mail for registration */
				AlertDialog.Builder builder = new AlertDialog.Builder((BaseActivity) getActivity(), R.style.AlertDialogStyle);

				// OK only logs through OkClickListener, while the resend button starts
				// ResendMailTask with this profile's record id through ResendClickListener.
				builder.setTitle(getContext().getResources().getString(R.string.profile_mail_validation_error_title)).
						setMessage(getContext().getResources().getString(R.string.profile_mail_validation_error_message)).
						setPositiveButton(getContext().getResources().getString(R.string.app_ok), new OkClickListener(this)).
						setNegativeButton(getContext().getResources().getString(R.string.profile_mail_resend_action), new ResendClickListener(this, profile));

				builder.show();
			}
		} else {
			/* Show an error dialog */
			((BaseActivity) getActivity()).showDialog(getString(R.string.profile_login_error_title), getString(R.string.profile_login_error_message), "profile_login_error");
		}

		((BaseActivity) getActivity()).dismissProgress(250);
	}


	/**
	 * Nothing from the loader's data is kept, so there is nothing to release on reset.
	 */
	@Override
	public void onLoaderReset(Loader loader) {
	}


	/**
	 * Send callback of the reset dialog: it receives the typed address, logs the choice, and then
	 * either reports an invalid address or starts ResetPasswordTask.
	 */
	@Override
	public void setTitleAndSubtitle(String emailAddress, String tag) {

		BaseActivity.stopEvent("profile_forgot_pw", "profile_forgot_pw_send", getString(R.string.app_send));

		if (!isValidEmail(emailAddress)) {
			((BaseActivity) getActivity()).showDialog(getString(R.string.profile_validation_error_title), getString(R.string.profile_validation_error_email), "profile_validation_error");
		} else {
			/* Kick off password reset in the background */
			new ResetPasswordTask().execute(new String[]{emailAddress});
		}

	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}


	@Override
	public void onEditCancelled() {

		// Cancelling the reset dialog only logs the event; no request is sent.
		BaseActivity.stopEvent("profile_forgot_pw", "profile_forgot_pw_cancel", getString(R.string.app_cancel));
	}







	/**
	 * Non-static inner task, so its callbacks can use the fragment's isAdded, getString and
	 * getActivity. Only success is reported, so a failed resend shows nothing.
	 */
	final class ResendMailTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {
			// params is the String[] handed to execute, passed on as the varargs array itself, so
			// the cast holds; params[0] is the profile's record id.
			return sendRegistrationMail((String[]) params);
		}


		@Override
		protected void onPostExecute(Object result) {
			if (!isAdded()) return; // the screen was left while the request ran
			// Never null, because sendRegistrationMail returns false on any exception.
			if ((Boolean) result) {
				((BaseActivity) getActivity()).showDialog(getString(R.string.profile_mail_resend_title), getString(R.string.profile_mail_resend_message), "profile_mail_resend");
			}
		}


		/**
		 * Returns true only when the XML update is posted and answered with HTTP 200; any
		 * exception, including a missing params[0] or a network failure, yields false.
		 */
		private Boolean sendRegistrationMail(String... params) {
			try {
				final String baseUrl  = FirebaseRemoteConfig.getInstance().getString("UL_REG_DATA_URL");
				final String infoMail = "true";
				final String record   = params[0];
				final String apiKey   = "YOUR_API_TOKEN";
				final String eventId  = "YOUR_EVENT_ID";

				// Build XML string with registry data
				String registrationString = "<xml>";
				registrationString += wrapTag("eventid", eventId);
				registrationString += wrapTag("apitoken", apiKey);
				registrationString += wrapTag("type", "entry");
				registrationString += wrapTag("method", "update");
				registrationString += wrapTag("reply", "IdentityID");
				// The record element carries the recordid, a data block with EMailRequest set to
				// "true", and a checksum over that value.
				registrationString += "<records><record>";
				registrationString += wrapTag("recordid", record);
				registrationString += "<data>";
				registrationString += wrapTag("EMailRequest", infoMail);
				registrationString += "</data>";
				// The checksum is the md5 of the EMailRequest value followed by the md5 of a fixed
				// secret, so it signs the same "true" that is written into the data block.
				registrationString += wrapTag("checksum", DisplayUtils.md5(String.format("%s%s", infoMail, DisplayUtils.md5("YOUR_REGISTRATION_SECRET"))));
				registrationString += "</record></records></xml>";

				// Send HTTP request
				HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl).openConnection();
				// HttpURLConnection timeouts are in milliseconds: 10 s to read and 15 s to
				// connect.
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(15000);
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				// Output has to be enabled before getOutputStream, which the body write below
				// needs.
				conn.setDoOutput(true);
				conn.setUseCaches(true);

				// Write payload to stream
				OutputStream     os     = new BufferedOutputStream(conn.getOutputStream());
				// The XML goes out as UTF-8 bytes through the buffered stream.
				BufferedWriter   writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

				writer.write(registrationString);
				// Flushing and closing push the whole body out before the response code is read.
				writer.flush();
				writer.close();
				os.close();

				// Connect to endpoint
				conn.connect();
				conn.connect();

				// Check return code
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					// Only 200 counts as success; any other status, including other 2xx codes,
					// gives false.
					return false;
				}

			} catch (Exception e) {
				// Failures are only printed, and the caller sees false.
				e.printStackTrace();
				return false;
			}

			return true;
		}


		/*
		* Return single XML tag if value is non-null, otherwise empty string
		* */

		private String wrapTag(String tagName, String tagValue) {
			// Example: wrapTag("reply", "IdentityID") returns <reply>IdentityID</reply>.
			return (tagValue != null  ?  String.format("<%s>%s</%s>", tagName, tagValue, tagName)  :  "");
		}

	}





	/**
	 * Task sending a password reset GET request for the given email address.
	 */
	final class ResetPasswordTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {
			// params[0] here is the email address typed into the reset dialog, passed as the
			// String[] given to execute.
			return requestPasswordReset((String[]) params);
		}


		@Override
		protected void onPostExecute(Object result) {

			if (!isAdded()) return; // the screen was left while the request ran
			BaseActivity activity;
			String title, message;
			String stopEventName;

			// Both branches only pick the title, message and event name; the single showDialog
			// call below shows whichever was chosen.
			if ((Boolean) result) {
				activity = ((BaseActivity) getActivity());
				title = getString(R.string.profile_reset_success_title);
				message = getString(R.string.profile_reset_success_message);
				stopEventName = "profile_reset_success";
			} else {
				activity = ((BaseActivity) getActivity());
				title = getString(R.string.profile_reset_error_title);
				message = getString(R.string.profile_reset_error_message);
				stopEventName = "profile_reset_error";
			}

			activity.showDialog(title, message, stopEventName);

		}


		/**
		 * Returns true only for an HTTP 200 answer to the GET; any exception or other status gives
		 * false.
		 */
		private Boolean requestPasswordReset(String... params) {
			try {
				final String baseUrl = FirebaseRemoteConfig.getInstance().getString("UL_REG_RST_URL");
				final String eventId = "YOUR_EVENT_ID";
				final String record  = params[0];

				String requestUrl = String.format("%s&language=dk&recordid=%s&recordkey=%s&email=true",
						baseUrl, URLEncoder.encode(record, "UTF-8"), DisplayUtils.md5(String.format("%s@%s%s", eventId, record, DisplayUtils.md5("YOUR_RESET_SECRET"))));

				// Send HTTP request
				HttpURLConnection conn = (HttpURLConnection) new URL(requestUrl).openConnection();
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(15000);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.setUseCaches(true);

				// Unlike the resend POST, no body is written: connect sends the GET and
				// getResponseCode below reads the answer.
				conn.connect();

				// Check return code
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return false;
				}

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			return true;
		}

	}



	/**
	 * Looks up the four form views once per inflated layout; the casts assume the layout holds
	 * these ids with these widget types.
	 */
	final class FormViews {
		BLEditText emailField;
		BLEditText passwordField;
		Button loginButton;
		Button resetButton;

		public FormViews(View parent) {
			emailField = (BLEditText) parent.findViewById(R.id.profile_email);
			passwordField = (BLEditText) parent.findViewById(R.id.profile_password);
			loginButton = (Button) parent.findViewById(R.id.profile_login_button);
			resetButton = (Button) parent.findViewById(R.id.profile_reset_button);

			emailField.setOnEditTextDismissListener(new ImeFocusListener());
			passwordField.setOnEditTextDismissListener(new ImeFocusListener());
		}
	}


}
