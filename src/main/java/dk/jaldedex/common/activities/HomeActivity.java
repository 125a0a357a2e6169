/*
 * Shows an event's home screen: a loader restarted under id 0 fetches the event records, and
 * showEvent fills an overlay image and up to three sized text lines from the entry found in them.
 * Menu sections are parsed with SAX from a configured main.xml, or from a bundled raw resource
 * when that file cannot be opened, then filtered by language and search providers. The participant
 * profile in settings is loaded in onCreate and replaced when the profile screen (request code
 * 100) returns OK, after which the loader is restarted for the new profile. While the role is 0,
 * event loading is skipped and every resume opens the profile screen.
 */
package dk.jaldedex.common.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import dk.jaldedex.common.data.AppConfig;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.ContentParser;
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.data.ContentSection;
import dk.jaldedex.common.data.EventInfo;
import dk.jaldedex.common.data.HomePageLoader;
import dk.jaldedex.common.data.ImageLoader;
import dk.jaldedex.common.data.Participant;
import dk.jaldedex.common.data.ParticipantProfile;
import dk.jaldedex.common.data.RecordList;
import dk.jaldedex.common.util.AnalyticsLogger;
import dk.jaldedex.common.util.DisplayUtils;
import dk.jaldedex.common.util.StringUtils;
import dk.jaldedex.common.widget.AutoResizeTextView;
import dk.jaldedex.resources.R;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * HomeActivity for an Event.
 * Uses a Loader to update the overlay image and message lines.
 *
 */
public class HomeActivity extends BaseHomeActivity implements LoaderManager.LoaderCallbacks
{
	private EventInfo eventInfo;
	/**
	 * Subclasses set this to true so that the profile screen receives the multi_event extra.
	 */
	protected boolean multiEvent = false;
	private View imageContainer;
	private View messageContainer;
	private ImageView overlayImage;
	/**
	 * Created in onCreate with a default drawable; showEvent asks it for 480x720 images.
	 */
	private ImageLoader imageLoader;

	/**
	 * Restarts loader 0 with this activity as callbacks. onActivityResult and onRestart make the
	 * same call, so all three share id 0 and reach the same loader.
	 */
	protected void loadEventInfo()
	{
		LoaderManager.getInstance(this).restartLoader(0, null, this);
	}

	/**
	 * Appended last to the provider string built by getSearchProviders.
	 */
	protected String getProfileKey()
	{
		return settings.getRole();
	}

	@Override
	public final Loader<RecordList> onCreateLoader(int id, Bundle args)
	{
		// restartLoader discards the old loader and calls this again, so each restart builds a
		// loader around the settings current at that moment, including a profile just swapped in
		// by onActivityResult.
		return new HomePageLoader(this, settings);
	}

	@Override
	public final void onLoadFinished(Loader loader, Object data)
	{
		// A null result leaves the overlay exactly as it was.
		RecordList records = (RecordList) data;
		if (records != null)
			showEvent(records);
	}

	@Override
	public final void onLoaderReset(Loader loader)
	{}

