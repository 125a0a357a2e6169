/*
 * Hosts a second, end-side drawer listing profile menu entries, next to the main drawer that the
 * base class builds. onCreate decides from an intent extra, or a boolean resource if the extra is
 * absent, whether that drawer is enabled. setupToolbar then routes to setupDrawer, which parses
 * the right menu XML into a ContentGroup and binds it to a ProfileDrawerListAdapter. The profile
 * field is read again on every onResume, and reloadMenu rebuilds both menus from it, because the
 * menu filter and the adapter depend on the profile's roles.
 */
package dk.jaldedex.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

import dk.jaldedex.common.adapters.ProfileDrawerListAdapter;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.AppConfig;
import dk.jaldedex.common.data.ContentGroup;
import dk.jaldedex.common.data.ContentParser;
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.data.Profile;
import dk.jaldedex.common.util.AnalyticsLogger;
import dk.jaldedex.common.util.MenuTinter;
import dk.jaldedex.resources.R;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The stored profile is read once when the instance is built, so it exists before onCreate, and
 * read again in onResume so changes made on other screens show up.
 */
public class ProfileDrawerActivity extends BaseDrawerActivity {
    private Profile profile = Profile.loadProfile();
    /**
     * Set in onCreate after super.onCreate, so it must hold its value before any subclass calls
     * setupToolbar or setupDrawer, since both branches of setupDrawer read it.
     */
    public boolean rightDrawerEnabled;
    private ListView drawerList;
    private ContentGroup menuTree;
    private ProfileDrawerListAdapter drawerAdapter;
    private ImageButton drawerButton;
    private Handler handler;

    private void setDrawerButtonIcon(int id) {
        drawerButton.setImageResource(id);
    }

    /**
     * drawerList, menuTree and drawerAdapter are only assigned here, and only when the right
     * drawer is enabled; reloadMenu relies on drawerAdapter already existing when the flag is
     * true.
     */
    @Override
    public final void setupDrawer(int layoutId, int drawerLayoutId) {
        super.setupDrawer(layoutId, drawerLayoutId);

        if (rightDrawerEnabled) {
            drawerList = (ListView) findViewById(R.id.right_drawer);

            menuTree = loadRightMenu();

            drawerAdapter = new ProfileDrawerListAdapter(this, menuTree, profile);
            drawerList.setAdapter(drawerAdapter);
            drawerList.setOnItemClickListener(new DrawerItemClickListener());

            drawerButton = (ImageButton) findViewByName("right_drawer_button");
            if (drawerButton != null) {
                // Same branch as onOptionsItemSelected: the drawer button and the toolbar action
                // drive the END-gravity drawer through identical drawerLayout calls, so change
                // both together.
                drawerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (drawerLayout.isDrawerOpen(Gravity.END)) {
                            drawerLayout.closeDrawer(Gravity.END, true);
                        } else {
                            drawerLayout.openDrawer(Gravity.END);
                        }
                    }
                });

