package dk.jaldedex.common.util;

/**
 * Basic assert utilities.
 */
public final class Assertions {

	/**
	 * Asserts that an object is non-null. Throws a NullPointerException if it
	 * is null.
	 * 
	 * @param identifier
	 *            an optional identifier appended to the exception message.
	 * @param reference
	 *            the reference to check.
	 * @return the assured non-null reference.
	 */
	public static <T> T requireNonNull(String identifier, final T reference) {
		if (reference == null) {
			throw new NullPointerException(String.format("assertNonNull%s",
					(identifier != null) ? (": " + identifier) : ""));
		}

		return reference;
	}
}
