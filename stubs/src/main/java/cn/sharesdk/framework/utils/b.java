/* Stand-in for the host framework (not the maker's code): percent-encodes text as UTF-8. */
package cn.sharesdk.framework.utils;

import java.nio.charset.StandardCharsets;

public class b {
	private final String safeChars;
	private final boolean plusForSpace;

	/** Letters, digits and safeChars stay; a space becomes '+' when plusForSpace, else "%20". */
	public b(String safeChars, boolean plusForSpace) {
		this.safeChars = safeChars;
		this.plusForSpace = plusForSpace;
	}

	public String escape(String s) {
		StringBuilder sb = new StringBuilder();
		for (byte x : s.getBytes(StandardCharsets.UTF_8)) {
			char ch = (char) (x & 0xff);
			if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
					|| safeChars.indexOf(ch) >= 0) {
				sb.append(ch);
			} else if (ch == ' ' && plusForSpace) {
				sb.append('+');
			} else {
				sb.append('%').append(String.format("%02X", x & 0xff));
			}
		}
		return sb.toString();
	}
}
