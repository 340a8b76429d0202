/*
 * Runs the app's web-based screens under Robolectric and checks what each shows and loads. The
 * page helper takes the last URL the shadowed WebView was given and fetches it over HTTP, so
 * assertions run on the served HTML rather than on a rendered page. The link helper pulls the
 * first href with a given scheme out of that HTML. The last test hands those links to the
 * WebView's client as a tap would. Every test starts from a reset backend with the koubei user
 * logged in.
 */
package com.talsanor.app.android.cn.dskoubei.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.talsanor.app.android.cn.dskoubei.BackendSupport;
import com.talsanor.app.android.cn.dskoubei.BuildConfig;
import com.talsanor.app.android.cn.dskoubei.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.Backend;

/** The coin guide and the user agreement (WebViewActivity), the about page and the activity page. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    @Before
    public void setUp() {
        BackendSupport.reset();
        BackendSupport.login("koubei");
    }

    private static String text(Activity activity, int id) {
        // Casts to TextView, so an id that names another kind of view fails with
        // ClassCastException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The page a WebView was given, as the backend stand-in serves it. */
    private static String page(Activity activity, int webView) throws Exception {
        // A WebView that was never given a URL yields null here, and new URL then throws, which
        // fails the test.
        HttpURLConnection connection = (HttpURLConnection) new URL(
                shadowOf((WebView) activity.findViewById(webView)).getLastLoadedUrl()).openConnection();
        InputStream in = connection.getInputStream();
        // The bytes are decoded as UTF-8 so that the Chinese titles compare equal to the literals
        // in the tests.
        String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        in.close();
        return html;
    }

    /** The target of the page's link that starts with a scheme, as the WebView hands it to its client on a tap. */
    private static String link(String html, String scheme) {
        // The scheme goes into the pattern unescaped, and the capture stops at the next double
        // quote. For example, scheme "share:" on href="share:a=1&img=x" gives "share:a=1&img=x".
        Matcher href = Pattern.compile("href=\"(" + scheme + "[^\"]*)\"").matcher(html);
        // The scheme is the failure message, so a page without that link fails by naming it
        // instead of throwing from group(1).
        assertTrue(scheme, href.find());
        return href.group(1);
    }

    @Test
    public void theCoinGuideAndTheAgreementShowTheirTitleAndPage() throws Exception {
        // MeFragment's "earn coins" and RegisterActivity's agreement link
        String[][] callers = {{"口碑币攻略", "https://www.app-host.example/h5/howto_score"},
                {"用户协议", "https://www.app-portal.example/h5/agreement"}};
        // Each pair is a title passed as "function" and a page passed as "url". The header must
        // show the title, and the loaded page's title tag must match it, which proves the url
        // reached the WebView.
        for (String[] caller : callers) {
            Activity activity = Robolectric.buildActivity(WebViewActivity.class,
                    new Intent().putExtra("function", caller[0]).putExtra("url", caller[1])).setup().get();
            assertEquals(caller[0], text(activity, R.id.webview_fun));
            assertTrue(page(activity, R.id.webview_webview).contains("<title>" + caller[0] + "</title>"));
        }
    }

    @Test
    public void theAboutPageShowsTheVersionAndItsPage() throws Exception {
        Activity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The header joins a fixed title with the build's VERSION_NAME, so this follows version
        // changes without edits.
        assertEquals("关于我们 v" + BuildConfig.VERSION_NAME, text(activity, R.id.webview_fun));
        assertTrue(page(activity, R.id.webview_webview).contains("<title>关于我们</title>"));
    }

    @Test
    public void theActivityPageLoadsTheUrlItIsGivenOrItsGuide() throws Exception {
        // a banner of type 3 passes its page in "url"
        Activity given = Robolectric.buildActivity(ActActivity.class,
                new Intent().putExtra("url", "http://www.appservice.example/h5/howto_score")).create().get();
        // Only create() is run, so the URL must already be handed to the WebView during creation.
        assertTrue(page(given, R.id.activity_webView).contains("<title>口碑币攻略</title>"));
        // Without a url extra the screen loads its own page, recognised by a different title.
        Activity guide = Robolectric.buildActivity(ActActivity.class).create().get();
        assertTrue(page(guide, R.id.activity_webView).contains("<title>活动</title>"));
    }

    private static void awaitScore(int score) throws InterruptedException {
        // Polls at most 500 times at 20 ms, about 10 seconds, settling each round, because the
        // share is reported from a background thread the looper does not control. The assert after
        // the loop reports the actual score if time ran out.
        for (int i = 0; i < 500 && Backend.user("koubei").getIntValue("score") != score; i++) {
            Thread.sleep(20);
            BackendSupport.settle();
        }
        assertEquals(score, Backend.user("koubei").getIntValue("score"));
    }

    @Test
    public void theActivityPageLinksDoWhatTheySay() throws Exception {
        ActivityController<ActActivity> controller = Robolectric.buildActivity(ActActivity.class).create();
        ActActivity activity = controller.get();
        // The HTML is read after create() and before the controller goes on to visible; only the
        // loaded URL is needed for it.
        String html = page(activity, R.id.activity_webView);
        controller.start().resume().visible();
        WebView web = (WebView) activity.findViewById(R.id.activity_webView);
        WebViewClient client = shadowOf(web).getWebViewClient();

        client.shouldOverrideUrlLoading(web, link(html, "login:"));
        // getNextStartedActivity removes the intent it returns, so each later check sees only what
        // its own link started.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        client.shouldOverrideUrlLoading(web, link(html, "score:"));
        // The score link opens a confirm dialog; its positive button is what starts
        // RechargeActivity.
        Dialog recharge = ShadowDialog.getLatestDialog();
        assertEquals("口碑币不够了？快去充值吧", ((TextView) recharge.findViewById(R.id.message)).getText().toString());
        recharge.findViewById(R.id.positive).performClick();
        assertEquals(RechargeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        client.shouldOverrideUrlLoading(web, link(html, "msg:"));
        assertEquals("每分享一次活动页面得5个口碑币", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());

        // the share is made on a plain thread, then reported to the backend (web_share)
        int before = Backend.user("koubei").getIntValue("score");
        String share = link(html, "share:");
        client.shouldOverrideUrlLoading(web, share);
        awaitScore(before + 5);
        // a share link whose image field is empty shares too
        client.shouldOverrideUrlLoading(web, share.substring(0, share.lastIndexOf('&') + 1));
        // The second share adds another 5, so reaching before + 10 shows that repeated shares each
        // earn coins.
        awaitScore(before + 10);

        // the page goes back itself, and the WebView is not left to load the link
        shadowOf(web).setCanGoBack(true);
        // True from shouldOverrideUrlLoading means the client handled the link itself. The goBack
        // count of 1 shows it stepped back exactly once.
        assertTrue(client.shouldOverrideUrlLoading(web, link(html, "goback:")));
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        client.shouldOverrideUrlLoading(web, link(html, "exit:"));
        // isFinishing is true once finish() has been called, which is what the exit link must
        // cause.
        assertTrue(activity.isFinishing());
    }
}
