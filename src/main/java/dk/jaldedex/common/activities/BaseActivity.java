/*
 * Base activity for the app's screens. It sets up the toolbar and action bar title, shows toasts,
 * alert dialogs and a progress dialog, and forwards analytics events to AnalyticsLogger. A dialog
 * requested after onSaveInstanceState is held in pendingDialog and shown on the next onResume,
 * with stateSaved marking that window. onResume also logs a screen view unless screenLogged is
 * set, and onDestroy dismisses the progress dialog.
 */
package dk.jaldedex.common.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import dk.jaldedex.resources.R;
import dk.jaldedex.common.data.ContentGroup;
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.util.AnalyticsLogger;
import dk.jaldedex.common.util.StringUtils;

public class BaseActivity extends AppCompatActivity
{
    /**
     * Set by setupToolbar. It is null when the layout has no view with the toolbar id.
     */
    public Toolbar toolbar;

    /**
     * Filled in by getScreenName on first use.
     */
    String screenName;
    /**
     * One progress dialog per activity, created by the first showProgress call and reused after
     * that.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds at most one deferred dialog; a later showDialog while stateSaved is true replaces it.
     */
    private AlertDialog.Builder pendingDialog;
    /**
     * True from onSaveInstanceState until the next onStart or onResume. While it is true,
     * showDialog defers instead of showing.
     */
    private boolean stateSaved = false;
    /**
     * Subclasses set this to stop onResume from calling logScreenView.
     */
    protected boolean screenLogged = false;
    /**
     * Assigned once, in the constructor, from the BL_LOG_INITIAL_CONTENT key.
     */
    protected boolean logContent;

    public BaseActivity()
    {
        // Read the boolean remote config value, first from the active configs, then from the defaults
        boolean enabled = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getBoolean("BL_LOG_INITIAL_CONTENT");
        logContent = enabled;
    }

    //region Analytics Events

    public static void logIndexedEvent(String className, int groupIndex, int rowIndex, ContentRow row)
    {
        // When row.globalId is null or empty, the id is built from positions: className
        // NewsActivity, group 2, row 5 gives NewsActivity_2_5. The row title is sent as the
        // content type.
        String contentId = StringUtils.isNullOrEmpty(row.globalId) ? String.format("%s_%d_%d", className, groupIndex, rowIndex) : row.globalId;
        String contentType = row.title;
        AnalyticsLogger.logSelectContent(className, contentId, contentType);
    }

    public static void logCountedEvent(String className, int index, ContentGroup group)
    {
        // The same fallback with a single index: index 3 gives NewsActivity_3. group.name becomes
        // the content type.
        String contentId = StringUtils.isNullOrEmpty(group.globalId) ? String.format("%s_%d", className, index) : group.globalId;
        String contentType = group.name;
        AnalyticsLogger.logSelectContent(className, contentId, contentType);
    }

    public static void logNumberedEvent(String eventId, int position, ContentRow row)
    {
        // Works like logIndexedEvent but is keyed by eventId and one position, e.g. news_7.
        String contentId = StringUtils.isNullOrEmpty(row.globalId) ? String.format("%s_%d", eventId, position) : row.globalId;
        String contentName = row.title;
        AnalyticsLogger.logSelectContent(eventId, contentId, contentName);
    }

    public static void logNamedEvent(String eventId, int position, String name)
    {
        // No global id is consulted here; the id always comes from eventId and position.
        String contentId = String.format("%s_%d", eventId, position);
        String contentName = name;
        AnalyticsLogger.logSelectContent(eventId, contentId, contentName);
    }

    public static void logBrowserEvent(String url, String action)
    {
        // All three name arguments are the fixed string Browser; only url and action vary.
        AnalyticsLogger.logScreenView("Browser", "Browser", "Browser", url, action);
    }

    public static void startEvent(String category, int position, String action)
    {
        String label = String.format("%s_%d", category, position);
        // Builds category_position, e.g. menu_4, and sends it with action through logSelectItem.
        // stopEvent makes the same call with strings the caller supplies.
        AnalyticsLogger.logSelectItem(category, label, action);
    }

    public static void logEvent(String category, String action, String label)
    {
        // action goes into the content-id slot and label into the content-type slot of
        // logSelectContent.
        AnalyticsLogger.logSelectContent(category, action, label);
    }

    public static void stopEvent(String category, String action, String label)
    {
        AnalyticsLogger.logSelectItem(category, action, label);
    }

