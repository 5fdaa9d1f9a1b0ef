package com.rallerix.library;

import com.rallerix.library.SpeedAndQualityMonitor.NetworkTest;

/**
 * Tests network speed
 */
public class SpeedTest extends NetworkTest {
	private MeasureThread measureThread = null;
	private Long measureWindowMs = 4000L;
	private Boolean loading = false;
	private Long peakSpeed = 0L;
	private Long shortDuration = 3000L;
	private Long longDuration = 10000L;

	public SpeedTest(BxManager app) {
		super(app);
	}

	private String loadUrl = "";
	private Long loadTime = 0L;
	private Long earlyStopSpeed = 0L;
	private Integer getCount = 0;
	private Integer maxGetsPerSecond = 6;

	private String primaryUrl = "";
	private String secondaryUrl = "";

	public void setUrls(String primary, String secondary) {
		primaryUrl = primary;
		secondaryUrl = secondary;
	}

	private Long thresholdSpeed = 75000L;

	public void setThreshold(Long speedThreshold) {
		thresholdSpeed = speedThreshold;
	}

	private Long ambientWindow = 30000L;
	private Long pollInterval = 10000L;
	private Long loadedSpeed = 0L;

	@Override
	public Boolean runTest() throws InterruptedException {
		String urlToLoad = primaryUrl.length() > 0 ? primaryUrl : getDefaultPrimaryUrl();
		String secondaryUrlToLoad = secondaryUrl.length() > 0 ? secondaryUrl : getDefaultSecondaryUrl();
		Boolean loaded = false;

		// Repeat measurement loop till either a high enough speed is stable or a successful loaded test is detected
		Long startTicks = Clock.getTicks();
		// A round runs every pollInterval (10 s) while WiFi is connected and the 30 s window is
		// still open, or the captive check is unfinished or awaiting sign-in.
		while (app.getWifi().isConnected() && (startTicks > Clock.getTicks() - ambientWindow || !app.getCaptive().isCheckComplete() || app.getCaptive().isSignInPending())) {
			// Wait for captive portal to be signed in before test
			if (!app.getCaptive().isSignInPending()) {
				// Get based on ambient level, and test pass immediately if so, adjusting for ambient direction
				Long ambientSpeed = measureAmbientSpeed();
				// Speeds carry a sign: negative is an ambient reading and positive a loaded one,
				// and comparisons use the magnitude. The stored value is replaced only when the
				// ambient magnitude is larger, and it carries over between runs.
				loadedSpeed = Math.abs(loadedSpeed) > ambientSpeed ? loadedSpeed : -ambientSpeed;
				if (Math.abs(loadedSpeed) > thresholdSpeed) {
					Log2.debug("Test passed: Ambient speed is above the threshold of " + FormatUtils.formatBitRate(thresholdSpeed, 1) + " with " + FormatUtils.formatBitRate(Math.abs(loadedSpeed), 1));
					break;
				}
				// Return as fast as possible if not connected
				if (!app.getWifi().isConnected() || startTicks < Clock.getTicks() - ambientWindow) {
					break;
				}

				// Get based on loaded level to ambient and test pass if so
				Long loadSpeed = runLoad(urlToLoad, getShortDuration(), thresholdSpeed);
				if (loadSpeed > 0) {
					loaded = true;
				}
				loadedSpeed = Math.abs(loadedSpeed) > loadSpeed ? loadedSpeed : loadSpeed;
				if (Math.abs(loadedSpeed) > thresholdSpeed) {
					Log2.debug("Test passed: Loaded speed to primary source is above the threshold of " + FormatUtils.formatBitRate(thresholdSpeed, 1) + " with " + FormatUtils.formatBitRate(Math.abs(loadedSpeed), 1));
					break;
				}
				// Return as fast as possible if not connected
				if (!app.getWifi().isConnected() || startTicks < Clock.getTicks() - ambientWindow) {
					break;
				}

				// Only try secondary URL if configured
				if (secondaryUrlToLoad.length() > 0) {
					// Get based on loaded level to ambient and test pass if so
					loadSpeed = runLoad(secondaryUrlToLoad, getShortDuration(), thresholdSpeed);
					if (loadSpeed > 0) {
						loaded = true;
					}
					loadedSpeed = Math.abs(loadedSpeed) > loadSpeed ? loadedSpeed : loadSpeed;
					if (Math.abs(loadedSpeed) > thresholdSpeed) {
						Log2.debug("Test passed: Loaded speed to secondary source is above the threshold of " + FormatUtils.formatBitRate(thresholdSpeed, 1) + " with " + FormatUtils.formatBitRate(Math.abs(loadedSpeed), 1));
						break;
					}
					// Return as fast as possible if not connected
					if (!app.getWifi().isConnected() || startTicks < Clock.getTicks() - ambientWindow) {
						break;
					}
				}
			} else {
				Log2.debug("Waiting for captive portal to be signed in");
			}

			// Wait for next round
			Thread.sleep(pollInterval);
		}

		// Do longer loaded speed test once
		if (app.getWifi().isConnected() && !app.getCaptive().isSignInPending()) {
			if (Math.abs(loadedSpeed) <= thresholdSpeed) {
				// The 10 s load runs once, and only if no short load returned a positive speed.
				if (!loaded) {
					// Only do long loaded test if short test didn't pass
					Log2.debug("Failed to measure loaded speed, attempt one more time with a longer duration");
					Long loadSpeed = runLoad(urlToLoad, getLongDuration(), thresholdSpeed);
					loadedSpeed = Math.abs(loadedSpeed) > loadSpeed ? loadedSpeed : loadSpeed;
				}
			}
		}
		app.getEvents().reportSpeed(loadedSpeed);

		// Return if loaded speed is good enough for passing test
		Boolean success = true;
		if (Math.abs(loadedSpeed) <= thresholdSpeed) {
			Log2.debug("Speed test failed to achieve threshold of " + FormatUtils.formatBitRate(thresholdSpeed, 1) + " with " + FormatUtils.formatBitRate(Math.abs(loadedSpeed), 1) + ", so keep doing ongoing speed test until it passes");
			success = false;
		}
		return success;
	}

