/*
 * Finds which of fine location, coarse location and phone-state permissions are still missing on
 * API 23 and later, and obtains them either through a rationale dialog followed by the system
 * prompt or, from non-activity code, through a notification that opens this activity.
 * checkPermissions posts that notification only when permissions are missing, no request was ever
 * made and setting 116 is enabled. Tapping it launches the activity, whose onCreate resets the
 * throttle and calls requestPermissions, so the dialog appears at once. All state is static and
 * shared, including a 60-second request throttle, a persisted first-request flag and a main-looper
 * poll that removes the notification once permissions are granted.
 */
package com.rallerix.library;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;

// Activity that asks the user for the permissions the library needs

public class BxPermissions extends Activity {
	/**
	 * Bound to the main looper, so the dismiss poll runs on the UI thread whichever thread starts
	 * it.
	 */
	private static Handler _handler = new Handler(Looper.getMainLooper());
	/**
	 * Set on every request attempt that passes the throttle, even below API 23 where nothing is
	 * actually asked.
	 */
	private static Boolean _permissionsRequested = false;
	/**
	 * Time of the last request attempt; further attempts within _requestInterval (60000 ms) of it
	 * are ignored.
	 */
	private static Long _requestTicks = 0L;
	private static Long _requestInterval = 60000L;
	/**
	 * Context and start time of the current dismiss poll; the poll stops acting 180000 ms after
	 * _dismissNotificationTicks.
	 */
	private static Context _dismissNotificationContext = null;
	private static Long _dismissNotificationTicks = 0L;
	private static Long _dismissNotificationDuration = 180000L;
	/**
	 * Lazily cached manifest check: null until it has succeeded once.
	 */
	private static Boolean _needsFineLocation = null;
	/**
	 * In-memory copy of the persisted PermissionsPreviouslyRequested flag, loaded on first use.
	 */
	private static Boolean _previouslyRequested = null;

