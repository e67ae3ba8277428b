package ad.banner;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Parameters that are joined into a query string of name=value pairs.
 * 
 */
public class QueryParams extends Hashtable<String, String> {

	public String toQueryString() {

		// Also guarantees the builder is non-empty before its leading '&' is deleted.
		if (this.isEmpty()) return "";

		// Build query string.
		StringBuilder sb = new StringBuilder();
		// Pair order follows Hashtable enumeration, not insertion order.
		Enumeration<String> names = this.keys();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			String val = this.get(name);
			sb.append('&')
				.append(name)
				.append('=')
				.append(val);
		}

		// Remove initial '&'.
		sb.deleteCharAt(0);
		return sb.toString();
	}

}