	protected final void showEvent(RecordList records)
	{
		// The entry is used without a null check, so the records must contain one.
		eventInfo = records.findEntry();
		String imageUrl;
		if (!StringUtils.isEmpty(imageUrl = eventInfo.imageUrl))
		{
			imageContainer.setVisibility(View.VISIBLE);
			imageLoader.setRequiredSize(480, 720);
			imageLoader.display(imageUrl, overlayImage);
			imageUrl = eventInfo.imageUrl;
		}
		else
		{
			imageContainer.setVisibility(View.INVISIBLE);
			imageUrl = "";
		}
		// The URL, or an empty string when there is none, is stored app-wide so that the next
		// onCreate can show the cached bitmap before any load finishes.
		App.setDefaultImageUrl(imageUrl);
		View messageContainer = this.messageContainer;
		// The container starts hidden and each non-empty line below shows it again, so it stays
		// hidden only when all three lines are empty.
		messageContainer.setVisibility(View.INVISIBLE);

		DisplayMetrics display = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(display);
		// Available width in dp is the screen width in dp minus a 48dp margin; for example 1080px
		// at density 3 gives 360 - 48 = 312dp.
		float maxWidth = (float) (display.widthPixels / display.density) - 48.f;

		AutoResizeTextView textLine = (AutoResizeTextView) messageContainer.findViewById(R.id.textline1);
		if (!StringUtils.isEmpty(eventInfo.textLine1))
		{
			messageContainer.setVisibility(View.VISIBLE);
			textLine.setText(eventInfo.textLine1);
			// The size is converted from dp to px for the resize cap but is passed to fitTextSize
			// unconverted.
			textLine.setMaxTextSize(DisplayUtils.dpToPx(eventInfo.size1));
			textLine.setHeight(fitTextSize(textLine, maxWidth, eventInfo.size1));
			textLine.setVisibility(View.VISIBLE);
		}
		else
			textLine.setVisibility(View.GONE);

		textLine = (AutoResizeTextView) messageContainer.findViewById(R.id.textline2);
		if (!StringUtils.isEmpty(eventInfo.textLine2))
		{
			messageContainer.setVisibility(View.VISIBLE);
			textLine.setText(eventInfo.textLine2);
			textLine.setMaxTextSize(DisplayUtils.dpToPx(eventInfo.size2));
			textLine.setHeight(fitTextSize(textLine, maxWidth, eventInfo.size2));
			textLine.setVisibility(View.VISIBLE);
		}
		else
			textLine.setVisibility(View.GONE);

		textLine = (AutoResizeTextView) messageContainer.findViewById(R.id.textline3);
		if (!StringUtils.isEmpty(eventInfo.textLine3))
		{
			messageContainer.setVisibility(View.VISIBLE);
			textLine.setText(eventInfo.textLine3);
			textLine.setMaxTextSize(DisplayUtils.dpToPx(eventInfo.size3));
			textLine.setHeight(fitTextSize(textLine, maxWidth, eventInfo.size3));
			textLine.setVisibility(View.VISIBLE);
		}
		else
			textLine.setVisibility(View.GONE);
	}

	/**
	 * Participant rows open ParticipantActivity. A missing participant is created with the
	 * profile's place and stored back into settings, so later taps reuse the same object. Any
	 * other type goes to the superclass, and every exception, including one from the superclass,
	 * is rethrown with the row type in the message.
	 */
	@Override
	protected final Intent buildIntent(ContentRow row)
	{
		try
		{
			if (row.type.equalsIgnoreCase("participant"))
			{
				Intent intent = new Intent(this, ParticipantActivity.class);
				ParticipantProfile settings = this.settings;
				if (settings.participant == null)
				{
					settings.participant = new Participant();
					settings.participant.setPlace(settings.place);
				}
				intent.putExtra("dk.jaldedex.extra_participant_data", settings.participant);
				intent.putExtra("dk.jaldedex.event_id", this.settings.profileId);
				return intent;
			}
			else
				return super.buildIntent(row);
		}
		catch (Exception e)
		{
			throw new RuntimeException("No Intent found for type: " + row.type, e);
		}
	}