	// Polls while permissions are still missing, otherwise removes the notification
	private static Runnable dismissNotification = new Runnable() {
		@Override
		public void run() {
			try {
				Log2.info("Check permissions notification");

				// Example: with ticks taken at 1,000,000 ms, runs up to 1,180,000 still poll or
				// cancel; a later run does nothing and leaves the notification as it is.
				if (_dismissNotificationTicks > Clock.currentTime() - _dismissNotificationDuration) {
					// Reschedules itself every 3000 ms while something is still missing and
					// setting 116 is on; once everything is granted or the setting is off, the
					// notification is cancelled and the chain ends.
					if (getNeededPermissions(_dismissNotificationContext).size() > 0 && BxManager.getInstance().getSettings().isEnabled(116)) {
						_handler.removeCallbacks(dismissNotification);
						_handler.postDelayed(dismissNotification, 3000);
					} else {
						Log2.info("Dismiss permissions notification");

						cancelNotification();
					}
				}
			} catch (Throwable ex) {
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			// Clearing the throttle ensures that opening this activity from the notification
			// always reaches the dialog, even within a minute of an earlier attempt.
			_requestTicks = 0L;

			// finishWhenDone is true, so the activity closes after the system prompt is issued or
			// at once when nothing is missing.
			requestPermissions(this, true);
		} catch (Throwable ex) {
			Log2.error(ex);
		}
	}

	/**
	 * True once any attempt has passed the throttle in this process; the value is not persisted.
	 */
	static public Boolean haveRequestedPermissions() {
		return _permissionsRequested;
	}

	static public void requestPermissions(Activity activity) {
		requestPermissions(activity, false);
	}

	static private void requestPermissions(Activity activity, final Boolean finishWhenDone) {
		try {
			// Example: a call at 100,000 ms after one at 70,000 ms returns here, because 70,000 >=
			// 100,000 - 60,000.
			if (_requestTicks >= Clock.currentTime() - _requestInterval) return;
			_requestTicks = Clock.currentTime();

			_permissionsRequested = true;

			// Runtime permissions exist only from API 23 (M); below that they are granted at
			// install, so there is nothing to ask.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

			// The notification is removed as soon as a request is handled, whether or not a dialog
			// follows.
			cancelNotification();

			final ArrayList<String> neededPermissions = getNeededPermissions(activity);
			if (neededPermissions.size() <= 0) {
				// When nothing is missing, only the activity entry point closes itself; external
				// callers keep their activity.
				if (finishWhenDone) activity.finish();
				return;
			}

			if (_previouslyRequested == null) _previouslyRequested = BxManager.getInstance().getPersists().getBoolean("PermissionsPreviouslyRequested", false);
			Log2.info("Request permissions " + (_previouslyRequested ? "again" : "first time"));

			String appName = "The Wi-Fi utility";
			try {
				BxManager.getInstance().getAppInfo();
				// Falls back to the built-in app name if the manager or the lookup throws.
				appName = AppInfo.getAppName(AppInfo.getPackageName());
			}catch (Exception ex)
			{}

			try {
				CharSequence title = "Permission Needed";
				CharSequence message = appName + " needs access to your <u>location</u> and <u>phone identity</u> in order to automatically connect you to premium and public hotspots and save your data plan.\r\n\r\nPlease ALLOW the following permissions...";

				try {
					// Resource overrides fall back to the built-in English text when the lookup
					// throws.
					title = BxManager.getInstance().getResources().getString("bx_permissions_title", title.toString());
				} catch (Exception ex) {
				}

				try {
					message = BxManager.getInstance().getResources().getString("bx_permissions_rationale", message.toString());
				} catch (Exception ex) {
				}

				// Html.fromHtml turns the <u> tags in the message into underlined spans.
				final Spanned titleText = Html.fromHtml(title.toString());
				final Spanned messageText = Html.fromHtml(message.toString());

				try {
					showMessage(activity, titleText, messageText, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								// The first tap persists PermissionsPreviouslyRequested, so
								// checkPermissions stops posting the notification on later runs.
								if (!_previouslyRequested) {
									_previouslyRequested = true;
									BxManager.getInstance().getPersists().putBoolean("PermissionsPreviouslyRequested", _previouslyRequested);
									BxManager.getInstance().getPersists().beginBatch();
								}

								// Starts the 3-second poll that cancels the notification once the
								// user grants the permissions in the system prompt.
								dismissNotification(activity);

								// Request code 0; this class does not override the result
								// callback, so grant state is seen only through the poll and later
								// checks.
								activity.requestPermissions(neededPermissions.toArray(new String[neededPermissions.size()]), 0);
								if (finishWhenDone) activity.finish();
							} catch (Throwable ex) {
								Log2.error(ex);
							}
						}
					}, null);
				} catch (WindowManager.BadTokenException ex) {
					// Dialog could not be shown, so request the permissions directly
					dismissNotification(activity);

					// Unlike the dialog path, this fallback does not set or persist
					// _previouslyRequested.
					activity.requestPermissions(neededPermissions.toArray(new String[neededPermissions.size()]), 0);
					if (finishWhenDone) activity.finish();

				}
			} catch (Exception ex) {
				Log2.error(ex);
			}
		} catch (Exception ex) {
			Log2.error(ex);
		}
	}

	/**
	 * Builds and shows an alert: the positive button always exists, the title is set only when
	 * non-empty, and the negative button only when a cancel listener is given, which
	 * requestPermissions never does. Button labels come from resources, with Continue and Cancel
	 * as fallbacks. show() throws BadTokenException when the activity window cannot host a dialog,
	 * and requestPermissions catches that.
	 */
	private static void showMessage(Activity activity, CharSequence title, CharSequence message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
		String cancel = "Cancel";
		String ok = "Continue";
		try {ok = BxManager.getInstance().getResources().getString("bx_permissions_rationale_ok", ok);} catch (Exception ex) {}
		try {cancel = BxManager.getInstance().getResources().getString("bx_permissions_rationale_cancel", cancel);} catch (Exception ex) {}

		Integer theme = AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;

		// On API 23+ the device-default light alert style replaces the older light dialog theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			theme = android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;

		AlertDialog.Builder builder = new AlertDialog.Builder(activity, theme)
				.setMessage(message)
				.setPositiveButton(ok, okListener);

		if (title.toString().length() > 0)
			builder.setTitle(title);

		if (cancelListener != null)
			builder.setNegativeButton(cancel, cancelListener);

		builder.create().show();
	}
	/**
	 * True when getNeededPermissions returns nothing, which is always the case below API 23.
	 */
	static public Boolean hasPermissions(Context context) {
		return BxPermissions.getNeededPermissions(context).size() == 0;
	}

	/**
	 * Scans the app's declared permissions once for fine location and caches the answer. If the
	 * lookup throws, the cache stays null, false is returned and the scan is retried on the next
	 * call.
	 */
	private static Boolean needsFineLocation(Context context) {
		if (_needsFineLocation == null) {
			try {
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(AppInfo.getPackageName(), PackageManager.GET_PERMISSIONS);
				if (packageInfo != null) {
					String[] permissions = packageInfo.requestedPermissions;
					// Each declared name is matched by substring, not equality.
					for (String permission : permissions)
						if (permission.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
							_needsFineLocation = true;
							break;
						}
				}

				if (_needsFineLocation == null) _needsFineLocation = false;
			} catch (Exception ex) {
				Log2.error(ex);
			}
		}

		return _needsFineLocation != null? _needsFineLocation: false;
	}
	/**
	 * Lists missing permissions in a fixed order: fine location (only when the manifest declares
	 * it), coarse location, then phone state. The list is empty below API 23.
	 */
	static private ArrayList<String> getNeededPermissions(Context context) {
		ArrayList<String> retVal = new ArrayList<String>();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (needsFineLocation(context) && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
				retVal.add(Manifest.permission.ACCESS_FINE_LOCATION);
			if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
				retVal.add(Manifest.permission.ACCESS_COARSE_LOCATION);
			if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
				retVal.add(Manifest.permission.READ_PHONE_STATE);
		}

		return retVal;
	}

	static private ArrayList<String> getRationalePermissions(Activity activity) {
		ArrayList<String> retVal = new ArrayList<String>();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (needsFineLocation(activity) && activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION))
				retVal.add(Manifest.permission.ACCESS_FINE_LOCATION);
			if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED && activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION))
				retVal.add(Manifest.permission.ACCESS_COARSE_LOCATION);
			if (activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED && activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE))
				retVal.add(Manifest.permission.READ_PHONE_STATE);
		}

		return retVal;
	}

	/**
	 * Entry point for non-activity callers: it posts or removes the notification rather than
	 * asking directly. Once the persisted flag is true the notification is always cancelled, even
	 * if permissions are still missing.
	 */
	static public void checkPermissions(Context context) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (_previouslyRequested == null) _previouslyRequested = BxManager.getInstance().getPersists().getBoolean("PermissionsPreviouslyRequested", false);
				final ArrayList<String> neededPermissions = getNeededPermissions(context);

				if (!_previouslyRequested && neededPermissions.size() > 0 && BxManager.getInstance().getSettings().isEnabled(116)) {
					showNotification(context, neededPermissions);

				} else cancelNotification();

			}
		} catch (Exception ex) {
			Log2.error(ex);
		}
	}

	/**
	 * Uses the manager's context rather than a caller's, and the same id 18040 that
	 * showNotification posts under.
	 */
	private static void cancelNotification() {
		try {
			NotificationManager nm = (NotificationManager)BxManager.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(18040);
		} catch (Exception ex) {
			Log2.error(ex);
		}
	}

	/**
	 * Records the context and restarts the 180-second window; removing pending callbacks first
	 * keeps a single poll chain even when this is called repeatedly.
	 */
	private static void dismissNotification(Context context) {
		_dismissNotificationContext = context;
		_dismissNotificationTicks = Clock.currentTime();

		_handler.removeCallbacks(dismissNotification);
		_handler.postDelayed(dismissNotification, 3000);
	}

	/**
	 * Posts a notification whose tap opens this activity. Title and text come from resources with
	 * English fallbacks, and bx_permissions_ticker overrides both the ticker and the body, so the
	 * two always match.
	 */
	private static void showNotification(Context context, ArrayList<String> neededPermissions) {
		try {
			Log2.info("Notify permissions");

			CharSequence title;
			CharSequence message;
			CharSequence ticker;
			Integer icon = 0;

			NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

			String appName = "The Wi-Fi utility";
			try {
				BxManager.getInstance().getAppInfo();
				appName = AppInfo.getAppName(AppInfo.getPackageName());
			}catch (Exception ex)
			{}

			title = "Permission Needed";
			message = appName + " needs access to your <u>location</u> and <u>phone identity</u> in order to automatically connect you to premium and public hotspots and save your data plan.";
			ticker = message;

			try {title = BxManager.getInstance().getResources().getString("bx_permissions_title", title.toString());} catch (Exception ex) {}
			try {ticker = BxManager.getInstance().getResources().getString("bx_permissions_ticker", message.toString());} catch (Exception ex) {}

			title = Html.fromHtml(title.toString());
			ticker = Html.fromHtml(ticker.toString());
			message = ticker;

			try {icon = BxManager.getInstance().getResources().getInteger("bx_permissions_icon");} catch (Exception ex) {}
			// A failed icon lookup or a resource value of 0 falls back to the system alert icon.
			if (icon == 0) icon = android.R.drawable.ic_dialog_alert;

			Intent notificationIntent = new Intent(context, BxPermissions.class);
			// A fresh explicit intent with request code 0 and no flags; auto-cancel removes the
			// notification when it is tapped.
			PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, notificationIntent, 0);

			@SuppressWarnings("deprecation")
			Notification n =
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN? new Notification.Builder(context)
							.setContentIntent(contentIntent).setSmallIcon(icon).setWhen(System.currentTimeMillis())
							.setAutoCancel(true).setOngoing(false).setStyle(new Notification.BigTextStyle().bigText(message))
							.setTicker(ticker).setContentTitle(title).setContentText(message).build():
					(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)? new Notification.Builder(context)
							.setContentIntent(contentIntent).setSmallIcon(icon).setWhen(System.currentTimeMillis())
							.setAutoCancel(true).setOngoing(false).setTicker(ticker).setContentTitle(title)
							.setContentText(message).build():
							new Notification(icon, ticker.toString(), System.currentTimeMillis());

					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						n.flags |= Notification.FLAG_AUTO_CANCEL;
						NotificationHelper.setLegacyEventInfo(n, context, title.toString(), message.toString(), contentIntent);
					}

					nm.notify(18040, n);
		} catch (Exception ex) {
			Log2.error(ex, false);
		}
	}
}