	@Override
	public Boolean runTestWithFlag(Boolean flag) throws InterruptedException {
		// Get best measurement
		Long previousLoadedSpeed = loadedSpeed;

		// Apply ambient net speed test and adjust ambient speed based on max of ambient versus previous loaded
		Long ambientSpeed = measureAmbientSpeed();
		loadedSpeed = Math.abs(loadedSpeed) > ambientSpeed ? loadedSpeed : -ambientSpeed;
		app.getEvents().reportSpeed(loadedSpeed);
		// Log pass if ambient is above the good enough threshold and previous loaded was below the threshold
		if (Math.abs(previousLoadedSpeed) <= thresholdSpeed && Math.abs(loadedSpeed) > thresholdSpeed) {
			Log2.debug("Test passed: Ambient speed is above the threshold of " + FormatUtils.formatBitRate(thresholdSpeed, 1) + " with " + FormatUtils.formatBitRate(Math.abs(loadedSpeed), 1));
		}

		// Fail if loaded speed is not good enough for passing test
		if (Math.abs(loadedSpeed) <= thresholdSpeed) {
			return false;
		}

		return true;
	}

	public Long getShortDuration() {
		return shortDuration;
	}

	public Long getLongDuration() {
		return longDuration;
	}

	/**
	 * Lookup order is the setting, then the "speedtest" database item, then a built-in URL.
	 */
	public String getDefaultPrimaryUrl() {
		String speedTestPrimaryUrl = app.getSettings().getString(127);
		if (speedTestPrimaryUrl.length() == 0) {
			WebMediaTable.WebMediaItem speedTestWebMediaItem = app.getWebMediaTable().findByName("speedtest");
			if (speedTestWebMediaItem != null) {
				speedTestPrimaryUrl = speedTestWebMediaItem.url;
			}
			if (speedTestPrimaryUrl.length() == 0) {
				speedTestPrimaryUrl = "http://static.testsite.example/_assets/speedtest/500k.bmp";
			}
		}
		return speedTestPrimaryUrl;
	}

	/**
	 * There is no built-in fallback here; an empty result makes runTest skip the secondary load.
	 */
	public String getDefaultSecondaryUrl() {
		String speedTestSecondaryUrl = app.getSettings().getString(128);
		if (speedTestSecondaryUrl.length() == 0) {
			WebMediaTable.WebMediaItem speedTestWebMediaItem2 = app.getWebMediaTable().findByName("speedtest2");
			if (speedTestWebMediaItem2 != null) {
				speedTestSecondaryUrl = speedTestWebMediaItem2.url;
			}
		}
		return speedTestSecondaryUrl;
	}

	public Long measureAmbientSpeed() {
		try {
			startMeasuring();
			// One second of sampling with no load. loading is cleared, so getSignedPeakSpeed
			// reports this reading as negative.
			Thread.sleep(1000);
			stopMeasuring();
			loading = false;
		} catch (InterruptedException e) {
			stopMeasuring();
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			;
		}
		Log2.debug("Ambient Speed: " + FormatUtils.formatBitRate(peakSpeed, 1));
		return peakSpeed;
	}

	public Long runDefaultLoad() {
		return runLoad("", shortDuration, 0L);
	}

