/* Stand-in for the host framework (not the maker's code): a request body built as text. */
package com.mob.tools.network;

public class StringPart {
	private final StringBuilder text = new StringBuilder();

	public StringPart append(String s) {
		text.append(s);
		return this;
	}

	public String toString() {
		return text.toString();
	}
}
