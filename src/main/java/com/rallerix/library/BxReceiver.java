/*
 * Receives screen, Wi-Fi and connectivity broadcasts, makes sure the library's manager and library
 * object exist, and passes each broadcast to the manager's parts on a background task. Every
 * broadcast goes through getManager first; when the manager or service is down and this is not a
 * boot, a second start within thirty minutes of the last stored start returns null. In that case
 * it may also remove the approved network and turn Wi-Fi off. onReceive handles action and service
 * intents directly and puts the rest in a static queue. One AsyncTask drains that queue under a
 * lock, and repeated frequent state broadcasts are collapsed.
 */
package com.rallerix.library;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class BxReceiver extends BroadcastReceiver {
	
	/**
	 * Both constructors set it, so it points at whichever instance was built last, including one
	 * created through the no-argument constructor.
	 */
	private static BxReceiver _receiver = null;
	
	/**
	 * The drain task holds this for its whole run, so a second task started meanwhile waits
	 * instead of handling intents in parallel.
	 */
	private static final Object _receiveLock = new Object();
	/**
	 * Guards _pendingIntents and _pendingIntent and is held only briefly, so onReceive can enqueue
	 * while the drain task is busy with an intent.
	 */
	private final static Object _intentLock = new Object();
	/**
	 * Null means no drain task is running. The onReceive call that finds it null creates the list
	 * and starts the task, and the task sets it back to null when it finds it empty.
	 */
	private static LinkedList<Intent> _pendingIntents = null;
	/**
	 * The intent the drain task is handling now, checked so a frequent broadcast of the same
	 * action is not queued again meanwhile.
	 */
	private static Intent _pendingIntent = null;

	/**
	 * Static, so it is shared by all instances. It is the server response time that last triggered
	 * an idle contact, so the same response never triggers twice.
	 */
	private static Long _serverLastResponseTime = 0L;
	/**
	 * Twelve hours: 12*60*60*1000 = 43,200,000 ms.
	 */
	private Long _serverInterval = 12 * 60 * 60 * 1000L;

	/**
	 * Bound to the main looper, so the boot follow-up posted from the background task runs on the
	 * main thread.
	 */
	private Handler _handler = new Handler(Looper.getMainLooper());

	/**
	 * Per-instance flag, so registerReceiver adds the filter once; a failed unregister leaves it
	 * true.
	 */
	private Boolean _registered = false;
	
	public BxReceiver() {
		_receiver = this;
	}
	
	/**
	 * Registers for runtime broadcasts with the given context straight away.
	 */
	public BxReceiver(Context context) {
		_receiver = this;
		registerReceiver(context);
	}

	public static BxReceiver getReceiver() {
		return _receiver;
	}

	/**
	 * Repeated calls do nothing while registered, and a registration failure is only logged,
	 * leaving the flag false.
	 */
	public void registerReceiver(Context ctx) {
		try {
			if (!_registered) {
				Log2.debug("Register receiver");

				IntentFilter updateFilter = new IntentFilter();
				updateFilter.addAction(Intent.ACTION_SCREEN_ON);
				updateFilter.addAction(Intent.ACTION_SCREEN_OFF);
				updateFilter.addAction(Intent.ACTION_USER_PRESENT);
				updateFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
				updateFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
				updateFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
				updateFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
				updateFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
				updateFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

				ctx.registerReceiver(this, updateFilter);

				_registered = true;
			}
		}
		catch (Exception ex) {
			Log2.error(ex);
		}
	}

	/**
	 * Unregistering when not registered throws; the exception is caught and logged and _registered
	 * stays as it was.
	 */
	public void unregisterReceiver(Context ctx) {
		try {
			Log2.debug("Unregister receiver");
			ctx.unregisterReceiver(this);
			_registered = false;
		}
		catch (Exception ex) {
			Log2.error(ex);
		}
	}

	/**
	 * Marks the receiver component enabled without killing the app; any Throwable, for example
	 * from the manager's context, is only logged.
	 */
	public static void enable() {
		try {
			Log2.debug("Enable receiver");

			ComponentName receiver = new ComponentName(BxManager.getContext().getApplicationContext(), BxReceiver.class);
			PackageManager pm = BxManager.getContext().getPackageManager();

			pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		}
		catch (Throwable ex) {
			Log2.error(ex);
		}
	}

	/**
	 * Counterpart of enable, setting the component disabled; errors are only logged.
	 */
	public static void disable() {
		try {
			Log2.debug("Disable receiver");

			ComponentName receiver = new ComponentName(BxManager.getContext().getApplicationContext(), BxReceiver.class);
			PackageManager pm = BxManager.getContext().getPackageManager();

			pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		}
		catch (Throwable ex) {
			Log2.error(ex);
		}
	}

	/**
	 * The preferences the restart guard reads: the host's package's ("RalleRix" for
	 * com.rallerix.spotwifi). The library writes its open connection and approval there for it.
	 */
	static SharedPreferences guard(Context context) {
		String packageName = context.getPackageName();
		if (packageName.equals("com.rallerix.spotwifi")) {
			packageName = "RalleRix";
		}

		return context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
	}

	/**
	 * Returns the manager for this broadcast, or null when the restart guard stops it or approval
	 * is still INITIALIZING; onReceive skips the broadcast on null. After the guard it obtains the
	 * manager, builds and configures a BxLibrary from resource strings if none is initialized, and
	 * recreates one from the persisted token if needed.
	 */
	public static BxManager getManager(Context context, Intent intent) {
		BxManager ret = null;
		
		try
		{
			// The guard only applies when there is no manager instance or the service is not
			// running, and a boot broadcast is always let through.
			if ((BxManager.getInstance() == null) || (!BxService.isServiceRunning(context))) {
				Boolean isBoot = false;
				
				if ((intent != null) && (intent.getAction() != null)) {
					if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
						isBoot = true;
					}
				}

				if (!isBoot) {
					SharedPreferences preferences = guard(context);
					Editor editor = preferences.edit();
					// Time of the last start that passed the guard; 0 when never written, so the
					// first start passes.
					Long receiverStartTime = preferences.getLong("ReceiverStartTicks", 0L);
					// Thirty minutes, 1,800,000 ms. Example: a start recorded at T and another at
					// T+10 min gives 600,000 < 1,800,000, so this call returns null and T is kept.
					// A start at T+31 min passes and replaces T.
					Long startDelay = 30 * 60 * 1000L;
					
					// Restarted again within the start delay: drop the approved network and turn wifi off
					if ((System.currentTimeMillis() - receiverStartTime) < startDelay) {
						Long receiverTime = startDelay - (System.currentTimeMillis() - receiverStartTime);
						
						// The plain value is the fallback; a non-empty encrypted XApprovedSSID
						// takes priority, and if decryption fails the plain value stays.
						String approvedSSID = preferences.getString("ApprovedSSID", "");

						if (preferences.getString("XApprovedSSID", "").length() > 0) {
							try {
								approvedSSID = BxCrypto.decrypt(BxCrypto.getKey(), preferences.getString("XApprovedSSID", ""), false);
							}
							catch (Exception ex) {
								Log2.error(ex, false);
							}
						}
						
						Boolean transactionsCreated = preferences.getBoolean("TransactionsCreated", false);
						Boolean transactionsManaged = preferences.getBoolean("TransactionsManaged", false);
						
						Long approvedTicks = preferences.getLong("ApprovedTicks", 0L);
						Long lastApprovedTicks = preferences.getLong("ReceiverApprovedTicks", 0L);
						
						if (approvedSSID.length() > 0) {
							if (transactionsCreated) {
								if (transactionsManaged) {
									// Acts once per approval: storing ApprovedTicks as
									// ReceiverApprovedTicks means later blocked starts do nothing
									// until a new approval changes ApprovedTicks.
									if (!approvedTicks.equals(lastApprovedTicks)) {
										editor.putLong("ReceiverApprovedTicks", approvedTicks);
										// The marker and the reset EnabledWifiTicks are committed
										// before Wi-Fi is touched, so they are saved even if the
										// Wi-Fi calls throw.
										editor.putLong("EnabledWifiTicks", 0L);
										editor.commit();
										
										WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
										// Configured SSIDs are stored in quotes, so the name is
										// wrapped before the case-insensitive compare; only the
										// first match is removed.
										String fullSSID = "\"" + approvedSSID + "\"";
										
										List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
										if (configs != null) {
											Iterator<WifiConfiguration> i = configs.iterator();
											while (i.hasNext()) {
												WifiConfiguration wifiConfig = i.next();
												
												String configSSID = wifiConfig.SSID != null ? wifiConfig.SSID : "";
												if (configSSID.equalsIgnoreCase(fullSSID)) {
													wifiManager.removeNetwork(wifiConfig.networkId);
													wifiManager.saveConfiguration();
													break;
												}
											}
										}								
										
										// Wi-Fi is turned off even when no matching configuration
										// was found.
										wifiManager.setWifiEnabled(false);
									}
								}
							}
						}
						
						// A blocked start returns null here, so onReceive ignores this broadcast.
						return null;
					}

					// Only a non-boot start that passes the guard refreshes the timestamp and
					// opens a new thirty-minute window.
					editor.putLong("ReceiverStartTicks", System.currentTimeMillis());
					editor.commit();
				}
			}
		}
		catch (Throwable ex) {
		}
		
		// Reached when the guard passes or is skipped, and also when the guard threw, because that
		// catch swallows everything.
		BxManager manager = BxManager.obtain(context);
		
		try {
			String appToken = manager.getResources().getString("bx_app_token", "");
			// A library is built only when an app token resource exists and nothing is initialized
			// yet, so later broadcasts skip this block.
			if ((appToken.length() > 0) && (!BxLibrary.isInitialized(context))) {
				BxLibrary bx = new BxLibrary(context, appToken, false);

				String bxusername = manager.getResources().getString("bx_username", "");
				String bxpassword = manager.getResources().getString("bx_password", "");
				
				if (bxusername.length() > 0) {
					bx.setCredentials(bxusername, bxpassword);
				}

				// Each flag is off only when its resource is exactly "false"; any other text turns
				// it on. Example: bx_obey_wifi_sleep_policy = "yes" enables obeying the sleep
				// policy.
				String enableRadioManagement = manager.getResources().getString("bx_enable_radio_management", "true");
				String enableCaptiveSignIn = manager.getResources().getString("bx_enable_captive_sign_in", "true");
				String obeyWifiSleepPolicy = manager.getResources().getString("bx_obey_wifi_sleep_policy", "false");
				String discoverOpenHotspots = manager.getResources().getString("bx_discover_open_hotspots", "false");

				if (enableRadioManagement.equals("false")) {
					bx.enableRadioManagement(false);
				}
				else {
					bx.enableRadioManagement(true);
				}

				if (enableCaptiveSignIn.equals("false")) {
					bx.enableCaptiveSignIn(false);
				}
				else {
					bx.enableCaptiveSignIn(true);
				}

				if (obeyWifiSleepPolicy.equals("false")) {
					bx.obeyWifiSleepPolicy(false);
				}
				else {
					bx.obeyWifiSleepPolicy(true);
				}

				if (discoverOpenHotspots.equals("false")) {
					bx.enableHotspotDiscovery(false);
				}
				else {
					bx.enableHotspotDiscovery(true);
				}
				
				// Unlike the flags above, starting needs exactly "true"; "yes" or "TRUE" leaves
				// the library built but not started.
				String start = manager.getResources().getString("bx_start", "true");
				if (start.equals("true")) {
					bx.start();
				}
				
				if ((intent != null) && (intent.getAction() != null)) {
					Log2.debug("INTENT: Initialized " + intent.getAction());
				}
			}
			
			// The library is marked initialized but no object exists in memory, so one is
			// recreated from the persisted token and kept only for what its constructor does.
			if ((BxLibrary.getLibrary() == null) && (BxLibrary.isInitialized(context))) {
				String persistedToken = manager.getPersists().getString("AppToken", "");
				if (persistedToken.length() > 0) {
					@SuppressWarnings("unused")
					BxLibrary bx = new BxLibrary(context, persistedToken, false);
				}
			}
		}
		catch (Throwable ex) {
			Log2.error(ex, false);
		}
		
		ret = manager;

		try {
			// A manager whose approval is still INITIALIZING is not handed out; if the check
			// itself fails, the manager is returned.
			if (manager.getApproval().getConnectedState() == BxApproval.ConnectedState.INITIALIZING) {
				ret = null;
			}			
		}
		catch (Throwable ex) {
		}
		
		return ret;
	}
	
	@Override
	public void onReceive(Context context, final Intent intent) {
		try {
			Log2.setThreadTag("UI");

			final BxManager manager = getManager(context, intent);
			
			if (manager != null) {
				if ((intent != null) && (intent.getAction() != null)) {
					// Action and service intents are handled synchronously and never enter the
					// queue.
					if (intent.getAction().endsWith("ACTION_RECEIVED")) {
						BxActionsReceiver.doIntent(manager, context, intent);
						return;
					}
					else if ((intent.getAction().endsWith("START_SERVICE")) || (intent.getAction().endsWith("STOP_SERVICE"))) {
						BxServiceReceiver.doIntent(manager, context, intent);
						return;
					}
				}
				
				// True only for the call that created the queue; that call is responsible for
				// starting the drain task.
				Boolean startProcessing = false;
				
				synchronized(_intentLock) {
					if (_pendingIntents == null) {
						_pendingIntents = new LinkedList<Intent>();
						startProcessing = true;
					}
					
					// The queue holds at most 128 intents; once it is full, new ones are dropped
					// without a log.
					if (_pendingIntents.size() < 128) {
						Boolean addIntent = true;
						String action = intent.getAction();
						
						// Frequent state broadcasts are queued only once at a time
						if (
							(action.equals(WifiManager.RSSI_CHANGED_ACTION)) ||
							(action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) ||
							(action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) ||
							(action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) ||
							(action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
						) {
							// Checks the intent being handled first, then the queue. Example:
							// three RSSI_CHANGED broadcasts arriving while _pendingIntent is an
							// RSSI intent are all dropped.
							if ((_pendingIntent != null) && (_pendingIntent.getAction().equals(action))) {
								addIntent = false;
							}
							else {
								Iterator<Intent> i = _pendingIntents.iterator();
								while (i.hasNext()) {
									if (i.next().getAction().equals(action)) {
										addIntent = false;
										break;
									}
								}
							}
						}

						if (addIntent)
							_pendingIntents.add(intent);
					}
				}
				
				if (startProcessing) {
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... args) {
							TaskTracker.start(this, "Receiver");

							// If a new task starts right after the previous one emptied and nulled
							// the queue, it waits here until that task has finished.
							synchronized(_receiveLock) {
								try {
									Integer count = 1;
									
									while (true) {
										Intent pendingIntent = null;
										
										// Polling and nulling the empty queue happen under one
										// lock, so a newly added intent is either polled here or
										// finds a null queue and starts a new task.
										synchronized(_intentLock) {
											if (_pendingIntents == null)
												break;

											pendingIntent = _pendingIntents.poll();
											if (pendingIntent == null) {
												_pendingIntents = null;
												break;
											}
											
											// Recorded before handling, so onReceive can skip
											// duplicates of this action.
											_pendingIntent = pendingIntent;
										}
										
										count += 1;

										// When any of these parts is missing, intents are dequeued
										// but not handled.
										if ((manager != null) && (manager.getApproval() != null) && (manager.getWifi() != null) && (manager.getServer() != null)) {
											if ((pendingIntent != null) && (pendingIntent.getAction() != null) && (pendingIntent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))) {
												Log2.debug("INTENT: Boot completed");
												
												// Server contact and the actions refresh are delayed
												// one minute after boot and run on the main looper.
												_handler.postDelayed(bootCompleted, 1000 * 60);

												if (manager.getDataSpans() != null) {
													manager.getDataSpans().onBootCompleted();
												}
											}
											
											// A resume time of Long.MAX_VALUE sends the intent to
											// the else branch, which only logs it as suspended.
											if (manager.getControl().getResumeTime() != Long.MAX_VALUE) {
												if (manager.isRunning()) {
													try {
														// Restarts the service if it is not running; a start
														// failure is logged and the intent is still handled.
														if (!BxService.isServiceRunning(context)) {
															Log2.debug("Start service from Receiver.onReceive");
															
															BxService.startService(context);
														}
													}
													catch (Throwable ex) {
														Log2.error(ex, false);
													}

													if ((pendingIntent != null) && (pendingIntent.getAction() != null)) {
														if (pendingIntent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
															// The screen state is checked again, so the event is
															// raised only when it still matches the device's
															// current state.
															if (manager.getDevice().isScreenOn()) {
																EventBus.screenOn();
															}
														}
														else if (pendingIntent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
															if (!manager.getDevice().isScreenOn()) {
																EventBus.screenOff();
															}
														}
														else if (pendingIntent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
															manager.getWifi().record(Clock.currentTime());
															EventBus.scanResultsAvailable();
														}
														else if (pendingIntent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
															// The new state and error code are read from the
															// extras; below, only the detailed state derived
															// from the new state is used.
															SupplicantState supplicantState = pendingIntent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);

															int supplicantError = pendingIntent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0);
															NetworkInfo.DetailedState networkInfoDetailed = WifiInfo.getDetailedStateOf(supplicantState);

															manager.getWifi().onStateChanged();
															manager.getUserIntervention().onStateChanged();
															manager.getControl().onStateChanged();
															manager.getApproval().onStateChanged();
															
															// Obtaining an address and disconnecting both reset
															// the work ticks.
															if (networkInfoDetailed == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
																manager.getWork().resetTicks();								
															}
															else if (networkInfoDetailed == NetworkInfo.DetailedState.DISCONNECTED) {
																manager.getWork().resetTicks();																									
															}
														}
														else if (pendingIntent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION) || pendingIntent.getAction().equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
															manager.getWifi().onStateChanged();
															manager.getUserIntervention().onStateChanged();
															manager.getControl().onStateChanged();
															manager.getApproval().onStateChanged();

															// Both actions update the same four parts; only the
															// supplicant connection change raises its own event.
															if (pendingIntent.getAction().equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
																EventBus.supplicantConnectionChanged();
															}
														}
														else if (pendingIntent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION)) {
															try {
																WifiManager wifiManager = (WifiManager)BxManager.getContext().getSystemService(Context.WIFI_SERVICE);
																if (wifiManager != null) {
																	if (wifiManager.getConnectionInfo() != null) {
																		// RSSI is read from the current connection, not from
																		// the broadcast extras, and any failure is ignored.
																		int signalStrength = wifiManager.getConnectionInfo().getRssi();
																		manager.getDiagnostics();
																		EventBus.rssiChanged(signalStrength);
																	}
																}
															}
															catch (Throwable ex) {
															}
														}
													}
												}
											}
											else {
												Log2.debug("INTENT: Suspended " + pendingIntent.getAction());
											}
											
											// Checked after every handled intent. It contacts the
											// server when the last response is newer than the one
											// that last triggered a contact and older than twelve
											// hours. Example: a response 13 h old and not yet
											// recorded triggers one contact, and the next intent
											// sees equal times and does not.
											if ((manager.getServer().getLastResponseTime() > _serverLastResponseTime) && (manager.getServer().getLastResponseTime() < Clock.currentTime() - _serverInterval)) {
												_serverLastResponseTime = manager.getServer().getLastResponseTime();
												Log2.debug("Contact server after long idle");
												manager.getServer().contact(true);
											}
										}
									}
								}
								catch (Throwable ex) {
									Log2.error(ex);

									// The intents still queued are dropped with the queue, so the
									// next onReceive starts a fresh worker instead of adding to a
									// queue nobody drains.
									synchronized(_intentLock) {
										_pendingIntents = null;
									}
								}
							}
							
							// Once draining ends, an empty queue is dropped and the current intent
							// is cleared, so later broadcasts of that action are accepted again.
							synchronized(_intentLock) {
								try {
									if ((_pendingIntents != null) && (_pendingIntents.size() == 0))
										_pendingIntents = null;
									_pendingIntent = null;
								}
								catch (Throwable ex) {
									Log2.error(ex);
								}
							}

							// Paired with TaskTracker.start at the top of the task.
							TaskTracker.end(this);
							return null;
						}
					}.execute();
				}
			}
		}
		catch (Throwable ex) {
			Log2.error(ex, false);
		}
	}

	/**
	 * Posted from the drain task one minute after a boot intent. It uses the static manager
	 * instance, and any failure, including a missing instance, is only logged.
	 */
	private Runnable bootCompleted = new Runnable()
	{
		@Override
		public void run() {
			try {
				BxManager manager = BxManager.getInstance();

				Log2.debug("Contact server after reboot");
				
				manager.getServer().contact(true);
				manager.getActions().refresh();
			}
			catch (Throwable ex) {
				Log2.error(ex, false);
			}
		}
	};

}
