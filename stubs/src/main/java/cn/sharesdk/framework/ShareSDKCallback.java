/* Stand-in for the host framework (not the maker's code): an asynchronous answer. */
package cn.sharesdk.framework;

public interface ShareSDKCallback<T> {
	void onCallback(T value);
}
