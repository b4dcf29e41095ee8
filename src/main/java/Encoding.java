import java.io.UnsupportedEncodingException;

/**
 * Converts between the bytes on the connection and text, in the character set chosen under
 * Advanced. The names come as saved ("KOI8R", "CP1251", ...) in any case; the four sets of the
 * Advanced form are mapped to the platform's names, and a name the platform does not know falls
 * back to its default character set.
 */
public class Encoding {

	/**
	 * Lower case with everything but letters and digits left out, so "ISO-8859-2", "iso8859_2"
	 * and "iso 8859 2" read alike.
	 */
	private static String plain(String name) {
		// A null name gives "", which matches none of the four sets, so platformName falls through
		// to the trimmed name.
		StringBuffer sb = new StringBuffer();
		if (name != null) {
			String lower = name.toLowerCase();
			for (int i = 0; i < lower.length(); i++) {
				char c = lower.charAt(i);
				if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))
					sb.append(c);
			}
		}
		return sb.toString();
	}

	public static boolean isiso8859_2(String name) {
		return plain(name).equals("iso88592");
	}

	public static boolean iskoi8r(String name) {
		return plain(name).equals("koi8r");
	}

	public static boolean iscp1251(String name) {
		String p = plain(name);
		// "Windows-1251" reads as "windows1251", so both spellings are taken.
		return p.equals("cp1251") || p.equals("windows1251");
	}

	public static boolean iscp1257(String name) {
		String p = plain(name);
		return p.equals("cp1257") || p.equals("windows1257");
	}

	/**
	 * The platform's name for a saved name, or null for none.
	 */
	private static String platformName(String name) {
		// When WLIrc.hasNoValue holds, null: toString and getBytes then use the platform default.
		if (WLIrc.hasNoValue(name))
			return null;
		if (isiso8859_2(name))
			return "ISO-8859-2";
		if (iskoi8r(name))
			return "KOI8-R";
		if (iscp1251(name))
			return "Cp1251";
		if (iscp1257(name))
			return "Cp1257";
		// A name outside the four sets is passed on trimmed; if the platform does not know it, the
		// conversions below catch the exception and fall back to the default.
		return name.trim();
	}

	public static String toString(byte[] b, int offset, int length, String encoding) {
		String name = platformName(encoding);
		if (name != null) {
			try {
				return new String(b, offset, length, name);
			} catch (UnsupportedEncodingException e) {
			}
		}
		// Reached with no name, or with one the platform rejected.
		return new String(b, offset, length);
	}

	public static byte[] getBytes(String s, String encoding) {
		String name = platformName(encoding);
		if (name != null) {
			try {
				return s.getBytes(name);
			} catch (UnsupportedEncodingException e) {
			}
		}
		return s.getBytes();
	}
}