	public Long runLoad(String p_url, Long duration, Long earlyStop) {
		String url = p_url;
		if (url.length() == 0) {
			url = getDefaultPrimaryUrl();
		}
		// A duration of a second or less becomes shortDuration (3000 ms).
		if (duration <= 1000) {
			duration = shortDuration;
		}

		// Start measuring
		Log2.debug("Apply load");
		startMeasuring();

		// Start load
		loadUrl = url;
		getCount = 0;
		loadTime = duration;
		earlyStopSpeed = earlyStop;

		// Get twice in parallel in new thread
		LoadThread thread1 = new LoadThread();
		LoadThread thread2 = new LoadThread();

		thread1.start();
		thread2.start();

		runLoadGets();
		try {
			thread1.join();
			thread2.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}

		// Stop measuring and return rate
		stopMeasuring();
		loading = true;

		Long peakSpeedRun = peakSpeed;
		Log2.debug("Loaded Speed: " + FormatUtils.formatBitRate(peakSpeedRun, 1) + " (" + getCount.toString() + " gets of " + url + ")");
		return peakSpeedRun;
	}

	public Long getSignedPeakSpeed() {
		Integer factor = loading ? 1 : -1;
		return factor * peakSpeed;
	}

	private void startMeasuring() {
		// Stop measuring
		stopMeasuring();

		if (measureThread == null) {
			app.getDataCounters().update();
			loading = false;
			peakSpeed = 0L;
			measureThread = new MeasureThread();
			if (measureThread != null) {
				measureThread.start();
			}
		}
	}

	private void stopMeasuring() {
		// Stop thread if running
		if (measureThread != null) {
			try {
				measureThread.interrupt();
			} catch (Exception e) {
				;
			}
			measureThread = null;
		}
	}

	private void runLoadGets() {
		try {
			Long startTicks = Clock.getTicks();
			Integer errorCount = 0;
			while (Clock.getTicks() - startTicks < loadTime) {
				// Check for early stop based on speed
				if (earlyStopSpeed != 0 && peakSpeed >= earlyStopSpeed) {
					Log2.debug("Load ended early, already achieved more than " + FormatUtils.formatBitRate(earlyStopSpeed, 1) + " with " + FormatUtils.formatBitRate(peakSpeed, 1));
					break;
				}

				// Get and count
				synchronized (this) {
					++getCount;
				}

				// Calculate remaining time
				Integer remainingTime = (int) (loadTime - (Clock.getTicks() - startTicks));
				if (remainingTime > 0) {
					String result = app.getServer().httpGet(loadUrl, app.getServer().getUserAgent(), 1000, remainingTime, false, "", "", "", "", false);
					// An empty reply or one starting with "{" counts as an error. Three in a row
					// end this loop, with 100 ms between tries.
					if (result.length() == 0 || result.substring(0, 1).equals("{")) {
						// Try again
						++errorCount;
						if (errorCount >= 3) {
							break;
						}
						Thread.sleep(100);
					} else {
						errorCount = 0;
					}
				}

				// Stop to avoid going over max gets per second
				if (getCount >= maxGetsPerSecond * loadTime / 1000) {
					break;
				}
			}

		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	class MeasureThread extends Thread {
		@Override
		public void run() {
			Log2.startThread("MeasureThroughput");
			try {
				Long startTicks = Clock.getTicks();
				Long newRxBytes;
				Long rxSpeed;

				// Samples once a second for at most measureWindowMs (4 s), or the load's duration if
				// longer, and keeps the highest; stopMeasuring can end it sooner.
				while (startTicks > Clock.getTicks() - Math.max(measureWindowMs, loadTime)) {
					Long oldResetTime = app.getDataCounters().getResetTime();
					app.getDataCounters().update();
					// A sample is used only if the counters were not reset during update;
					// otherwise it is discarded.
					if (app.getDataCounters().getResetTime().equals(oldResetTime)) {
						newRxBytes = app.getDataCounters().getWifiRxSpeed();
						rxSpeed = app.getDataCounters().getRxSpeed();
						if (!app.getWifi().includesMobile()) {
							// Only use WiFi in this case
							rxSpeed = newRxBytes;
						}
						peakSpeed = Math.max(peakSpeed, rxSpeed);
						Log2.debug("Speed sample " + FormatUtils.formatBitRate(rxSpeed, 1));
					} else {
						Log2.debug("Counter reset during speed test");
					}
					sleep(1000);
				}
			} catch (InterruptedException e) {
				;
			} catch (Throwable e) {
				Log2.error(e);
			}

			// Mark thread as ended, unless a new one was started
			if (measureThread == this) {
				measureThread = null;
			}

			Log2.endThread();
		}
	}

	class LoadThread extends Thread {
		@Override
		public void run() {
			Log2.startThread("LoadThroughput");
			try {
				runLoadGets();
			} catch (Throwable e) {
				Log2.error(e);
			}

			Log2.endThread();
		}
	}
}
