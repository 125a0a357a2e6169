/*
 * Sends user-driven events to Firebase Analytics through static methods that share one
 * FirebaseAnalytics instance, a bit mask of enabled event kinds and a record of the last screen
 * shown. setFirebaseAnalytics and setEnabledFlags must be called first. Until an instance is set,
 * every flag-checked log method does nothing, and setUserProperty needs that instance too. Each
 * log method tests its own bit, fills a Bundle with standard or custom parameter keys, cuts ids
 * and titles to 50 characters and logs the event. logScreenView remembers the screen and page id
 * it sent so that repeats are dropped, and logResume resets that record.
 */
package dk.jaldedex.common.util;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Logging of user-driven events through Firebase Analytics. Also contains
 * the Device Info attributes to be logged to Firebase.
 */
public final class AnalyticsLogger {

	// Define device information attribute names for Firebase tracking

	/** User property key identifying the app configuration. */
	public static String appConfigKey = "app_config";

	public static String deviceMakeKey = "device_make";

	public static String deviceScreenKey = "device_screen";

	public static String profileTypeKey = "profile_type";

	public static String memberTypeKey = "member_type";

	private static String eventMedia = "media";

	private static String eventAlert = "alert";

	private static String pageTypeKey = "page_type";

	private static String pageIdKey = "page_id";

	private static String pageTitleKey = "page_title";

	private static String searchTypeKey = "search_type";

	private static String mediaTypeKey = "media_type";

	private static String mediaActionKey = "media_action";

	private static String mediaDurationKey = "media_duration";

	private static String mediaPageDurationKey = "media_page_duration";

	private static String mediaIdKey = "media_id";

	private static String mediaNameKey = "media_name";

	private static String alertTypeKey = "alert_type";

	private static String alertIdKey = "alert_id";

	private static String alertTitleKey = "alert_title";

	/**
	 * Maps an activity's simple class name to a screen name. Several activities share one name,
	 * such as the six that report "Events".
	 */
	private static Map<String, String> screenNames;

	/**
	 * Bit mask of enabled event kinds. The bits tested here are 1 screen view, 2 select content, 4
	 * select item, 16 search, 32 the extra gate of logSearchIfEnabled, 64 media, 128 alert, 256
	 * login and 512 sign up.
	 */
	private static int enabledFlags;

	private static FirebaseAnalytics firebaseAnalytics;

	/**
	 * Screen name last sent by logScreenView. It starts as "app_open", and logResume sets it to
	 * "app_resume", so the first real screen after start or resume is logged.
	 */
	private static String currentScreen = "app_open";

	/**
	 * Page id of the last screen view sent, or null when that view had none.
	 */
	private static String currentScreenId;

	static {
		HashMap<String, String> map = new HashMap<String, String>();

		map.put("MainActivity", "Main");
		map.put("CalendarActivity", "Calendar");
		map.put("CalendarDetailActivity", "Calendar_Details");
		map.put("EventListActivity", "Events");
		map.put("EventBarActivity", "Events");
		map.put("EventSelectActivity", "Events");
		map.put("SearchEventListActivity", "Events");
		map.put("ULEventsActivity", "Events");
		map.put("ULSearchEventActivity", "Events");
		map.put("ULHrmConnectActivity", "HRM_Connect");
		map.put("InfoActivity", "Info");
		map.put("InfoBarActivity", "Info");
		map.put("MapsActivity", "Map");
		map.put("MapsActivityUL", "Map");
		map.put("SearchMapActivity", "Map");
		map.put("MyEventsActivity", "My_Events");
		map.put("NewsActivity", "News");
		map.put("PaceActivity", "Pace");
		map.put("PaceSplitActivity", "Pace_Details");
		map.put("PhotoActivity", "Photo");
		map.put("PhotoSetBrowserActivity", "Photo_Browser");
		map.put("PhotoSetActivity", "Photo_Set");
		map.put("ImageShareActivity", "PhotoBooth");
		map.put("PostBarActivity", "Post");
		map.put("ProfileLoginActivity", "Profile_Login");
		map.put("SearchProfileActivity", "Profile_Search");
		map.put("SimpleProfileSelectActivity", "Profile_Select");
		map.put("ProfileViewActivity", "Profile_View");
		map.put("ProfileUpdateActivity", "Profile_Update");
		map.put("ProfileUpdatePasswordActivity", "Profile_Update_PW");
		map.put("ResultActivity", "Results");
		map.put("SearchParticipantActivity", "Results");
		map.put("ParticipantActivity", "Results_Details");
		map.put("ProgramActivity", "Schedule");
		map.put("SettingsActivity", "Settings");
		map.put("SocialActivity", "Social");
		map.put("LiveTrackerActivity", "Tracker");
		map.put("ULTrackerConnectActivity", "Tracker_Connect");
		map.put("ULTrackerActivity", "Tracker_View");
		map.put("VideoActivity", "Video");
		map.put("VideoDetailActivity", "Video_details");
		map.put("WebViewActivity", "WebView");
		map.put("VideoWebViewActivity", "WebView");

		// Wrapped read-only so the table cannot change after class loading.
		screenNames = Collections.unmodifiableMap(map);
	}

