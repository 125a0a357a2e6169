/*
 * Builds a screen that shows either a left navigation drawer or a plain toolbar with a back arrow,
 * chosen in onCreate from an intent extra that falls back to a resource flag. A subclass calls
 * setupToolbar with its layout after onCreate. That layout is inflated into content_frame, and in
 * drawer mode the menu is parsed into a ContentGroup and shown by DrawerListAdapter. A tap runs
 * through DrawerItemClickListener, selectMenuItem and openMenuItem, which maps the row's type
 * string to an activity or an external intent. Most targets are opened through startWithDrawer,
 * which turns the drawer on in the next screen and finishes this one unless keepActivityOpen
 * returns true.
 */
package dk.jaldedex.common.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import dk.jaldedex.common.adapters.DrawerListAdapter;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.AppConfig;
import dk.jaldedex.common.data.ContentGroup;
import dk.jaldedex.common.data.ContentParser;
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.data.Event;
import dk.jaldedex.common.util.StringUtils;
import dk.jaldedex.resources.R;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Base for screens that use the drawer menu; onCreate must run before setupToolbar or setupDrawer,
 * because it sets useDrawer and creates the handler.
 */
public class BaseDrawerActivity extends BaseActivity {

    /**
     * Assigned only in drawer mode, so it stays null when useDrawer is false.
     */
    private ListView drawerList;
    // Private fields
    private ContentGroup menu;
    /**
     * Created in setupDrawer and refilled in place by reloadMenu.
     */
    private DrawerListAdapter drawerAdapter;
    /**
     * Created in onCreate and used to post the delayed drawer close after a menu tap.
     */
    private Handler handler;
    /**
     * Set true on every drawer tap; the injurymap branch clears it so the delayed close is skipped
     * and the dialog opens over the still-open drawer.
     */
    private boolean closeDrawerPending;

    // Protected instance variables
    protected DrawerLayout drawerLayout;

    /**
     * Holds the subclass layout in both modes; showSettings replaces its content with a settings
     * fragment.
     */
    protected FrameLayout contentFrame;
    /**
     * Decides between the drawer layout and the plain toolbar layout in setupToolbar and
     * setupDrawer, and whether reloadMenu does anything.
     */
    protected boolean useDrawer;

    //
    // Base Activity implementation
    //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        final boolean drawerPreference = getResources().getBoolean(R.bool.config_enableLeftDrawer);
        // The extra overrides the resource default; a screen opened through startWithDrawer always
        // gets true here even when config_enableLeftDrawer is false.
        final boolean defaultValue = intent.getBooleanExtra("dk.jaldedex.navigation.drawer", drawerPreference);
        useDrawer = defaultValue;

