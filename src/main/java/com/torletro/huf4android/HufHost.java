/*
 * Hosts an HTML/JavaScript application inside a WebView and bridges it to native Android features.
 * onCreate configures the WebView, wires its page, console and error events to overridable hooks,
 * and exposes a HufPalCore instance to script under the name HUFPALCORE. Script calls into
 * HufPalCore, which starts activities, shows dialogs, reads configuration strings, or runs HTTP
 * requests on a thread pool. Results come back through CallJSFunction or InsertJSFunction, which
 * build a "javascript:" URL and load it on the UI thread, posting through mHandler when called
 * from another thread. Static fields carry state to the media button receiver and to the video
 * player.
 */
package com.torletro.huf4android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.torletro.util.Logger;
import com.torletro.huf.IHufJS;
import com.torletro.layout.VideoPlayerController;
import com.torletro.powerdvd.HPP130219_01.R;
import com.torletro.util.MiscUtils;
import com.torletro.widget.KeyboardManager;
import com.torletro.widget.Widget;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses fill in the empty hooks (LoadPage, showWebView, onVolumeChanged) and may override the
 * page, error and console callbacks that the WebView clients forward here.
 */
@SuppressLint("SetJavaScriptEnabled")
public class HufHost extends Activity implements IHufJS {
	/**
	 * Base class of the applications using the HUF Web runtime.
	 * It starts a WebView and registers JavaScript interface HufPalCore for the
	 * application to call necessary native functions.
	 */

	static public class JSONArugmentObj {
		/* Arugments which cant be passed to next activity through intent */
		static public String sVideoArg = "";
	}

