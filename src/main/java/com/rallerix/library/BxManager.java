/*
 * Holds the process-wide singleton that owns every library component and the application context
 * they share. obtain(Context) must be the first call: it records the context and builds the
 * manager, while getInstance() and getContext() only read what obtain stored and return null
 * before it. Each getter is synchronized on the manager and builds its component on first call,
 * passing the manager so that components reach one another through it. releaseServices() drops the
 * singleton so the next obtain builds a fresh manager with fresh components; all table getters go
 * through one Database.
 */
package com.rallerix.library;

import android.content.Context;

/**
 * The library's core: one instance per process, created on first use, holding every component.
 * Each component is created on first use of its getter.
 */
public class BxManager
	{
	/**
	 * The application context when there is one, so the process-wide singleton does not hold on to
	 * an Activity or Service passed to obtain.
	 */
	private static Context _context = null;
	private static BxManager _instance = null;
	/**
	 * Wall-clock ms when the latest manager was built; every new BxManager resets it, including
	 * one built after releaseServices(), and it is 0 before the first.
	 */
	private static long _startTime = 0;

	private PersistentStore _persists = null;
	private NotificationHelper _notifications = null;
	private PeriodicTasks _work = null;
	private SpeedAndQualityMonitor _quality = null;
	private Frequents _frequents = null;
	private Settings _settings = null;
	private HostResources _resources = null;
	private Server _server = null;
	private Database _database = null;
	private ScanResultStore _wifi = null;
	private Device _device = null;
	private Mobile _mobile = null;
	private DeviceLocation _location = null;
	private Captive _captive = null;
	private NetworkState _networkState = null;
	private DataCounters _dataCounters = null;
	private Events _events = null;
	private Control _control = null;
	private BxApproval _approval = null;
	private UserIntervention _userIntervention = null;
	private Preapproval _preapproval = null;
	private Profiles _profiles = null;
	private Transactions _transactions = null;
	private Analytics _analytics = null;
	private DataUsage _dataUsage = null;
	private DataSpans _dataSpans = null;
	private Record _record = null;
	private Assets _assets = null;
	private Diagnostics _diagnostics = null;
	private UserActivity _activity = null;
	private Actions _actions = null;

	private BxManager()
		{
		_startTime = System.currentTimeMillis();
		}

	/**
	 * Static synchronized, so it locks BxManager.class just as obtain and releaseServices do. It
	 * falls back to the given context when getApplicationContext() returns null.
	 */
	public static synchronized void setContext(Context context)
		{
		_context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		}

	public static Context getContext()
		{
		return(_context);
		}

	public static BxManager getInstance()
		{
		return(_instance);
		}

	/**
	 * Locks BxManager.class, so two threads calling at once get the same instance. The context
	 * argument is used only while no context is stored; later calls ignore it.
	 */
	public static synchronized BxManager obtain(Context context)
		{
		if (_context == null)
			setContext(context);
		if (_instance == null)
			{
			_instance = new BxManager();
			// Clock and OptOutManager are built with the new instance while the class lock is
			// still held, so the first caller of obtain gets a manager whose opt-out state has
			// already been loaded.
			new Clock(_instance);
			new OptOutManager(_instance).loadOptOut();
			}
		return(_instance);
		}

	public static long getStartTime()
		{
		return(_startTime);
		}

	/**
	 * Persisted under "Running", so it survives a process restart; false until setRunning(true),
	 * which BxLibrary.start() calls.
	 */
	public Boolean isRunning()
		{
		return(getPersists().getBoolean("Running", false));
		}

	public void setRunning(Boolean running)
		{
		getPersists().putBoolean("Running", running);
		getPersists().beginBatch();
		}

	/**
	 * Stops the threads the components run and closes the database; the next obtain creates a new
	 * manager.
	 */
	public void releaseServices()
		{
		// Locks the class rather than the manager, so it excludes obtain: once _instance is
		// cleared, no thread can get this manager back from obtain. Only Captive's thread and the
		// database are released here.
		synchronized (BxManager.class)
			{
			if (_captive != null)
				_captive.release();
			if (_database != null)
				_database.close();
			// Cleared only while this manager is still the singleton, so releasing an older
			// manager does not drop a newer one.
			if (_instance == this)
				_instance = null;
			}
		}

	/**
	 * Every getter follows this pattern: lazy construction under the manager's own lock, so each
	 * component is built once per manager even with concurrent callers. The store name is the one
	 * every persisted value in the library is kept under.
	 */
	public synchronized PersistentStore getPersists()
		{
		if (_persists == null)
			_persists = new PersistentStore(this, "RalleRix");
		return(_persists);
		}

	public synchronized NotificationHelper getNotifications()
		{
		if (_notifications == null)
			_notifications = new NotificationHelper(this);
		return(_notifications);
		}

	public synchronized PeriodicTasks getWork()
		{
		if (_work == null)
			_work = new PeriodicTasks(this);
		return(_work);
		}

	public synchronized SpeedAndQualityMonitor getQuality()
		{
		if (_quality == null)
			_quality = new SpeedAndQualityMonitor(this);
		return(_quality);
		}

	/**
	 * The only component loaded right after construction; load() runs inside the lock, so callers
	 * never get a Frequents that has not loaded yet.
	 */
	public synchronized Frequents getFrequents()
		{
		if (_frequents == null)
			{
			_frequents = new Frequents(this);
			_frequents.load();
			}
		return(_frequents);
		}

	public synchronized Settings getSettings()
		{
		if (_settings == null)
			_settings = new Settings(this);
		return(_settings);
		}

	public synchronized HostResources getResources()
		{
		if (_resources == null)
			_resources = new HostResources(this);
		return(_resources);
		}

	public synchronized Server getServer()
		{
		if (_server == null)
			_server = new Server(this);
		return(_server);
		}

	/**
	 * Built on first use by any table getter below; releaseServices closes it, and the next
	 * manager builds a new one.
	 */
	public synchronized Database getDatabase()
		{
		if (_database == null)
			_database = new Database(this);
		return(_database);
		}

	public synchronized ScanResultStore getWifi()
		{
		if (_wifi == null)
			_wifi = new ScanResultStore(this);
		return(_wifi);
		}

	public synchronized Device getDevice()
		{
		if (_device == null)
			_device = new Device(this);
		return(_device);
		}

	public synchronized Mobile getMobile()
		{
		if (_mobile == null)
			_mobile = new Mobile(this);
		return(_mobile);
		}

	public synchronized DeviceLocation getLocation()
		{
		if (_location == null)
			_location = new DeviceLocation(this);
		return(_location);
		}

	public synchronized Captive getCaptive()
		{
		if (_captive == null)
			_captive = new Captive(this);
		return(_captive);
		}

	public synchronized NetworkState getNetworkState()
		{
		if (_networkState == null)
			_networkState = new NetworkState(this);
		return(_networkState);
		}

	public synchronized DataCounters getDataCounters()
		{
		if (_dataCounters == null)
			_dataCounters = new DataCounters(this);
		return(_dataCounters);
		}

	public synchronized Events getEvents()
		{
		if (_events == null)
			_events = new Events(this);
		return(_events);
		}

	public synchronized Control getControl()
		{
		if (_control == null)
			_control = new Control(this);
		return(_control);
		}

	public synchronized BxApproval getApproval()
		{
		if (_approval == null)
			_approval = new BxApproval(this);
		return(_approval);
		}

	public synchronized UserIntervention getUserIntervention()
		{
		if (_userIntervention == null)
			_userIntervention = new UserIntervention(this);
		return(_userIntervention);
		}

	public synchronized Preapproval getPreapproval()
		{
		if (_preapproval == null)
			_preapproval = new Preapproval(this);
		return(_preapproval);
		}

	public synchronized Profiles getProfiles()
		{
		if (_profiles == null)
			_profiles = new Profiles(this);
		return(_profiles);
		}

	public synchronized Transactions getTransactions()
		{
		if (_transactions == null)
			_transactions = new Transactions(this);
		return(_transactions);
		}

	public synchronized Analytics getAnalytics()
		{
		if (_analytics == null)
			_analytics = new Analytics(this);
		return(_analytics);
		}

	public synchronized DataUsage getDataUsage()
		{
		if (_dataUsage == null)
			_dataUsage = new DataUsage(this);
		return(_dataUsage);
		}

	public synchronized DataSpans getDataSpans()
		{
		if (_dataSpans == null)
			_dataSpans = new DataSpans(this);
		return(_dataSpans);
		}

	public synchronized Record getRecord()
		{
		if (_record == null)
			_record = new Record(this);
		return(_record);
		}

	public synchronized Assets getAssets()
		{
		if (_assets == null)
			_assets = new Assets(this);
		return(_assets);
		}

	public synchronized Diagnostics getDiagnostics()
		{
		if (_diagnostics == null)
			_diagnostics = new Diagnostics(this);
		return(_diagnostics);
		}

	public synchronized UserActivity getActivity()
		{
		if (_activity == null)
			_activity = new UserActivity(this);
		return(_activity);
		}

	public synchronized Actions getActions()
		{
		if (_actions == null)
			_actions = new Actions(this);
		return(_actions);
		}

	/**
	 * Comes from AppInfo's static getter rather than a field of this manager, so releaseServices
	 * does not touch it.
	 */
	public AppInfo getAppInfo()
		{
		return(AppInfo.getAppInfo());
		}

	/**
	 * The table getters are not synchronized themselves but go through getDatabase(), which is,
	 * and each returns the table object that Database holds.
	 */
	public WifiScanTable getWifiScanTable()
		{
		return(getDatabase().getWifiScanTable());
		}

	public CellScanTable getCellScanTable()
		{
		return(getDatabase().getCellScanTable());
		}

	public SpeedTable getSpeedTable()
		{
		return(getDatabase().getSpeedTable());
		}

	public ConnectionTable getConnectionTable()
		{
		return(getDatabase().getConnectionTable());
		}

	public ActionTable getActionTable()
		{
		return(getDatabase().getActionTable());
		}

	public WebMediaTable getWebMediaTable()
		{
		return(getDatabase().getWebMediaTable());
		}

	public DataUsageTable getDataUsageTable()
		{
		return(getDatabase().getDataUsageTable());
		}

	public FrequentsTable getFrequentsTable()
		{
		return(getDatabase().getFrequentsTable());
		}

	public PreapprovalTable getPreapprovalTable()
		{
		return(getDatabase().getPreapprovalTable());
		}
	}
