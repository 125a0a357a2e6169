package dk.jaldedex.common.util;

import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.util.Base64;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import dk.jaldedex.app.R;
import dk.jaldedex.common.data.App;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Wrapper of the Firebase Remote Config that loads default values from local
 * XML files and fetches the remote config values.
 */
public final class RemoteConfigManager {

	/** Looks the key up in the config containers and returns 0 if it is not found. */
	public static long getRemoteLong(final String configKey) {
		return FirebaseRemoteConfig.getInstance().getLong(configKey);
	}

	private static Map<String, Object> readXmlMap(final int xmlResource) {
		final Map<String, Object> result = new HashMap<String, Object>();
		final XmlResourceParser parser = App.getResourceXml(xmlResource);
		String name = null;
		Object value = null;

		try {
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equals("entry")) {
						name = parser.getAttributeValue(null, "key");
						// sanity check
						if (name == null) {
							parser.close();
							return null;
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals("entry")) {
						result.put(name, value);
						name = null;
						value = null;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (name != null) {
						value = parser.getText();
					}
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			parser.close();
		}
		return result;
	}

	/** Loads default keys and values into the Firebase Remote Config infrastructure. */
	public static void initRemoteConfig() {
		final FirebaseRemoteConfig firebaseConfig = FirebaseRemoteConfig.getInstance();

		final FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
			.build();
		firebaseConfig.setConfigSettingsAsync(configSettings);

		Map<String, Object> defaults = readXmlMap(R.xml.remote_config_defaults);
		defaults.putAll(readXmlMap(R.xml.custom_config_defaults));

		firebaseConfig.setDefaultsAsync(defaults);

		FirebaseMessaging.getInstance().subscribeToTopic("config");
		fetchConfig(3600L);
	}

	public static void fetchConfig(long seconds) {
		final SharedPreferences prefs = App.getPrefs();

		final boolean configStale = prefs.getBoolean("CONFIG_STALE", false);
		if (configStale) {
			seconds = 0L;
		}

		final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
		final Task<Void> fetching = config.fetch(seconds);

		fetching.addOnCompleteListener(new OnCompleteListener<Void>() {

			@Override
			public final void onComplete(final Task<Void> task) {
				if (task.isSuccessful()) {
					if (configStale) {
						prefs.edit().putBoolean("CONFIG_STALE", false).apply();
					}
					FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
					// make the fetched config the active one
					remoteConfig.activate();
					StringBuilder msg = new StringBuilder("Fetch Succeeded / TEST value: ");
					msg.append(FirebaseRemoteConfig.getInstance().getString("TEST"));
				} else {
					StringBuilder msg = new StringBuilder("Fetch Failed / TEST value: ");
					msg.append(FirebaseRemoteConfig.getInstance().getString("TEST"));
				}
			}

		});

	}

	/**
	 * Decrypts the specified remote config key's value, then returns it as a UTF-8 string.
	 * If that fails for whatever reason, this will return an empty string.
	 *
	 * @param key the key whose value should be decrypted and returned as a string
	 * @return the decrypted string if successful, otherwise an empty string.
	 */
	public static String decryptValue(final String key) {
		try {
			final String value = FirebaseRemoteConfig.getInstance().getString(key);
			final byte[] keyBytes = "REPLACE_WITH_KEY".getBytes();
			final SecretKeySpec skey = new SecretKeySpec(keyBytes, "AES");
			final Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, skey);
			final byte[] decrypted = cipher.doFinal(Base64.decode(value, Base64.DEFAULT));
			return new String(decrypted, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