	/**
	 * Rounds to one decimal place: 12.345 becomes 123.45, rounds to 123, then divides back to
	 * 12.3.
	 */
	private static double round1(double v) {
		int places = 1;

		double p = (int) Math.pow(10, places);

		return Math.round(v * p) / p;
	}

	/**
	 * Keeps the text after the last dot of the class name, so dk.jaldedex.app.MainActivity gives
	 * "MainActivity" and maps to "Main".
	 */
	public static String screenNameOf(final Class<?> cls) {
		final String key = cls.getName().substring(cls.getName().lastIndexOf('.') + 1);
		if (screenNames.containsKey(key)) {
			return screenNames.get(key);
		} else {
			// An unmapped class logs an error and falls back to its simple class name.
			final String msg = String.format("No screen name defined for %s", key);
			Log.e("FIRAnalytics", msg);
			return key;
		}
	}

	/**
	 * Replaces the whole mask, so any bit left out here turns its event kind off.
	 */
	public static void setEnabledFlags(int flags) {
		enabledFlags = flags;
	}

	/**
	 * Until a non-null instance is set here, isEnabled returns false.
	 */
	public static void setFirebaseAnalytics(FirebaseAnalytics firebaseAnalytics) {
		AnalyticsLogger.firebaseAnalytics = firebaseAnalytics;
	}

	/**
	 * Needs bit 256 and sends the sign-in method as the standard METHOD parameter.
	 */
	public static void logLogin(String method) {
		if (isEnabled(256)) {
			String.format("Login: %s -> %s", currentScreen, method);
			final Bundle bundle = new Bundle();
			bundle.putString(FirebaseAnalytics.Param.METHOD, method);

			firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
		}
	}

	/**
	 * Analytics user property attribute names must start with a letter (upper- or lowercased) and consist only of
	 * characters that are [a-zA-Z0-9_]
	 */
	public static void setUserProperty(String key, String value) {
		// Each run of characters other than letters and digits becomes a single underscore,
		// underscores included: "Device Make!" gives "Device_Make_".
		key = key.replaceAll("[^a-zA-Z0-9]+", "_");
		String.format("Set User Property: %s Key: %s", key, value);
		// key is limited to 24 characters
		firebaseAnalytics.setUserProperty(key.substring(0, Math.min(key.length(), 24)), value);
	}

	/**
	 * Needs bit 64. Id and name must be non-null, because truncate calls methods on them.
	 */
	public static void logMediaEvent(String mediaType, String mediaAction, double mediaDuration, String mediaId, String mediaName) {
		if (isEnabled(64)) {
			String.format("Media: %s -> %s -> %s (%.1f) -> %s -> %s", currentScreen, mediaType, mediaAction, mediaDuration, mediaId, mediaName);

			final Bundle bundle = new Bundle();
			bundle.putString(mediaTypeKey, mediaType);
			bundle.putString(mediaActionKey , mediaAction);
			bundle.putString(mediaIdKey , truncate(mediaId));
			bundle.putString(mediaNameKey , truncate(mediaName));

			// Duration is sent only when positive and is rounded to one decimal. It goes under
			// media_page_duration when the action is "media_page" in any case, and under
			// media_duration otherwise. A duration of 0 or less leaves both keys out.
			if (mediaDuration > 0d) {
				if (mediaAction.equalsIgnoreCase("media_page")) {
					bundle.putDouble(mediaPageDurationKey, round1(mediaDuration));
				} else {
					bundle.putDouble(mediaDurationKey, round1(mediaDuration));
				}
			}

			firebaseAnalytics.logEvent(eventMedia, bundle);
		}
	}

