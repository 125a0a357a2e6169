package dk.jaldedex.common.util;

import java.net.URI;

/**
 * Null-safe string helpers, and the short labels the analytics calls build from URLs and titles.
 */
public final class StringUtils {

	public static boolean isEmpty(final String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNullOrEmpty(final String s) {
		return isEmpty(s);
	}

	public static String firstNonEmpty(final String a, final String b) {
		return isEmpty(a) ? b : a;
	}

	/** Parses a whole number; an empty or malformed value gives 0. */
	public static int toInt(final String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static int parseInt(final String s) {
		return toInt(s);
	}

	/** A null url reads as empty. */
	public static String resolveUrl(final String url) {
		return url == null ? "" : url;
	}

	/** Forces https and drops a trailing slash, as the news links are stored. */
	public static String formatUrl(final String url) {
		String value = resolveUrl(url).replace("http:", "https:");
		return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
	}

	/** The host of the url, or the url itself when it has none. */
	public static String getHost(final String url) {
		try {
			final String host = new URI(resolveUrl(url).trim()).getHost();
			return host == null ? resolveUrl(url) : host;
		} catch (Exception e) {
			return resolveUrl(url);
		}
	}

	/** The url without its scheme, "www." and trailing slash. */
	public static String cleanUrl(final String url) {
		String value = resolveUrl(url).trim().replaceFirst("^[a-zA-Z]+://", "").replaceFirst("^www\\.", "");
		return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
	}

	/** Lower-case letters and digits, every other run of characters as one "_". */
	public static String toSlug(final String s) {
		return resolveUrl(s).toLowerCase().replaceAll("[^a-z0-9]+", "_").replaceAll("^_|_$", "");
	}

	public static String urlLabel(final String url) {
		return toSlug(cleanUrl(url));
	}

	/** The last path part of the url, or its host when the path is empty. */
	public static String fromUrl(final String url) {
		final String value = cleanUrl(url);
		final int slash = value.lastIndexOf('/');
		return slash < 0 ? value : value.substring(slash + 1);
	}

	public static String combine(final String a, final String b) {
		if (isEmpty(a)) {
			return resolveUrl(b);
		}
		return isEmpty(b) ? a : a + "_" + b;
	}

	public static String buildKey(final String title, final String category) {
		return combine(toSlug(category), toSlug(title));
	}

	public static String formatLabel(final String title, final String subtitle) {
		return isEmpty(subtitle) ? resolveUrl(title) : resolveUrl(title) + " - " + subtitle;
	}
}
