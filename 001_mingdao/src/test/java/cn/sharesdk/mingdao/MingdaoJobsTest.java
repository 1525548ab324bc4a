package cn.sharesdk.mingdao;

import static org.junit.Assert.assertEquals;

import cn.sharesdk.framework.Platform;

import com.mob.MobSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Calls;

/** The jobs of the Mingdao plug-in, through Mingdao as the host calls it. */
@RunWith(RobolectricTestRunner.class)
public class MingdaoJobsTest {
	private Mingdao mingdao;
	private Calls calls;

	@Before
	public void setUp() {
		MobSDK.init(RuntimeEnvironment.getApplication());
		mingdao = new Mingdao();
		calls = new Calls();
		mingdao.setPlatformActionListener(calls);
	}

	private void assertCall(String kind, int action) {
		Calls.Call call = calls.next();
		assertEquals(kind, call.kind);
		assertEquals(action, call.action);
		assertEquals(mingdao, call.platform);
	}

	@Test
	public void followTimelineFriendsAndCustomProtocolAreCancelled() {
		mingdao.getDb().putToken("token of an earlier login");
		mingdao.getDb().putExpiresIn(3600);
		mingdao.followFriend("someone");
		assertCall("cancel", Platform.ACTION_FOLLOWING_USER);
		mingdao.getTimeLine("someone", 10, 1);
		assertCall("cancel", Platform.ACTION_TIMELINE);
		mingdao.listFriend(10, 0, "someone");
		assertCall("cancel", Platform.ACTION_GETTING_FRIEND_LIST);
		mingdao.customerProtocol("https://api.mingdao.com/any", "GET", 100, null, null);
		assertCall("cancel", 100);
	}
}
