package jp.quamerix.mobilecall;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.android.material.snackbar.Snackbar;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.processors.BehaviorProcessor;
import io.reactivex.schedulers.Schedulers;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import jp.quamerix.mobilecall.logic.MCIAppLogic;
import jp.quamerix.mobilecall.logic.MCILocationManager;
import jp.quamerix.mobilecall.logic.MCIPreferences;
import jp.quamerix.mobilecall.logic.MCISharedCache;
import jp.quamerix.mobilecall.logic.util.LocalizedStringsUtil;
import jp.quamerix.mobilecall.network.MCIAPIClient;
import jp.quamerix.mobilecall.network.MCIAPIClient.MCIAPIClientDelegate;

import org.json.JSONObject;
import org.reactivestreams.Subscription;

public class MCIMainWebViewActivity extends MCIBaseActivity {

    private static final String TAG = "MCIMainWebViewActivity";
	/**
	 * Type value that opens the share sheet. It is also a switch case label in handleUri, so it
	 * must stay a compile-time constant.
	 */
	public static final String TYPE_APPSHARE_EVENT = "appshare";
    public static final String TYPE_ADJUST_EVENT = "adjustevent";
	/**
	 * Request code for MCIMainWebErrorActivity. onActivityResult reloads the page only when this
	 * code comes back with RESULT_OK.
	 */
	public static final int WEB_ERROR_CODE = 900;
    /**
     * Main-thread handler. showProgress and hideProgress post to it, so popup changes run on the
     * UI thread and in the order they were requested.
     */
    private Handler handler = null;
	private WebView webView;
	/**
	 * Page reloaded after the error screen returns OK. handlePushIntent sets it, and onPageStarted
	 * sets it only if it is still null.
	 */
	private String originalURL;
	/**
	 * Non-null while the loading popup is on screen. onKeyDown swallows every key while it is set,
	 * so every path that dismisses the popup must clear it.
	 */
	private PopupWindow loading;
	/**
	 * Lower-cased type of the latest appbridge request that carried one.
	 */
	private String callbackStatus;
	/**
	 * Replays the latest readiness flag to each new subscriber. It is false from every page start
	 * until the page sends progress_dismiss. sendIsPaused reads it directly, and both polling
	 * streams combine with it, so lifecycle, location and network messages are held back until the
	 * page can receive them.
	 */
	private final BehaviorProcessor<Boolean> jsIsReadyProcessor = BehaviorProcessor.createDefault(false);
	private ConnectivityManager connectivityManager;
	
	/**
	 * The two request codes tell the location and call-permission prompts apart in
	 * onRequestPermissionsResult.
	 */
	private final int REQUEST_PERMISSION_LOCATION = 1000;
	private final int REQUEST_PERMISSION_CALL = 1100;

