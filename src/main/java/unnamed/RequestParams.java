/*
 * Holds the four activation fields and joins them into one query string. Each value passes through
 * encode, so an '&', '=' or non-ASCII character inside a value cannot split or break the fields.
 */
package unnamed;

/**
 * The activation request's fields, sent as the query string phone=..&account=..&token=..&channel=..
 */
public final class RequestParams {
	private String phoneNumber;
	private String account;
	private String token;
	private String channel;

	public RequestParams(String phoneNumber, String account, String token, String channel) {
		this.phoneNumber = phoneNumber;
		this.account = account;
		this.token = token;
		this.channel = channel;
	}

	public final String toQueryString() {
		return "phone=" + encode(phoneNumber) + "&account=" + encode(account) + "&token=" + encode(token) + "&channel=" + encode(channel);
	}

	// Percent-encodes everything but letters, digits and -_.~ (UTF-8); null gives "".
	private static String encode(String s) {
		StringBuffer sb = new StringBuffer();
		if (s == null) {
			return "";
		}
		try {
			byte[] b = s.getBytes("UTF-8");
			for (int i = 0; i < b.length; i++) {
				// Masking with 255 turns a signed byte into 0..255. A UTF-8 byte 0xE4 becomes 228,
				// and 228 >> 4 = 14 and 228 & 15 = 4 give %E4, where the raw negative byte would
				// have indexed the hex table out of range.
				int c = b[i] & 255;
				if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == '_' || c == '.' || c == '~') {
					sb.append((char) c);
				} else {
					sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
				}
			}
		} catch (Exception e) {
		}
		return sb.toString();
	}
}