        // The no-argument Handler binds to the looper of the current thread, which is the main
        // thread in onCreate, so the posted close runs on the UI thread.
        handler = new Handler();
    }

    /**
     * Shared launcher for drawer targets; the title travels as EXTRA_TITLE so the next screen can
     * show the menu row's text.
     */
    private void startWithDrawer(final Intent intent, final String title, final boolean slideToTop) {

        // Forces drawer mode in the target no matter what its own resource default says.
        intent.putExtra("dk.jaldedex.navigation.drawer", true);
        intent.putExtra(android.content.Intent.EXTRA_TITLE, title);

        startActivity(intent);
        // Only event_select passes slideToTop, so it slides up from the bottom; every other target
        // fades in while this screen holds still underneath.
        overridePendingTransition(slideToTop ? R.anim.bottom_to_up : R.anim.fade_in, R.anim.hold);

        // Finishing here keeps a single drawer screen on the back stack; subclasses that must stay
        // beneath the new screen override keepActivityOpen.
        if (!this.keepActivityOpen())
            finish();
    }

    /**
     * Entry point for subclasses; in drawer mode the same layout id is passed on to setupDrawer
     * with the drawer base layout.
     */
    @Override
    public void setupToolbar(int layoutId) {

        // The branch below duplicates the non-drawer branch of setupDrawer.
        if (useDrawer) {
            setupDrawer(layoutId, R.layout.activity_drawer_base);
        } else {
            super.setupToolbar(R.layout.activity_base);

            // Set content from layoutId
            contentFrame = (FrameLayout) findViewById(R.id.content_frame);
            LayoutInflater inflater = getLayoutInflater();
            // attachToRoot is true, so the inflated views become children of content_frame
            // directly.
            inflater.inflate(layoutId, contentFrame, true);

            // Without a drawer the toolbar shows an up arrow instead of the drawer toggle.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
    }

    /**
     * Reloads the drawer menu.
     */
    public void reloadMenu() {

        // Does nothing without a drawer, because the menu and adapter exist only in drawer mode.
        if (useDrawer) {
            menu = loadMenu();
            // The adapter also receives the selected event info, so a change of event is reflected
            // in the menu.
            this.drawerAdapter.reload(menu, App.getSelectedEventInfo());
        }
    }

    /**
     * Default false, so startWithDrawer finishes the current screen after launching the next one.
     */
    public boolean keepActivityOpen() {
        return false;
    }

    /**
     * The base layout must contain content_frame, drawer_layout and left_drawer. The drawer branch
     * wires those views, and the other branch falls back to activity_base and ignores base.
     */
    public void setupDrawer(int layoutId, int base) {

        if (useDrawer) {
            // BaseActivity sets up the toolbar from base, and that toolbar is handed to the drawer
            // toggle below.
            super.setupToolbar(base);

            // Set content from layoutId
            contentFrame = (FrameLayout) findViewById(R.id.content_frame);
            LayoutInflater inflater = getLayoutInflater();
            inflater.inflate(layoutId, contentFrame, true);

            // Setup the Drawer Layout
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

            // The toggle links the toolbar's navigation icon to opening and closing the drawer,
            // and uses the two strings as accessibility descriptions.
            ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(
                    this,
                    drawerLayout,
                    toolbar,
                    R.string.android_navigation_drawer_open,
                    R.string.android_navigation_drawer_close
            );
            // The toggle is registered as the drawer listener so its icon tracks drawer slide and
            // open or close events.
            drawerLayout.setDrawerListener(mDrawerToggle);

            // Sync the toggle indicator with the current drawer state
            mDrawerToggle.syncState();

            // Load Menu
            menu = loadMenu();

            /* Set up Drawer List View */
            drawerList = (ListView) findViewById(R.id.left_drawer);
            // loadMenu can return null, and that null is passed straight to the adapter.
            drawerAdapter = new DrawerListAdapter(this, menu, App.getSelectedEventInfo());
            drawerList.setAdapter(drawerAdapter);
            // Taps go through DrawerItemClickListener, which schedules the drawer close before
            // opening the item.
            drawerList.setOnItemClickListener(new DrawerItemClickListener());
        } else {
            // Same steps as the non-drawer branch of setupToolbar.
            super.setupToolbar(R.layout.activity_base);

            // Set content from layoutId
            contentFrame = (FrameLayout) findViewById(R.id.content_frame);
            LayoutInflater inflater = getLayoutInflater();
            inflater.inflate(layoutId, contentFrame, true);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
    }

    /**
     * The position indexes the adapter's rows; a row for which the adapter returns null is ignored
     * without logging.
     */
    protected final void selectMenuItem(int position) {

        ContentRow content = (ContentRow) drawerList.getAdapter().getItem(position);

        if (content == null) return;

        // The tap is logged with its position before the item is opened, so it is recorded even if
        // opening fails.
        logNumberedEvent("menu_item", position, content);
        openMenuItem(content);
    }

    /**
     * Dispatches on content.type, compared without regard to case; a type not matched by any
     * branch does nothing.
     */
    protected final void openMenuItem(ContentRow content) {

        if (content == null) return;

        // The type is read without a null check, so every menu row reaching here needs a type.
        String type = content.type;

        if (type.equalsIgnoreCase("main") ||
            type.equalsIgnoreCase("overview")) {

            Intent intent = new Intent();
            // The class name is built from the running package, for example package a.b resolves
            // to a.b.MainActivity, so each app built on this base supplies its own MainActivity.
            intent.setComponent(new ComponentName(getPackageName(), getPackageName() + ".MainActivity"));
            startWithDrawer(intent, content.getDisplayText(), false);
        } else if (type.equalsIgnoreCase("results")) {

            // The app-wide current event is cleared before ResultActivity starts; the map branch
            // does the same, while offline_map leaves it set.
            App.setCurrentEvent((Event)null);
            Intent intent = new Intent(getApplicationContext(), ResultActivity.class);
            startWithDrawer(intent, content.getDisplayText(), false);
        } else if (type.equalsIgnoreCase("event_bar")) {

            Intent intent = new Intent(getApplicationContext(), EventBarActivity.class);
            startWithDrawer(intent, content.getDisplayText(), false);
        } else if (type.equalsIgnoreCase("event_list")) {

            Intent intent = new Intent(getApplicationContext(), EventListActivity.class);
            startWithDrawer(intent, content.getDisplayText(), false);
        } else if (type.equalsIgnoreCase("event_select")) {

            Intent intent = new Intent(getApplicationContext(), EventSelectActivity.class);
            // The only target opened with the slide-up animation.
            startWithDrawer(intent, content.getDisplayText(), true);
        } else if (type.equalsIgnoreCase("my_events")) {

            Intent intent = new Intent(getApplicationContext(), MyEventsActivity.class);
            startWithDrawer(intent, content.getDisplayText(), false);
        } else if (type.equalsIgnoreCase("training")) {

            Intent intent = new Intent(getApplicationContext(), ProgramActivity.class);
            // Training and schedule share ProgramActivity and differ only in the XML file extra;
            // only training also sets a screen name.
            intent.putExtra("program.xml", "training.xml");
            intent.putExtra("screen_name", "Training");
            startWithDrawer(intent, content.getDisplayText(), false);
        } else if (type.equalsIgnoreCase("schedule")) {

            Intent intent = new Intent(getApplicationContext(), ProgramActivity.class);
            intent.putExtra("program.xml", "program.xml");
            startWithDrawer(intent, content.getDisplayText(), false);
        } else if (type.equalsIgnoreCase("calendar")) {

            Intent intent = new Intent(getApplicationContext(), CalendarActivity.class);
            intent.putExtra("program.xml", "program.xml");
            startWithDrawer(intent, content.getDisplayText(), false);
        } else if (type.equalsIgnoreCase("post")) {

            Intent intent = new Intent(getApplicationContext(), PostActivity.class);
            intent.putExtra("post.xml", "post.xml");
            startWithDrawer(intent, content.getDisplayText(), false);
        } else if (type.equalsIgnoreCase("info")) {

            Intent intent = new Intent(getApplicationContext(), InfoActivity.class);
            intent.putExtra("info.xml", "info.xml");
            startWithDrawer(intent, content.getDisplayText(), false);
        } else if (type.equalsIgnoreCase("info_bar")) {

            Intent intent = new Intent(getApplicationContext(), InfoBarActivity.class);
            intent.putExtra("info.xml", "info.xml");
            startWithDrawer(intent, content.getDisplayText(), false);
        } else if (type.equalsIgnoreCase("news")) {

            Intent intent = new Intent(getApplicationContext(), NewsActivity.class);
            startWithDrawer(intent, content.getDisplayText(), false);
        } else if (type.equalsIgnoreCase("share")) {

            Intent intent = new Intent(getApplicationContext(), ImageShareActivity.class);
            intent.putExtra("dk.jaldedex.extra_share_type", 200);
            startWithDrawer(intent, content.getDisplayText(), false);
        } else if (type.equalsIgnoreCase("social")) {

            Intent intent = new Intent(getApplicationContext(), SocialActivity.class);
            startWithDrawer(intent, content.getDisplayText(), false);
        } else if (type.equalsIgnoreCase("pace")) {

            Intent intent = new Intent(getApplicationContext(), PaceActivity.class);
            startWithDrawer(intent, content.getDisplayText(), false);
        } else if (type.equalsIgnoreCase("map")) {

            Intent intent = new Intent(getApplicationContext(), MapsActivity.class);
            App.setCurrentEvent((Event)null);
            startWithDrawer(intent, content.getDisplayText(), false);
        } else if (type.equalsIgnoreCase("map_select")) {

            Intent intent = new Intent(getApplicationContext(), MapBarActivity.class);
            startWithDrawer(intent, content.getDisplayText(), false);
        } else if (type.equalsIgnoreCase("offline_map")) {

            Intent intent = new Intent(getApplicationContext(), MapsActivity.class);
            intent.putExtra("enable_offline_map", true);
            startWithDrawer(intent, content.getDisplayText(), false);
        } else if (type.equalsIgnoreCase("photo")) {

            Intent intent = new Intent(getApplicationContext(), PhotoActivity.class);
            intent.putExtra("social.xml", "photo.xml");
            startWithDrawer(intent, content.getDisplayText(), false);
        } else if (type.equalsIgnoreCase("media")) {

            Intent intent = new Intent(getApplicationContext(), VideoActivity.class);
            startWithDrawer(intent, content.getDisplayText(), false);
        } else if (type.equalsIgnoreCase("browser") || (type.equalsIgnoreCase("safari"))) {

            // Browser rows open outside the app with startActivity, so this screen is neither
            // finished nor switched to drawer mode; "safari" is handled the same way.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(content.url));
                startActivity(intent);
                logBrowserEvent(content.getResolvedUrl(), content.getDisplayText());
            } catch (ActivityNotFoundException ex) {
                // Reached when no installed app handles the view intent for the URL.
                showToast("You don't have any browser to open web pages", Toast.LENGTH_LONG);
            }
        } else if (type.equalsIgnoreCase("webview")) {

            Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
            intent.putExtra("dk.jaldedex.title", content.title);
            intent.putExtra("dk.jaldedex.url_string", content.url);
            intent.putExtra("dk.jaldedex.config", content.sectionTitle);
            intent.putExtra("dk.jaldedex.page_id", content.getResolvedUrl());
            // Unlike the other targets, the title here is content.title rather than
            // getDisplayText.
            startWithDrawer(intent, content.title, false);
        } else if (type.equalsIgnoreCase("injurymap")) {

            // Clearing the flag stops the already posted close, so the drawer stays open behind
            // the dialog.
            closeDrawerPending = false;
            showInjuryMapDialog(content);
        } else if (type.equalsIgnoreCase("app_share")) {

            // Empty details skip sharing entirely; a url is appended after CRLF, so details "Get
            // it" with url "u" share "Get it\r\nu".
            if (content.details.length() > 0) {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                String text = content.details;
                if (content.url != null) text = String.format("%s\r\n%s", text, content.url);

                sendIntent.setType("text/plain");
                // NEW_TASK lets the chooser start outside this activity's task.
                sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, App.getResourceString(R.string.app_name));
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(Intent.createChooser(sendIntent, "Share to"));
            }
        } else if (type.equalsIgnoreCase("settings")) {

            // Settings opens with a plain startActivity, so this screen stays open and no drawer
            // extra is passed.
            Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
            startActivity(intent);
        } else if (type.equalsIgnoreCase("mail")) {

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("message/rfc822");
            // user holds comma-separated recipients; a value with two addresses joined by a comma
            // becomes a two-element array.
            sendIntent.putExtra(Intent.EXTRA_EMAIL, content.user.split(","));
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, content.extra);

            // If the package lookup fails, the version stays 0 and is still written into the body.
            int version = 0;
            try {
                version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {

            }

            // The body is prefilled with a device footer carrying model, API level and app
            // version, in both plain text and HTML.
            sendIntent.putExtra(Intent.EXTRA_TEXT, String.format("\n\n------------------------------\nDevice: %s\nAPI: %d\nVersion: %d\n------------------------------\n\n", Build.MODEL, Build.VERSION.SDK_INT, version));
            sendIntent.putExtra(Intent.EXTRA_HTML_TEXT, String.format("<br><br>------------------------------<br>Device: %s<br>API: %d<br>Version: %d<br>------------------------------<br><br>", Build.MODEL, Build.VERSION.SDK_INT, version));

            try {
                startActivity(Intent.createChooser(sendIntent, "Send mail..."));
            } catch (android.content.ActivityNotFoundException e) {
                showToast("There are no email clients installed.", Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * The positive button opens content.url. The negative button opens content.extra when it is
     * set and otherwise only closes the dialog, and its label switches between cancel and read
     * more on the same test.
     */
    public void showInjuryMapDialog(final ContentRow content) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setMessage(getString(R.string.injurymap_alert_message))
                .setTitle(getString(R.string.injurymap_alert_title));

        builder.setPositiveButton(getString(R.string.app_get_app), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(content.url));
                    startActivity(intent);

                    logBrowserEvent(content.getResolvedUrl(), content.title);
                } catch (ActivityNotFoundException ex) {
                    showToast("You don't have any browser to open web pages", Toast.LENGTH_LONG);
                }
            }
        });
        // The label and the behaviour of the click use the same StringUtils.isEmpty test on
        // content.extra, so they always agree.
        builder.setNegativeButton(getString(StringUtils.isEmpty(content.extra) ? R.string.app_cancel : R.string.app_read_more), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // Without an extra link the button only cancels
                if (!StringUtils.isEmpty(content.extra)) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(content.extra));
                        startActivity(intent);

                        // The logged URL is getResolvedExtra, while the intent uses the raw extra.
                        logBrowserEvent(content.getResolvedExtra(), content.title);
                    } catch (ActivityNotFoundException ex) {
                        showToast("You don't have any browser to open web pages", Toast.LENGTH_LONG);
                    }
                }
            }
        });

        builder.show();
    }

    /**
     * Uses the non-drawer base layout and puts the settings fragment into content_frame through
     * the platform fragment manager rather than the support one.
     */
    public final void showSettings() {

        super.setupToolbar(R.layout.activity_base);

        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, new SettingsActivity.SettingsFragment())
                .commit();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    /**
     * Returns "google," when Play services are available and an empty string otherwise; the
     * trailing comma is kept and the result is passed to filterLanguage in loadMenu.
     */
    protected String getSearchProviders() {
        String providers = "";

        if (checkPlayServices(false)) {
            providers += "google,";
        }

        return providers;
    }

    /**
     * Parses menu.xml through AppConfig.openFile and, on any exception, reparses the bundled raw
     * menu_data with the same reader and handler. The result is read from the static
     * ContentParser.getContent, filtered by app language and search providers, and reduced to its
     * first group; any other failure prints the exception and returns null.
     */
    protected ContentGroup loadMenu() {

        try {

            XMLReader saxReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader( );
            ContentParser menuParser = new ContentParser();
            saxReader.setContentHandler(menuParser);

            try {
                try (BufferedInputStream fileInputStream = AppConfig.openFile(this, "menu.xml")) {
                    InputSource is = new InputSource(fileInputStream);
                    saxReader.parse(is);
                }
            } catch (Exception e) {
                // The fallback parse can itself throw, and the outer catch then turns that into a
                // null menu.
                try (InputStream inputStream = getResources().openRawResource(R.raw.menu_data)) {
                    InputSource is = new InputSource(inputStream);
                    saxReader.parse(is);
                }
            }

            return ContentParser.getContent().filterLanguage(getString(R.string.app_language), getSearchProviders()).getFirstGroup();
        }
        catch (Exception e) {
            System.out.println(e);
            return null;
        }
    }

    /* The click listener for ListView in the navigation drawer */
    private final class DrawerItemClickListener implements ListView.OnItemClickListener
    {
        /**
         * Posts the close first and sets the pending flag before opening the item, so the
         * injurymap branch can clear the flag within the 500 ms window; closeDrawer is called with
         * animate false.
         */
        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            handler.postDelayed(new Runnable() {

                @Override
                public final void run() {
                    if(closeDrawerPending) {
                        drawerLayout.closeDrawer(Gravity.LEFT, false);
                    }
                }
            }, 500);
            // The tapped row is marked checked in the list before the target opens.
            drawerList.setItemChecked(position, true);
            closeDrawerPending = true;
            selectMenuItem(position);
        }
    }

}
