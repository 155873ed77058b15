// Stand-in for the org.aldan3 framework's HTTP helpers, written from the poll's own calls.
package org.aldan3.util.inet;

public class HttpUtils {
	/**
	 * Escapes text for HTML and XML.
	 */
	public static String htmlEncode(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
}