	/**
	 * Needs bit 2. Item id and name are cut to 50 characters, while the content type is sent
	 * whole.
	 */
	public static void logSelectContent(String contentType, String itemId, String contentName) {
		if (isEnabled(2)) {
			String.format("SelectContent: %s -> %s -> %s (%s)", currentScreen, contentType, itemId, contentName);

			final Bundle bundle = new Bundle();
			bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
			bundle.putString(FirebaseAnalytics.Param.ITEM_ID, truncate(itemId));
			bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, truncate(contentName));

			firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
		}
	}

	/**
	 * Needs bit 1 and a non-null screenName. A view is sent only when the name differs from
	 * currentScreen, ignoring case, or when pageId is non-null and differs from currentScreenId.
	 * For example, "News" with page "7" right after "News" with page "7" is dropped, but "News"
	 * with page "8" is sent.
	 */
	public static void logScreenView(String screenName, String screenClass, String pageType, String pageId, String pageTitle) {
		if (isEnabled(1)) {
			if (screenName != null) {
				if (!screenName.equalsIgnoreCase(currentScreen) || (pageId != null && !pageId.equalsIgnoreCase(currentScreenId))) {
					if (pageTitle != null) {
						String.format("ScreenView: %s -> %s -> %s (%s), screenClass: %s", currentScreen, screenName, pageId, pageTitle, screenClass);
					} else {
						String.format("ScreenView: %s -> %s, screenClass: %s", currentScreen, screenName, screenClass);
					}

					final Bundle bundle = new Bundle();
					bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
					bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenClass);
					if (pageType != null) {
						bundle.putString(pageTypeKey, pageType);
					}
					if (pageId != null) {
						bundle.putString(pageIdKey, truncate(pageId));
					}
					if (pageTitle != null) {
						bundle.putString(pageTitleKey, truncate(pageTitle));
					}

					// The record is updated here, so the next call compares against this view.
					currentScreen = screenName;
					currentScreenId = pageId;

					firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
				}
			}
		}
	}

	/**
	 * Needs bit 512 and sends the method as the standard METHOD parameter.
	 */
	public static void logSignUp(String method) {
		if (isEnabled(512)) {
			String.format("Sign Up: %s -> %s", currentScreen, method);

			final Bundle bundle = new Bundle();
			bundle.putString(FirebaseAnalytics.Param.METHOD, method);

			firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);
		}
	}

	/**
	 * Reported as a screen view, with the media type as the screen name and the action as the
	 * screen class, so it needs bit 1 and goes through the same repeat check.
	 */
	public static void logMediaAction(String mediaType, String mediaAction) {
		logScreenView(mediaType, mediaAction, null, null, null);
	}

	/**
	 * Needs bit 4. The list id is sent whole, while item id and name are cut to 50 characters.
	 */
	public static void logSelectItem(String itemListId, String itemId, String itemName) {
		if (isEnabled(4)) {
			String.format("SelectItem: %s -> %s -> %s (%s)", currentScreen, itemListId, itemId, itemName);

			final Bundle bundle = new Bundle();
			bundle.putString(FirebaseAnalytics.Param.ITEM_LIST_ID, itemListId);
			bundle.putString(FirebaseAnalytics.Param.ITEM_ID, truncate(itemId));
			bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, truncate(itemName));

			firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, bundle);
		}
	}

	/**
	 * Uses a bitwise AND, so the result is true when any bit of flag is set in the mask.
	 */
	private static boolean isEnabled(int flag) {
		if (firebaseAnalytics != null) {
			return (flag & enabledFlags) > 0;
		} else {
			return false;
		}
	}

	/**
	 * Keeps at most the first 50 characters. val must not be null.
	 */
	private static String truncate(String val) {
		return val.substring(0, Math.min(val.length(), 50));
	}

	/**
	 * Clears the record so the next screen view is sent even if it repeats the screen shown
	 * before.
	 */
	public static void logResume() {
		currentScreen = "app_resume";
		currentScreenId = null;
	}

	/**
	 * Needs bit 16. The search term is sent whole, not truncated.
	 */
	public static void logSearch(String searchType, String searchTerm) {
		if (isEnabled(16)) {
			String.format("Search: %s -> %s -> %s", currentScreen, searchType, searchTerm);

			final Bundle bundle = new Bundle();
			bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, searchTerm);
			bundle.putString(searchTypeKey, searchType);

			firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SEARCH, bundle);
		}
	}

	/**
	 * Needs bit 128 and logs the custom "alert" event with the id and title cut to 50 characters.
	 */
	public static void logAlert(String alertType, String alertId, String alertTitle) {
		if (isEnabled(128)) {
			String.format("Alert: %s -> %s -> %s (%s)", currentScreen, alertType, alertId, alertTitle);

			final Bundle bundle = new Bundle();
			bundle.putString(alertTypeKey, alertType);
			bundle.putString(alertIdKey, truncate(alertId));
			bundle.putString(alertTitleKey, truncate(alertTitle));

			firebaseAnalytics.logEvent(eventAlert, bundle);
		}
	}

	/**
	 * Checks bit 32 here and bit 16 inside logSearch, so both bits must be set for the search to
	 * be logged.
	 */
	public static void logSearchIfEnabled(String searchType, String searchTerm) {
		if (isEnabled(32)) {
			logSearch(searchType, searchTerm);
		}
	}
}
