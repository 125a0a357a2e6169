/*
 * Converts between dp and pixels using a cached display density, hashes strings to 32-character
 * MD5 hex, and formats meter counts as kilometers.
 */
package dk.jaldedex.common.util;

import dk.jaldedex.common.data.App;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Various utilities for display and measurement.
 */
public final class DisplayUtils {
	
	/**
	 * A value of 0 means the density is not yet read. The first dp or px conversion loads it.
	 */
	private static float density = 0F;
	
	public static int dpToPx(final int dp) {
		if (density == 0F)
			density = App.getAppContext().getResources().getDisplayMetrics().density;
		// Adds 0.75 before truncating: with density 1.5, 3 dp gives 5.25, which truncates to 5.
		return (int) (dp * density + 0.75F);
	}
	
	public static String md5(final String s) {
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			System.out.println("Exception while encrypting to md5");
			e.printStackTrace();
		}

		final byte[] bytes = s.getBytes();
		digest.update(bytes, 0, bytes.length);
		// Leading zero bytes vanish from the hex text, so zeros are padded back up to 32
		// characters.
		String md5 = new BigInteger(1, digest.digest()).toString(16);
		while (md5.length() < 32) {
			md5 = "0" + md5;
		}

		return md5;
	}
	
	public static int pxToDp(final int px) {
		if (density == 0F)
			density = App.getAppContext().getResources().getDisplayMetrics().density;
		return (int) (px / density + 0.75F);
	}
	
	/**
	 * Shows only the decimals needed: 1234 gives "1.234", 1230 gives "1.23", 1200 gives "1.2" and
	 * 2000 gives "2". The separator follows the default locale.
	 */
	public static String formatKilometers(final int meters){
		float kilometers = (float)meters / 1000.0f;
		if (meters % 10 > 0){
			return String.format("%.3f", kilometers);  
		} else {
			if (meters % 100 > 0){
				return String.format("%.2f", kilometers);  
			} else {
				if (meters % 1000 > 0){
					return String.format("%.1f", kilometers);  
				} else {
					return String.format("%d", (int)kilometers);
				}
			}
		}
	}
}
