/*
 * Runs the library's background work as a started Android service, driving repeated cycles of the
 * manager's work from two threads. A work thread loops while the screen is on or a connection
 * attempt is in progress, and a sleep thread loops until interrupted but runs cycles only while
 * the screen is off. Both threads go through doWork, which holds a static lock. They also share
 * static state for suspension, the scheduled-job expiry and pending notifications. When the target
 * SDK is 23 or later and a WorkJobService is declared in the manifest, each cycle also reschedules
 * a JobScheduler job, and the threads skip their own cycle while that job is pending. The static
 * startService and stopService control the lifecycle from outside, and the sleep thread restarts
 * the work thread once the screen turns on again.
 */
package com.rallerix.library;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

public class BxService extends Service
	{
	@Override
	public void onCreate()
		{
		try
			{
			// Set first because later static calls such as useWorkScheduler read the context back
			// through BxManager.getContext().
			BxManager.setContext(this);
			
			Log2.setThreadTag("Service");
			Log2.info("---  SERVICE created  ---------------------");
			Log2.info("Service package: " + this.getClass().getCanonicalName());
			
			// _managerTicks records the manager's start time so doWork can detect a newer manager
			// and obtain it again.
			_manager = BxManager.obtain(this);
			_managerTicks = BxManager.getStartTime();
			
			_service = this;
			// Kept in a static field so onDestroy can unregister it.
			_receiver = new BxReceiver(this);
			}
		catch (Throwable ex)
			{
			Log2.error(ex);
			}
		}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
		{
		try
			{
			Log2.setThreadTag("Service");
			Log2.info("---  SERVICE started  ---------------------");
			
			_manager = BxManager.obtain(this);
			_service = this;
			
			_manager.getPersists().putBoolean("ServiceRunAtLeastOnce", true);
			_manager.getPersists().beginBatch();

			// Reset on every start; checkNotifications sets it to the elapsed realtime of the last
			// shown notification.
			_notificationElapsed = 0L;
			
			// Ongoing mode builds the service's notification once, on its own channel from Android 8.
			if (_manager.getNotifications().getNotificationOngoing() && _notification == null)
				{
				Notification.Builder builder = new Notification.Builder(this);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					{
					((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel("bx_service", getNotificationTitle(), NotificationManager.IMPORTANCE_LOW));
					builder.setChannelId("bx_service");
					}
				// The notification is static, so later starts and later service instances reuse it
				// instead of building a new one.
				_notification = builder.setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(getNotificationTitle()).setOngoing(true).build();
				}
			
			// The service enters the foreground only in ongoing mode, always under
			// _notificationId.
			if (_manager.getNotifications().getNotificationOngoing() && _notification != null)
				startForeground(_notificationId, _notification);
			
			// Threads are created only when missing, so repeated start commands do not spawn
			// duplicates.
			if (_workThread == null)
				startWork(false);

			if (_sleepThread == null)
				startSleep();
			}
		catch (Throwable ex)
			{
			Log2.error(ex);
			}
		
		// START_STICKY asks the system to recreate the service after it is killed, calling
		// onStartCommand again with a null intent.
		return(Service.START_STICKY);
		}

	@Override
	public void onDestroy()
		{
		try
			{
			if (_manager != null)
				_manager.getCaptive().release();
				
			// Interrupting wakes each thread from its sleep so it leaves its loop; the fields are
			// cleared at once rather than after the threads end.
			stopWork();
			stopSleep();
			
			_notificationElapsed = 0L;
			
			if (_receiver != null)
				unregisterReceiver(_receiver);

			if (_manager != null)
				_manager.releaseServices();

			Log2.info("---  SERVICE destroyed  --------------------------------------");
			Log2.flush();
			}
		catch (Throwable ex)
			{
			Log2.error(ex);
			}
		}
	
	@Override
	public IBinder onBind(Intent intent)
		{
		// Binding is not supported; the service is only started and stopped.
		return(null);
		}
	
	public static BxService getService()
		{
		return(_service);
		}

	public static void startService(Context context)
		{
		// The receiver is enabled before the start attempt and permissions are checked after it,
		// both whether or not the start throws.
		BxReceiver.enable();

		try
			{
			Log2.info("Attempt to start " + BxService.class.getCanonicalName());
			if (useWorkScheduler())
				{
				cancelAllScheduledWork(context);
				// Clears older jobs and schedules one 5 s out; scheduleWork then sets the expiry
				// to now + 15000 ms, so threads skip their cycles while that job is pending.
				scheduleWork(context, 5 * 1000L);
				}
			context.startService(new Intent(context, BxService.class));
			}
		catch (Throwable ex)
			{
			Log2.error(ex);
			}
			
		BxPermissions.checkPermissions(context);
		}

	public static void stopService(Context context)
		{
		try
			{
			Log2.info("Attempt to stop " + BxService.class.getCanonicalName());		
			// Jobs are cancelled before stopping, and the receiver is disabled afterwards even if
			// stopping throws.
			cancelAllScheduledWork(context);
			context.stopService(new Intent(context, BxService.class));
			}
		catch (Throwable ex)
			{
			Log2.error(ex);
			}

		BxReceiver.disable();
		}
	
	public static Boolean isServiceRunning(Context context)
		{
		Boolean bRunning = false;
		
		try
			{
			// The package name serves as the process name; any failure reports not running.
			bRunning = isServiceRunning(context, context.getPackageName());
			}
		catch (Throwable ex)
			{
			}
			
		return(bRunning);
		}

	public static Boolean isServiceRunning(Context context, String processName)
		{
		try
			{
			ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			if (activityManager != null)
				{
				// Matches by case-insensitive process name and by a class name ending in
				// BxService, so any such class running in that process counts.
				for (ActivityManager.RunningServiceInfo info : activityManager.getRunningServices(Integer.MAX_VALUE))
					if (info.process.equalsIgnoreCase(processName))
						if (info.service.getClassName().endsWith("BxService"))
							return(true);
				}
			}
		catch (Throwable ex)
			{
			}

		return(false);
		}
	
	/**
	 * True only on Lollipop or later, with a manifest service whose name contains "WorkJobService",
	 * and a target SDK of at least WORK_SCHEDULER_TARGET_SDK_VERSION.
	 */
	public static Boolean useWorkScheduler()
		{
		try
			{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
				// The manifest lookup runs once per process; its result, including false after a
				// failed lookup, stays cached in _workServiceRegistered.
				if (_workServiceRegistered == null)
					{
					try
						{
						PackageInfo packageInfo = BxManager.getContext().getPackageManager().getPackageInfo(AppInfo.getPackageName(), PackageManager.GET_SERVICES);
						if (packageInfo != null)
							{
							for (ServiceInfo serviceInfo : packageInfo.services)
								{
								// A substring match, so any declared service whose name contains
								// the simple class name qualifies.
								if (serviceInfo.name.contains(WorkJobService.class.getSimpleName()))
									{
									_workServiceRegistered = true;
									break;
									}
								}
							}
						}
					catch (Exception ex)
						{
						Log2.error(ex);
						}

					if (_workServiceRegistered == null)
						{
						Log2.info("Work service for job scheduler is not registered in manifest");
						_workServiceRegistered = false;
						}
					}

				if (!_workServiceRegistered)
					return(false);

				// 0 marks the target SDK as not yet read; once read, it is cached.
				if (_targetSdkVersion == 0)
					{
					PackageInfo packageInfo = BxManager.getContext().getPackageManager().getPackageInfo(AppInfo.getPackageName(), 0);
					if (packageInfo != null)
						_targetSdkVersion = packageInfo.applicationInfo.targetSdkVersion;
					}

				// For example, a target SDK of 22 keeps the scheduler off, and 23 or higher turns
				// it on.
				if (_targetSdkVersion >= WORK_SCHEDULER_TARGET_SDK_VERSION)
					return(true);
				}
			}
		catch (Exception ex)
			{
			Log2.error(ex);
			}

		return(false);
		}

	public static Integer scheduleWork(Context context, Long ticks)
		{
		// Stays 0 when the scheduler is not in use or scheduling throws; otherwise it holds
		// JobScheduler.schedule's result.
		Integer scheduleResult = 0;
		
		if (useWorkScheduler())
			{
			try
				{
				//  Schedule job.
				
				JobInfo.Builder builder = new JobInfo.Builder(WORK_SCHEDULER_ID, new ComponentName(context, WorkJobService.class));
				builder.setMinimumLatency(ticks.intValue());
				// The deadline allows a 10 s window after the minimum latency: with ticks 5000 the
				// job may run from 5 s and must run by 15 s.
				builder.setOverrideDeadline(ticks.intValue() + _scheduledWorkOverrideTicks.intValue());
				
				JobInfo info = builder.build();
				scheduleResult = ((JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(info);
				// The expiry matches the deadline: with ticks 1000 it is now + 11000 ms, and
				// hasWorkBeenScheduled stops reporting the job once this passes.
				_scheduledWorkExpiredTicks = Clock.currentTime() + ticks + _scheduledWorkOverrideTicks;
				}
			catch (Exception ex)
				{
				Log2.error(ex);
				}
			}
		
		return(scheduleResult);
		}
		
	public static void setWorkInProgress(Context context)
		{
		//  Renew ticks to prevent scheduled work timeout.
		
		_scheduledWorkExpiredTicks = Clock.currentTime() + _scheduledWorkInProgressTicks;
		}

	public static void cancelAllScheduledWork(Context context)
		{
		cancelScheduledWork(context, 0);
		}
		
	public static void cancelScheduledWork(Context context, Integer id)
		{
		Boolean useWorkScheduler = useWorkScheduler();
		
		try
			{
			if (useWorkScheduler)
				{
				JobScheduler scheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
				// Ids of 1 or more cancel that one job; 0 or a negative id cancels all of this
				// app's jobs.
				if (id > 0)
					scheduler.cancel(id);
				else
					scheduler.cancelAll();
				
				// Clearing the expiry makes hasWorkBeenScheduled false at once, so the threads
				// resume their own cycles.
				_scheduledWorkExpiredTicks = 0L;
				}
			}
		catch (Exception ex)
			{
			Log2.error(ex);
			}
		}

	public static Boolean hasWorkBeenScheduled(Context context)
		{
		if (useWorkScheduler())
			{
			try
				{
				JobScheduler scheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
				// Any pending job of the app counts, not only WORK_SCHEDULER_ID, and only until
				// the recorded expiry passes.
				if (scheduler.getAllPendingJobs().size() > 0)
					if (_scheduledWorkExpiredTicks >= Clock.currentTime())
						return(true);
				}
			catch (Exception ex)
				{
				Log2.error(ex);
				}
			}
		
		return(false);
		}
	
	private static void setNotificationClass(String notificationClass)
		{
		Log2.info("Set notification class: " + notificationClass);
		
		_notificationClass = notificationClass;
		if (_manager != null)
			{
			_manager.getPersists().putString("NotificationClass", _notificationClass);
			_manager.getPersists().beginBatch();
			}
		}

	public static String getNotificationClass()
		{
		// A non-empty cached value is written back to the persistent store on every call; an empty
		// one is loaded from the store instead.
		if (_notificationClass.length() > 0)
			setNotificationClass(_notificationClass);
		else if (_manager != null)
			_notificationClass = _manager.getPersists().getString("NotificationClass", _notificationClass);
		
		return(_notificationClass);
		}
	
	private static void setNotificationTitle(String notificationTitle)
		{
		_notificationTitle = notificationTitle;
		if (_manager != null)
			{
			_manager.getPersists().putString("NotificationTitle", _notificationTitle);
			_manager.getPersists().beginBatch();
			}
		
		return;
		}

	private static String getNotificationTitle()
		{
		// Same caching as getNotificationClass, plus a default title that is stored when both the
		// cache and the store are empty.
		if (_notificationTitle.length() > 0)
			setNotificationTitle(_notificationTitle);
		else if (_manager != null)
			_notificationTitle = _manager.getPersists().getString("NotificationTitle", _notificationTitle);
		
		if (_notificationTitle.length() == 0)
			setNotificationTitle("WiFi Monitor");
		
		return(_notificationTitle);
		}
	
	private Long getNotificationTicks()
		{
		// Picks how long a notification lasts: 5 s in ongoing mode, 30 s when the configured level
		// is at least LevelWarning, otherwise 300 s.
		if (_manager.getNotifications().getNotificationOngoing())
			return(_onGoingCancelNotificationTicks);
		else if (_manager.getNotifications().getNotificationLevel() >= NotificationHelper.LevelWarning)
			return(_minimalsCancelNotificationTicks);
		else
			return(_criticalsCancelNotificationTicks);
		}

	public static Boolean checkNotifications()
		{
		Boolean bShow = false;
		
		BxManager manager = BxManager.getInstance();
		if (manager == null)
			return(bShow);
		
		// A pass runs only if the last notification was shown more than 3000 ms ago: after one
		// shown at 10000, a call at 12000 skips and a call at 13500 proceeds.
		if (_showNotificationTicks < Clock.currentTime() - _showNotificationDuration)
			{
			String messageTag = manager.getNotifications().pollPendingNotification();
			// Drains the whole queue in one pass. Messages above the configured level are polled
			// and dropped, and when several qualify, the fields keep the type, level and times of
			// the last one.
			while (messageTag != null && messageTag.length() > 0)
				{
				Integer messageType = manager.getNotifications().parseNotificationType(messageTag);
				Integer messageLevel = manager.getNotifications().parseNotificationLevel(messageTag);
				if (messageLevel <= manager.getNotifications().getNotificationLevel())
					{
					String messageText = manager.getNotifications().parseNotificationMessage(messageTag);
					
					_notificationType = messageType;
					_notificationLevel = messageLevel;
					_notificationElapsed = SystemClock.elapsedRealtime();
					_showNotificationTicks = Clock.currentTime();

					// Type 0 still counts as shown but is not posted on the event bus.
					if (messageType.intValue() != 0)
						EventBus.postNotification(messageType, messageLevel, messageText);

					bShow = true;
					}
				messageTag = manager.getNotifications().pollPendingNotification();
				}
			}

		return(bShow);
		}
	
	public static void resumeWork()
		{
		_workSuspendedTicks = 0L;
		}
	
	public static void suspendWork(Long ticks)
		{
		// Suspension only grows: with 4000 ms left, suspendWork(2000) is ignored, while
		// suspendWork(10000) moves the end to now + 10000.
		if (ticks > getWorkSuspension())
			_workSuspendedTicks = Clock.currentTime() + ticks;
		}
	
	public static Boolean isWorkSuspended()
		{
		return(getWorkSuspension() > 0);
		}
	
	public static Long getWorkSuspension()
		{
		// Returns the remaining suspension in ms, or 0 once the absolute end time has passed.
		return((_workSuspendedTicks > Clock.currentTime())? _workSuspendedTicks - Clock.currentTime() : 0);
		}
	
	public static void startWorkIfScreenIsOn()
		{
		// Called by the sleep thread after each sleep, so the work thread comes back once the
		// screen is on again.
		if (_service != null && _manager.getDevice().isScreenOn())
			{
			if (useWorkScheduler())
				scheduleWork(_manager.getContext(), 1000L);
				
			if (_service._workThread == null)
				{
				Log2.info("Restart Work");
				_manager.getDatabase().close();
				_service.startWork(false);
				}
			}
		}

	public static void startWorkRegardlessOfScreen(Boolean restart)
		{
		if (_service != null)
			{
			if (useWorkScheduler())
				scheduleWork(_manager.getContext(), 1000L);

			// Without restart an existing work thread is kept, since startWork(true) creates one
			// only when none exists.
			if (restart)
				_service.stopWork();
			
			_service.startWork(true);
			}
		}

	private void startWork(Boolean alwaysOn)
		{
		if (alwaysOn)
			{
			if (_workThread == null)
				{
				_workThread = new WorkThread();
				try
					{
					_workThread.start();
					}
				catch (Throwable ex)
					{
					}
				}
			}
		else
			{
			// Any current thread is stopped first, and a new one starts only if the screen is on,
			// so with the screen off this leaves no work thread.
			if (_workThread != null)
				stopWork();
			
			if (_manager.getDevice().isScreenOn() && _workThread == null)
				{
				_workThread = new WorkThread();
				try
					{
					_workThread.start();
					}
				catch (Throwable ex)
					{
					}
				}
			}
		}
	
	private void startSleep()
		{
		// Unlike startWork, an existing sleep thread is always replaced.
		if (_sleepThread != null)
			stopSleep();
		
		if (_sleepThread == null)
			{
			_sleepThread = new SleepThread();
			try
				{
				_sleepThread.start();
				}
				catch (Throwable ex)
				{
				}
			}
		}

	private void stopWork()
		{
		if (_workThread != null)
			{
			try
				{
				_workThread.interrupt();
				}
			catch (Throwable ex)
				{
				}

			// The interrupted thread's own exit code clears the field only if it still points at
			// that thread, so it never clears a newer one.
			_workThread = null;
			}
		}
	
	private void stopSleep()
		{
		if (_sleepThread != null)
			{
			try
				{
				_sleepThread.interrupt();
				}
			catch (Throwable ex)
				{
				}
			
			_sleepThread = null;
			}
		}

	public void doWork()
		{
		// The lock is static, so the work and sleep threads, which both call doWork, never run a
		// cycle at the same time.
		synchronized (_serviceLock)
			{
			// Running a cycle ends any suspension.
			resumeWork();
			
			if (BxManager.getInstance() == null)
				{
				Log2.info("Manager is null");
				
				_manager = BxManager.obtain(this);
				_managerTicks = BxManager.getStartTime();
				}
				
			// A start time that differs from the recorded one means BxManager was recreated, so
			// the cached manager is replaced.
			if (_managerTicks != BxManager.getStartTime())
				{
				Log2.info("Manager is out of sync");
				
				_manager = BxManager.obtain(this);
				_managerTicks = BxManager.getStartTime();
				}
			
			// For each service instance, the manager's work gets onResume once before its first
			// cycle.
			if (!_isApprovalInitialized)
				{
				_manager.getWork().onResume();
				_isApprovalInitialized = true;
				}
			
			_manager.getWork().runCycle();
			
			checkNotifications();
			BxLibrary.checkCallbacks();
			
			// Asks SQLite to free memory it holds but does not need, after each cycle.
			android.database.sqlite.SQLiteDatabase.releaseMemory();
			}
		}
	
	
	///  Workers & Timers  -----------------------------------------------------
	
	class WorkThread extends Thread
		{
		public void run()
			{
			Log2.setThreadTag("Work");
			Log2.info("Start work thread");
			
			try
				{
				sleep(5 * 1000L);
				
				// The connection state is re-read after every pass. Once the screen is off and no
				// scan, connect, verify or quality test is in progress, the thread ends until
				// startWorkIfScreenIsOn starts another.
				for (BxApproval.ConnectedState connectedState = _manager.getApproval().getConnectedState();
					_manager.getDevice().isScreenOn()
						|| connectedState == BxApproval.ConnectedState.SCANNING
						|| connectedState == BxApproval.ConnectedState.CONNECTING
						|| connectedState == BxApproval.ConnectedState.VERIFYING
						|| connectedState == BxApproval.ConnectedState.TESTING_QUALITY;
					connectedState = _manager.getApproval().getConnectedState())
					{
					Long interval = _workMinForegroundInterval;
					Boolean didWork = false;
					
					// Cycles run here only when no scheduled job is pending; otherwise the thread
					// just waits 5 s in the foreground, or the background interval.
					if (!hasWorkBeenScheduled(_manager.getContext()))
						{
						if (_workSuspendedTicks <= Clock.currentTime())
							{
							//  Do work.
							
							Long start = Clock.currentTime();
							doWork();
							didWork = true;
							// Waits five times the cycle's duration, clamped to 1000–5000 ms: a
							// 300 ms cycle gives 1500, 50 ms gives 1000, and 2000 ms gives 5000.
							interval = Math.min(_workMaxForegroundInterval, Math.max(_workMinForegroundInterval, (Clock.currentTime() - start) * 5));
							
							// The overrides apply in order, so the last matching one wins:
							// background by network, then diagnostics at 30 s, then 1 s while
							// notifications are pending.
							if (!_manager.getControl().isForeground())
								interval = _manager.getWifi().isConnecting() || _manager.getWifi().isConnected()? _workBackgroundWifiInterval : _workBackgroundMobileInterval;
							
							if (_manager.getDiagnostics().isEnabled())
								interval = 30 * 1000L;
								
							if (!_manager.getNotifications().getPendingNotifications().isEmpty())
								interval = 1000L;

							Log2.info("Work thread " + Long.toString(Clock.currentTime() - start) + " ms (next in " + interval + " ms)");
							}
						else
							Log2.info("Work suspended " + Long.toString(_workSuspendedTicks - Clock.currentTime()) + " ms");
						}
					else if (_manager.getControl().isForeground())
						interval = _workMaxForegroundInterval;
					else
						interval = _manager.getWifi().isConnecting() || _manager.getWifi().isConnected()? _workBackgroundWifiInterval : _workBackgroundMobileInterval;
						
					// Replaces any job with one due after the same interval, which moves the
					// expiry past the next wake-up; while that job stays pending, the following
					// pass skips the cycle.
					if (useWorkScheduler())
						if (didWork)
							{
							cancelAllScheduledWork(_manager.getContext());
							scheduleWork(_manager.getContext(), interval);
							}

					sleep(interval);
					
					//  Make sure work thread doesn't get replaced.
					
					try
						{
						// A newer thread in _workThread ends this one at its next wake-up.
						if (_workThread != null && _workThread.getId() != getId())
							{
							Log2.info("Work replaced");
							break;
							}
						}
					catch (Throwable ex)
						{
						}
					}
				}
			catch (InterruptedException iex)
				{
				}
			catch (Throwable ex)
				{
				Log2.error(ex);
				}
				
			try
				{
				// Clears the field only if it still refers to this thread, leaving a replacement
				// untouched.
				if (_workThread != null && _workThread.getId() == getId())
					_workThread = null;
				}
			catch (Throwable ex)
				{
				}
				
			Log2.info("End work thread");		
			Log2.flush();
			}
		}
	
	class SleepThread extends Thread
		{
		public void run()
			{
			Log2.setThreadTag("Sleep");
			Log2.info("Start sleep thread");
			
			try
				{
				sleep(5 * 1000L);
				
				while (true)
					{
					Long interval = _sleepMobileInterval;
					
					Boolean didWork = false;
					
					// Cycles run here only with the screen off, only when no job is pending, and
					// only when work is not suspended.
					if (_manager.getDevice().isScreenOff())
						{
						if (!hasWorkBeenScheduled(_manager.getContext()))
							{
							if (_workSuspendedTicks <= Clock.currentTime())
								{
								//  Do work if not in the foreground.
								
								Long start = Clock.currentTime();
								doWork();
								didWork = true;

								Log2.info("Sleep thread " + Long.toString(Clock.currentTime() - start) + " ms ");
								}
							else
								Log2.info("Sleep suspended " + Long.toString(_workSuspendedTicks - Clock.currentTime()) + " ms");
							}
						}
						
					// Priority order: diagnostics 30 s, Wi-Fi 120 s, then the setting when the
					// data plan is enabled and the setting is under 300 s. A setting of 60000
					// gives 60 s, while 600000 keeps 300 s.
					if (_manager.getDiagnostics().isEnabled())
						interval = 30 * 1000L;
					else if (_manager.getWifi().isConnecting() || _manager.getWifi().isConnected())
						interval = _sleepWifiInterval;
					else if (_manager.getApproval().isDataPlanEnabled()
						&& _manager.getSettings().getLong(17) < _sleepMobileInterval)
						interval = _manager.getSettings().getLong(17);

					if (useWorkScheduler())
						if (didWork)
							{
							cancelAllScheduledWork(_manager.getContext());
							scheduleWork(_manager.getContext(), interval);
							}

					sleep(interval);					
					
					// Restarts the work thread if the screen is now on and none is running.
					startWorkIfScreenIsOn();
					}
				}
			catch (InterruptedException iex)
				{
				}
			catch (Throwable ex)
				{
				Log2.error(ex);
				}
				
			try
				{
				if (_sleepThread != null && _sleepThread.getId() == getId())
					_sleepThread = null;
				}
			catch (Throwable ex)
				{
				}
				
			Log2.info("End sleep thread");		
			Log2.flush();
			}
		}
	
	
	///  Members  --------------------------------------------------------------

	private static BxService _service = null;
	private static BxReceiver _receiver = null;
	/**
	 * Absolute Clock time in ms; a value at or before now means not suspended.
	 */
	private static Long _workSuspendedTicks = 0L;
	
	private static BxManager _manager = null;
	/**
	 * Captured together with _manager; doWork compares it with BxManager.getStartTime().
	 */
	private static Long _managerTicks = 0L;
	private String _packageName = "";

	private Long _alarmInterval = 120000l;	//  Ticks
	
	private WorkThread _workThread = null;
	private SleepThread _sleepThread = null;
	
	/**
	 * All intervals are in ms, as passed to Thread.sleep.
	 */
	private Long _workMinForegroundInterval = 1000l;		//  Ticks
	private Long _workMaxForegroundInterval = 5000l;
	private Long _workBackgroundWifiInterval = 60000l;
	private Long _workBackgroundMobileInterval = 120000l;
	private Long _sleepWifiInterval = 120000l;
	private Long _sleepMobileInterval = 300000l;
	
	
	
	private static Notification _notification = null;

	private static String _notificationClass = "";
	/**
	 * Minimum gap in ms between notification passes in checkNotifications.
	 */
	private static Long _showNotificationDuration = 3000l;
	private static Long _showNotificationTicks = 0L;
	private static Long _notificationElapsed = 0L;
	private static Integer _notificationId = 10;
	private static Integer _notificationType = 0;
	private static Integer _notificationLevel = 0;
	private static String _notificationTitle = "";
	
	private static final Object _serviceLock = new Object();
	
	/**
	 * Per instance, so a new service instance calls onResume again.
	 */
	private Boolean _isApprovalInitialized = false;
	
	private Long _onGoingCancelNotificationTicks = 5000l;
	private Long _minimalsCancelNotificationTicks = 30000l;
	private Long _criticalsCancelNotificationTicks = 300000l;
	
	private static Integer _targetSdkVersion = 0;
	
	/**
	 * 0 means no job; otherwise this is the Clock time after which a pending job no longer counts.
	 */
	private static Long _scheduledWorkExpiredTicks = 0L;
	private static Long _scheduledWorkOverrideTicks = 10 * 1000L;
	private static Long _scheduledWorkInProgressTicks = 10 * 1000L;
	
	private static Boolean _workServiceRegistered = null;
	
	/**
	 * API level 23 is Android 6.0.
	 */
	private static final Integer WORK_SCHEDULER_TARGET_SDK_VERSION = 23;
	private static final Integer WORK_SCHEDULER_ID = 1;
	}
