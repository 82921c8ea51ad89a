/*
 * Robolectric tests of the launcher flow: the terms gate in front of the web view, logout
 * returning to the terms, a launch link's query reaching main.html, and what the back and
 * clear_back bridge links do when the web view closes. Each test drives the activities through
 * AppTestBase's launch and webView steps, which wait for the strings download and the settings
 * sync.
 */
package jp.quamerix.mobilecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends AppTestBase {

    @Test
    public void termsGateTheWebViewUntilAgreed() throws Exception {
        MCIMainActivity first = launch(new Intent()).get();
        // Without accepted terms, the launcher starts nothing and waits on its agree button.
        assertNull(shadowOf(first).peekNextStartedActivity());
        Button agree = (Button) first.findViewById(R.id.agree_button);
        assertEquals("Agree to the terms", agree.getText().toString());
        agree.performClick();
        webView(next(first, MCIMainWebViewActivity.class));

        // Acceptance is kept in the preferences, so a second launch skips the terms and opens the
        // web view directly.
        MCIMainActivity second = launch(new Intent()).get();
        assertNull(second.findViewById(R.id.agree_button));
        next(second, MCIMainWebViewActivity.class);
    }

    @Test
    public void logoutForgetsTheTokensAndShowsTheTermsAgain() throws Exception {
        prefs().setBoolean("kMCIPreferencesAcceptedTerms", true);
        MCIMainWebViewActivity web = webView(new Intent()).get();
        assertNotNull(prefs().getSecureString("AccessToken"));
        assertTrue(link(web, "appbridge://app?type=logout"));
        assertTrue(web.isFinishing());
        assertNull(prefs().getSecureString("AccessToken"));
        assertNull(prefs().getSecureString("AuthCode"));
        // After logout the web view finished and started the launcher. Built from that intent, the
        // launcher must show the terms again.
        MCIMainActivity launcher = launch(next(web, MCIMainActivity.class)).get();
        assertNotNull(launcher.findViewById(R.id.agree_button));
    }

    @Test
    public void launchLinkQueryReachesTheMainUrl() throws Exception {
        prefs().setBoolean("kMCIPreferencesAcceptedTerms", true);
        // The query holds an encoded space, an empty value and an encoded & inside a name. The URL
        // must contain u_shop=a+b and u_a%26b=1, and no u_empty parameter.
        MCIMainActivity launcher = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("mobilecall://open?shop=a%20b&empty=&a%26b=1"))).get();
        String url = lastUrl(webView(next(launcher, MCIMainWebViewActivity.class)).get());
        assertTrue(url, url.contains("&u_shop=a+b") && url.contains("&u_a%26b=1&"));
        assertFalse(url, url.contains("u_empty"));
    }

    @Test
    public void clearBackLeavesTheAppWhileBackReturnsToTheLauncher() throws Exception {
        prefs().setBoolean("kMCIPreferencesAcceptedTerms", true);
        ActivityController<MCIMainActivity> launcher = launch(new Intent());
        MCIMainWebViewActivity web = webView(next(launcher.get(), MCIMainWebViewActivity.class)).get();
        link(web, "appbridge://app?type=back");
        assertTrue(web.isFinishing());
        // Restarting the launcher runs onRestart. With clear_back unset, the launcher stays open
        // and shows the terms, whose button is pressed next.
        launcher.pause().stop().restart().start().resume();
        assertFalse(launcher.get().isFinishing());

        launcher.get().findViewById(R.id.agree_button).performClick();
        web = webView(next(launcher.get(), MCIMainWebViewActivity.class)).get();
        link(web, "appbridge://app?type=clear_back");
        assertTrue(web.isFinishing());
        // After clear_back, a restart alone is enough: onRestart finishes the launcher and sets
        // the flag back to false.
        launcher.pause().stop().restart();
        assertTrue(launcher.get().isFinishing());
        assertFalse(prefs().getBoolean("kMCIPreferencesClearBack"));
    }
}
