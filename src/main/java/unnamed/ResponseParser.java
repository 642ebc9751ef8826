package unnamed;

/**
 * The activation server's answer: fields key=value separated by '&' or line breaks, of which
 * status ("1" activated, anything else not) and resultCode (the code shown on failure) are read.
 * Missing fields stay "0" and "".
 */
public final class ResponseParser {
	public String status = "0";
	public String resultCode = "";

	public static ResponseParser parse(String body) {
		ResponseParser r = new ResponseParser();
		int start = 0;
		while (body != null && start < body.length()) {
			int end = start;
			while (end < body.length() && "&\r\n".indexOf(body.charAt(end)) < 0) {
				end++;
			}
			String field = body.substring(start, end);
			int eq = field.indexOf('=');
			if (eq > 0) {
				String key = field.substring(0, eq).trim();
				String value = field.substring(eq + 1).trim();
				if (key.equals("status")) {
					r.status = value;
				} else if (key.equals("resultCode")) {
					r.resultCode = value;
				}
			}
			start = end + 1;
		}
		return r;
	}
}
