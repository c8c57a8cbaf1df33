/*
 * Checks MainActivity's browser behaviour under Robolectric: start launches the activity and
 * caches it, its com.tencent.smtt.sdk WebView, the system WebView that wraps, that view's shadow
 * and the WebViewClient registered on it. Tests then call the client's and chrome client's
 * callbacks directly, as the page engine would, and assert on view visibility, layout margins,
 * started intents and the shadow's record of loaded URLs and history calls. Every test must call
 * start first, since all the fields stay null until then.
 */
package co.telnofen.bxsdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * An ordinary page that is neither the beibei page, a login page nor the cart page, used
     * wherever the plain path is wanted.
     */
    private static final String PAGE = "http://m.shop.example/goods.html";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private com.tencent.smtt.sdk.WebView webView;
    private android.webkit.WebView view;
    private ShadowWebView shadow;
    /**
     * The system WebViewClient on view; tests call its callbacks directly instead of loading real
     * pages.
     */
    private WebViewClient client;

    /** 像桌面那样启动 MainActivity (url 非空时带上 url) */
    private void start(String url, boolean gotoqq) {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("co.telnofen.bxsdkdemo");
        if (url != null) intent.putExtra("url", url);
        if (gotoqq) intent.putExtra("gotoqq", true);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        view = (android.webkit.WebView) webView.getView();
        shadow = shadowOf(view);
        client = shadow.getWebViewClient();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void opensTheShopOrTheGivenUrlWithItsSettings() {
        // With no url extra the activity loads Contants.url; with one it loads that address
        // instead.
        start(null, false);
        assertEquals(Contants.url, shadow.getLastLoadedUrl());
        start(PAGE, false);
        assertEquals(PAGE, shadow.getLastLoadedUrl());
        // These are read from the wrapped system view, so they pass only if the activity's
        // settings reach it.
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertTrue(view.getSettings().supportMultipleWindows());
        assertTrue(view.getSettings().supportZoom());
        assertTrue(view.getSettings().getDomStorageEnabled());
    }

    @Test
    public void pageStartedShowsTheSpinnerAndShiftsOnlyTheBeibeiPage() {
        start(null, false);
        // Forcing the error view on first shows that a new page start hides it again.
        activity.findViewById(R.id.net_error).setVisibility(View.VISIBLE);
        client.onPageStarted(view, "https://m.beibei.com/", null);
        assertEquals(View.VISIBLE, visibility(R.id.spin_kit));
        assertEquals(View.GONE, visibility(R.id.net_error));
        // Only the beibei address gets a negative top margin of 43 dp converted by dip2px; the
        // next start of another page sets it back to 0, so the margin is recomputed on every page
        // start.
        assertEquals(-activity.dip2px(43), ((RelativeLayout.LayoutParams) webView.getLayoutParams()).topMargin);
        client.onPageStarted(view, PAGE, null);
        assertEquals(0, ((RelativeLayout.LayoutParams) webView.getLayoutParams()).topMargin);
    }

    @Test
    public void pageFinishedLoadsTheScriptsAndHidesTheSpinner() {
        start(null, false);
        client.onPageStarted(view, PAGE, null);
        client.onPageFinished(view, PAGE);
        // The last URL the shadow saw is the script itself, so finishing a page injects
        // hideNodeByJs3 through loadUrl; a login page gets hideNodeByJss instead.
        assertEquals(activity.hideNodeByJs3(), shadow.getLastLoadedUrl());
        assertEquals(View.GONE, visibility(R.id.spin_kit));
        assertEquals(View.GONE, visibility(R.id.net_error));
        client.onPageFinished(view, "http://m.shop.example/login.html");
        assertEquals(activity.hideNodeByJss(), shadow.getLastLoadedUrl());
    }

    @Test
    public void loadErrorShowsTheErrorViewAndATapReloads() {
        start(null, false);
        client.onPageStarted(view, PAGE, null);
        // -2 is WebViewClient.ERROR_HOST_LOOKUP, sent through the four-argument callback.
        client.onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", PAGE);
        assertEquals(View.GONE, visibility(R.id.spin_kit));
        assertEquals(View.VISIBLE, visibility(R.id.net_error));
        // A page finishing after an error must leave the error view shown, and a tap on it reloads
        // the page that failed.
        client.onPageFinished(view, PAGE);
        assertEquals(View.VISIBLE, visibility(R.id.net_error));
        activity.findViewById(R.id.net_error).performClick();
        assertEquals(PAGE, shadow.getLastLoadedUrl());
    }

    @Test
    public void errorTitleShowsTheErrorView() {
        start(null, false);
        // A page title equal to this text is treated like a load error, with no error callback at
        // all.
        shadow.getWebChromeClient().onReceivedTitle(view, "网页无法打开");
        assertEquals(View.GONE, visibility(R.id.spin_kit));
        assertEquals(View.VISIBLE, visibility(R.id.net_error));
    }

    @Test
    public void webLinksStayAndOtherSchemesOpenOutside() {
        start(null, false);
        // http links return true yet still load, in this same WebView.
        assertTrue(client.shouldOverrideUrlLoading(view, PAGE));
        assertEquals(PAGE, shadow.getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(view, "weixin://wap/pay?x=1"));
        // Other schemes go to another app through a browsable ACTION_VIEW intent while the WebView
        // stays on Contants.url.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(Uri.parse("weixin://wap/pay?x=1"), intent.getData());
        assertEquals(Contants.url, shadow.getLastLoadedUrl());
        // History is cleared later, not at once: nothing is cleared until the main looper runs 500
        // ms of posted work.
        assertFalse(shadow.wasClearHistoryCalled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shadow.wasClearHistoryCalled());
    }

    @Test
    public void aSchemeThatNoAppTakesDoesNotCrash() {
        start(null, false);
        // checkActivities(true) makes startActivity throw ActivityNotFoundException when no app
        // resolves the intent; the call must still return true with nothing started, so the
        // activity has to catch that failure.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:10086"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aPopUpWindowOpensItsLinkOutside() {
        start(null, false);
        android.webkit.WebView.WebViewTransport transport = view.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        // onCreateWindow must accept the pop-up and hand its new system WebView back through the
        // transport in the message.
        assertTrue(shadow.getWebChromeClient().onCreateWindow(view, false, true, message));
        // Runs whatever onCreateWindow posted to the main looper before the transport is read.
        shadowOf(Looper.getMainLooper()).idle();
        android.webkit.WebView popUp = transport.getWebView();
        // Inside the pop-up even an http link leaves the app as a browsable VIEW intent, unlike
        // the main WebView.
        shadowOf(popUp).getWebViewClient().shouldOverrideUrlLoading(popUp, PAGE);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(Uri.parse(PAGE), intent.getData());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // A scheme no app takes still returns true in the pop-up without throwing.
        assertTrue(shadowOf(popUp).getWebViewClient().shouldOverrideUrlLoading(popUp, "tel:10086"));
    }

    @Test
    public void onlyTheBlockedImagesGetAnEmptyResponse() {
        start(null, false);
        // A non-null response blocks only these two named images; home_04.png in the same folder
        // gets null and loads normally.
        assertNotNull(client.shouldInterceptRequest(view, request("http://m.shop.example/img/m_login_logo_0.png")));
        assertNotNull(client.shouldInterceptRequest(view, request("http://m.shop.example/img/home_03.png")));
        assertNull(client.shouldInterceptRequest(view, request("http://m.shop.example/img/home_04.png")));
    }

    /**
     * A minimal request for shouldInterceptRequest: the parsed URL of a non-main-frame GET with no
     * gesture, redirect or headers.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void backOnATopLevelPageFinishes() {
        start(null, false);
        // The cart page counts as top-level: even with two history entries, back finishes without
        // calling goBack.
        client.onPageStarted(view, "http://m.shop.example/cart.html", null);
        shadow.pushEntryToHistory(Contants.url);
        shadow.pushEntryToHistory("http://m.shop.example/cart.html");
        // A key other than back must not finish the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(activity.isFinishing());
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(0, shadow.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backElsewhereGoesBackUntilThereIsNoHistory() {
        start(null, false);
        client.onPageStarted(view, PAGE, null);
        shadow.pushEntryToHistory(Contants.url);
        shadow.pushEntryToHistory(PAGE);
        // An unhandled key returns false so the system may handle it.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // On PAGE, back goes back one entry and consumes the key; the shadow then has nothing
        // before its first entry, so the second back finishes instead.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void qqPagesLoseTheirMarginsOnResume() {
        start(null, true);
        controller.pause();
        // params is the WebView's own LayoutParams object, so the assertions hold only if onResume
        // zeroes that instance in place when gotoqq is set.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
        params.topMargin = 10;
        params.bottomMargin = 10;
        controller.resume();
        assertEquals(0, params.topMargin);
        assertEquals(0, params.bottomMargin);
    }

    @Test
    public void theQqBrowserTextIsHiddenOnLayout() {
        start(null, false);
        TextView text = new TextView(activity);
        text.setText("QQ浏览器");
        activity.addContentView(text, new RelativeLayout.LayoutParams(100, 100));
        // Idling runs the layout pass, after which the activity hides a TextView showing this
        // text, even one added after start.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, text.getVisibility());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void pageScriptsAndDip2px() {
        start(null, false);
        // The RegExp gets the g and m flags, so every match in the element's innerHTML is
        // replaced, not just the first.
        assertEquals("javascript:(function() { var nodeTemp = document.getElementById('price');"
                + "nodeTemp.innerHTML = nodeTemp.innerHTML.replace(new RegExp(\"元\",\"gm\"),\"¥\");})()",
                activity.getReplaceAllInnerHTMLByTagId("price", "元", "¥"));
        assertTrue(activity.hideNodeByJs().startsWith("javascript:(function() { var lis = document.querySelector('.risk-tip');"));
        // xhdpi has density 2, so 43 dp gives 86 px and 1.3 dp gives 2.6, which comes out as 3:
        // the conversion rounds rather than truncates.
        assertEquals(86, activity.dip2px(43));
        assertEquals(3, activity.dip2px(1.3f));
    }
}
