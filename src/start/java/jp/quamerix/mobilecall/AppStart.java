package jp.quamerix.mobilecall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric is the app's host here. Starts the stand-in servers, launches
 * MCIMainActivity as the system would, runs the main looper and prints what the screen shows.
 * Not a test: its name keeps it out of the normal test run; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Returns once the terms screen shows or the web view has been started.
        Activity launcher = launch(launch).get();
        Activity visible = launcher;
        // Peeked, not taken, so next() can still take the intent.
        if (shadowOf(launcher).peekNextStartedActivity() != null) {
            // webView also waits for the settings sync, so the printed screen is the loaded one.
            visible = webView(next(launcher, MCIMainWebViewActivity.class)).get();
        }
        System.out.println("Visible activity: " + visible.getClass().getName());
        print(visible.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Checked before ViewGroup because a WebView is one, so its URL prints instead of its
        // children.
        if (view instanceof WebView) {
            System.out.println("WebView URL: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
