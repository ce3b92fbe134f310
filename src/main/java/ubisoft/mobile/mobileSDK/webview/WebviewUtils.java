/*
 * Bridges an Android WebView to native code: a WebViewClient reports navigations and finished
 * pages to two native callbacks keyed by an instance handle, and runs JavaScript in the page.
 * Scripts requested before the first finished page load are queued and replayed in order in
 * onPageFinished. After that, scripts are loaded at once through the stored WebView. A finish that
 * only moves to a fragment of the original URL is reported as a navigation instead and leaves the
 * queue untouched.
 */
package ubisoft.mobile.mobileSDK.webview;

import android.graphics.Bitmap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.LinkedList;

import ubisoft.mobile.mobileSDK.Utils;

public class WebviewUtils {

    public static class MsdkWebViewClient extends WebViewClient
    {
        /**
         * Becomes true on the first page finish that is not a fragment jump and is never reset, so
         * later scripts skip the queue.
         */
        private boolean loaded;
        private WebView webview;
        /**
         * Opaque handle passed unchanged as the first argument of both native callbacks.
         */
        private long m_instance;

        public MsdkWebViewClient(long instance)
        {
            Utils.Log(Utils.MSDK_LOG_VERBOSE, "->" + "MsdkWebViewClient(" + instance + ")");
            loaded = false;
            webview = null;
            m_instance = instance;
            m_scriptsToExecute = new LinkedList<>();
        }

        private LinkedList<String> m_scriptsToExecute;

        public void ExecuteScript(String script)
        {
            if (!loaded)
            {
                // The prefix is added here so onPageFinished can hand each entry straight to
                // loadUrl.
                m_scriptsToExecute.add("javascript: " + script);
            }
            else
            {
                Utils.Log(Utils.MSDK_LOG_VERBOSE, "-> inject: " + script);
                webview.loadUrl("javascript: " + script);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView p_view, String p_url) {
            Utils.Log(Utils.MSDK_LOG_VERBOSE, "->" + "shouldOverrideUrlLoading(view, " + p_url + ")");

            CallbackUrlLoading(m_instance, p_url);
            // Returning false lets the WebView load the URL itself after native code is notified.
            return false;
        }

        public void onPageFinished(WebView p_view, String p_url)
        {
            Utils.Log(Utils.MSDK_LOG_VERBOSE, "->" + "onPageFinished(view, " + p_url + ")");
            Utils.Log(Utils.MSDK_LOG_VERBOSE, "URL : " + p_view.getUrl());
            Utils.Log(Utils.MSDK_LOG_VERBOSE, "Original URL : " + p_view.getOriginalUrl());

            String url = p_view.getUrl();
            String original_url = p_view.getOriginalUrl();

            // FIXME MSDK dirty fix for fragments pages AKA page.html#id
            if (url.startsWith(original_url) &&
                url.length() > original_url.length() &&
                url.charAt(original_url.length()) == '#' )
            {
                Utils.Log(Utils.MSDK_LOG_DBG, "MSDK fix for fragment");
                // For original URL a.html and p_url a.html#id, the '#' sits at index 6, so native
                // code receives #id.
                p_url = p_url.substring(original_url.length());
                CallbackUrlLoading(m_instance, p_url);
            }
            else
            {
                CallbackUrlLoaded(m_instance, p_url);

                // Execute more scripts
                webview = p_view;
                loaded = true;
                for (String script : m_scriptsToExecute)
                {
                    Utils.Log(Utils.MSDK_LOG_VERBOSE, "-> inject: " + script);
                    p_view.loadUrl(script);
                }
                // Emptied after replay so the same scripts never run again on a later page finish.
                m_scriptsToExecute.clear();
            }
        }

        @Override
        public void onLoadResource(WebView p_view, String p_url) {
            Utils.Log(Utils.MSDK_LOG_VERBOSE, "->" + "onLoadResource(p_view, " + p_url + ")");
        }

        @Override
        public void onPageStarted(WebView p_view, String p_url, Bitmap p_favicon) {
            Utils.Log(Utils.MSDK_LOG_VERBOSE, "->" + "onPageStarted(p_view, " + p_url + ", p_favicon)");
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView p_view, String p_url) {
            Utils.Log(Utils.MSDK_LOG_VERBOSE, "->" + "shouldInterceptRequest(p_view, " + p_url + ")");
            // Null tells the WebView to fetch the resource normally.
            return null;
        }

        // Interface
        public native void CallbackUrlLoaded(long p_instance, String p_url);
        public native void CallbackUrlLoading(long p_instance, String p_url);
    }
}
