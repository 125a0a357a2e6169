/*
 * Lists the menu rows of the current event and routes a tapped row to a screen by its type string.
 * onCreate takes the event from App. If there is none, it looks the event up by the selected id
 * and stores it back as current, then binds the MenuBarListAdapter. When the event's dateText is
 * non-empty, it is loaded as the logo image. onItemClick matches the row type case-insensitively
 * and opens the results, info, social or web view activity with the row's title and url as extras,
 * or hands browser and safari rows to an external app. Any other type, or a null row, shows the
 * generic error dialog.
 */
package dk.jaldedex.common.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import dk.jaldedex.app.R;
import dk.jaldedex.common.adapters.MenuBarListAdapter;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.data.EventList;
import dk.jaldedex.common.data.Event;
import dk.jaldedex.common.data.ImageLoader;
import dk.jaldedex.common.util.Assertions;
import dk.jaldedex.common.util.StringUtils;

public class MenuBarActivity extends BaseDrawerActivity implements AdapterView.OnItemClickListener {

    private ListView listView;
    private MenuBarListAdapter menuAdapter;
    private Event eventData;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setupToolbar(R.layout.menu_bar_list);
        setTitleFromResource(R.string.events_info_title);
        try {
            EventList eventList = App.getEventDocument();
            eventData = App.getCurrentEvent();
            // The lookup runs only when App holds no current event. Storing the result makes later
            // calls to getCurrentEvent return the same event.
            if (eventData == null) {
                eventData = eventList.findById(App.getSelectedEventId());
                App.setCurrentEvent(eventData);
            }
            // Any null on the way, from the document, the lookup or this check, lands in the catch
            // and leaves the activity with an empty layout, no list and the generic error dialog.
            Assertions.requireNonNull("Invalid event data", eventData);
        } catch (NullPointerException e) {
            showDialogFromResources(R.string.app_unknown_error_alert_title, R.string.app_unknown_error_alert_message, "app_unknown_error_alert");
            return;
        }
        listView = findViewById(R.id.list);
        menuAdapter = new MenuBarListAdapter(this, eventData);
        listView.setAdapter(menuAdapter);
        listView.setOnItemClickListener(this);
        // An empty dateText skips the image load, so the logo view keeps what the layout gives it.
        if (eventData.dateText.length() > 0) {
            String url = eventData.dateText; // Field dateText is used as an image path
            ImageView imageView = findViewById(R.id.logo);
            ImageLoader imageLoader = new ImageLoader(getApplicationContext(), 320, 320);
            imageLoader.display(url, null, imageView);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The row comes from the adapter at the tapped position. A null row shows the error dialog
        // instead of opening anything.
        ContentRow contentRow = (ContentRow) menuAdapter.getItem(i);
        if (contentRow == null) {
            showDialogFromResources(R.string.app_unknown_error_alert_title, R.string.app_unknown_error_alert_message, "app_unknown_error_alert");
            return;
        }
        String type = contentRow.type;
        // equalsIgnoreCase lets "Results" or "RESULTS" match as well.
        if (type.equalsIgnoreCase("results")) {
            Intent intent = new Intent(this, ResultActivity.class);
            intent.putExtra(Intent.EXTRA_TITLE, contentRow.title);
            startActivity(intent);
            // fade_in animates the incoming screen, and hold keeps this one in place beneath it.
            overridePendingTransition(R.anim.fade_in, R.anim.hold);

        } else if (type.equalsIgnoreCase("info")) {
            Intent intent = new Intent(getApplicationContext(), InfoActivity.class);
            intent.putExtra(Intent.EXTRA_TITLE, contentRow.title);
            intent.putExtra("info_data_url", contentRow.url);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.hold);

        } else if (type.equalsIgnoreCase("social")) {
            Intent intent = new Intent(getApplicationContext(), SocialActivity.class);
            intent.putExtra(Intent.EXTRA_TITLE, contentRow.title);
            intent.putExtra("social_data_url", contentRow.url);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.hold);

        } else if (type.equalsIgnoreCase("webview")) {
            Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
            // The web view takes namespaced extra keys. The title is sent twice, as title and as
            // page id, and sectionTitle goes under the config key.
            intent.putExtra("dk.jaldedex.title", contentRow.title);
            intent.putExtra("dk.jaldedex.url_string", contentRow.url);
            intent.putExtra("dk.jaldedex.config", contentRow.sectionTitle);
            intent.putExtra("dk.jaldedex.page_id", contentRow.title);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.hold);

        } else if (type.equalsIgnoreCase("browser") || type.equalsIgnoreCase("safari")) {
            // Handle url by an external app
            try {
                // Uri.parse does not check the url. When no installed app handles ACTION_VIEW for
                // it, startActivity throws the ActivityNotFoundException caught below.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(contentRow.url)));
            } catch (ActivityNotFoundException e) {
                showDialogFromResources(R.string.app_unknown_error_alert_title, R.string.app_unknown_error_alert_message, "app_unknown_error_alert");
                return;
            }
            // Logged after the start request; a URL no app can handle shows the error and is not logged.
            logBrowserEvent(StringUtils.formatUrl(contentRow.url), contentRow.title);
        } else {
            // Reached for any type string not listed above.
            showDialogFromResources(R.string.app_unknown_error_alert_title, R.string.app_unknown_error_alert_message, "app_unknown_error_alert");
        }
    }
}
