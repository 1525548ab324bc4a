/* Stand-in for the host framework (not the maker's code): what the log keeps of a share. */
package cn.sharesdk.framework.a.b;

import java.util.ArrayList;
import java.util.HashMap;

public class f {
	public static class a {
		/** The post's id. */
		public String a;
		/** Its text. */
		public String b;
		/** Its image URLs. */
		public ArrayList<String> d = new ArrayList<String>();
		/** The platform's answer. */
		public HashMap<String, Object> g;
	}
}
