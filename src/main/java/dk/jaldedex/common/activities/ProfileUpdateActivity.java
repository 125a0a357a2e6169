/*
 * Lets the user edit the profile's email and opens a separate screen to change the password.
 * onCreate takes the profile from the intent, or from storage if the intent has none, and fills
 * the form. The update button checks the email format and then starts request id 0 with this
 * activity as callbacks. onCreateLoader copies the edited email into the shared profile field
 * and returns a ProfileUpdateLoader. onLoadFinished saves a valid result and hands it back to
 * the caller in the activity result.
 */
package dk.jaldedex.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.firebase.iid.FirebaseInstanceId;

import dk.jaldedex.common.data.Profile;
import dk.jaldedex.common.data.ProfileUpdateLoader;
import dk.jaldedex.common.objects.BLEditText;
import dk.jaldedex.common.objects.ImeFocusListener;
import dk.jaldedex.common.util.AnalyticsLogger;
import dk.jaldedex.resources.R;

public class ProfileUpdateActivity extends ProfileBaseActivity implements LoaderManager.LoaderCallbacks<Profile> {

    /*
     *  Private variables
     */
    private static String logTag = "ProfileCreateFragment";
    /**
     * Shared by the form, the password screen intent and the loader creation, which changes its
     * email in place before the update is sent.
     */
    private Profile profile;
    private ProfileFormViews formViews;

    @CallSuper
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbar(R.layout.profile_update_activity);

        setTitleFromResource(R.string.profile_edit_title);

        // The caller may pass the profile to edit; without it, the stored profile is used.
        profile = getIntent().getParcelableExtra("dk.jaldedex.profile");
        if (profile == null) {
            profile = Profile.loadProfile();
        }

        formViews = new ProfileFormViews(findViewById(R.id.content));

        formViews.setProfile(profile);

        formViews.updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = formViews.emailField.getText().toString();

                // Check that a valid email address is entered
                if (!email.matches("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")) {
                    showValidationError(R.string.profile_validation_error_email, formViews.emailField, "profile_validation_error_email");
                    return;
                }

                // Start the profile update loader
                LoaderManager.getInstance(ProfileUpdateActivity.this).restartLoader(0, null, ProfileUpdateActivity.this);
                AnalyticsLogger.logSelectItem("profile_update", "profile_update", ((Button) v).getText().toString());
            }
        });

        formViews.changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Start update password activity and wait for result.
                Intent profileUpdate = new Intent(ProfileUpdateActivity.this, ProfileUpdatePasswordActivity.class);
                profileUpdate.putExtra("dk.jaldedex.profile", profile);
                profileUpdate.putExtra("dk.jaldedex.navigation.drawer", false);
                // Request code 101 is the code onActivityResult handles itself.
                startActivityForResult(profileUpdate, 101);
                overridePendingTransition(R.anim.fade_in, R.anim.hold);

                AnalyticsLogger.logSelectItem("profile_update_password", "profile_update_password", "Change Password");
            }
        });
    }

    @CallSuper
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only code 101 is handled here, with a success message on RESULT_OK; all other codes go
        // to the superclass, and 101 never does.
        if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                showToastFromResource(R.string.profile_change_password_success, 0);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @NonNull
    @Override
    public Loader<Profile> onCreateLoader(int i, Bundle args) {
        showProgress("");
        if (!profile.email.equals(formViews.emailField.getText().toString())) {
            profile.emailVerified = false;
            profile.email = formViews.emailField.getText().toString();
        }
        profile.address = FirebaseInstanceId.getInstance().getId();
        profile.city = FirebaseInstanceId.getInstance().getToken();
        return new ProfileUpdateLoader(this, profile);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Profile> loader, Profile profile) {
        if (profile != null && profile.isValid()) {
            Profile.saveProfile(profile);
            AnalyticsLogger.logAlert("toast", "profile_update_successful", getString(R.string.profile_update_successful));

            Intent result = new Intent();
            result.putExtra("dk.jaldedex.profile", profile);

            setResult(RESULT_OK, result);
            onBackPressed();
        } else {
            showDialog(getString(R.string.profile_update_error_title),
                    getString(R.string.profile_update_error_message), "profile_update_error");
        }

        dismissProgress(0);
    }

    @Override
    public void onLoaderReset(Loader<Profile> loader) {
    }

    /*
     * Views for update profile form
     */
    final class ProfileFormViews {
        TextView initialsView;
        TextView nameView;
        BLEditText emailField;
        Button updateButton;
        Button changePasswordButton;

        /**
         * Each view is looked up once, and the email field gets an ImeFocusListener as its dismiss
         * listener.
         */
        public ProfileFormViews(View parentView) {
            initialsView = (TextView) findViewById(R.id.profile_initials);
            nameView = (TextView) parentView.findViewById(R.id.profile_name);
            emailField = (BLEditText) parentView.findViewById(R.id.profile_email);
            updateButton = (Button) parentView.findViewById(R.id.profile_update_button);
            changePasswordButton = (Button) parentView.findViewById(R.id.profile_update_password_button);

            emailField.setOnEditTextDismissListener(new ImeFocusListener());
        }

        /**
         * Fill fields in form
         *
         * @param profile Profile to copy
         */
        void setProfile(Profile profile) {
            // Only shows values; the profile is not kept, so later edits are read from emailField.
            initialsView.setText(profile.getInitials());
            nameView.setText(profile.getDisplayName());
            emailField.setText(profile.email);
        }
    }
}
