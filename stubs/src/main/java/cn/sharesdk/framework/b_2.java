/* Stand-in for the host framework (not the maker's code): the client base as older plug-ins name it. */
package cn.sharesdk.framework;

public abstract class b_2 extends f {
	protected Platform a_2;

	public b_2(Platform platform) {
		super(platform);
		a_2 = platform;
	}

	/** The platform's id. */
	public int c() {
		return b();
	}
}
