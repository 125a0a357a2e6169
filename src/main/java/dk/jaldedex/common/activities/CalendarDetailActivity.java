/*
 * Shows the details of one calendar event, a ContentRow passed in the intent extra
 * dk.jaldedex.calendar_item. The activity finishes at once if the extra is missing. DetailViews
 * looks up the views from the layout and sizes the image to two thirds of the screen width. It
 * also wires two buttons: info opens the event URL either externally or in WebViewActivity, and
 * register opens a remotely configured signup URL. onCreate fills the texts and loads the
 * thumbnail or image.
 */
package dk.jaldedex.common.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.data.ImageLoader;
import dk.jaldedex.common.util.AnalyticsLogger;
import dk.jaldedex.common.util.DateUtils;
import dk.jaldedex.common.util.StringUtils;
import dk.jaldedex.resources.R;

public class CalendarDetailActivity extends DrawerActivity {

	private ContentRow event;
	private CalendarDetailActivity.DetailViews views;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupToolbar(R.layout.calendar_detail_activity);
		setTitleFromResource(R.string.events_info_title);

		// Read after setupToolbar so the layout exists; a null extra ends the screen before
		// DetailViews touches any views.
		event = (ContentRow) getIntent().getParcelableExtra("dk.jaldedex.calendar_item");
		if (event == null) {
			finish();
			return;
		}

        // DetailViews must be built after setupToolbar, since both its lookups and its image field
        // need the inflated layout.
        views = new CalendarDetailActivity.DetailViews(findViewById(R.id.content));
        views.month.setText(DateUtils.formatMonthAbbrev(event.startDate, getString(R.string.app_language)));
        views.day.setText(DateUtils.formatDayOfMonth(event.startDate));
        views.title.setText(event.title);
        views.time.setText(String.format("%s: %s", getString(R.string.schedule_time), DateUtils.formatDateRange(event.startDate, event.endDate)));
        views.distance.setText(String.format("%s: %s", getString(R.string.schedule_distance), event.distance));
        views.location.setText(String.format("%s: %s", getString(R.string.schedule_location), event.location)); 
        views.location.setText(event.location);
        views.description.setText(event.details);
        // The register button works only when extra is set, because its click handler builds the
        // signup URL from extra.
        views.registerButton.setEnabled(!StringUtils.isEmpty(event.extra));

		// The thumbnail wins over the full image; with neither, the image view keeps what the
		// layout gives it.
		if (!StringUtils.isEmpty(event.thumb)) {
			views.imageLoader.display(event.thumb, R.drawable.calendar_default, views.image);
		} else if (!StringUtils.isEmpty(event.image)) {
			views.imageLoader.display(event.image, R.drawable.calendar_default, views.image);
		}
	}

    final class DetailViews {
        TextView month;
        TextView day;
        TextView title;
        TextView time;
        TextView distance;
        TextView location;
        TextView description;
        Button infoButton;
        Button registerButton;
        /**
         * This initializer runs before the constructor body and searches the activity's content
         * view instead of the view passed in.
         */
        ImageView image = (ImageView)findViewById(R.id.event_image);
        ImageLoader imageLoader;

        public DetailViews(View view) {

            month = (TextView) view.findViewById(R.id.event_month);
            day = (TextView) view.findViewById(R.id.event_day);
            title = (TextView) view.findViewById(R.id.event_title);
            time = (TextView) view.findViewById(R.id.event_time);
            distance = (TextView) view.findViewById(R.id.event_distance);
            location = (TextView) view.findViewById(R.id.event_location);
            description = (TextView) view.findViewById(R.id.event_description);
            infoButton = (Button) view.findViewById(R.id.event_info_button);
            registerButton = (Button) view.findViewById(R.id.event_register_button);

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // The height is two thirds of the display width: 1080 pixels wide gives a
            // 720-pixel-tall image.
            image.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, metrics.widthPixels * 2 / 3));

            imageLoader = new ImageLoader(getApplicationContext(), 360, 240);

            infoButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // An empty url makes the info button do nothing, including no analytics.
                    if (!StringUtils.isEmpty(event.url)) {
                        AnalyticsLogger.logSelectContent("calendar_detail_info", event.getResolvedUrl(), event.title);
                        // Types browser and safari (any case) open an external viewer; every other
                        // type uses the in-app WebViewActivity.
                        if (event.type.equalsIgnoreCase("browser") || event.type.equalsIgnoreCase("safari")) {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(event.url)));
                                logBrowserEvent(event.getResolvedUrl(), event.title);
                            } catch (ActivityNotFoundException e) {
                                // Shown when no installed app can handle the URL.
                                showDialogFromResources(R.string.app_unknown_error_alert_title, R.string.app_unknown_error_alert_message, "app_unknown_error_alert");
                            }
                        } else {
                            Intent intent = new Intent(CalendarDetailActivity.this, WebViewActivity.class);
                            intent.putExtra("dk.jaldedex.title", event.title);
                            intent.putExtra("dk.jaldedex.url_string", event.url);
                            // The resolved URL is passed as page id, while the raw url is what
                            // gets loaded.
                            intent.putExtra("dk.jaldedex.page_id", event.getResolvedUrl());
                            // Opens the web page without the navigation drawer.
                            intent.putExtra("dk.jaldedex.navigation.drawer", false);
                            startActivity(intent);
                            overridePendingTransition(R.anim.fade_in, R.anim.hold);
                        }
                    }
                }
            });

            registerButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Replaces the [eventid] placeholder in the remote config value UL_REG_URL
                    // with extra: a template ending reg/[eventid] with extra 42 ends reg/42.
                    String url = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getString("UL_REG_URL").replace("[eventid]", event.extra);
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    // With extra 42 the page id is calendar_detail_register_42, used for both
                    // analytics and the browser event.
                    final String pageId = String.format("calendar_detail_register_%s", event.extra);
                    AnalyticsLogger.logSelectContent("calendar_detail_register", pageId, event.title);
                    logBrowserEvent(pageId, event.title);
                }
            });
        }
    }
}
