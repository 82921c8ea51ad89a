/*
 * Launcher that waits for the remote localized strings to load or fail. It then opens the web view
 * directly if the terms were accepted earlier, or shows the terms screen, whose agree button
 * records acceptance and opens it. A single receiver listens for both outcome broadcasts and
 * unregisters itself on the first, so the choice is made once per creation. When the user comes
 * back from the web view, onRestart either finishes the launcher or draws the terms screen again.
 */
package jp.quamerix.mobilecall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.quamerix.mobilecall.logic.MCIPreferences;
import jp.quamerix.mobilecall.logic.util.LocalizedStringsUtil;

/**
 * The launcher: loads the remote strings, then shows the terms screen until the terms are
 * accepted, and opens the web view.
 */
public class MCIMainActivity extends MCIBaseActivity {

	private final BroadcastReceiver stringsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// unregisterReceiver drops both filter registrations at once, so a second outcome
			// broadcast cannot open another web view.
			LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
			if (MCIPreferences.getInstance(context).getBoolean("kMCIPreferencesAcceptedTerms")) {
				openWebView();
			} else {
				showTerms();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
		manager.registerReceiver(stringsReceiver, new IntentFilter(LocalizedStringsUtil.kLoadedRemoteStringsNotification));
		manager.registerReceiver(stringsReceiver, new IntentFilter(LocalizedStringsUtil.kFailedRemoteStringsNotification));
		// The receivers are registered before the download starts, so a broadcast sent quickly is
		// not missed.
		LocalizedStringsUtil.updateLocalizedStrings(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// The web view has closed: clear_back leaves the app, back shows the launcher again.
		MCIPreferences preferences = MCIPreferences.getInstance(this);
		if (preferences.getBoolean("kMCIPreferencesClearBack")) {
			preferences.setBoolean("kMCIPreferencesClearBack", false);
			finish();
		} else {
			// The terms screen appears again even after acceptance, and its button leads back into
			// the web view, as LauncherTest checks.
			showTerms();
		}
	}

	@Override
	protected void onDestroy() {
		// This covers an activity that is destroyed before any outcome broadcast arrives, when the
		// receiver is still registered.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(stringsReceiver);
		super.onDestroy();
	}

	private void showTerms() {
		setContentView(R.layout.activity_mcimain);
		((TextView)findViewById(R.id.terms_text)).setText(LocalizedStringsUtil.getResourceString("Localize_terms_text", this));
		Button agree = findViewById(R.id.agree_button);
		agree.setText(LocalizedStringsUtil.getResourceString("Localize_terms_agree", this));
		agree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MCIPreferences.getInstance(MCIMainActivity.this).setBoolean("kMCIPreferencesAcceptedTerms", true);
				openWebView();
			}
		});
	}

	private void openWebView() {
		Intent i = new Intent(this, MCIMainWebViewActivity.class);
		// The launch link's query reaches main.html as &u_NAME=VALUE.
		Uri launchUri = getIntent().getData();
		// A plain launch from the home screen carries no data, so no LAUNCH_URI extra is added.
		if (launchUri != null) {
			i.putExtra("LAUNCH_URI", launchUri.toString());
		}
		startActivity(i);
	}
}