    public static void logErrorEvent(String category, String action, String message)
    {
        AnalyticsLogger.logAlert(category, action, message);
    }

    public static void logEmailEvent()
    {
        // Email events map to logLogin here and to logSignUp in stopEmailEvent.
        AnalyticsLogger.logLogin("email");
    }

    public static void stopEmailEvent()
    {
        AnalyticsLogger.logSignUp("email");
    }

    //endregion


    //region Show/Hide Dialogs

    public final void showDialogFromResources(int titleId, int messageId, String logName)
    {
        showDialog(getString(titleId), getString(messageId), logName);
    }

    public final void showToastFromResource(int messageId, int lengthShort)
    {
        showToast(getResources().getString(messageId), lengthShort);
    }

    //endregion


    public final void setActionBarTitle(String title)
    {
        if (title == null)
        {
            return;
        }
        // The config_enableUpperCaseHeaders boolean resource switches upper-casing on. toUpperCase
        // without arguments uses the default locale.
        if (getResources().getBoolean(R.bool.config_enableUpperCaseHeaders))
        {
            title = title.toUpperCase();
        }
        // The title goes to getSupportActionBar() when that is non-null, otherwise to the framework
        // getActionBar(). With neither available, the title is dropped.
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setTitle(title);
        }
        else if (getActionBar() != null)
        {
            getActionBar().setTitle(title);
        }
    }

    public final void showToast(String label, int length)
    {
        Toast toast = Toast.makeText(getApplicationContext(), label, length);
        View view = toast.getView();
        // SRC_IN keeps the background's shape and replaces its color with toastColor. The message
        // text is found by android.R.id.message.
        view.getBackground().setColorFilter(getResources().getColor(R.color.toastColor), PorterDuff.Mode.SRC_IN);
        TextView text = (TextView)view.findViewById(android.R.id.message);
        text.setTextColor(getResources().getColor(R.color.toastTextColor));
        toast.show();
    }

    public final void showDialog(String title, String message, String logCategory)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,  R.style.AlertDialogStyle);
        builder.setMessage(message)
               .setTitle(title)
               .setPositiveButton(getResources().getString(R.string.app_ok), null);

        // After onSaveInstanceState, the builder is parked in pendingDialog and shown from the
        // next onResume instead of now.
        if (stateSaved)
        {
            pendingDialog = builder;
        }
        else
        {
            builder.show();
        }
        // The alert is logged whether the dialog was shown now or deferred. The title is the
        // logged label.
        if (!StringUtils.isNullOrEmpty(logCategory))
        {
            AnalyticsLogger.logAlert("app_dialog", logCategory, title);
        }
    }

    public final boolean checkPlayServices(boolean showError)
    {
        com.google.android.gms.common.GoogleApiAvailability apiAvailability = com.google.android.gms.common.GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // 0 is ConnectionResult.SUCCESS
        if (resultCode == 0)
        {
            return true;
        }
        if (showError)
        {
            // When the error is user resolvable, the message comes from
            // apiAvailability.getErrorString(resultCode) under the error ticker. Otherwise two fixed Play services
            // strings are used. In both cases the method returns false.
            if (apiAvailability.isUserResolvableError(resultCode))
            {
                showDialog(getString(R.string.common_google_play_services_notification_ticker), apiAvailability.getErrorString(resultCode), "google_api_error");
            }
            else
            {
                showDialogFromResources(R.string.common_google_play_services_notification_ticker,
                                        R.string.common_google_play_services_unsupported_text,
                                        "google_play_services_unsupported_text");
            }
        }
        return false;
    }

    public final View findViewByName(String name)
    {
        // getIdentifier returns 0 for an unknown name, which yields null instead of a lookup with
        // id 0.
        int id = getResources().getIdentifier(name, "id", getPackageName());
        return id > 0 ? findViewById(id) : null;
    }

    public void setupToolbar(int resId)
    {
        // super.setContentView is called directly, so any setContentView override in a subclass is
        // skipped.
        super.setContentView(resId);
        toolbar = (Toolbar)findViewById(R.id.toolbar);

        ActionBar actionBar;
        // When there is a toolbar, it is set as the support action bar before that is configured.
        // Without one, the same calls run only if getSupportActionBar() is non-null.
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            actionBar = getSupportActionBar();
            actionBar.show();

        }
        else
        {
            actionBar = getSupportActionBar();
            if (actionBar != null)
            {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.show();
            }

        }

        // A title passed as Intent.EXTRA_TITLE replaces the layout's title through
        // setActionBarTitle, so the upper-case setting applies.
        String label = getIntent().getStringExtra(Intent.EXTRA_TITLE);
        if (label != null)
        {
            setActionBarTitle(label);
        }
    }

    public final void showProgress(String message)
    {
        // The first call builds the dialog: indeterminate, closable with back but not by touching
        // outside, and not dimming the window behind. Later calls only replace the message and
        // show the dialog again if it is hidden.
        if (progressDialog == null)
        {
            if (progressDialog == null)
            {
                progressDialog = new ProgressDialog(this);
            }
            else
            {
                progressDialog.dismiss();
            }
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(message);

            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            progressDialog.show();
        }
        else
        {
            progressDialog.setMessage(message);
            if (!progressDialog.isShowing())
            {
                progressDialog.show();
            }
        }
    }

    public final void setTitleFromResource(int resId)
    {
        setActionBarTitle(getString(resId));
    }

    @Override
    public void setTitle(int resId)
    {
        // Sending setTitle through setActionBarTitle applies the upper-case setting to titles set
        // by resource id as well.
        setActionBarTitle(getString(resId));
    }

    public final void dismissProgress(int delay)
    {
        if (progressDialog != null && progressDialog.isShowing())
        {
            // A positive delay in milliseconds posts the dismissal to a Handler on the calling
            // thread's looper. The check is repeated inside because the dialog may already be
            // dismissed when the runnable runs. Zero or a negative delay dismisses at once.
            if (delay > 0)
            {
                new Handler().postDelayed(new Runnable()
                                          {
                                              @Override
                                              public void run()
                                              {
                                                  if (progressDialog.isShowing())
                                                  {
                                                      progressDialog.dismiss();
                                                  }
                                              }
                                          }, delay);
            }
            else
            {
                progressDialog.dismiss();
            }

        }
    }

    public final String getScreenName()
    {
        if (screenName == null)
        {
            // Computed once per instance from the runtime class, so each subclass gets its own
            // name.
            screenName = AnalyticsLogger.screenNameOf(getClass());
        }
        return screenName;
    }

    public final String getSimpleClassName()
    {
        String fullName = getClass().getName();
        // For dk.x.NewsActivity the index points just past the last dot, giving NewsActivity. With
        // no dot, lastIndexOf gives -1, the index is 0 and the full name is returned.
        int index = fullName.lastIndexOf('.') + 1;
        return fullName.substring(index);
    }

    public final boolean isNetworkConnected()
    {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // With no active network the info is null, so the result is false.
        return networkInfo != null && networkInfo.isConnected();
    }


    public final boolean isLocationEnabled()
    {
        try
        {
            int locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
            // Any mode other than LOCATION_MODE_OFF counts as enabled. A missing setting counts as
            // disabled.
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }
        catch (Settings.SettingNotFoundException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    public void logScreenView()
    {
        // Sends the screen name and the simple class name through logMediaAction. onResume calls
        // this unless screenLogged is set.
        AnalyticsLogger.logMediaAction(getScreenName(), getSimpleClassName());
    }

    @Override
    public void onBackPressed()
    {
        // Back and the toolbar home button both finish with the hold and fade_out transition.
        finish();
        overridePendingTransition(R.anim.hold, R.anim.fade_out);
    }

    @Override
    public void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);
        String name = getLocalClassName();
    }

    @Override
    public void onDestroy()
    {
        // The progress dialog is dismissed immediately, before the activity goes away.
        dismissProgress(0);
        super.onDestroy();
        String name = getLocalClassName();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.hold, R.anim.fade_out);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        String name = getLocalClassName();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        String name = getLocalClassName();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        String name = getLocalClassName();
        // This runs on every resume, so a screen view is logged each time the activity returns to
        // the foreground, unless screenLogged is true.
        if (!screenLogged)
        {
            logScreenView();
        }
        // stateSaved is cleared first, so later showDialog calls show at once. The pending builder
        // is then shown once and dropped.
        stateSaved = false;
        if (pendingDialog != null)
        {
            pendingDialog.show();
            pendingDialog = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // From here until onStart or onResume, showDialog defers its dialog.
        stateSaved = true;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        String name = getLocalClassName();

        // onStart also clears the flag, because the activity becomes visible again before onResume
        // runs.
        stateSaved = false;
    }

    @Override
    public void onStop()
    {
        super.onStop();
        String name = getLocalClassName();
    }
}
