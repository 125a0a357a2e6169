/*
 * Shows the stored profile and refreshes it in the background. The profile loaded when the
 * activity object is built fills the view holder in onCreate, which then starts a load with id 0.
 * That load's result replaces the profile and repopulates the views only when it is non-null and
 * valid. The edit menu item opens ProfileUpdateActivity with request code 100, and a RESULT_OK
 * reply carries an updated profile that is shown at once and loaded again under the same id.
 * Logout clears the saved profile, sets RESULT_OK and leaves the screen.
 */
package dk.jaldedex.common.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import dk.jaldedex.app.R;
import dk.jaldedex.common.data.Profile;
import dk.jaldedex.common.data.ProfileViewLoader;
import dk.jaldedex.common.util.AnalyticsLogger;
import dk.jaldedex.common.util.DateUtils;
import dk.jaldedex.common.util.StringUtils;

import java.util.Date;

public class ProfileViewActivity extends DrawerActivity implements LoaderManager.LoaderCallbacks {

    private static String TAG = "ProfileViewActivity";

    /**
     * Set when the activity object is constructed, before onCreate runs, so the first populate
     * call and the first loader's id both come from this stored profile.
     */
    private Profile profile = Profile.loadProfile();

    private ProfileViewHolder viewHolder;

    //<editor-fold desc="LoaderCallbacks">

    @Override
    public final Loader<Profile> onCreateLoader(int id, Bundle args) {

        // Progress is shown when the loader is created and hidden in the finish callback, whatever
        // the result turned out to be.
        showProgress("");

        // The loader is keyed on the id of the profile that is current at this moment, so after a
        // successful edit it uses the updated profile's id.
        return new ProfileViewLoader(this, this.profile.id);
    }

    @Override
    public final void onLoadFinished(Loader loader, Object result) {

        Profile data = (Profile) result;

        // A null or invalid result leaves the current profile and views untouched.
        if (data != null && data.isValid()) {

            this.profile = data;

            this.viewHolder.populate(this.profile);
        }

        // This runs whether or not the result was accepted, so the progress shown at loader
        // creation is always hidden once a result arrives.
        dismissProgress(250);
    }

    @Override
    public final void onLoaderReset(Loader loader) {

    }

    //</editor-fold>

    //<editor-fold desc="Activity result">

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            // 100 is the request code passed when the edit menu item launches
            // ProfileUpdateActivity.
            case 100: {

                if (resultCode == Activity.RESULT_OK) {

                    // The updated profile comes back under the same extra key used to send it, and
                    // it replaces the current profile before the views are refreshed.
                    this.profile = data.getParcelableExtra("dk.jaldedex.profile");

                    this.viewHolder.populate(this.profile);

                    // Uses the same id 0 and callback target as onCreate, calling b where onCreate
                    // calls a.
                    LoaderManager.getInstance(ProfileViewActivity.this).restartLoader(0, null, this);

                    this.showToastFromResource(R.string.profile_update_successful, Toast.LENGTH_SHORT);
                }
            }
            // Only RESULT_OK for request 100 changes anything; any other result for 100 is ignored
            // and not passed on to super.
            break;
            default: {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    //</editor-fold>

    //<editor-fold desc="Lifecycle">

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setupToolbar(R.layout.profile_view_activity);
        this.setTitleFromResource(R.string.profile_view_title);

        // The holder must exist before populate runs and before the logout listener is attached.
        // It looks each view up once, so populate can be called repeatedly.
        this.viewHolder = new ProfileViewHolder(this.findViewById(R.id.content));
        this.viewHolder.populate(this.profile);
        this.viewHolder.logoutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The saved profile is cleared first, then RESULT_OK with an empty Intent is set,
                // so the caller gets that result when this screen closes.
                Profile.saveProfile(null);

                ProfileViewActivity.this.setResult(Activity.RESULT_OK, new Intent());
                ProfileViewActivity.this.onBackPressed();

                // The button's own label text is logged as the item name.
                AnalyticsLogger.logSelectItem("profile_logout", "profile_logout", ((Button)v).getText().toString());
            }
        });

        // Starts loading with id 0, the same id reused after an edit; this activity is passed as
        // the callback target.
        LoaderManager.getInstance(ProfileViewActivity.this).initLoader(0, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        this.getMenuInflater().inflate(R.menu.profile_view_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Only the edit item is handled here; every other item goes to the base class.
        if (id == R.id.action_profile_edit) {

            Intent profileIntent = new Intent(ProfileViewActivity.this, ProfileUpdateActivity.class);
            profileIntent.putExtra("dk.jaldedex.profile", ProfileViewActivity.this.profile);
            // Passes false under the navigation drawer key to the update screen, and request code
            // 100 ties its reply to onActivityResult.
            profileIntent.putExtra("dk.jaldedex.navigation.drawer", false);
            ProfileViewActivity.this.startActivityForResult(profileIntent, 100);
            ProfileViewActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.hold);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //</editor-fold>

    //<editor-fold desc="Internal">

    final class ProfileViewHolder {

        TextView initialsView;
        TextView nameView;
        TextView stat1View;
        TextView stat2View;
        TextView stat3View;
        TextView stat4View;
        TextView emailView;
        TextView memberIdView;
        View memberIdContainer;
        Button logoutButton;


        public ProfileViewHolder(View view) {

            // The initials view is looked up on the whole activity, while the other views are
            // looked up under the given content view.
            this.initialsView = (TextView)ProfileViewActivity.this.findViewById(R.id.profile_initials);
            this.nameView = (TextView)view.findViewById(R.id.profile_name);
            this.stat1View = (TextView)view.findViewById(R.id.profile_stat1);
            this.stat2View = (TextView)view.findViewById(R.id.profile_stat2);
            this.stat3View = (TextView)view.findViewById(R.id.profile_stat3);
            this.stat4View = (TextView)view.findViewById(R.id.profile_stat4);
            this.emailView = (TextView)view.findViewById(R.id.profile_email);
            this.memberIdView = (TextView)view.findViewById(R.id.profile_memberid);
            this.memberIdContainer = view.findViewById(R.id.profile_memberid_container);
            this.logoutButton = (Button)view.findViewById(R.id.profile_logout_button);

            TextView section1Text = (TextView)view.findViewById(R.id.profile_section1_header);
            // The header is set once here to the current date's year, so it keeps that year even
            // if the screen stays open into the next one.
            section1Text.setText(DateUtils.formatYear(new Date()));
        }

        /**
         * Overwrites every field from the given profile, so a second call after a reload or an
         * edit fully replaces what was shown.
         */
        public final void populate(Profile profile) {

            this.initialsView.setText(profile.getInitials());
            this.nameView.setText(profile.getDisplayName());
            this.stat1View.setText(profile.getTimeAText());
            this.stat2View.setText(profile.getDistance1Text());
            this.stat3View.setText(profile.getTimeBText());
            this.stat4View.setText(profile.getDistance2Text());
            this.emailView.setText(profile.email);
            this.memberIdView.setText(profile.getPassword());
            // The member id row is hidden entirely when getPassword() is empty, and made visible
            // otherwise.
            this.memberIdContainer.setVisibility(StringUtils.isEmpty(profile.getPassword()) ? View.GONE : View.VISIBLE);
        }
    }

    //</editor-fold>
}
