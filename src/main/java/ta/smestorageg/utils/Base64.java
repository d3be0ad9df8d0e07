package ta.smestorageg.utils;

/**
 * Base64 decoding, e.g. of the captcha image that the registration form gets from the server.
 * Android's decoder does the work; it skips line breaks and throws IllegalArgumentException on
 * bad input.
 */
public class Base64 {

	public static byte[] decode(String data) {
		return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
	}
}