	/**
	 * Registered with AudioManager by ComponentName in onCreate, so the system creates this
	 * receiver itself; it therefore reads only the static mKeyboardManager and mMainActivity and
	 * not an activity instance.
	 */
	static public class MediaButtonIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
				KeyEvent event = (KeyEvent) intent
						.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				int action = event.getAction();
				// Only the key-up half of each press is forwarded, so one button press yields one
				// dispatch; nothing happens while no keyboard manager is set.
				if (action == KeyEvent.ACTION_UP && mKeyboardManager != null)
					mKeyboardManager.onDispatchKeyEvent(event.getKeyCode());

			} else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent
					.getAction())) {
				Log.d("MediaButtonIntentReceiver",
						"Intent Action = AudioManager.ACTION_AUDIO_BECOMING_NOISY");
				// When audio output becomes noisy (for example, headphones unplugged), a broadcast
				// asks the music service to pause; it is sent only when a main activity is set.
				Intent i = new Intent("com.android.music.musicservicecommand");
				i.putExtra("command", "pause");
				if (mMainActivity != null)
					mMainActivity.sendBroadcast(i);
			}
		}
	}
	
	/**
	 * Empty hook called from onKeyDown before the volume key reaches the default handling; true
	 * means volume up.
	 */
	protected void onVolumeChanged(boolean bUp) {
		return;
	}  

	public void regRingerModeChangedReceiver(
			BroadcastReceiver ringerModeChangedReceiver) {
		// Keeps at most one ringer receiver registered: the previous one is unregistered before
		// the new one replaces it, so calling twice does not leak a registration.
		if (mRingerModeChangedReceiver != null)
			unregRingerModeChangedReceiver();

		IntentFilter filter = new IntentFilter(
				AudioManager.RINGER_MODE_CHANGED_ACTION);
		mRingerModeChangedReceiver = ringerModeChangedReceiver;
		registerReceiver(mRingerModeChangedReceiver, filter);
	}

	public void unregRingerModeChangedReceiver() {
		// Safe to call repeatedly or with nothing registered, because the field is cleared after
		// unregistering; onDestroy relies on this.
		if (mRingerModeChangedReceiver != null) {
			unregisterReceiver(mRingerModeChangedReceiver);
			mRingerModeChangedReceiver = null;
		}
	}

	/**
	 * Bridge object exposed to page script as HUFPALCORE. Script calls arrive off the UI thread,
	 * so every method that touches views or windows hands its work to runOnUiThread.
	 */
	public class HufPalCore {
		private final static String TAG = "HufPalCore";
		private HufHost mHost = null;

		/**
		 * Both timeouts are in milliseconds, so connection setup and each socket read may take up
		 * to 30 seconds.
		 */
		final int TIMEOUT_HTTPCONNECTION = 30000;
		final int TIMEOUT_SOCKET = 30000;
		DefaultHttpClient httpclient;
		private ExecutorService m_threadpool;
		private Thread mObserveMemInfoThread = null;

		public HufPalCore(HufHost host) {
			mHost = host;
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams,
					TIMEOUT_HTTPCONNECTION);
			HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_SOCKET);
			httpclient = new DefaultHttpClient(httpParams);
			// Up to ten HTTP requests from sendXmlHttpRequest run at once; further ones wait in
			// the pool's queue.
			m_threadpool = Executors.newFixedThreadPool(10);
		}

		protected void finalize() throws Throwable {
			if (m_threadpool != null) {
				m_threadpool.shutdownNow();
			}
			super.finalize();
		}

		public String getDeviceID() {
			return "AndroidDeviceID#1";
		}

		public boolean isCLDMSOnly() {
			// Each CONFIG flag is a string resource parsed as an integer and counts as enabled
			// only when it equals 1; for example, "0" or "2" gives false, and a non-numeric string
			// throws NumberFormatException.
			return Integer.parseInt(mHost.getString(R.string.CONFIG_ISCLDMSONLY)) == 1;
		}

		public boolean isEnabledDMR() {
			return Integer.parseInt(mHost.getString(R.string.CONFIG_ENABLEDMR)) == 1;
		}

		public boolean isEnabledDMS() {
			return Integer.parseInt(mHost.getString(R.string.CONFIG_ENABLEDMS)) == 1;
		}

		public boolean isEnabledDMC() {
			return Integer.parseInt(mHost.getString(R.string.CONFIG_ENABLEDMC)) == 1;
		}

		public boolean isAudio() {
			return Integer.parseInt(mHost.getString(R.string.CONFIG_AUDIO)) == 1;
		}

		public boolean isSubtitle() {
			return Integer.parseInt(mHost.getString(R.string.CONFIG_SUBTITLE)) == 1;
		}

		public boolean isPlaybackRepeatedly() {
			return Integer.parseInt(mHost.getString(R.string.CONFIG_PLAYBACKREPEATEDLY)) == 1;
		}

		public boolean isResumeVideoFromHome() {
			return Integer.parseInt(mHost.getString(R.string.CONFIG_RESUMEVIDEO_FROMHOME)) == 1;
		}

		public boolean isResumeVideoFromBack() {
			return Integer.parseInt(mHost.getString(R.string.CONFIG_RESUMEVIDEO_FROMBACK)) == 1;
		}

		public boolean needsBrowseHighlight() {
			return Integer.parseInt(mHost.getString(R.string.CONFIG_RESUMEVIDEO_FROMBACK)) == 1;
		}

		public int getOSVersion() {
			return Build.VERSION.SDK_INT;
		}

		public void browseUrl(String url) {
			Log.v(TAG, "HufPalCore.browseUrl: " + url);
			// Any app that handles ACTION_VIEW for the URI opens it; if none does, startActivity
			// throws and the error is only logged.
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			try {
				mHost.startActivity(intent);
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage());
			}
		}

		public void playAudio(String url) {
			Log.v(TAG, "HufPalCore.playAudio: " + url);
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			Uri data = Uri.parse(url);
			intent.setDataAndType(data, "audio/*");
			try {
				mHost.startActivity(intent);
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage());
			}
		}

		public void playVideo(String jsonVideos) {
			Log.v(TAG, "HufPalCore.playVideo: " + jsonVideos);

			Intent intent = new Intent(mHost, VideoPlayerController.class);
			// Reorder-to-front brings an existing player instance forward instead of stacking a
			// new one; the player result comes back tagged with request code 101.
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			Log.v(TAG, "HufPalCore.playVideo: putExtra jsonVideos");
			// The JSON travels through a static field rather than an intent extra, so it must be
			// set before startActivityForResult and read by the player.
			JSONArugmentObj.sVideoArg = jsonVideos;
			mHost.startActivityForResult(intent, VIDEOPLAYBACK_ACTIVITY_REQUEST_CODE);
		}

		public void openUserGuide() {
			Log.v(TAG, "HufPalCore.openUserGuide");
			
			Intent intent = new Intent(mHost, PureWebView.class);
			mHost.startActivityForResult(intent, USER_GUIDE_ACTIVITY_REQUEST_CODE);
		}

		public void setKeepScreenOn(final boolean keepScreenOn) {
			Log.v(TAG, "HufPalCore.setKeepScreenOn: " + keepScreenOn);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (keepScreenOn) {
						getWindow()
								.addFlags(
										WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					} else {
						getWindow()
								.clearFlags(
										WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				}
			});
		}

		public void popHostActivity() {
			Log.v(TAG, "HufPalCore.popHostActivity()");
			// Finishing the host is what ends the activity after onBackPressed, because
			// onBackPressed itself only calls into script.
			mHost.finish();
		}

		public void showToast(final String text, final int duration,
				final float horizontalMargin, final float verticalMargin) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast textToast = Toast.makeText(
							mHost.getApplicationContext(), text, duration);
					// Gravity is set to the center before the margins, so the margins offset the
					// toast from the middle of the screen as fractions of its size.
					textToast.setGravity(Gravity.CENTER, 0, 0);
					textToast.setMargin(horizontalMargin, verticalMargin);
					textToast.show();
				}
			});
		}
		public void showToast(final String text, final int duration) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast textToast = Toast.makeText(
							mHost.getApplicationContext(), text, duration);
					textToast.show();
				}
			});
		}

		public void showNativeDialog(final String caption,
				final String description, final String isWarning,
				final String value, final int minLength, final int maxLength,
				final String strOk, final String strCancel,
				final boolean needPopView) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					NativeDialog.Builder customBuilder = new NativeDialog.Builder(
							HufHost.this);
					customBuilder.setTitle(caption);
					customBuilder.setMessage(description,
							isWarning.equals("true"));
					customBuilder.setText(value, minLength, maxLength);
					String cancelStr = strCancel;
					customBuilder.setNegativeButton(cancelStr,
							new DialogInterface.OnClickListener() {

								@SuppressWarnings("unused")
								public void onClick(
										final DialogInterface dialog, int which) {
									NativeDialog ntv = (NativeDialog) dialog;
									String value = ntv.getText();
									String[] params = { value };
									// Both buttons send the text field's current value to script,
									// so script tells cancel from confirm only by which callback
									// runs.
									mHost.CallJSFunction(
											"huf.pal.onDlgCancelCallback",
											params);
									dialog.dismiss();
								}
							});
					String okStr = strOk;
					customBuilder.setPositiveButton(okStr,
							new DialogInterface.OnClickListener() {
								@SuppressWarnings("unused")
								public void onClick(
										final DialogInterface dialog, int which) {
									NativeDialog ntv = (NativeDialog) dialog;
									String value = ntv.getText();
									String[] params = { value };
									mHost.CallJSFunction(
											"huf.pal.onDlgCallback", params);
									dialog.dismiss();
								}
							});

					NativeDialog dialog = customBuilder.create();
					dialog.setActivity(mHost);
					dialog.setPopView(needPopView);
					// getButton returns the positive button only after show, so enabling and
					// disabling must follow show.
					dialog.show();

					// The confirm button starts enabled only if the preset text already meets
					// minLength; for example, minLength 4 with value "ab" starts disabled.
					if (value.toString().length()<minLength) {
						dialog.getButton(AlertDialog.BUTTON_POSITIVE)
								.setEnabled(false);
					} else {
						dialog.getButton(AlertDialog.BUTTON_POSITIVE)
								.setEnabled(true);
					}

					Window window = dialog.getWindow();
					// Forces the soft keyboard open with the dialog so the text field can be typed
					// into without a tap.
					window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			});
		}
		
		public void showActivateNativeDialog(final String caption,
				final String description,final String messageLink,final String messageLink1, final String isWarning,
				final String value, final int minLength, final int maxLength,
				final String strOk, final String strCancel,
				final boolean needPopView) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ActivateDialog.Builder customBuilder = new ActivateDialog.Builder(
							HufHost.this);
					customBuilder.setTitle(caption);
					customBuilder.setMessage(description,
							isWarning.equals("true"));
					// The two link strings go to the dialog as given; the callbacks behave as in
					// showNativeDialog.
					customBuilder.setMessageLink(messageLink);
					customBuilder.setMessageLink1(messageLink1);
					customBuilder.setText(value, minLength, maxLength);
					String cancelStr = strCancel;
					customBuilder.setNegativeButton(cancelStr,
							new DialogInterface.OnClickListener() {

								@SuppressWarnings("unused")
								public void onClick(
										final DialogInterface dialog, int which) {
									ActivateDialog ntv = (ActivateDialog) dialog;
									String value = ntv.getText();
									String[] params = { value };
									mHost.CallJSFunction(
											"huf.pal.onDlgCancelCallback",
											params);
									dialog.dismiss();
								}
							});
					String okStr = strOk;
					customBuilder.setPositiveButton(okStr,
							new DialogInterface.OnClickListener() {
								@SuppressWarnings("unused")
								public void onClick(
										final DialogInterface dialog, int which) {
									ActivateDialog ntv = (ActivateDialog) dialog;
									String value = ntv.getText();
									String[] params = { value };
									mHost.CallJSFunction(
											"huf.pal.onDlgCallback", params);
									dialog.dismiss();
								}
							});

					ActivateDialog dialog = customBuilder.create();
					dialog.setActivity(mHost);
					dialog.setPopView(needPopView);
					dialog.show();

					// Same minimum-length rule as showNativeDialog, expressed as a single boolean:
					// length 3 with minLength 3 enables the button.
					dialog.getButton(AlertDialog.BUTTON_POSITIVE)
							.setEnabled(value.toString().length() >= minLength);

					Window window = dialog.getWindow();
					window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			});
		}
		
		public void showSaveNativeDialog(final String caption,
				final String description, final String progressText,
				final String progress, final String strOk,
				final String strIgnore, final String strCancel,
				final String show, final String showIgnore) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Boolean.parseBoolean accepts only "true" in any letter case; any other text,
					// or null, gives false, so the dialog is built but not shown.
					boolean bshow = Boolean.parseBoolean(show);
					boolean bshowignore = Boolean.parseBoolean(showIgnore);
					SaveDialog.Builder customBuilder = new SaveDialog.Builder(
							HufHost.this);
					customBuilder.setTitle(caption);
					customBuilder.setMessage(description);
					customBuilder.setProgressText(progressText);
					// The progress arrives as text and is parsed as a double, so "42.5" becomes
					// 42.5; non-numeric text throws NumberFormatException inside the UI runnable.
					customBuilder.setProgress(Double.parseDouble(progress));
					customBuilder.setShowIgnore(bshowignore);
					customBuilder.setPositiveButton(strOk,
							new DialogInterface.OnClickListener() {
								@SuppressWarnings("unused")
								public void onClick(
										final DialogInterface dialog, int which) {
									// The three buttons report a numeric choice to one script
									// callback: "0" for OK, "1" for ignore and "2" for cancel.
									String[] params = { "0" };
									mHost.CallJSFunction(
											"huf.pal.onDlgJAVACallback", params);
									dialog.dismiss();
								}
							});
					customBuilder.setIgnoreButton(strIgnore,
							new DialogInterface.OnClickListener() {
								@SuppressWarnings("unused")
								public void onClick(
										final DialogInterface dialog, int which) {
									String[] params = { "1" };
									mHost.CallJSFunction(
											"huf.pal.onDlgJAVACallback", params);
									dialog.dismiss();
								}
							});
					customBuilder.setNegativeButton(strCancel,
							new DialogInterface.OnClickListener() {

								@SuppressWarnings("unused")
								public void onClick(
										final DialogInterface dialog, int which) {
									String[] params = { "2" };
									mHost.CallJSFunction(
											"huf.pal.onDlgJAVACallback", params);
									dialog.dismiss();
								}
							});

					SaveDialog dialog = customBuilder.create();
					if (bshow) {
						dialog.show();
					}
				}
			});
		}

		public void showWelcomeNativeDialog(final String caption,
				final String description, final String messageLink,
				final String isWarning, final String value,
				final int minLength, final int maxLength,
				final String strOk, final String strCancel,
				final boolean needPopView) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					WelcomeDialog.Builder customBuilder = new WelcomeDialog.Builder(
							HufHost.this);
					customBuilder.setTitle(caption);
					customBuilder.setMessage(description,
							isWarning.equals("true"));
					customBuilder.setMessageLink(messageLink);
					customBuilder.setText(value, minLength, maxLength);
					String cancelStr = strCancel;
					customBuilder.setNegativeButton(cancelStr,
							new DialogInterface.OnClickListener() {

								@SuppressWarnings("unused")
								public void onClick(
										final DialogInterface dialog, int which) {
									WelcomeDialog ntv = (WelcomeDialog) dialog;
									String value = ntv.getText();
									String[] params = { value };
									mHost.CallJSFunction(
											"huf.pal.onDlgCancelCallback",
											params);
									dialog.dismiss();
								}
							});
					String okStr = strOk;
					customBuilder.setPositiveButton(okStr,
							new DialogInterface.OnClickListener() {
								@SuppressWarnings("unused")
								public void onClick(
										final DialogInterface dialog, int which) {
									WelcomeDialog ntv = (WelcomeDialog) dialog;
									String value = ntv.getText();
									String[] params = { value };
									mHost.CallJSFunction(
											"huf.pal.onDlgCallback", params);
									dialog.dismiss();
								}
							});

					WelcomeDialog dialog = customBuilder.create();
					dialog.setActivity(mHost);
					dialog.setPopView(needPopView);
					// Unlike showNativeDialog, this dialog leaves the positive button state and
					// soft keyboard mode to the dialog class.
					dialog.show();
				}
			});
		}
		
		public void showNetworkNativeDialog(final String ssid,final String ipAddress,final String macAddress,final String gateway) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					NetworkInformationDialog.Builder customBuilder = new NetworkInformationDialog.Builder(
							HufHost.this);
					// The four network values are passed straight to the table; the single button
					// only dismisses the dialog and sends nothing to script.
					customBuilder.setTableLayout(ssid,ipAddress,macAddress,gateway);
					customBuilder.setPositiveButton(new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
	
					NetworkInformationDialog dialog = customBuilder.create();
		    		dialog.show();		
				}
			});
		}			

		public void sendXmlHttpRequest(final int id, final String url,
				final String method, final String postContentType,
				final String postBody, final String jsonHeaders) {
			HttpUriRequest httpRequest = null;
			HashMap<String, String> headers = new HashMap<String, String>();
			try {
				// Headers arrive as a JSON object of name to value. If the text is not a valid
				// object, no headers are added; if a later key fails, the headers read before it
				// are kept.
				JSONObject jsonobj = new JSONObject(jsonHeaders);
				Iterator<?> it = jsonobj.keys();
				while (it.hasNext()) {
					String key = (String) it.next();
					String value = jsonobj.getString(key);

					headers.put(key, value);
				}
			} catch (JSONException e) {
			}

			// Any method other than "post", ignoring case, is sent as a GET, so a PUT or DELETE
			// from script turns into a GET.
			if (method.equalsIgnoreCase("post")) {
				HttpPost post = new HttpPost(url);
				try {
					// The body is encoded as UTF-8; Content-Type is added only when script
					// supplied a non-empty type.
					post.setEntity(new StringEntity(postBody, "UTF-8"));
					if (postContentType.length() > 0)
						post.addHeader("Content-Type", postContentType);

					httpRequest = post;
				} catch (java.nio.charset.UnsupportedCharsetException e) {
					e.printStackTrace();
				}

				if (headers != null) {
					Set<Map.Entry<String, String>> paramMapEntrySet = headers
							.entrySet();
					for (Map.Entry<String, String> entry : paramMapEntrySet) {
						String key = entry.getKey();
						String value = entry.getValue();
						post.addHeader(key, value);
					}
				}

			} else {
				HttpGet get = new HttpGet(url);
				for (Map.Entry<String, String> entry : headers.entrySet()) {
					get.addHeader(entry.getKey(), entry.getValue());
				}
				httpRequest = get;
			}

			class HufHttpRequest implements Runnable {
				IHufJS m_HufJS = null;
				Integer m_id = null;
				HttpClient m_client = null;
				HttpUriRequest m_request = null;

				/**
				 * Letters and digits pass through; other characters below 256 become "%" plus two
				 * lowercase hex digits, and all others become "%u" plus their hex code. For
				 * example, "a b" gives "a%20b", a tab gives "%09" and the arrow U+2192 gives
				 * "%u2192".
				 */
				public String escape(String src) {
					int i;
					char j;
					StringBuffer tmp = new StringBuffer();
					// Six characters per input character covers the longest output form, "%u" plus
					// four hex digits.
					tmp.ensureCapacity(src.length() * 6);
					for (i = 0; i < src.length(); i++) {
						j = src.charAt(i);
						if (Character.isDigit(j) || Character.isLowerCase(j)
								|| Character.isUpperCase(j))
							tmp.append(j);
						else if (j < 256) {
							tmp.append("%");
							if (j < 16)
								tmp.append("0");
							tmp.append(Integer.toString(j, 16));
						} else {
							tmp.append("%u");
							tmp.append(Integer.toString(j, 16));
						}
					}
					return tmp.toString();
				}

				public HufHttpRequest(IHufJS hufjs, Integer id,
						HttpClient client, HttpUriRequest request) {
					m_HufJS = hufjs;
					m_id = id;
					m_client = client;
					m_request = request;

					// The request executes on a client built here with the same 30000 ms
					// connection and socket timeouts.
					HttpParams httpParams = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParams,
							TIMEOUT_HTTPCONNECTION);
					HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_SOCKET);
					m_client = new DefaultHttpClient(httpParams);
				}

				@Override
				public void run() {
					try {
						HttpResponse response = m_client
								.execute(m_request);

						StatusLine statusline = response.getStatusLine();
						int status_code = statusline.getStatusCode();

						// Script receives the request id, the HTTP status and the escaped body, so
						// it can match the reply to the call that made it.
						String[] params = { m_id + "", status_code + "",
								escape(EntityUtils.toString(response
										.getEntity())) };

						m_HufJS.CallJSFunction("huf.pal._httpCallback", params);
					} catch (ClientProtocolException e) {
						e.printStackTrace();

						// Protocol and I/O failures are both reported as status 500 with an empty
						// body, so script sees a transport failure the same way as a server error.
						String[] params = { m_id + "", 500 + "", "" };
						m_HufJS.CallJSFunction("huf.pal._httpCallback", params);
					} catch (IOException e) {
						e.printStackTrace();

						String[] params = { m_id + "", 500 + "", "" };
						m_HufJS.CallJSFunction("huf.pal._httpCallback", params);
					}
				}
			}
			;

			// The call returns at once; the reply reaches script later through
			// huf.pal._httpCallback from a pool thread.
			m_threadpool.execute(new HufHttpRequest(mHost, id, httpclient,
					httpRequest));
		}

		public int getWidth() {
			// The size is in pixels and follows the current orientation, so width and height swap
			// when the device rotates.
			return mHost.getWindowManager().getDefaultDisplay().getWidth();
		}

		public int getHeight() {
			return mHost.getWindowManager().getDefaultDisplay().getHeight();
		}

		public float getDensity() {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			return metrics.density;
		}

		public int getRotation() {
			// 0 for landscape, 1 for anything else
			int landscape = 0;
			int portrait = 1;

			// Only ORIENTATION_LANDSCAPE gives 0; portrait, square and undefined orientations all
			// give 1.
			Configuration config = getResources().getConfiguration();
			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				return landscape;
			} else {
				return portrait;
			}
		}

		public void vibrate(int msec) {
			Vibrator vibrator = (Vibrator) mHost
					.getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator != null) {
				vibrator.vibrate(msec);
			}
		}

		public boolean isDebuggable() {
			boolean flag;
			// Reads the debuggable bit from the application's manifest flags, not the
			// CONFIG_DEBUGMODE string used by isDebugMode.
			if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				Log.d(TAG, "FLAG_DEBUGGABLE = true");
				flag = true;
			} else {
				Log.d(TAG, "FLAG_DEBUGGABLE = false");
				flag = false;
			}
			return flag;
		}

		public void dumpMemoryInfo() {
			// Native size
			long nativeSize = Debug.getNativeHeapSize() / 1024;
			// Native allocated
			long nativeAllocated = Debug.getNativeHeapAllocatedSize() / 1024;
			// Native free
			long nativeFree = Debug.getNativeHeapFreeSize() / 1024;

			// Dalvik size
			long dalvikSize = Runtime.getRuntime().totalMemory() / 1024;
			// Dalvik free
			long dalvikFree = Runtime.getRuntime().freeMemory() / 1024;
			// Dalvik allocated
			long dalvikAllocated = dalvikSize - dalvikFree;

			// Prints a table with a header row and one row each for size, allocated and free; all
			// values are in KB, with thousands separators and a total column that sums native and
			// dalvik.
			Logger.debug("MemInfo", String.format("%10s%10s%10s%10s", "",
					"native", "dalvik", "total"));
			Logger.debug("MemInfo", String.format("%10s%,10d%,10d%,10d",
					"size:", nativeSize, dalvikSize, nativeSize + dalvikSize));
			Logger.debug("MemInfo",
					String.format("%10s%,10d%,10d%,10d", "allocated:",
							nativeAllocated, dalvikAllocated, nativeAllocated
									+ dalvikAllocated));
			Logger.debug("MemInfo",
					String.format("%10s%,10d%,10d%,10d", "free:", nativeFree,
							dalvikFree, nativeFree + dalvikFree));
		}

		public void startMemoryInfoObserving(String period) {
			// Stopping the previous observer first keeps at most one observing thread alive.
			stopMemoryInfoObserving();

			// Start an infinite loop to dump Memory info periodically.
			Logger.debug("MemInfo", "Start observing: period=" + period);
			// The period is a number of milliseconds given as text, for example "5000" for one
			// dump every five seconds; non-numeric text throws NumberFormatException.
			final long lPeriod = Long.valueOf(period);
			mObserveMemInfoThread = new Thread() {
				@Override
				public void run() {
					try {
						// An interrupt during sleep ends the loop through InterruptedException,
						// and one during a dump is seen by the loop check, so
						// stopMemoryInfoObserving ends the thread in both cases.
						while (!isInterrupted()) {
							dumpMemoryInfo();
							sleep(lPeriod);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
			mObserveMemInfoThread.start();

		}

		public void stopMemoryInfoObserving() {
			Logger.debug("MemInfo", "Stop Observing");
			if (null != mObserveMemInfoThread) {
				mObserveMemInfoThread.interrupt();
				mObserveMemInfoThread = null;
			}
		}

		public void freeMemory() {
			Logger.debug(TAG, "invoke WebRuntime.freeMemory()");
			// WebView methods must run on the UI thread, and the null check covers a call that
			// arrives after onDestroy.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mWebRuntime == null)
						return;
					mWebRuntime.freeMemory();
					mWebRuntime.clearCache(true);
					// The WebView database files are deleted together with the in-memory and disk
					// caches.
					deleteDatabase("webview.db");
					deleteDatabase("webviewCache.db");
					mWebRuntime.destroyDrawingCache();
				}
			});
		}

		public void startDataReceiverExp(String pipeId) {
			Log.v(TAG, "HufPalCore.startDataReceiverExp: " + pipeId);
			Intent intent = new Intent(mHost, DataReceiverExp.class);
			intent.putExtra("pipeId", pipeId);
			mHost.startActivity(intent);
		}

		public void reEnableWebView() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "re-enable the webview");
					// showWebView is empty in this class, so this has an effect only where a
					// subclass overrides it.
					showWebView(true);
				}
			});
		}

		public int getTcpRelayPort() {
			return TcpRelayUdpService.getInstance().getTcpRelayPort();
		}

		public boolean isSDCardExist() {
            return Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED);
        }
        
        public boolean isUSBShared() {
            return Environment.getExternalStorageState().equals(
                    Environment.MEDIA_SHARED);
        }
		
		public String getStringFromResource(String key) {
			// Turns a display string into a resource name by replacing or dropping punctuation and
			// then collapsing double underscores. For example, "Hello, world!" becomes
			// "Hello__world_" and then "Hello_world_", and "What's new?" becomes "What_s_new_".
			String s = key.replace(" ", "_").replace(".", "").replace("?", "_")
					.replace("!", "_").replace(":", "").replace("-", "_")
					.replace(",", "_").replace("/", "_").replace("\u2019", "_")
					.replace("'", "_").replace("\u00a9", "").replace("(", "")
					.replace(")", "").replace("[", "").replace("]", "")
					.replace("__", "_");
			// Strips at most one leading underscore, since resource names are looked up as
			// produced here.
			if (s.startsWith("_"))
				s = s.replaceFirst("_", "");
			int resId = getResources().getIdentifier(s, "string",
					getPackageName());
			// getIdentifier returns 0 when no string resource has that name; script then gets an
			// empty string instead of an exception.
			if (resId == 0) {
				Log.e(TAG,
						"MULTI-LANG: getStringFromResource() cannot find string= "
								+ s + ", ID= " + resId);
				return "";
			} else
				return getString(resId);
		}
		
		public void killSelfProcess() {
			Log.e(TAG,
					"killSelfProcess: kill the process for wrong behavior");
			// Ends this app's own process right away, without the normal activity shutdown.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		
		public int getHighlightState() {
			// Fixed state codes for script: 1 is highlighted and 0 is normal.
			return 1;
		}
        
		public int getNormalState() {
			return 0;
		}
		
		public boolean isSupportedMedia(String strType, String strFileType) {
			Log.v(TAG, "HufPalCore.isSupportedMedia()");
			return MiscUtils.isSupportedMedia(strType, strFileType);
        }
	}
	
	/**
	 * Request codes that distinguish which started activity a result belongs to.
	 */
	public static final int CAPTURE_ACTIVITY_REQUEST_CODE = 100;
	public final static int VIDEOPLAYBACK_ACTIVITY_REQUEST_CODE = 101;
	public final static int WIFI_SETTINGS_REQUEST_CODE = 102;
	public final static int USER_GUIDE_ACTIVITY_REQUEST_CODE = 103;
	public final static int MIRACAST_SETTINGS_REQUEST_CODE = 104;
	public final static String VIDEOPLAYBACK_EXTRA_IS_STORAGE_UNMOUNTED = "IS_STORAGE_UNMOUNTED";
	/**
	 * Not static, so subclasses can assign their own log tag.
	 */
	protected String TAG = "HufHost";

	protected Handler mHandler = null;
	/**
	 * Records the thread that ran onCreate; CallJSFunction and InsertJSFunction compare against it
	 * to decide whether to post through mHandler.
	 */
	protected long mUIThreadID;

	protected HufPalCore mHufPalCore = null;
	protected AudioManager mAudioManager = null;
	protected WebView mWebRuntime = null;
	protected WebSettings mWebSettings = null;
	protected BroadcastReceiver mRingerModeChangedReceiver = null;
	/**
	 * Static so the system-created MediaButtonIntentReceiver can reach them.
	 */
	protected static Activity mMainActivity = null;
	protected static KeyboardManager mKeyboardManager = null;
	protected ComponentName mMediaButtonIntentReceiver = null;

	protected String mPageParam = null;
	/**
	 * Set once huf.setupPage has been sent for a loaded page; nothing in this class resets it.
	 */
	protected boolean mPageFinished = false;
	protected boolean isBackPressed = false;

	/**
	 * One shared builder, guarded by sJsCodeBuilderLock, is used by CallJSFunction across every
	 * instance and thread.
	 */
	private static StringBuilder sJsCodeBuilder = null;
	private static Object sJsCodeBuilderLock = new Object();

	protected void onConsoleMessage(String message, int line, String file) {
		Log.v(TAG, message + " - " + file + " line " + line);
	}

	protected void onError(int errorCode, String description, String failingUrl) {
		Log.e(TAG, description + " - err_code:" + errorCode);
	}

	protected void showWebView(boolean show) {
		return;
	}

	protected void onPageFinished(String url) {
		// After back is pressed, later page loads no longer call huf.setupPage.
		if (!isBackPressed()) {
			String[] params = { mPageParam };
			if (mPageParam != null) {
				this.CallJSFunction("huf.setupPage", params);
			} else {
				// A null parameter array produces "huf.setupPage()" with no arguments rather than
				// an argument whose value is null.
				this.CallJSFunction("huf.setupPage", null);
			}

			mPageFinished = true;
		}
	}

	protected void setPageParam(String arg) {
		mPageParam = arg;
	}

	/**
	 * Adds the language list from CONFIG_LANGUAGES as HUFLANGUAGESET; subclasses can override this
	 * to add more interfaces, and it runs after the core interfaces are registered.
	 */
	protected void RegisterNativeObjects(IHufJS hufw) {
		hufw.addJavascriptInterface(
				new LanguageSet(getString(R.string.CONFIG_LANGUAGES)),
				"HUFLANGUAGESET");
	}

	protected void LoadPage(WebView webRuntime) {
		return;
	}

	/** Called when the activity is first created. */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// From Honeycomb on, the thread policy allows everything, so disk and network calls made
		// on the main thread do not trigger StrictMode.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Log.d(TAG, "Disable the detection of everything of StrictMode");
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.permitAll().build());
		}

		mHufPalCore = new HufPalCore(this);
		// Log device information
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		float density = displayMetrics.density;
		Log.i("Device Info", "Device Info: density: " + density);
		// The mask keeps only the screen size class from the layout bits, giving 1 to 4 for small
		// through extra large.
		int screenInfo = getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		Log.i("Device Info", "Device Info: screen: "
				+ "(S:1, N:2, L:3, XL:4): " + screenInfo);
		int densityDpi = displayMetrics.densityDpi;
		Log.i("Device Info", "Device Info: densityDpi "
				+ "(TV:213, XH:320, H:240, M:160, L:120): " + densityDpi);
		Log.i("Device Info", "Device Info: MODEL: " + Build.MODEL);
		Log.i("Device Info", "Device Info: PRODUCT: " + Build.PRODUCT);
		Log.i("Device Info", "Device Info: MANUFACTURER: "
				+ Build.MANUFACTURER);
		Log.i("Device Info", "Device Info: BRAND: " + Build.BRAND);
		Log.i("Device Info", "Device Info: DEVICE: " + Build.DEVICE);

		// Register Media Button Event Receiver
		mHandler = new Handler();
		mUIThreadID = Thread.currentThread().getId();
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		mMediaButtonIntentReceiver = new ComponentName(getPackageName(),
				MediaButtonIntentReceiver.class.getName());
		mAudioManager
				.registerMediaButtonEventReceiver(mMediaButtonIntentReceiver);
		// Hardware volume keys in this activity adjust the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Start a WebView for HTML5/JavaScript rendering
		mWebRuntime = new WebView(this);
		mWebSettings = mWebRuntime.getSettings();
		mWebSettings.setJavaScriptEnabled(true);
		mWebSettings.setAllowFileAccess(true);
		// Pages are never served from the HTTP cache; stored data uses the app-private "databases"
		// directory.
		mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebSettings.setDatabaseEnabled(true);
		mWebSettings.setDatabasePath(getApplicationContext().getDir("databases",
				Context.MODE_PRIVATE).getPath());
		mWebSettings.setDomStorageEnabled(true);
		Log.v(TAG, "getDomStorageEnabled() "
				+ String.valueOf(mWebSettings.getDomStorageEnabled()));
		Log.v(TAG, "getDatabaseEnabled() "
				+ String.valueOf(mWebSettings.getDatabaseEnabled()));
		Log.v(TAG,
				"getDatabasePath() " + String.valueOf(mWebSettings.getDatabasePath()));
		mWebRuntime.setWebChromeClient(new WebChromeClient() {
			public void onConsoleMessage(String message, int lineNumber,
					String sourceID) {
				HufHost.this.onConsoleMessage(message, lineNumber, sourceID);
			}

			public void onExceededDatabaseQuota(String url,
					String databaseIdentifier, long currentQuota,
					long estimatedSize, long totalUsedQuota,
					WebStorage.QuotaUpdater quotaUpdater) {
				Logger.debug(TAG, "onExceededDatabaseQuota: estimatedSize="
						+ String.valueOf(estimatedSize));
				// Each time the quota is exceeded, it is raised to twice the estimated need; for
				// example, a 5 MB estimate gives a 10 MB quota.
				quotaUpdater.updateQuota(estimatedSize * 2);
			}
		});
		mWebRuntime.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				HufHost.this.onError(errorCode, description, failingUrl);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				HufHost.this.onPageFinished(url);
			}
		});

		// Register HUF PAL core as the JavaScript interface
		mWebRuntime.addJavascriptInterface(mHufPalCore, "HUFPALCORE");
		mWebRuntime.addJavascriptInterface(new Widget(this), "HUFPALWIDGET");
		// Setup other JavaScript interfaces.
		RegisterNativeObjects(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d(TAG, "onRestart");
		// Registers again on return so this app's receiver gets media button events, then tells
		// script that the activity restarted.
		mAudioManager
				.registerMediaButtonEventReceiver(mMediaButtonIntentReceiver);
		String[] params = { "_onRestart" };
		this.CallJSFunction("HUFPALNATIVECALLBACK", params);
	}

	@Override
	protected void onDestroy() {
		Log.w(TAG, "onDestroy");
		if (mWebRuntime != null) {
			// The WebView is taken off screen and its script disabled before it is blanked and
			// destroyed. Setting mWebRuntime to null makes later posted callbacks log a warning
			// instead of touching a destroyed view.
			this.setContentView(new View(this));
			mWebSettings.setJavaScriptEnabled(false);
			mWebSettings = null;
			mWebRuntime.loadUrl("about:blank");
			mWebRuntime.freeMemory();
			mWebRuntime.destroy();
			mWebRuntime = null;
		}
		unregRingerModeChangedReceiver();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// The flag is set before calling script so that onPageFinished skips setup from then on.
		// super is not called, so the activity stays open until something such as popHostActivity
		// finishes it.
		setBackPressed(true);
		this.CallJSFunction("huf.pal.popHostActivity", null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(TAG, "onKeyDown " + keyCode);
		boolean response = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			onVolumeChanged(true);
			response = super.onKeyDown(keyCode, event);
			return response;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			onVolumeChanged(false);
			response = super.onKeyDown(keyCode, event);
			return response;
		// Left, right and tab are consumed without default handling, so they do not move focus in
		// the WebView; volume keys still reach the default handler after the hook runs.
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return true;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return true;
		case KeyEvent.KEYCODE_TAB:
			return true;
		default:
			response = super.onKeyDown(keyCode, event);
		}
		return response;
	}

	@Override
	public boolean onKeyUp(final int keyCode, KeyEvent event) {
		Log.d(TAG, "onKeyUp " + keyCode);
		// The keyboard manager gets each key-up first, and default handling runs only when it is
		// absent or declines the key.
		if (mKeyboardManager != null
				&& mKeyboardManager.onDispatchKeyEvent(keyCode))
			return true;
		else
			return super.onKeyUp(keyCode, event);
	}

	protected void setBackPressed(boolean b) {
		isBackPressed = b;
	}

	protected boolean isBackPressed() {
		return isBackPressed;
	}

	public boolean isDebugMode() {
		return Integer.parseInt(getString(R.string.CONFIG_DEBUGMODE)) == 1;
	}

	@Override
	public void CallJSFunction(final String function, final String[] parameters) {
		// A null array means a call with no arguments; null entries add nothing to the length
		// estimate.
		final int parametersNumber = (parameters != null) ? parameters.length
				: 0;
		int parameterBufferLength = 0;
		for (int i = 0; i < parametersNumber; ++i) {
			if (parameters[i] != null)
				parameterBufferLength += parameters[i].length();
		}
		// In general, the increase due to quote can be estimated as:
		// "abc" => "\"abc\"" (50%),
		// "ab\(\a)c" => "\"ab\\(\\a)c\"" (100%)
		final int initCapacity = (int) (parameterBufferLength * 1.1);

		synchronized (sJsCodeBuilderLock) {
			StringBuilder jsCodeBuilder = MiscUtils.initStringBuilder(
					sJsCodeBuilder, initCapacity);
			// The call is wrapped in try/catch so that a script exception is logged to the console
			// instead of stopping the injected URL.
			jsCodeBuilder.append("javascript:try{");
			jsCodeBuilder.append(function);
			jsCodeBuilder.append("(");
			for (int i = 0; i < parametersNumber; ++i) {
				if (i > 0)
					jsCodeBuilder.append(",");
				MiscUtils.quote(parameters[i], jsCodeBuilder);
			}
			jsCodeBuilder.append(");}catch(e){console.log(e)}");

			// The code is posted when called off the UI thread, or when the WebView is not yet
			// created or already destroyed; the posted runnable checks for null again when it
			// runs.
			if (mUIThreadID != Thread.currentThread().getId()
					|| mWebRuntime == null) {
				mHandler.post(new Runnable() {
					public void run() {
						if (mWebRuntime != null) {
							mWebRuntime.loadUrl(jsCodeBuilder.toString());
						} else {
							Log.w(TAG,
									"A callback to JS comes after WebView was destroyed.");
						}
					}
				});
			} else {
				mWebRuntime.loadUrl(jsCodeBuilder.toString());
			}
		}
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	public HufPalCore getHufPalCore() {
		return mHufPalCore;
	}

	/**
	 * Has the same behavior as CallJSFunction: the call is queued behind earlier callbacks.
	 */
	@Override
	public void AddJSFunction(String function, String[] parameters) {
		this.CallJSFunction(function, parameters);
	}

	@Override
	public void InsertJSFunction(final String function,
			final String[] parameters) {
		// Insert the function call code at the front of queue, so it runs
		// before any other JS callbacks already queued.
		final StringBuilder jsCodeBuilder = new StringBuilder();
		jsCodeBuilder.append("javascript:try{");
		jsCodeBuilder.append(function);
		jsCodeBuilder.append("(");
		final int parametersNumber = (parameters != null) ? parameters.length
				: 0;
		for (int i = 0; i < parametersNumber; ++i) {
			if (i > 0)
				jsCodeBuilder.append(",");
			// Quotes each argument with JSONObject.quote on a fresh builder, so this path does not
			// take sJsCodeBuilderLock.
			jsCodeBuilder.append(JSONObject.quote(parameters[i]));
		}

		jsCodeBuilder.append(");}catch(e){console.log(e)}");

		// From another thread, the code goes to the front of the handler queue, so it runs before
		// callbacks already posted there; on the UI thread it runs immediately.
		if (mUIThreadID != Thread.currentThread().getId()) {
			mHandler.postAtFrontOfQueue(new Runnable() {
				public void run() {
					if (mWebRuntime != null) {
						mWebRuntime.loadUrl(jsCodeBuilder.toString());
					} else {
						Log.w(TAG,
								"A callback to JS comes after WebView was destroyed.");
					}
				}
			});
		} else {
			mWebRuntime.loadUrl(jsCodeBuilder.toString());
		}
	}

	@Override
	public void addJavascriptInterface(Object obj, String interfaceName) {
		// Passes through to the WebView, so it works only between onCreate and onDestroy.
		mWebRuntime.addJavascriptInterface(obj, interfaceName);
	}

	public boolean isIntentAvailable(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		// MATCH_DEFAULT_ONLY counts only activities that accept the default category, which is
		// what startActivity with a plain intent can reach.
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		// The result is true when at least one such activity exists.
		return list.size() > 0;
	}

	public AudioManager getAudioManager() {
		return mAudioManager;
	}
}