                setDrawerButtonIcon(R.drawable.ic_profile);
            }
        } else {
            drawerButton = (ImageButton) findViewByName("right_drawer_button");

            if (drawerButton != null) {
                // INVISIBLE rather than GONE keeps the button's space in the toolbar layout while
                // hiding it.
                drawerButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public final void setupToolbar(int layoutId) {
        // Every toolbar setup in this hierarchy goes through setupDrawer with the profile drawer
        // layout, so subclasses get the drawer by calling setupToolbar alone.
        setupDrawer(layoutId, R.layout.activity_drawer_profile);
    }

    protected final void onProfileMenuItemClick(int position) {
        // The position comes straight from the list click, so the row is read from the list's own
        // adapter and not from menuTree.
        ContentRow contentRow = (ContentRow) drawerList.getAdapter().getItem(position);
        // The header, the profile row and section titles have no row.
        if (contentRow == null) return;

        logNumberedEvent("profile_menu_item", position, contentRow);
        openMenuItem(contentRow);
    }

    @CallSuper
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extra key is the same one onProfileButtonClick and the other profile screens set to
        // false, so screens opened from here start without the right drawer.
        rightDrawerEnabled = getIntent().getBooleanExtra("dk.jaldedex.navigation.drawer",
                getResources().getBoolean(R.bool.config_enableRightDrawer));

        // Needed before the first drawer item click, which posts its delayed runnable on this
        // handler.
        handler = new Handler();
    }

    @CallSuper
    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        getMenuInflater().inflate(R.menu.right_drawer_menu, menu);

        MenuTinter.tintMenuIcons(this, menu);

        MenuItem rightDrawer = menu.findItem(R.id.action_right_drawer);
        if (rightDrawer != null) {
            // Keeps the toolbar action hidden whenever the right drawer itself is disabled, so the
            // action and the drawer stay consistent.
            rightDrawer.setVisible(rightDrawerEnabled);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @CallSuper
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_right_drawer) {
            if (drawerLayout.isDrawerOpen(Gravity.END)) {
                drawerLayout.closeDrawer(Gravity.END, true);
            } else {
                drawerLayout.openDrawer(Gravity.END);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public void onProfileButtonClick(View v) {
        String screenCategory;
        String screenName;

        // A null or invalid profile sends the user to login or creation; a valid one opens the
        // profile view. Both are started with request code 100 and the same fade transition.
        if (profile != null && profile.isValid()) {
            Intent profileView = new Intent(this, ProfileViewActivity.class);
            profileView.putExtra("dk.jaldedex.navigation.drawer", false);
            startActivityForResult(profileView, 100);
            overridePendingTransition(R.anim.fade_in, R.anim.hold);

            screenCategory = "profile_view";
            screenName = "View Profile";
        } else {
            Intent profileLogin = new Intent(this, ProfileLoginActivity.class);
            profileLogin.putExtra("dk.jaldedex.navigation.drawer", false);
            startActivityForResult(profileLogin, 100);
            overridePendingTransition(R.anim.fade_in, R.anim.hold);

            screenCategory = "profile_login";
            screenName = "Login / Create Profile";
        }

        AnalyticsLogger.logSelectContent("profile_menu_item", screenCategory, screenName);
    }

    @CallSuper
    @Override
    public void onResume() {
        super.onResume();

        // Read again before reloadMenu because getSearchProviders and the adapter both take their
        // data from this field.
        profile = Profile.loadProfile();

        reloadMenu();
    }

    @Override
    protected String getSearchProviders() {
        // Builds the provider list used as a menu filter, for example roles "member" with Google
        // enabled give "google,member", and with it disabled just "member".
        return (checkPlayServices(false) ? "google," : "") + profile.getRoles();
    }

    /**
     * The parsed result is read from ContentParser.getContent() and not from the handler instance,
     * so the parse must finish before the filter call runs.
     */
    private ContentGroup loadRightMenu() {
        ContentGroup contentGroup = null;
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();

            XMLReader xr = sp.getXMLReader();

            ContentParser appMenuHandler = new ContentParser();
            xr.setContentHandler(appMenuHandler);

            // Any failure opening or parsing the rightmenu.xml file from AppConfig falls back to
            // the bundled raw resource, parsed with the same reader and handler.
            try (BufferedInputStream inStream = AppConfig.openFile(this, "rightmenu.xml")) {
                InputSource inSource = new InputSource(inStream);
                xr.parse(inSource);
            } catch (Exception e) {
                try (InputStream inStream = getResources().openRawResource(R.raw.rightmenu_data)) {
                    InputSource inSource = new InputSource(inStream);
                    xr.parse(inSource);
                }
            }

            contentGroup = ContentParser.getContent().filterLanguage(getString(R.string.app_language), getSearchProviders()).getFirstGroup();
        } catch (Exception e) {
            System.out.println(e);
        }

        return contentGroup;
    }

    @Override
    protected final ContentGroup loadMenu() {
        ContentGroup contentGroup = null;
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();

            XMLReader xr = sp.getXMLReader();

            ContentParser appMenuHandler = new ContentParser();
            xr.setContentHandler(appMenuHandler);

            try (BufferedInputStream inStream = AppConfig.openFile(this, "menu.xml")) {
                InputSource inSource = new InputSource(inStream);
                xr.parse(inSource);
            } catch (Exception e) {
                try (InputStream inStream = getResources().openRawResource(R.raw.menu_data)) {
                    InputSource inSource = new InputSource(inStream);
                    xr.parse(inSource);
                }
            }

            contentGroup = ContentParser.getContent().filterLanguage(getString(R.string.app_language), getSearchProviders()).getFirstGroup();
        } catch (Exception e) {
            System.out.println(e);
        }

        return contentGroup;
    }

    @CallSuper
    @Override
    public final void reloadMenu() {
        super.reloadMenu();

        // With the right drawer disabled only the base menu is rebuilt, because drawerAdapter was
        // never created in that case.
        if (rightDrawerEnabled) {
            menuTree = loadRightMenu();
            drawerAdapter.reload(menuTree, App.getSelectedEventInfo(), profile);
        }
    }

    /**
     * Replaces the profile and rebuilds both menus at once, since the filter roles and the adapter
     * rows come from it.
     */
    public final void setProfile(Profile profile) {
        this.profile = profile;
        reloadMenu();
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            // Close the right drawer with a little delay.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    drawerLayout.closeDrawer(Gravity.END, false);
                }
            }, 500);

            // Update selected item.
            drawerList.setItemChecked(position, true);

            // Runs right away, while the drawer close above waits 500 ms, so the item is opened
            // before the drawer finishes closing.
            onProfileMenuItemClick(position);
        }
    }
}
