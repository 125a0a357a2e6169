/*
 * Changes the user's password in two chained steps once three input checks pass. The update button
 * first validates the current, new and confirm fields in that order and stops at the first
 * failure. It then starts request id 0 with passwordCallbacks, which signs in again through
 * ProfileLoginLoader with the profile's email and the current password. Only when that returns a
 * valid profile is id 0 started again with the activity's own callbacks, which build a
 * PasswordUpdateLoader with the new password. On success the screen closes with RESULT_OK, which
 * ProfileUpdateActivity turns into a success message.
 */
package dk.jaldedex.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import dk.jaldedex.common.data.PasswordUpdateLoader;
import dk.jaldedex.common.data.Profile;
import dk.jaldedex.common.data.ProfileLoginLoader;
import dk.jaldedex.common.objects.BLEditText;
import dk.jaldedex.common.objects.ImeFocusListener;
import dk.jaldedex.common.util.AnalyticsLogger;
import dk.jaldedex.resources.R;

public class ProfileUpdatePasswordActivity extends ProfileBaseActivity implements LoaderManager.LoaderCallbacks<Profile> {

    /*
     *  Private variables
     */
    private static String logTag = "ProfileUpdatePasswordActivity";
    private PasswordFormViews formViews;
    private Profile profile;

    @CallSuper
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbar(R.layout.profile_update_password_activity);

        setTitleFromResource(R.string.profile_change_password_title);

        // The caller may pass the profile; without it, the stored one is used, and its email is
        // needed for the sign-in step.
        profile = getIntent().getParcelableExtra("dk.jaldedex.profile");
        if (profile == null) {
            profile = Profile.loadProfile();
        }

        formViews = new PasswordFormViews(findViewById(R.id.content));

        formViews.updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current password is only checked for a length of at least 6 here; whether it
                // is correct is settled by the sign-in step.
                if (formViews.currentPasswordField.length() < 6) {
                    showValidationError(R.string.profile_validation_error_password, formViews.currentPasswordField, "profile_validation_error_password");
                    return;
                }

                // Needs at least one lowercase letter, one uppercase letter and one digit, ASCII
                // letters and digits only, and at least 6 characters. "Abc123" passes, "abc123"
                // fails for lack of an uppercase letter, and "Abc12!" fails because of the "!".
                if (!formViews.newPasswordField.getText().toString().matches("^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)[a-zA-Z\\d]{6,}$")) {
                    showValidationError(R.string.profile_validation_error_password_create, formViews.newPasswordField, "profile_validation_error_password_create");
                    return;
                }

                if (!formViews.confirmPasswordField.getText().toString().equals(formViews.newPasswordField.getText().toString())) {
                    showValidationError(R.string.profile_validation_error_password_confirm, formViews.confirmPasswordField, "profile_validation_error_password_confirm");
                    return;
                }

                // Starts the first step with passwordCallbacks and not with this, so the sign-in
                // check runs before any password update.
                LoaderManager.getInstance(ProfileUpdatePasswordActivity.this).restartLoader(0, null, passwordCallbacks);
                AnalyticsLogger.logSelectItem("profile_update_password", "profile_update_password", "Change Password");
            }
        });
    }

    /*
     * API loaders started by activity
     */
    private LoaderManager.LoaderCallbacks<Profile> passwordCallbacks = new LoaderManager.LoaderCallbacks<Profile>() {
        @NonNull
        @Override
        public Loader<Profile> onCreateLoader(int i, Bundle args) {
            showProgress("");
            return new ProfileLoginLoader(ProfileUpdatePasswordActivity.this, profile.email,
                    formViews.currentPasswordField.getText().toString());
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Profile> loader, Profile profile) {
            // A valid sign-in starts the second step under the same id 0, now with the activity as
            // callbacks; a failed one shows a sign-in error and no update happens. The progress
            // dialog is hidden in both cases.
            if (profile != null && profile.isValid()) {
                LoaderManager.getInstance(ProfileUpdatePasswordActivity.this).restartLoader(0, null, ProfileUpdatePasswordActivity.this);
            } else {
                showDialog(getString(R.string.profile_change_password_login_error_title),
                        getString(R.string.profile_change_password_login_error_message),
                        "profile_change_password_login_error");
            }

            dismissProgress(0);
        }

        @Override
        public void onLoaderReset(Loader<Profile> loader) {
        }
    };

    @NonNull
    @Override
    public Loader<Profile> onCreateLoader(int i, Bundle args) {
        showProgress("");
        // Reads the new password when the loader is created, which is after validation has passed.
        return new PasswordUpdateLoader(this, profile, formViews.newPasswordField.getText().toString());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Profile> loader, Profile profile) {
        // The result intent is empty; the caller only checks the request code and RESULT_OK.
        if (profile != null && profile.isValid()) {
            AnalyticsLogger.logAlert("toast", "profile_change_password_success", "profile_change_password_success");

            setResult(RESULT_OK, new Intent());
            onBackPressed();
        } else {
            showDialog(getString(R.string.profile_update_error_title),
                    getString(R.string.profile_update_error_message), "profile_update_error");
        }

        dismissProgress(250);
    }

    @Override
    public void onLoaderReset(Loader<Profile> loader) {
    }

    /*
     * Views for change password form
     */
    final class PasswordFormViews {
        BLEditText currentPasswordField;
        BLEditText newPasswordField;
        BLEditText confirmPasswordField;
        Button updateButton;

        public PasswordFormViews(View parentView) {
            // Each field gets its own ImeFocusListener as its dismiss listener.
            currentPasswordField = (BLEditText) findViewById(R.id.profile_current_password);
            newPasswordField = (BLEditText) parentView.findViewById(R.id.profile_new_password);
            confirmPasswordField = (BLEditText) parentView.findViewById(R.id.profile_confirm_new_password);
            updateButton = (Button) parentView.findViewById(R.id.profile_update_password_button);

            currentPasswordField.setOnEditTextDismissListener(new ImeFocusListener());
            newPasswordField.setOnEditTextDismissListener(new ImeFocusListener());
            confirmPasswordField.setOnEditTextDismissListener(new ImeFocusListener());
        }
    }
}
