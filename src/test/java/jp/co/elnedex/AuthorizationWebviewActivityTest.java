/*
 * Drives the authorization page under Robolectric and feeds fake navigations to its WebView
 * client. The game activity is launched first, and the intent that the static
 * OpenAutherizationPage starts from it is used to build the page. The tests check three things:
 * ordinary navigations stay in the view; the callback navigation is intercepted, finishes the page
 * and is kept with its query; closing the page any other way still ends authorization, with an
 * empty string.
 */
package jp.co.elnedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;

import jp.co.alravio.digi_fig_jp.BuildConfig;

@RunWith(RobolectricTestRunner.class)
public class AuthorizationWebviewActivityTest {
    private static final String PAGE = "https://auth.example.com/authorize?client=game";
    private static final String CALLBACK = "https://game.example.com/callback";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<AuthorizationWebviewActivity> page;
    private WebView webView;

    @Before
    public void open() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        // OpenAutherizationPage is static and starts the page from this running activity, which is
        // why the started intent is read from this activity's shadow.
        ProjectDFActivity game = Robolectric.buildActivity(ProjectDFActivity.class, launcher).setup().get();

        AuthorizationWebviewActivity.OpenAutherizationPage(PAGE, CALLBACK);

        Intent started = shadowOf(game).getNextStartedActivity();
        page = Robolectric.buildActivity(AuthorizationWebviewActivity.class, started).setup();
        webView = page.get().findViewById(R.id.wb);
    }

    private boolean navigate(String url) {
        // WebResourceRequest is an interface, so a dynamic proxy answers getUrl with the given
        // address and every other method with null. A client that called a boolean method such as
        // isForMainFrame would get a NullPointerException when the null is unboxed.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : null);
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request);
    }

    @Test
    public void callbackNavigation_isStoredWholeAndClosesThePage() {
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        assertFalse(AuthorizationWebviewActivity.IsEndAuthorize());

        assertFalse(navigate("https://auth.example.com/login?step=2"));
        assertFalse(page.get().isFinishing());

        assertTrue(navigate(CALLBACK + "?code=123&state=x"));
        assertTrue(page.get().isFinishing());
        page.destroy();

        assertTrue(AuthorizationWebviewActivity.IsEndAuthorize());
        assertEquals(CALLBACK + "?code=123&state=x", AuthorizationWebviewActivity.GetCallbackString());
    }

    @Test
    public void pageClosedWithoutTheCallback_leavesAnEmptyResult() {
        // No callback navigation happens here; the lifecycle alone must mark authorization as
        // ended and leave the stored result empty.
        page.pause().stop().destroy();

        assertTrue(AuthorizationWebviewActivity.IsEndAuthorize());
        assertEquals("", AuthorizationWebviewActivity.GetCallbackString());
    }
}