	/**
	 * Any parse or I/O failure is only printed, so the caller gets the empty section created here
	 * rather than an exception.
	 */
	@Override
	protected final ContentSection loadMenuItems(int level)
	{
		ContentSection section = new ContentSection();
		try
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser parser = spf.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			ContentParser handler = new ContentParser();
			reader.setContentHandler(handler);
			InputStream input;
			if ((input = AppConfig.openFile(this, "main.xml")) == null)
				input = getResources().openRawResource(R.raw.main_data);
			try
			{
				reader.parse(new InputSource(input));
			}
			finally
			{
				// Closing in finally releases the stream even when parsing throws.
				input.close();
			}

			// The parsed tree is read through the static getContent rather than from the handler
			// instance.
			section = ContentParser.getContent().filterLanguage(getString(R.string.app_language), getSearchProviders()).getFirstGroup()
				.getSection(level);
		}
		catch (Exception e)
		{
			System.out.println(e);
		}
		return section;
	}

	/**
	 * Request 100 is the profile screen started by onProfileButtonClick. On OK, a returned profile
	 * replaces and saves settings, the feature buttons are rebuilt, the right drawer is closed and
	 * the overlay is cleared before reloading. Whatever the result, a role still at 0 backs out of
	 * this activity.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 100)
		{
			if (resultCode == RESULT_OK)
			{
				Parcelable parcelable = data.getParcelableExtra("dk.jaldedex.profile");
				if (parcelable != null)
				{
					settings = (ParticipantProfile) parcelable;
					ParticipantProfile.saveProfile(settings);
				}
				setupFeatureButtons();
				if (drawerLayout.isDrawerOpen(Gravity.END))
					drawerLayout.closeDrawer(Gravity.END, true);
				// The old event's image and text are cleared so they do not show while the new
				// profile loads.
				App.setDefaultImageUrl("");
				imageContainer.setVisibility(View.INVISIBLE);
				messageContainer.setVisibility(View.INVISIBLE);
				LoaderManager.getInstance(this).restartLoader(0, null, this);
			}
			if (settings.role == 0)
				onBackPressed();
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The cached default image is shown at once if a bitmap comes back for it. With role 0 nothing
	 * is loaded, because onResume will open the profile screen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		imageContainer = findViewById(R.id.overlay_image_container);
		messageContainer = findViewById(R.id.overlay_message_container);
		overlayImage = (ImageView) findViewById(R.id.overlay_image);
		imageLoader = new ImageLoader(getApplicationContext(), R.drawable.main_default);
		Bitmap bitmap = imageLoader.loadBitmap(App.getDefaultImageUrl());
		if (bitmap != null)
		{
			overlayImage.setImageBitmap(bitmap);
			imageContainer.setVisibility(View.VISIBLE);
		}
		settings = ParticipantProfile.loadProfile(App.getSelectedEventId());
		if (settings.role != 0)
			loadEventInfo();
		loadBeaconData();
	}

	@Override
	public void onProfileButtonClick(View button)
	{
		Intent profileIntent = new Intent(this, SimpleProfileSelectActivity.class);
		// The entry id is forwarded once and then reset, so a later tap does not send it again.
		if (entryId > 0)
		{
			profileIntent.putExtra("dk.jaldedex.entry_id", entryId);
			entryId = 0;
		}
		if (multiEvent)
			profileIntent.putExtra("dk.jaldedex.multi_event", true);
		startActivityForResult(profileIntent, 100);
		overridePendingTransition(R.anim.fade_in, R.anim.hold);
		AnalyticsLogger.logSelectItem("profile_menu_change_profile", "profile_change_menu_profile", "Change Profile");
		// While this flag is set, onRestart skips its loader restart; onActivityResult reloads
		// instead when the result is OK.
		skipOfflineCheck = true;
	}

	@Override
	public void onRestart()
	{
		super.onRestart();
		if (!skipOfflineCheck)
			if (settings.role != 0)
				LoaderManager.getInstance(this).restartLoader(0, null, this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// With role 0 the profile screen reopens on every resume until a profile with a role is
		// saved; the view argument is unused, so null is passed.
		if (onRegId > 0 || settings.role == 0) {
			// A registration id from a link or push opens it once.
			onRegId = 0;
			onProfileButtonClick(null);
		}
	}

	@Override
	protected final String getSearchProviders()
	{
		// For example, with Play Services available the result is "google," followed by the
		// profile key; otherwise it is the key alone.
		return (checkPlayServices(false) ? "google," : "") + getProfileKey();
	}

	@Override
	public int stopLocationUpdates()
	{
		return R.layout.activity_drawer_left_right;
	}

	/**
	 * Fit text at current size, but set within maxSize
	 *
	 * @param text the View that contains the text
	 * @param maxWidth the max width available in dp units
	 * @return desired height in pixels
	 */
	private static int fitTextSize(AutoResizeTextView text, float maxWidth, int maxSize)
	{
		// The text is measured at maxSize, and that size is scaled by the ratio of available width
		// to measured width, capped at maxSize, with 10 added before conversion to px. Example:
		// width 312, size 24, text measuring 400 gives 312/400*24 = 18.72, truncated to 18, so
		// dpToPx(28); text measuring 200 gives 37, capped to 24, so dpToPx(34).
		TextPaint textPaint = new TextPaint();
		textPaint.setTypeface(text.getTypeface());
		textPaint.setTextSize(maxSize);
		int height = (int) Math.min((int) (maxWidth / textPaint.measureText(text.getText().toString()) * textPaint.getTextSize()),
			(float) maxSize);
		return DisplayUtils.dpToPx(height + 10);
	}
}
