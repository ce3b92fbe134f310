/*
 * Checks that MsdkWebViewClient holds scripts until a page has finished, then runs them as
 * javascript: URLs in order, and reports page loads to the native host tagged with the client's
 * id.
 */
package ubisoft.mobile.mobileSDK.webview;

import android.content.Context;
import android.webkit.WebView;

import com.calranor.msdk.GoogleCustomActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import msdk.host.HostExample;
import msdk.host.NativeHost;
import ubisoft.mobile.mobileSDK.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WebviewUtilsTest {

	/** A web view on its page: the URL shown (a fragment link changes it) and the one first loaded; loadUrl recorded. */
	static class PageView extends WebView {
		String url;
		String originalUrl;
		final List<String> loaded = new ArrayList<String>();

		PageView(Context context) {
			super(context);
		}

		@Override
		public String getUrl() {
			return url;
		}

		@Override
		public String getOriginalUrl() {
			return originalUrl;
		}

		@Override
		public void loadUrl(String url) {
			loaded.add(url);
		}
	}

	@Test
	public void scriptsWaitForThePageAndLoadingReachesTheNativeHost() {
		HostExample.prepareDevice();
		GoogleCustomActivity game = Robolectric.buildActivity(GoogleCustomActivity.class).setup().get();
		Utils.SetGameActivity(game, Utils.MSDK_LOG_DBG);
		NativeHost.clear();
		PageView web = new PageView(game);
		// 77 is the client's id, and it is the first argument of each callback the client sends.
		WebviewUtils.MsdkWebViewClient client = new WebviewUtils.MsdkWebViewClient(77L);
		String page = "https://news.example/page.html";

		client.ExecuteScript("first()");
		client.ExecuteScript("second()");
		// Returning false lets the web view load the page itself. The load is reported as
		// CallbackUrlLoading, but the queued scripts don't run yet.
		assertFalse(client.shouldOverrideUrlLoading(web, page));
		assertTrue(web.loaded.isEmpty());
		web.url = web.originalUrl = page;
		// Finishing the page flushes the queue in order; scripts passed after that run at once.
		client.onPageFinished(web, page);
		client.ExecuteScript("third()");
		assertEquals(Arrays.asList("javascript: first()", "javascript: second()", "javascript: third()"), web.loaded);

		// A fragment link changes getUrl while getOriginalUrl stays the same. Only the part past
		// the original URL, #top, is reported as loading, and no CallbackUrlLoaded follows.
		web.url = page + "#top";
		client.onPageFinished(web, web.url);
		assertEquals("[CallbackUrlLoading[77, " + page + "], CallbackUrlLoaded[77, " + page + "], CallbackUrlLoading[77, #top]]",
				NativeHost.calls().toString());
	}
}
