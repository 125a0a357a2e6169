package dk.jaldedex.common.util;

import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.util.Base64;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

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
		final com.google.firebase.remoteconfig.internal.l handler = FirebaseRemoteConfig.getInstance().f_3;
		final Long value = com.google.firebase.remoteconfig.internal.l.b(handler.d, configKey);
		if (value != null) {
			return value;
		}
		final Long fallbackValue = com.google.firebase.remoteconfig.internal.l.b(handler.e, configKey);
		if (fallbackValue != null) {
			return fallbackValue;
		}
		com.google.firebase.remoteconfig.internal.l.a(configKey, "Long");
		return 0L;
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
		}
		return result;
	}

	/** Loads default keys and values into the Firebase Remote Config infrastructure. */
	public static void initRemoteConfig() {
		final FirebaseRemoteConfig firebaseConfig = FirebaseRemoteConfig.getInstance();

		final com.google.firebase.remoteconfig.k configSettings = new com.google.firebase.remoteconfig.k.a_2()
			.a()
			.b();
		firebaseConfig.a(configSettings);

		Map<String, Object> defaults = readXmlMap(R.xml.remote_config_defaults);
		defaults.putAll(readXmlMap(R.xml.custom_config_defaults));

		firebaseConfig.a(defaults);

		FirebaseMessaging.getInstance().a("config");
		fetchConfig(3600L);
	}

	public static void fetchConfig(long seconds) {
		final SharedPreferences prefs = App.getPrefs();

		final boolean configStale = prefs.getBoolean("CONFIG_STALE", false);
		if (configStale) {
			seconds = 0L;
			prefs.edit().putBoolean("CONFIG_STALE", false).apply();
		}

		final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
		final com.google.android.gms.h.i<Void> fetching = config.fetch(seconds);

		fetching.a(new com.google.android.gms.h.d<Void>() {

			@Override
			public final void a(final com.google.android.gms.h.i<Void> task) {
				if (task.b()) {
					FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
					// combine the fetched and the active config containers
					com.google.android.gms.h.i<com.google.firebase.remoteconfig.internal.f> fetchedTask = remoteConfig.c_3.b();
					com.google.android.gms.h.i<com.google.firebase.remoteconfig.internal.f> activeTask = remoteConfig.d_4.b();
					com.google.android.gms.h.l.b(fetchedTask, activeTask).b(remoteConfig.b,
							new com.google.firebase.remoteconfig.c(remoteConfig, fetchedTask, activeTask));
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