	/**
	 * tel: URL waiting on the CALL_PHONE prompt. onRequestPermissionsResult uses it and then
	 * clears it.
	 */
	String tempTelUri = null;
	/**
	 * Each is disposed before being replaced, so only one stream of each kind runs at a time.
	 */
	Disposable locationDisposable = null;
	Disposable networkDisposable = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mciwebview);
		
		// Created before the WebView client is installed, because the page callbacks call
		// showProgress and hideProgress, which post through it.
		handler = new Handler(Looper.getMainLooper());
		jsIsReadyProcessor.onNext(false);
		// Captured for the anonymous delegates and the WebView client, where this would refer to
		// the inner object.
		final Activity context = this;
		final TextView title = findViewById(R.id.title);
		
		// Fetches user settings and writes them back only when handleGetUserSettings returns true.
		// Its last argument is false here and true on the login path. The save runs inside the
		// fetch callback, so the two calls always run in that order.
		MCIAppLogic.getUserSettings(this, new MCIAPIClientDelegate() {
			public void onFinish(boolean success, JSONObject json, Exception reason) {
				if (MCIAppLogic.handleGetUserSettings(context, success, json, reason, false)) {
					MCIAppLogic.saveUserSettings(context, new MCIAPIClientDelegate() {
						public void onFinish(boolean success, JSONObject json, Exception reason) {
							MCIAppLogic.handleSaveUserSettings(context, success, json, reason);
						}
					});
				}
			}
		});

		webView = findViewById(R.id.webview);
        webView.setBackgroundColor(getResources().getColor(R.color.mci_web_background));
        // JavaScript must be on for the bridge object and for the javascript: URLs this class uses
        // to call page functions.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCachePath(getFilesDir().getPath() + "/data/" + getPackageName() + "/cache");
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // Makes WebAppInterface reachable from page scripts as androidJavascriptInterface. Only
        // its @JavascriptInterface methods are callable.
        webView.addJavascriptInterface(new WebAppInterface(this), "androidJavascriptInterface");
        webView.setWebViewClient(new WebViewClient() {
			// Both overloads pass the URL to handleUri. When it returns false, they fall back to
			// super so the WebView loads the URL itself.
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url == null) return super.shouldOverrideUrlLoading(view, url);
				boolean handle = handleUri(url);
				if (!handle) {
					return super.shouldOverrideUrlLoading(view, url);
				} else {
					return handle;
				}
			}
			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				Uri url = request.getUrl();
				if (url == null) return super.shouldOverrideUrlLoading(view, request);
				boolean handle = handleUri(url.toString());
				if (!handle) {
					return super.shouldOverrideUrlLoading(view, request);
				} else {
					return handle;
				}
			}
			public boolean handleUri(String url) {
				Log.i(TAG, "LOAD URL " + url);
				int query_idx = url.indexOf("?") + 1;
				if (url.contains("appbridge://") && query_idx > 0 && query_idx < url.length()) {
					String queryString = url.substring(query_idx);
					Map<String, String> params = new HashMap<String, String>(8);
			        // Splits the query on '&'. "a=1" gives a→1, while "a=" and a bare "a" both
			        // give a→"". A later duplicate key overwrites an earlier one, and a token that
			        // fails to decode is skipped.
			        for (String token: queryString.split("&")) {
						int equal_idx = token.indexOf("=");
						int token_len = token.length();
	                    String k = token;
						String v = "";
						if (equal_idx != -1 && equal_idx + 1 < token_len) {
							k = token.substring(0, equal_idx);
							v = token.substring(equal_idx + 1);
						} else if (equal_idx != -1 && equal_idx + 1 == token_len) {
							k = token.substring(0, equal_idx);
			            }
						try {
							params.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
						} catch (UnsupportedEncodingException | IllegalArgumentException e) {
							e.printStackTrace();
						}
					}
					Log.d(TAG, "MCIWebView web parameters " + params);
					// Without a type the request is still consumed, because the method returns
					// true below and nothing else happens.
					final String type = params.get("type");
					if (type != null) {
						callbackStatus = type.toLowerCase(Locale.ENGLISH);
						// Matching is case-sensitive on the type as sent, even though
						// callbackStatus stores it lower-cased.
						switch (type) {
							case "badge": {
								// Clears the notifications, then falls through to the shared
								// return true.
								FCMMessagingService.clearAllNotifications(context);
								break;
							}
							case "login": {
								// Clears the shared cache and re-fetches settings with the login
								// flag. Only after the save callback does it reload main.html with
								// the freshly stored AccessToken. If handleGetUserSettings returns
								// false, no reload happens.
								MCISharedCache.evictAll();
								MCIAppLogic.getUserSettings(context, new MCIAPIClientDelegate() {
									public void onFinish(boolean success, JSONObject json, Exception reason) {
										if (MCIAppLogic.handleGetUserSettings(context, success, json, reason, true)) {
											MCIAppLogic.saveUserSettings(context, new MCIAPIClientDelegate() {
												public void onFinish(boolean success, JSONObject json, Exception reason) {
													MCIAppLogic.handleSaveUserSettings(context, success, json, reason);
													String loadUrl = "https://app.service.example/html/main.html?auth.name=YOUR_AUTH_NAME&auth.access_token=YOUR_ACCESS_TOKEN&auth.mobakuru_access_token=" + MCIAPIClient.emptyStringForNull(MCIPreferences.getInstance(MCIMainWebViewActivity.this).getSecureString("AccessToken")) + MCIAPIClient.getVariables();
													webView.loadUrl(loadUrl);
												}
											});
										}
									}
								});
								return true;
							}
							case "logout": {
								// AppLogic側でlogout処理を行う
								MCIAppLogic.logout(context);
								// 規約画面に遷移するようにlogoutのタイミングとする
								MCIPreferences.getInstance(context).setBoolean("kMCIPreferencesAcceptedTerms", false);
								// MCIMainActivityに飛ばす
								Intent i = new Intent(context, MCIMainActivity.class);
								// The replacement activity is started before this one finishes, so
								// the task never runs out of screens.
								MCIMainWebViewActivity.this.startActivity(i);
								MCIMainWebViewActivity.this.finish();
								return true;
							}
							case "back": {
								MCIMainWebViewActivity.this.finish();
								break;
							}
							case "clear_back": {
								// The preference is written before finish so that whichever screen
								// resumes next can read it.
								MCIPreferences.getInstance(context).setBoolean("kMCIPreferencesClearBack", true);
								MCIMainWebViewActivity.this.finish();
								break;
							}
							case "browser": {
								// Opens the url parameter in an outside app with ACTION_VIEW,
								// never in this WebView.
								String loadUrl = params.get("url");
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(loadUrl));
								startActivity(intent);
								return true;
							}
							case "progress_dismiss": {
								// The page reports it is ready. The popup is hidden, and the
								// location and network streams, which are combined with this flag,
								// start delivering.
								MCIMainWebViewActivity.this.hideProgress();
								MCIMainWebViewActivity.this.jsIsReadyProcessor.onNext(true);
								break;
							}
							case TYPE_APPSHARE_EVENT: {
								String shareUrl = params.get("share_url");
								String shareText = params.get("share_text");

								// Calls completeSnsShare in the page before the chooser opens.
								// share_text becomes the subject and share_url the body.
								String s = "completeSnsShare()";
								webView.loadUrl("javascript:void("+s+")");
								Log.d(TAG, "javascript:void("+s+")");

								Intent intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_SUBJECT, shareText);
								intent.putExtra(Intent.EXTRA_TEXT, shareUrl);

								startActivity(Intent.createChooser(intent, getString(R.string.Localize_select_share)));
								return true;
							}
							case "show_app_neterror": {
								// Blanks the page so broken content is not left behind the error
								// screen. REORDER_TO_FRONT brings an existing error activity
								// forward instead of stacking a new one.
								webView.loadUrl("about:blank");
								Intent i = new Intent(context, MCIMainWebErrorActivity.class);
								i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								i.putExtra("ErrorMessage", getString(R.string.Localize_message_error_network));
								startActivityForResult(i, WEB_ERROR_CODE);
								break;
							}
							case TYPE_ADJUST_EVENT: {
								adjustEvent(params);
								return true;
							}
							default:
								break;
						}
					}
					// デフォルトtrue
					return true;
				}

				// Below API 23 the permission was granted at install, so the call goes out
				// directly. On 23 and up, a missing grant stores the URL and opens the prompt, and
				// onRequestPermissionsResult completes the call. It always returns true, so the
				// WebView never loads tel: itself.
				if (url.startsWith("tel:")) {
					if (!isVersion23()) {
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
						startActivity(intent);
					} else {
						int permissionCheck = ActivityCompat.checkSelfPermission(MCIMainWebViewActivity.this, Manifest.permission.CALL_PHONE);
						if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
							Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
							startActivity(intent);
						} else {
							tempTelUri = url;
							String[] permissions = {Manifest.permission.CALL_PHONE};
							ActivityCompat.requestPermissions(MCIMainWebViewActivity.this, permissions, REQUEST_PERMISSION_CALL);
						}
					}
					return true;
				}
				// Returning false lets the WebView load service pages in place.
				if (isServiceUrl(url)) {
					return false;
				}
				if (!(url.startsWith("http://") || url.startsWith("https://"))) {
					url = "https://" + url;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);
				return true;
			}
			// The listed connection-type codes switch the message to the network text, and any
			// other code keeps the server text. The page is then blanked and the error activity is
			// opened. Its OK result reloads originalURL in onActivityResult.
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				MCIMainWebViewActivity.this.hideProgress();
				String message = getString(R.string.Localize_message_error_server);
				switch (errorCode) {
					case ERROR_FILE_NOT_FOUND:
					case ERROR_TIMEOUT:
					case ERROR_FAILED_SSL_HANDSHAKE:
					case ERROR_IO:
					case ERROR_HOST_LOOKUP:
					case ERROR_CONNECT:
						message = getString(R.string.Localize_message_error_network);
				}
				webView.loadUrl("about:blank");
				Intent i = new Intent(context, MCIMainWebErrorActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				i.putExtra("ErrorMessage", message);
	            MCIMainWebViewActivity.this.startActivityForResult(i, WEB_ERROR_CODE);
			}
			public void onPageStarted (WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Readiness drops on every navigation, so messages stop until the new page sends
				// progress_dismiss.
				jsIsReadyProcessor.onNext(false);
				// Both calls are posted in order, so any popup already showing is dismissed before
				// a new one appears.
				MCIMainWebViewActivity.this.hideProgress();
				if (originalURL == null) originalURL = url;
				MCIMainWebViewActivity.this.showProgress();
			}
	        public void onPageFinished (WebView view, String url) {
				super.onPageFinished(view, url);
				// Copies the loaded page's title into the native navigation bar.
				title.setText(view.getTitle());
				MCIMainWebViewActivity.this.hideProgress();
			}
        });

		Intent i = getIntent();
		// The navigation bar is hidden unless the launching intent sets showNavBar.
		if (i.getBooleanExtra("showNavBar", false)) {
			findViewById(R.id.nav_title_layout).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.nav_title_layout).setVisibility(View.GONE);
		}

		// isLaunch is true here, so the first creation loads a page unless the intent carries push
		// data with goto_info and a dialog_close action.
		handlePushIntent(i, true);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Asks again on every start while fine location is missing, so a denial brings the prompt
		// and its settings dialog back each time.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			requestLocationPermissions();
		}
		sendIsPaused(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Network polling stops on pause, but location keeps running until onStop.
		if (networkDisposable != null) networkDisposable.dispose();
		sendIsPaused(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Location restarts only once granted. The old subscription is disposed first so there are
		// never two.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			if (locationDisposable != null) locationDisposable.dispose();
			locationDisposable = startLocationUpdates();
		}
		// Safe to recreate on every resume because onPause always disposes the previous one.
		networkDisposable = startNetworkPolling();
		sendIsPaused(false);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (locationDisposable != null) locationDisposable.dispose();
		if (networkDisposable != null) networkDisposable.dispose();
		sendIsPaused(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (networkDisposable != null) networkDisposable.dispose();
		if (locationDisposable != null) locationDisposable.dispose();
		// Posts a dismissal so the popup does not outlive the activity.
		hideProgress();
	}

	/**
	 * Sends setNativeEvent('{"name":"lifeCycle", "value":"pause"}') or "resume" only after the
	 * page is ready, and not while the activity is finishing.
	 */
	private void sendIsPaused(boolean paused) {
		if (jsIsReadyProcessor.getValue()) {
			String s = "setNativeEvent('{\"name\":\"lifeCycle\", "+ " \"value\":\"" + (paused ? "pause" : "resume") + "\"}')";
			Log.d(TAG, "javascript:void("+s+")");
			if (webView != null) {
				if (!isFinishing()) webView.loadUrl("javascript:void(" + s + ")");
			}
		}
	}
	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		// Updates the stored intent so that later getIntent calls see the new extras. These calls
		// include isLaunchAppUrlSchema here and the POST check in onActivityResult.
		setIntent(newIntent);
		handlePushIntent(newIntent, false);
	}
	/**
	 * Picks the page to load. A push with goto_info loads infoPush.html with goto_info
	 * URL-encoded. Otherwise a push, the first launch or a LAUNCH_URI extra loads main.html plus
	 * the u_ and version parameters. Any other intent loads nothing. originalURL is updated even
	 * when a dialog_close action stops the load, so an error retry still has a target.
	 */
	private void handlePushIntent(Intent i, boolean isLaunch) {
		boolean isPush = i.getBooleanExtra("isPush", false);
		boolean isDialogClose = "dialog_close".equalsIgnoreCase(i.getStringExtra("action"));
		String goto_info = i.getStringExtra("goto_info");
		boolean isLaunchAppUrlSchema = isLaunchAppUrlSchema();
		if (isPush && goto_info != null) {
			// Push通知・Android
			String loadUrl = "https://app.service.example/html/infoPush.html?goto_info=" + Uri.encode(goto_info) + "&auth.access_token=YOUR_ACCESS_TOKEN&auth.mobakuru_access_token=" + MCIAPIClient.emptyStringForNull(MCIPreferences.getInstance(this).getSecureString("AccessToken")) + MCIAPIClient.getVariables();
			originalURL = loadUrl;
			if (!isDialogClose) webView.loadUrl(loadUrl);
		} else if (isPush || isLaunch || isLaunchAppUrlSchema) {
			// 通常アクセス・Android
			String loadUrl = "https://app.service.example/html/main.html?auth.name=YOUR_AUTH_NAME&auth.access_token=YOUR_ACCESS_TOKEN&auth.mobakuru_access_token=" + MCIAPIClient.emptyStringForNull(MCIPreferences.getInstance(this).getSecureString("AccessToken")) + MCIAPIClient.getVariables();
			try {
				// Intentのlaunch-uriのクエリをURLクエリにして後続に追加する
				String addQueryStr = getIntentUrlSchemaAddUrlQuery();
				if (addQueryStr != null) {
					loadUrl += addQueryStr;
				}
			} catch (Exception e) {
				Log.e("mobilecall", "error isInitial = true getIntentUrlSchemaAddUrlQuery() : " + e.toString());
			}
			try {
				String appVersionString = getAppVersionString();
				if (appVersionString != null) {
					loadUrl += appVersionString;
				}
			} catch (Exception e) {
				Log.e("mobilecall", "error getAppVersionString() : " + e.toString());
			}

			String record_detail_url = i.getStringExtra("url");
			// A service URL in the url extra replaces the whole built URL, including the appended
			// parameters.
			if (record_detail_url != null && isServiceUrl(record_detail_url)) loadUrl = record_detail_url;
			originalURL = loadUrl;
			// On first launch the page loads even with dialog_close. On a later intent,
			// dialog_close skips the load.
			if (isLaunch || !isDialogClose) {
				// When POST is set, the same URL is requested as a POST with the POST.data bytes
				// as its body.
				if (i.getBooleanExtra("POST", false)) {
					webView.postUrl(loadUrl, i.getByteArrayExtra("POST.data"));
				} else {
					webView.loadUrl(loadUrl);
				}
			}
		}
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == WEB_ERROR_CODE && resultCode == RESULT_OK) {
			// Empties the current document before the retry so the blank or error content is
			// replaced.
			webView.loadUrl("javascript:document.open();document.close();");
			Intent i = getIntent();
			if (i.getBooleanExtra("POST", false)) {
				webView.postUrl(originalURL, i.getByteArrayExtra("POST.data"));
			} else {
				webView.loadUrl(originalURL);
			}
		}
	}

	/**
	 * Every key is consumed while the loading popup is up. Back closes the activity on main.html,
	 * jumps to main.html from orderCheck.html instead of going through history, and otherwise goes
	 * back in history or closes when there is none.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (loading != null) return true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			String url = webView.getUrl();
			if (url != null) {
				if (url.indexOf("main.html") > 0) {
					this.finish();
				} else if (url.indexOf("orderCheck.html") > 0) {
					try {
						String loadUrl = "https://app.service.example/html/main.html?auth.name=YOUR_AUTH_NAME&auth.access_token=YOUR_ACCESS_TOKEN&auth.mobakuru_access_token=" + MCIAPIClient.emptyStringForNull(MCIPreferences.getInstance(this).getSecureString("AccessToken")) + MCIAPIClient.getVariables();
						webView.loadUrl(loadUrl);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (webView.canGoBack()) {
					webView.goBack();
				} else {
					this.finish();
				}
			} else {
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					this.finish();
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

    public void showProgress() {
		handler.post(new Runnable() {
			public void run() {
				// Skips showing once the activity is finishing or destroyed. A failed show clears
				// loading so that keys are not blocked by a popup that never appeared.
				if (!isFinishing() && !isDestroyed()) {
					try {
						loading = getLoadingPopup();
					} catch (Exception e) {
					}
					try {
						if (loading != null)
							loading.showAtLocation((View)findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
					} catch (Exception e) {
						loading = null;
					}
				} else {
					loading = null;
				}
			}
		});
    }

	/**
	 * Posted like showProgress, so it runs after any earlier-posted show and always dismisses the
	 * popup it created.
	 */
	public void hideProgress() {
		handler.post(new Runnable() {
			public void run() {
				if (loading != null) {
					loading.dismiss();
					loading = null;
				}
			}
		});
	}

	/**
	 * Static so that it holds only the given Context and not the activity's WebView state. Its
	 * annotated methods are called from page JavaScript, not on the UI thread.
	 */
	public static class WebAppInterface {
        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * Show a toast from the web page
         */
        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
		public void nativeAdjustEvent(String queryString) {
        	if (queryString == null) {
        		return;
			}
			queryString = queryString.substring("type=adjustevent&".length());
			Map<String, String> params = new HashMap<String, String>(8);
			for (String token: queryString.split("&")) {
				int equal_idx = token.indexOf("=");
				int token_len = token.length();
				String k = token;
				String v = "";
				if (equal_idx != -1 && equal_idx + 1 < token_len) {
					k = token.substring(0, equal_idx);
					v = token.substring(equal_idx + 1);
				} else if (equal_idx != -1 && equal_idx + 1 == token_len) {
					k = token.substring(0, equal_idx);
				}
				try {
					params.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
				} catch (UnsupportedEncodingException | IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
			Log.d("mobilecall", "MCIWebView web adjustEvent() parameters " + params);
			adjustEvent(params);
		}

        final Context mContext;
    }

    private boolean isVersion23() {
        // API 23 is where runtime permission prompts begin.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    private void requestLocationPermissions() {
        Log.d(TAG, "requestLocationPermissions");
        if (!isFinishing()) {
            // Fine and coarse are requested together. onRequestPermissionsResult judges the
            // outcome only by the first entry, which is fine location.
            String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION_LOCATION);
        }
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty result means the prompt was interrupted, so neither request code is handled.
		if (grantResults.length == 0) {
			return;
		}

		if (requestCode == REQUEST_PERMISSION_LOCATION) {
			boolean granted = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
			if (granted) {
				// 許可されたらLocationUpdateをとる
				if (locationDisposable != null) locationDisposable.dispose();
				locationDisposable = startLocationUpdates();
			} else {
				// 許可されない場合はアプリの設定画面へ誘導する
				AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
						.setMessage(R.string.error_no_location_permission);
				builder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The dialog's OK opens this app's system settings page, where the
						// permission can be granted by hand.
						Intent intent=new Intent();
						intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						intent.setData(Uri.fromParts("package", getPackageName(), null));
						startActivity(intent);
					}
				});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
		} else if (requestCode == REQUEST_PERMISSION_CALL) {
			if (tempTelUri != null) {
				if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
					// With the grant, the call goes out directly. Without it, ACTION_DIAL opens
					// the dialer with the number filled in and the user presses call. The stored
					// URL is then cleared so a later prompt cannot dial it again.
					startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(tempTelUri)));
				} else {
					startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(tempTelUri)));
				}
				tempTelUri = null;
			}
		}
	}

	/**
	 * combineLatest waits for both readiness and a location, then re-emits when either changes.
	 * Points at exactly 0,0 and any emission before readiness are dropped. Subscribing connects
	 * the manager if it is not already updating, and disposal stops its updates. The default
	 * location is used only if the flow completes without a single item. Each delivered point
	 * becomes setNativeLocation('{"status":"ok","latitude":"…","longitude":"…","direction":"…"}'),
	 * with the manager's azimuth as direction.
	 */
	private Disposable startLocationUpdates() {
		Log.d(TAG, "startLocationUpdates");
		final MCILocationManager manager = MCILocationManager.getInstance();
		Log.d(TAG, "getFLOW");
		return Flowable.combineLatest(jsIsReadyProcessor, manager.getLocationFlow(), new BiFunction<Boolean, Location, Pair<Boolean, Location>>() {
			@Override
			public Pair<Boolean, Location> apply(Boolean aBoolean, Location location) {
				return new Pair<>(aBoolean, location);
			}
		})
				.observeOn(Schedulers.io())
				.doOnSubscribe(new Consumer<Subscription>() {
					@Override
					public void accept(Subscription subscription) {
						if (!manager.isUpdating()) {
							manager.connect(getApplicationContext());
						}
					}
				})
				.filter(new Predicate<Pair<Boolean, Location>>() {
					@Override
					public boolean test(Pair<Boolean, Location> v) {
						boolean jsReady = v.first;
						Location loc = v.second;
						return (loc.getLongitude() == 0.0 && loc.getLatitude() == 0.0) ? false : jsReady;
					}
				})
				.map(new Function<Pair<Boolean, Location>, Location>() {
					@Override
					public Location apply(Pair<Boolean, Location> v) {
						return v.second;
					}
				})
				.doFinally(new Action() {
					@Override
					public void run() {
						// 終了時に停止する
						manager.stopUpdates();
					}
				})
				.defaultIfEmpty(MCILocationManager.defaultLocation())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<Location>() {
					@Override
					public void accept(Location location) {
						// GPS取得不可時のデフォルト位置ならSnackbarを出す
						if (location.getLongitude() == 145.739579 && location.getLatitude() == 34.998867) {
							showNoGPSSnackbar(webView);
						}

						String s = "setNativeLocation('{\"status\":\"ok\",\"latitude\":\"" + location.getLatitude() + "\",\"longitude\":\"" + location.getLongitude() + "\",\"direction\":\"" + manager.getAzimuth() + "\"}')";
						Log.d(TAG, "javascript:void(" + s + ")");
						webView.loadUrl("javascript:void(" + s + ")");
					}
				}, new Consumer<Throwable>() {
					@Override
					public void accept(Throwable throwable) {
						// An error in the location flow shows the snackbar and ends this
						// subscription until it is restarted.
						showNoGPSSnackbar(webView);
					}
				});
	}

	/**
	 * The interval's first tick comes five seconds after subscription. After that, each tick, and
	 * each readiness change once a tick has occurred, emits the current flag. Only true values
	 * pass. A connecting network counts as connected, so each pass sends, for example,
	 * setNetStatus('{"net":"true","mobakuru":""}').
	 */
	private Disposable startNetworkPolling() {
		return Flowable.combineLatest(jsIsReadyProcessor,
				Flowable.interval(5, TimeUnit.SECONDS),
				new BiFunction<Boolean, Long, Boolean>() {
					@Override
					public Boolean apply(Boolean aBoolean, Long aLong) {
						return aBoolean;
					}
				})
				.observeOn(Schedulers.io())
				.filter(new Predicate<Boolean>() {
					@Override
					public boolean test(Boolean aBoolean) {
						return aBoolean;
					}
				})
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<Boolean>() {
					@Override
					public void accept(Boolean aBoolean) {
						if (connectivityManager == null) {
							connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
						}
						boolean connected = false;
						if (connectivityManager != null) {
							NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
							connected = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
						}
						String s = "setNetStatus('{\"net\":\"" + connected + "\",\"mobakuru\":\"\"}')";
						Log.d(TAG, "javascript:void(" + s + ")");
						webView.loadUrl("javascript:void(" + s + ")");
					}
				});
	}

	/**
	 * True when at least one activity can handle the intent with default matching.
	 */
	private boolean isIntentCallable(Intent intent) {
		List<ResolveInfo> list = getPackageManager()
				.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	/**
	 * The action button to location settings is added, and the message text turned white, only
	 * when some activity can open those settings. The message string is looked up by resource
	 * name.
	 */
	private void showNoGPSSnackbar(View view) {
		final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		Snackbar snackbar = Snackbar.make(view, LocalizedStringsUtil.getResourceString("error_no_gps_snackbar", this), Snackbar.LENGTH_LONG);
		if(isIntentCallable(intent)) {
			snackbar.setAction(getString(R.string.error_no_gps_snackbar_button), new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(intent);
				}
			});
			TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
			textView.setTextColor(Color.WHITE);
		}

		snackbar.setActionTextColor(Color.RED);
		snackbar.show();
	}

	/**
	 * Needs a token, or it returns false without tracking. Revenue is attached only when isrevenue
	 * is "true" in any letter case, and then revenue and currency must both be present or nothing
	 * is tracked. An unparseable revenue is logged and the event is still tracked without it.
	 * Neither caller uses the return value.
	 */
	private static boolean adjustEvent(Map<String, String> params) {
		try {
			String adjustQueryToken = params.get("token");
			if (adjustQueryToken == null) {
				Log.d("mobilecall", "type: " + TYPE_ADJUST_EVENT + " adjustQueryToken is null");
				return false;
			}
			AdjustEvent adjustEvent = new AdjustEvent(adjustQueryToken);
			String adjustQueryIsRevenue = params.get("isrevenue");
			if ("true".equalsIgnoreCase(adjustQueryIsRevenue)) {
				String adjustQueryRevenue = params.get("revenue");
				String adjustQueryCurrency = params.get("currency");

				if (adjustQueryRevenue != null && adjustQueryCurrency != null) {
					try {
						adjustEvent.setRevenue(Double.parseDouble(adjustQueryRevenue), adjustQueryCurrency);
					} catch (Exception e) {
						Log.e("mobilecall", e.getLocalizedMessage());
					}
				} else {
					Log.d("mobilecall", "type: " + TYPE_ADJUST_EVENT + " revenue failed. adjustQueryRevenue: " + adjustQueryRevenue + " adjustQueryCurrency: " + adjustQueryCurrency);
					return false;
				}
			}
			Adjust.trackEvent(adjustEvent);
			return true;
		} catch (Exception e) {
			Log.e("mobilecall", e.getLocalizedMessage());
        }
		return false;
	}

	/**
	 * True only for http or https with a host ending in ".service.example". For example,
	 * app.service.example passes, while a bare service.example fails because the leading dot is
	 * part of the suffix.
	 */
	private static boolean isServiceUrl(String url) {
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		String host = uri.getHost();
		if (scheme == null || host == null) {
			return false;
		}
		if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
			return false;
		}
		return host.toLowerCase(Locale.ENGLISH).endsWith(".service.example");
	}

	/**
	 * Any LAUNCH_URI extra counts, even an empty one.
	 */
	private boolean isLaunchAppUrlSchema() {
		Intent i = getIntent();
		String launchUriStr = i.getStringExtra("LAUNCH_URI");
		if (launchUriStr != null) {
			return true;
		}
		return false;
	}

	private String getIntentUrlSchemaAddUrlQuery() {
		StringBuilder sb = new StringBuilder();
		Intent i = getIntent();
		String launchUriStr = i.getStringExtra("LAUNCH_URI");
		if (launchUriStr != null) {
			Uri uri = Uri.parse(launchUriStr);
			Set<String> params = uri.getQueryParameterNames();
			for (String param : params) {
				String val = uri.getQueryParameter(param);
				if (param != null && val != null && !"".equals(val)) {
					try {
						sb.append(String.format("&u_%s=%s", URLEncoder.encode(param, "UTF-8"), URLEncoder.encode(val, "UTF-8")));
					} catch (UnsupportedEncodingException e) {
						Log.e("mobilecall", "error URLEncoder.encode getIntentUrlSchemaAddUrlQuery() : " + e.toString());
					}
				}
			}
		}
		if (sb.length() > 0) {
			return sb.toString();
		} else {
			return null;
		}
	}

	/**
	 * Builds, for example, "&ap_vc=42&ap_vn=1.2". Each part is added independently, so one failed
	 * lookup still leaves the other, and null comes back only when both fail.
	 */
	private String getAppVersionString() {
		String ret = "";
		try {
			int appVersion = MCIAppLogic.getAppVersion(this);
			ret = ret + String.format("&ap_vc=%d", appVersion);
		} catch (Exception e) {
			Log.e("mobilecall", "error appVersion getAppVersionString() : " + e.toString());
		}
		try {
			String appVersionName = MCIAppLogic.getAppVersionName(this);
			ret = ret + String.format("&ap_vn=%s", appVersionName);
		} catch (Exception e) {
			Log.e("mobilecall", "error appVersion getAppVersionString() : " + e.toString());
		}
		if (ret != null) {
			if (ret.length() > 0) {
				return ret;
			}
		}
		return null;
	}
}
