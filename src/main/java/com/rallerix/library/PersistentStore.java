/*
 * Keeps the library's settings in one Android SharedPreferences file and defines the key names
 * stored in it. The constructor opens the file and finds its stored format version, trying a
 * suffixed file name for some store names. It moves older data forward through upgrade and then
 * schedules a commit. Every read goes through getPreferences, which first applies any batch that
 * is still pending. Writes collect in one shared editor until setDeferred(false) applies them,
 * either from the delayed commit that beginBatch arms or from a read made while a batch is
 * pending. Values under encrypted keys pass through BxCrypto, with a cache in each direction kept
 * on this object.
 */
package com.rallerix.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * The String constants are key names only. The type a key holds is fixed by whichever getter and
 * setter its callers use, since SharedPreferences keeps each value with its own type.
 */
public class PersistentStore {
    public static final String AUTO_ON_PERCENT = "AutoOnPercent";
    public static final String AUTO_ON_BPS = "AutoOnBps";
    public static final String AUTO_ON_DURATION = "AutoOnDuration";
    public static final String AUTO_OFF_BPS = "AutoOffBps";
    public static final String AUTO_OFF_DURATION = "AutoOffDuration";
    public static final String WIFI_STATE = "WifiState";
    public static final String ENABLED_WIFI_TICKS = "EnabledWifiTicks";
    public static final String ENABLED_WIFI = "EnabledWifi";
    public static final String USER_WIFI_ENABLED = "UserWifiEnabled";
    public static final String IS_POOR_CONNECTION_SPEED = "IsPoorConnectionSpeed";
    public static final String IS_POOR_CONNECTION_CAPACITY = "IsPoorConnectionCapacity";
    public static final String IS_POOR_CONNECTION_PACKETS = "IsPoorConnectionPackets";
    public static final String IS_POOR_CONNECTION_OK = "IsPoorConnectionOk";
    public static final String POOR_CONNECTION_SPEED_TICKS = "PoorConnectionSpeedTicks";
    public static final String POOR_CONNECTION_CAPACITY_BPS = "PoorConnectionCapacityBps";
    public static final String POOR_CONNECTION_CAPACITY_TICKS = "PoorConnectionCapacityTicks";
    public static final String POOR_CONNECTION_PACKETS_TICKS = "PoorConnectionPacketsTicks";
    public static final String PREAPPROVED_LAST_LATITUDE = "PreapprovedLastLatitude";
    public static final String PREAPPROVED_LAST_LONGITUDE = "PreapprovedLastLongitude";
    public static final String LOCATION_TICKS = "LocationTicks";
    public static final String LOCATION_VISITED = "LocationVisited";
    public static final String LOCATION_DISTANCE = "LocationDistance";
    public static final String POLICY_SUSPENDED_PREVIOUSLY = "PolicySuspendedPreviously";
    public static final String POLICY_SUSPENDED_WIFI_ENABLED = "PolicySuspendedWifiEnabled";
    public static final String COMPLETED_SCOUTS = "CompletedScouts";
    public static final String X_APPROVED_SCOUT_PATTERN = "XApprovedScoutPattern";
    /**
     * Holds the store's format version, which the constructor compares against latestVersion to
     * choose between a fresh start and an upgrade.
     */
    public static final String PERSISTS_VERSION = "PersistsVersion";
    /**
     * Every flush in setDeferred(false) sets this to the current time, and syncLastUpdated reads
     * it back.
     */
    public static final String LAST_UPDATED = "LastUpdated";
    public static final String ACTIVITY_IN_VEHICLE = "ActivityInVehicle";
    public static final String ACTIVITY_IN_VEHICLE_TICKS = "ActivityInVehicleTicks";
    public static final String ACTIVITY_IN_VEHICLE_LAST_TICKS = "ActivityInVehicleLastTicks";
    public static final String ACTIVITY_OUT_VEHICLE_TICKS = "ActivityOutVehicleTicks";
    public static final String ACTIVITY_OUT_VEHICLE_LAST_TICKS = "ActivityOutVehicleLastTicks";
    public static final String ACTIVITY_MOVING = "ActivityMoving";
    public static final String ACTIVITY_MOVING_TICKS = "ActivityMovingTicks";
    public static final String ACTIVITY_MOVING_LAST_TICKS = "ActivityMovingLastTicks";
    public static final String ACTIVITY_STILL_TICKS = "ActivityStillTicks";
    public static final String ACTIVITY_STILL_LAST_TICKS = "ActivityStillLastTicks";
    public static final String ACTIVITY_IS_ENABLED = "ActivityIsEnabled";
    public static final String LIBRARY_START_TICKS = "LibraryStartTicks";
    public static final String SESSION_START_TICKS = "SessionStartTicks";
    public static final String SERVER_IID_SERIAL = "ServerIidSerial";
    public static final String SERVER_IID_UUID = "ServerIidUuid";
    public static final String INITIAL_APPROVAL_TICKS = "InitialApprovalTicks";
    public static final String PERIODIC_WIFI_TICKS = "PeriodicWifiTicks";
    public static final String APPROVED_STATE = "ApprovedState";
    public static final String APPROVED_STATE_TICKS = "ApprovedStateTicks";
    public static final String APPROVED_CONFIGURED_FIRST_TIME = "ApprovedConfiguredFirstTime";
    public static final String APPROVED_CAPTIVE = "ApprovedCaptive";
    public static final String APPROVED_TICKS = "ApprovedTicks";
    public static final String AUTO_ASSOCIATED = "AutoAssociated";
    public static final String AUTO_APPS = "AutoApps";
    public static final String X_APPROVED_SCOUT_BSSID = "XApprovedScoutBSSID";
    public static final String X_APPROVED_SCOUT_SSID = "XApprovedScoutSSID";
    public static final String X_APPROVED_ASSOCIATED_BSSID = "XApprovedAssociatedBSSID";
    public static final String X_APPROVED_BSSID = "XApprovedBSSID";
    public static final String X_APPROVED_SSID = "XApprovedSSID";
    public static final String X_APPROVED_PRE_SHARED_KEY = "XApprovedPreSharedKey";
    public static final String ALLOW_CAPTIVE = "AllowCaptive";
    public static final String ALLOW_CAPTIVE_NOTIFICATION = "AllowCaptiveNotification";
    public static final String CAPTIVE_NAME = "CaptiveName";
    public static final String X_CAPTIVE_BSSID = "XCaptiveBSSID";
    public static final String X_CAPTIVE_SSID = "XCaptiveSSID";
    public static final String CAPTIVE_URL = "CaptiveUrl";
    public static final String X_CAPTIVE_PRE_SHARED_KEY = "XCaptivePreSharedKey";
    public static final String CAPTIVE_CHECKED = "CaptiveChecked";
    public static final String CAPTIVE_ATTEMPTED_LOGIN = "CaptiveAttemptedLogin";
    public static final String CAPTIVE_IS_FORCE_WISPR = "CaptiveIsForceWispr";
    public static final String APPROVED_CONFIGURED_ALL_FIRST_TIME2 = "ApprovedConfiguredAllFirstTime2";
    public static final String AUTO_WIFI_COMMENT = "AutoWifiComment";
    public static final String AUTO_WIFI_SUSPENDED_TICKS = "AutoWifiSuspendedTicks";
    public static final String AUTO_WIFI_SUSPENDED_REASON = "AutoWifiSuspendedReason";
    public static final String X_AUTO_WIFI_SUSPENDED_SSID = "XAutoWifiSuspendedSSID";
    public static final String AUTO_WIFI_SUSPENDED_SSID_TICKS = "AutoWifiSuspendedSSIDTicks";
    public static final String AUTO_WIFI_SUSPENDED_SCREEN_ON = "AutoWifiSuspendedScreenOn";
    public static final String AUTO_WIFI_SUSPENDED_SCREEN_OFF = "AutoWifiSuspendedScreenOff";
    public static final String AUTO_WIFI_SUSPENDED_FOREGROUND = "AutoWifiSuspendedForeground";
    public static final String AUTO_WIFI_SUSPENDED_RADIO_ON = "AutoWifiSuspendedRadioOn";
    public static final String AUTO_WIFI_SUSPENDED_RADIO_OFF = "AutoWifiSuspendedRadioOff";
    public static final String AUTO_WIFI_SUSPENDED_CONNECTED = "AutoWifiSuspendedConnected";
    public static final String AUTO_WIFI_SUSPENDED_PHONE_IDENTITY = "AutoWifiSuspendedPhoneIdentity";
    public static final String AUTO_WIFI_SUSPENDED_USER_IDENTITY = "AutoWifiSuspendedUserIdentity";
    public static final String AUTO_WIFI_SUSPENDED_SIM_IDENTITY = "AutoWifiSuspendedSimIdentity";
    public static final String AUTO_WIFI_SUSPENDED_SUBSCRIBER_IDENTITY = "AutoWifiSuspendedSubscriberIdentity";
    public static final String AUTO_WIFI_SUSPENDED_DEVICE_IDENTITY = "AutoWifiSuspendedDeviceIdentity";
    public static final String AUTO_WIFI_SUSPENDED_MOBILE = "AutoWifiSuspendedMobile";
    public static final String AUTO_WIFI_SUSPENDED_LOCATION = "AutoWifiSuspendedLocation";
    public static final String RESET_DATABASE_TICKS = "ResetDatabaseTicks";
    public static final String RECREATE_DATABASE_TICKS = "RecreateDatabaseTicks";
    public static final String DATABASE_KEY = "DatabaseKey";
    public static final String RELINK_PREAPPROVEDS_TICKS = "RelinkPreapprovedsTicks";
    public static final String DATA_SPANS_TICKS = "DataSpansTicks";
    public static final String DATA_SPANS_ELAPSED = "DataSpansElapsed";
    public static final String DATA_SPANS_MOBILE = "DataSpansMobile";
    public static final String DATA_SPANS_MOBILE_MAX = "DataSpansMobileMax";
    public static final String DATA_SPANS_MOBILE_WAS_ON_WIFI = "DataSpansMobileWasOnWifi";
    public static final String DATA_SPANS_WIFI = "DataSpansWifi";
    public static final String DATA_SPANS_IGNORED = "DataSpansIgnored";
    public static final String DATA_SPANS_IGNORED_COUNT = "DataSpansIgnoredCount";
    public static final String DATA_USAGE_RECORDING = "DataUsageRecording";
    public static final String DATA_USAGE_TICKS = "DataUsageTicks";
    public static final String DATA_USAGE_DURATION = "DataUsageDuration";
    public static final String DATA_USAGE_LOADED_SPEED = "DataUsageLoadedSpeed";
    public static final String DATA_USAGE_FINE_FREQUENCY = "DataUsageFineFrequency";
    public static final String DATA_USAGE_COARSE_FREQUENCY = "DataUsageCoarseFrequency";
    public static final String DATA_USAGE_LAST_TICKS = "DataUsageLastTicks";
    public static final String DATA_USAGE_LAST_FREQUENCY = "DataUsageLastFrequency";
    public static final String DATA_WARNING_TICKS = "DataWarningTicks";
    public static final String ALLOW_FREQUENTS = "AllowFrequents";
    /**
     * The constructor checks this key together with APP_TOKEN to spot a store that has data but no
     * PERSISTS_VERSION, and treats such a store as version 1.
     */
    public static final String GCM_DEVICE_ID = "GCMDeviceId";
    public static final String INITIALIZED = "Initialized";
    public static final String ALLOW_LOGGING = "AllowLogging";
    public static final String LOGGING_TAG = "LoggingTag";
    public static final String NUM_TEST_HOTSPOTS = "NumTestHotspots";
    public static final String ALLOW_LOCATION = "AllowLocation";
    public static final String EXCEPTION_DIAGNOSTICS_TICKS = "ExceptionDiagnosticsTicks";
    public static final String EXCEPTION_DIAGNOSTICS_COUNT = "ExceptionDiagnosticsCount";
    public static final String EXCEPTION_DIAGNOSTICS_DISABLED = "ExceptionDiagnosticsDisabled";
    public static final String ALLOW_CALLS = "AllowCalls";
    public static final String USE_PROVIDED_PHONE_NUMBER = "UseProvidedPhoneNumber";
    public static final String PHONE_NUMBER = "PhoneNumber";
    public static final String COUNTRY_CODE = "CountryCode";
    public static final String NOTIFICATION_MESSAGE = "NotificationMessage";
    public static final String NOTIFICATION_ON_GOING = "NotificationOnGoing";
    public static final String SHOW_NOTIFICATION_LEVEL = "ShowNotificationLevel";
    public static final String SHOW_NOTIFICATION_GRAPH = "ShowNotificationGraph";
    public static final String OPT_OUT_FLAGS = "OptOutFlags";
    public static final String PERMISSIONS_PREVIOUSLY_REQUESTED = "PermissionsPreviouslyRequested";
    public static final String PREAPPROVED_USE_MARKET = "PreapprovedUseMarket";
    public static final String PREAPPROVED_DESCRIPTIVE = "PreapprovedDescriptive";
    public static final String PREAPPROVED_WIFI_TICKS = "PreapprovedWifiTicks";
    public static final String PREAPPROVED_WIFI_LAST_TICKS = "PreapprovedWifiLastTicks";
    public static final String PREAPPROVED_USE_MARKET_TICKS = "PreapprovedUseMarketTicks";
    public static final String PREAPPROVED_WIFI_TRADER_TICKS = "PreapprovedWifiTraderTicks";
    public static final String SPEED_RECORDING = "SpeedRecording";
    public static final String SPEED_TICKS = "SpeedTicks";
    public static final String SPEED_DURATION = "SpeedDuration";
    public static final String SPEED_FREQUENCY = "SpeedFrequency";
    public static final String SPEED_LAST_TICKS = "SpeedLastTicks";
    public static final String RECEIVER_START_TICKS = "ReceiverStartTicks";
    public static final String RECEIVER_APPROVED_TICKS = "ReceiverApprovedTicks";
    public static final String RECORDING_SCANS = "RecordingScans";
    public static final String RECORDING_SCANS_DURATION = "RecordingScansDuration";
    public static final String RECORDING_SCANS_FREQUENCY = "RecordingScansFrequency";
    public static final String PACKAGE_NAME = "PackageName";
    /**
     * A non-empty value here, or under GCM_DEVICE_ID, marks an unversioned store as holding
     * version 1 data.
     */
    public static final String APP_TOKEN = "AppToken";
    public static final String HAS_CONTACTED_SERVER = "HasContactedServer";
    public static final String X_SERVER_KEY = "XServerKey";
    public static final String X_SERVER_KEY_ID = "XServerKeyId";
    public static final String SERVER_KEY_IV = "ServerKeyIv";
    public static final String SERVER_KEY_IV_COUNTER = "ServerKeyIvCounter";
    public static final String SEND_MESSAGE_COUNT = "SendMessageCount";
    public static final String SEND_MESSAGE_BYTES = "SendMessageBytes";
    public static final String SEND_MESSAGE_TICKS = "SendMessageTicks";
    public static final String INFO_ID_CACHE_PHONE_NUMBER = "InfoIdCachePhoneNumber";
    public static final String INFO_ID_CACHE_COUNTRY_CODE = "InfoIdCacheCountryCode";
    public static final String INFO_ID_CACHE_SERIAL_NUMBER = "InfoIdCacheSerialNumber";
    public static final String INFO_ID_CACHE_TICKS = "InfoIdCacheTicks";
    public static final String INFO_ID_CACHE_COUNT = "InfoIdCacheCount";
    public static final String URL = "URL";
    public static final String SERVICE_RUN_AT_LEAST_ONCE = "ServiceRunAtLeastOnce";
    public static final String NOTIFICATION_CLASS = "NotificationClass";
    public static final String NOTIFICATION_TITLE = "NotificationTitle";
    public static final String SETTINGS_SERVER_INITIALIZE = "SettingsServerInitialize";
    public static final String SETTINGS_INITIALIZED = "SettingsInitialized";
    public static final String SETTINGS_WIFI_FIRST_TIME = "SettingsWifiFirstTime";
    public static final String ALLOW_WIFI_SCREEN_SET_LOCALLY = "AllowWifiScreenSetLocally";
    public static final String SERVER_TIME = "ServerTime";
    public static final String TRANSACTIONS_CERTAINTY = "TransactionsCertainty";
    public static final String TRANSACTIONS_PREAPPROVED_ID = "TransactionsPreapprovedId";
    public static final String TRANSACTIONS_TRADER_TAG = "TransactionsTraderTag";
    public static final String X_TRANSACTIONS_BSSID = "XTransactionsBSSID";
    public static final String X_TRANSACTIONS_SSID = "XTransactionsSSID";
    public static final String TRANSACTIONS_PHASE = "TransactionsPhase";
    public static final String TRANSACTIONS_CONNECT = "TransactionsConnect";
    public static final String TRANSACTIONS_SECURITY = "TransactionsSecurity";
    public static final String TRANSACTIONS_ACCESS = "TransactionsAccess";
    public static final String TRANSACTIONS_SCREEN = "TransactionsScreen";
    public static final String TRANSACTIONS_VPN = "TransactionsVpn";
    public static final String TRANSACTIONS_VPN_PARAMS = "TransactionsVpnParams";
    public static final String TRANSACTIONS_ROAMING = "TransactionsRoaming";
    public static final String TRANSACTIONS_TITLE = "TransactionsTitle";
    public static final String TRANSACTIONS_CAPACITY = "TransactionsCapacity";
    public static final String TRANSACTIONS_WIFI_RSSI = "TransactionsWifiRSSI";
    public static final String TRANSACTIONS_WIFI_ENCODING = "TransactionsWifiEncoding";
    public static final String TRANSACTIONS_CELL_RSSI = "TransactionsCellRSSI";
    public static final String TRANSACTIONS_CELL_ENCODING = "TransactionsCellEncoding";
    public static final String TRANSACTIONS_TYPE = "TransactionsType";
    public static final String TRANSACTIONS_MANAGED = "TransactionsManaged";
    public static final String TRANSACTIONS_CREATED = "TransactionsCreated";
    public static final String TRANSACTIONS_CAPTIVE = "TransactionsCaptive";
    public static final String TRANSACTIONS_BUY_POLICY = "TransactionsBuyPolicy";
    public static final String TRANSACTIONS_BUY_PRICE = "TransactionsBuyPrice";
    public static final String TRANSACTIONS_BUY_TAG = "TransactionsBuyTag";
    public static final String TRANSACTIONS_SELL_POLICY = "TransactionsSellPolicy";
    public static final String TRANSACTIONS_SELL_PRICE = "TransactionsSellPrice";
    public static final String TRANSACTIONS_SELL_TAG = "TransactionsSellTag";
    public static final String TRANSACTIONS_MAX_SECONDS = "TransactionsMaxSeconds";
    public static final String TRANSACTIONS_MAX_BYTES = "TransactionsMaxBytes";
    public static final String TRANSACTIONS_DISCONNECT_RSSI = "TransactionsDisconnectRssi";
    public static final String TRANSACTIONS_DISCONNECT_SPEED = "TransactionsDisconnectSpeed";
    public static final String TRANSACTIONS_DISCONNECT_LATENCY = "TransactionsDisconnectLatency";
    public static final String TRANSACTIONS_DISCONNECT_LOSS = "TransactionsDisconnectLoss";
    public static final String TRANSACTIONS_DISCONNECT_CAPACITY_BPS = "TransactionsDisconnectCapacityBps";
    public static final String TRANSACTIONS_DISCONNECT_NO_INTERNET = "TransactionsDisconnectNoInternet";
    public static final String SEND_FINAL_TRANSACTIONS_TICKS = "SendFinalTransactionsTicks";
    public static final String X_USERNAME = "XUsername";
    public static final String X_PASSWORD = "XPassword";
    public static final String X_NAME = "XName";
    public static final String X_EMAIL = "XEmail";
    public static final String DEVELOPER = "Developer";
    public static final String VPN_ACTIVE_PROVIDER = "VpnActiveProvider";
    public static final String X_MAC_ADDRESS = "XMacAddress";
    public static final String INITIAL_WORK_TICKS = "InitialWorkTicks";
    public static final String PLUGGED_IN = "PluggedIn";
    public static final String FLUSH_PLUGGED_IN_WIFI_TICKS = "FlushPluggedInWifiTicks";
    public static final String SETTINGS_WIFI_TICKS = "SettingsWifiTicks";
    public static final String SEND_SCANS_TICKS = "SendScansTicks";
    public static final String SEND_FEEDBACKS_TICKS = "SendFeedbacksTicks";
    public static final String SEND_DIAGNOSTICS_TICKS = "SendDiagnosticsTicks";
    public static final String SEND_CAPTIVES_TICKS = "SendCaptivesTicks";
    public static final String SEND_DATA_USAGE_TICKS = "SendDataUsageTicks";
    public static final String SEND_SPEED_TICKS = "SendSpeedTicks";
    public static final String SEND_ANALYTICS_TICKS = "SendAnalyticsTicks";
    public static final String SEND_FREQUENTS_TICKS = "SendFrequentsTicks";
    public static final String REQUEST_ASSETS_TICKS = "RequestAssetsTicks";
    public static final String TIME_SPAN_FORMAT = "TimeSpanFormat";

    //
    // Private
    //
    private static final int latestVersion = 2;

    /**
     * These three fields are static, so every instance shares them. Constructing another store
     * replaces the file and editor for all instances.
     */
    private static BxManager context = null;
    private static SharedPreferences preferences = null;
    private static SharedPreferences.Editor editor = null;
    /**
     * Bound to the main looper, so commitRunnable always starts on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Changed only by syncLastUpdated.
     */
    private Long lastUpdated = 0L;
    /**
     * True from beginBatch until a flush runs. It is compared as a boxed Boolean, which unboxes
     * it.
     */
    private Boolean deferred = false;
    /**
     * Fair semaphore with one permit. commitRunnable takes it with tryAcquire, so a run that
     * cannot get it starts no task.
     */
    private final Semaphore commitLock = new Semaphore(1, true);
    /**
     * Maps plaintext to ciphertext. It only grows for the life of this object, since nothing here
     * evicts entries.
     */
    private HashMap<String, String> encodeCache = new HashMap<>();
    /**
     * Maps ciphertext to plaintext and is filled by getDecryptedString. Like encodeCache, it is
     * never cleared here.
     */
    private HashMap<String, String> decodeCache = new HashMap<>();

    //
    // Initialization
    //

    public PersistentStore(BxManager contextV, String nameV) {
        // Any exception is logged and swallowed, which leaves the store with whatever file and
        // editor had been set up by then.
        try {

            context = contextV;
            // The file is opened through BxManager.getContext(), not through the contextV
            // argument.
            preferences = BxManager.getContext().getSharedPreferences(nameV, Context.MODE_PRIVATE);
            editor = preferences.edit();
            //
            // Initialized persists
            //
            Integer existingVersion = 0;
            {
                // The empty defaults mean a failed read counts as "no token".
                String existingToken = "", existingGCMToken = "";
                try {
                    // These reads are inside a try because SharedPreferences throws if a key holds
                    // a value of another type. If the version read fails, the token reads are
                    // skipped and both tokens stay empty.
                    existingVersion = getInt(PERSISTS_VERSION, 0);
                    existingToken = getString(APP_TOKEN, "");
                    existingGCMToken = getString(GCM_DEVICE_ID, "");
                } catch (Exception exception) {
                }

                //
                // This determines if we are coming from the newest or previous version
                //
                if (existingVersion == 0) {
                    // With no version but with either token present, the data is taken to be
                    // version 1. The code below then upgrades it to 2.
                    if (existingToken.length() > 0 || existingGCMToken.length() > 0) {
                        existingVersion = 1;
                    } else if (!nameV.equals("RalleRix")) {
                        //
                        // If we're changing the persist name we need to test for existing persists
                        // with the name suffix
                        //
                        nameV += ".rallerix";
                        // From here on the store uses the suffixed file, e.g. a name "App" becomes
                        // "App.rallerix". Only PERSISTS_VERSION is checked there, not the
                        // tokens. If that file has no version either, it is treated as a new store
                        // under the suffixed name.
                        preferences = BxManager.getContext().getSharedPreferences(nameV, Context.MODE_PRIVATE);
                        // No writes have been made yet, so replacing the editor loses nothing that
                        // was pending.
                        editor = preferences.edit();
                        //
                        // Now test again
                        //
                        try {
                            // If this read fails or finds nothing, existingVersion stays 0 and the
                            // suffixed file is set up as a new store.
                            existingVersion = getInt(PERSISTS_VERSION, 0);
                        } catch (Exception exception) {
                        }
                    }
                }
            }

            //
            // Log what we have
            //
            Log2.trace("DB Persists name " + nameV + ", version " + FormatUtils.stringOf(existingVersion));

            //
            // If we have a lower version we need to migrate upward
            //
            if (existingVersion < latestVersion) {
                // A version of 1 runs upgrade(1, 2), while 0 means a new store with nothing to
                // migrate. A stored version above latestVersion skips this whole block and is left
                // as it is.
                if (existingVersion > 0) {
                    upgrade(existingVersion, latestVersion);
                } else {
                    Log2.trace("DB Persists initialized to " + FormatUtils.stringOf(latestVersion));
                }
                //
                // Store the new version and schedule a commit
                //
                putInt(PERSISTS_VERSION, latestVersion);
                // The version and any re-encrypted values sit only in the editor until this
                // delayed commit, or an earlier read, applies them.
                beginBatch();
            }

        } catch (Exception exception) {
            // Reached only for failures outside the inner try blocks, such as opening the
            // preferences file.
            Log2.error(exception);
        }
    }

    /**
     * Each pass moves one version up: the work for oldVersion runs, then the trace line's
     * ++oldVersion advances the loop. For upgrade(1, 2), one pass re-encrypts the listed keys,
     * logs "2" and stops.
     */
    public void upgrade(int oldVersion, int newVersion) {
        try {
            while (oldVersion < newVersion) {
                // Only the step from version 1 has work. A pass for any other version just logs
                // and increments.
                if (oldVersion == 1) {

                    //
                    // Re-encrypts all stored values that hold encrypted data.
                    //
                    reencryptValue(X_APPROVED_ASSOCIATED_BSSID);
                    // reencryptValue catches its own failures, so one bad value does not stop the
                    // keys after it from being converted.
                    reencryptValue(X_APPROVED_BSSID);
                    reencryptValue(X_APPROVED_PRE_SHARED_KEY);
                    reencryptValue(X_APPROVED_SCOUT_BSSID);
                    reencryptValue(X_APPROVED_SCOUT_SSID);
                    reencryptValue(X_APPROVED_SCOUT_PATTERN);
                    reencryptValue(X_APPROVED_SSID);
                    reencryptValue(X_AUTO_WIFI_SUSPENDED_SSID);
                    reencryptValue(X_CAPTIVE_BSSID);
                    reencryptValue(X_CAPTIVE_SSID);
                    reencryptValue(X_CAPTIVE_PRE_SHARED_KEY);
                    reencryptValue(X_EMAIL);
                    reencryptValue(X_MAC_ADDRESS);
                    reencryptValue(X_NAME);
                    reencryptValue(X_PASSWORD);
                    reencryptValue(X_TRANSACTIONS_BSSID);
                    reencryptValue(X_TRANSACTIONS_SSID);
                    reencryptValue(X_USERNAME);
                    // This key has no constant in the class but is converted the same way as the
                    // others.
                    reencryptValue("XVpnProvider");
                }

                //
                // Log status show
                //
                Log2.trace("DB Upgraded persists to " + FormatUtils.stringOf(++oldVersion));
            }
        } catch (Exception exception) {
            // Ends the upgrade without writing anything further. The constructor still writes
            // latestVersion afterwards.
            Log2.error(exception);
        }
    }

    //
    // Public properties
    //

    public void syncLastUpdated() {
        // Reads the static preferences directly, so a pending batch is not flushed first. If the
        // key is missing, the current time is used.
        Long prefUpdated = PersistentStore.preferences.getLong(LAST_UPDATED, Clock.currentTime());
        // equals compares the boxed Long values. == would compare object identity.
        if (lastUpdated.equals(prefUpdated) == false) {
            lastUpdated = prefUpdated;
        }
    }

    //
    // Public methods
    //

    public void release() {
    }

    /**
     * A value put through the editor shows here only once it has been applied. getPreferences
     * applies it only when a batch is pending, so a put without beginBatch followed by a read
     * returns the old value.
     */
    public String getString(String name, String defaultV) {
        return getPreferences().getString(name, defaultV);
    }

    /**
     * Like the other typed getters, this throws ClassCastException if the key holds a value of
     * another type.
     */
    public int getInt(String name, int defaultV) {
        return getPreferences().getInt(name, defaultV);
    }

    public long getLong(String name, long defaultV) {
        return getPreferences().getLong(name, defaultV);
    }

    public float getFloat(String name, float defaultV) {
        return getPreferences().getFloat(name, defaultV);
    }

    /**
     * The contains check lets a missing key return defaultV, which may be null. Reading with
     * getBoolean alone could only give true or false.
     */
    public Boolean getBoolean(String name, Boolean defaultV) {
        return getPreferences().contains(name) ? Boolean.valueOf(getPreferences().getBoolean(name, false)) : defaultV;
    }

    /**
     * The puts only change the editor. Nothing is stored until a batch is armed with beginBatch or
     * some other flush runs.
     */
    public void putString(String name, String value) {
        getEditor().putString(name, value);
    }

    public void putInt(String name, int value) {
        getEditor().putInt(name, value);
    }

    public void putLong(String name, long value) {
        getEditor().putLong(name, value);
    }

    public void putFloat(String name, float value) {
        getEditor().putFloat(name, value);
    }

    /**
     * A null value removes the key, so getBoolean then falls back to its caller's default.
     */
    public void putBoolean(String name, Boolean value) {
        // Unboxing only after the null check avoids a NullPointerException.
        if (value != null) {
            getEditor().putBoolean(name, value.booleanValue());
        } else {
            getEditor().remove(name);
        }
    }

    public void remove(String name) {
        getEditor().remove(name);
    }

    /**
     * The encrypt argument is unboxed in the check below, so it must not be null. A stored value
     * equal to defaultValue is returned without decrypting, so a key that was never set simply
     * gives back the default.
     */
    public String getDecryptedString(String name, String defaultValue, Boolean encrypt) {
        //
        // Get stored value
        //
        String value = getString(name, defaultValue);
        //
        // If not encrypted or is default value then simply return. Otherwise, decrypt.
        //
        if (encrypt != true || value.equals(defaultValue) == true) {
            //
            // Return as-is
            //
            return value;
        }
        //
        // Check cache for decoded value
        //
        String decodedString = decodeCache.get(value);
        // The cache key is the stored ciphertext, so the same value read again is not decrypted
        // twice.
        if (decodedString == null) {
            //
            // Decrypt encoded value
            //
            try {
                // If decryption throws, nothing is cached and null is returned, so the next call
                // tries again.
                decodedString = BxCrypto.decrypt(BxCrypto.getKey(), value, false);
                decodeCache.put(value, decodedString);
            } catch (Exception exception) {
                Log2.error(exception, false);
            }
        }
        //
        // Return unencoded string
        //
        return decodedString;
    }

    /**
     * encrypt must not be null, since it is unboxed. When encrypting, the cache is keyed by
     * plaintext, so a repeated plaintext is stored as the same ciphertext for the life of this
     * object. If encryption fails, null is passed on to putString.
     */
    public void putEncryptedString(String key, String value, Boolean encrypt) {
        //
        // If not encrypted then simply store. Otherwise, encrypt.
        //
        String newValue = value;
        if (encrypt == true) {
            //
            // See if we have an encoded value cached
            //
            String encryptedValue = encodeCache.get(value);
            // On a cache miss the value is encrypted once and kept. A failure caches nothing, so a
            // later call with the same plaintext tries again.
            if (encryptedValue == null) {
                try {
                    //
                    // Encrypt new value
                    //
                    encryptedValue = BxCrypto.encrypt(BxCrypto.getKey(), value, false);
                    encodeCache.put(value, encryptedValue);
                } catch (Exception exception) {
                    Log2.error(exception, false);
                }
            }
            newValue = encryptedValue;
        }
        //
        // Store updated value
        //
        putString(key, newValue);
    }

    //
    // Private methods
    //

    private void reencryptValue(String key) {
        // A missing or empty value is skipped, so keys that were never set stay absent.
        String ciphertext = getString(key, "");
        if (ciphertext.length() > 0) {
            try {
                // The value is read in the older format with decryptLegacy, then encrypted again
                // in the current format under the same key. If either step throws, the old
                // ciphertext stays and the error is logged.
                String tempDecrypted = BxCrypto.decryptLegacy(BxCrypto.getKey(), ciphertext);
                String newCipherText = BxCrypto.encrypt(BxCrypto.getKey(), tempDecrypted, false);
                // This is only put into the editor. The constructor's beginBatch makes sure it is
                // applied.
                putString(key, newCipherText);
            } catch (Exception exception) {
                Log2.error(exception, false);
            }
        }
    }

    /**
     * A read during a batch ends the batch early: the flush runs now, and the commitRunnable that
     * fires later finds deferred false and does nothing.
     */
    private SharedPreferences getPreferences() {
        //
        // Flush pending changes before reading
        //
        if (deferred == true) {
            setDeferred(false);
        }
        return preferences;
    }

    private SharedPreferences.Editor getEditor() {
        // Every put and remove goes into this single shared editor, so changes from any caller are
        // applied together at the next flush.
        return editor;
    }

    /**
     * Calling this again before the delay ends restarts the timer. For example, calls at 0 ms and
     * 300 ms give one commit at about 800 ms, unless a read flushes sooner.
     */
    public void beginBatch() {
        setDeferred(true);
    }

    private void setDeferred(Boolean defer) {
        // Both branches run on the calling thread. The commit branch is reached from reads and
        // from the background task.
        if (defer == true) {
            //
            // Schedule a delayed commit
            //
            deferred = true;
            // Removing the pending callback first keeps at most one delayed commit queued on the
            // handler.
            handler.removeCallbacks(commitRunnable);
            handler.postDelayed(commitRunnable, 500);
        } else {
            try {
                //
                // Commit now
                //
                deferred = false;
                // Every flush stamps LAST_UPDATED, even when no other value has changed.
                editor.putLong(LAST_UPDATED, Clock.currentTime());
                // apply updates the in-memory values at once and writes them to disk later.
                // Errors, including OutOfMemoryError, are swallowed by the catch below.
                editor.apply();
            } catch (OutOfMemoryError | Exception exception) {
            }
        }
    }

    /**
     * Posted on the main-thread handler, it passes the actual flush to an AsyncTask so the apply
     * runs off the main thread.
     */
    private Runnable commitRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Removes any copy of this runnable still queued, for example one posted again
                // between scheduling and this run.
                handler.removeCallbacks(commitRunnable);
                //
                // Ignore if another thread is committing right now
                //
                if (deferred == true && commitLock.tryAcquire()) {
                    // execute is given an empty Void[], so the cast in doInBackground holds.
                    new AsyncTask() {
                        @Override
                        protected Object doInBackground(Object[] params) {
                            return commitInBackground((Void[]) params);
                        }

                        // In order: the permit taken in run is released, any queued runnable is
                        // dropped, and the editor is flushed only if no read has flushed in the
                        // meantime.
                        protected Void commitInBackground(Void... params) {
                            // start and end bracket the work. end is still reached after an error,
                            // because the catch sits between them.
                            TaskTracker.start(this, "CommitSettings");
                            //
                            // Do the commit
                            //
                            try {
                                //
                                // Clear the lock
                                //
                                commitLock.release();
                                //
                                // Remove this callback
                                //
                                handler.removeCallbacks(commitRunnable);
                                //
                                // Commit pending changes if still deferred
                                //
                                if (deferred == true) {
                                    // Rechecked here because a read on another thread may have
                                    // flushed after run checked deferred.
                                    setDeferred(false);
                                }
                            } catch (Throwable throwable) {
                                Log2.error(throwable);
                            }
                            // Runs after both success and a caught error.
                            TaskTracker.end(this);
                            //
                            // Return
                            //
                            return null;
                        }
                    }.execute(new Void[0]);
                }
            } catch (Throwable throwable) {
                // Logs any error from scheduling the task and does not rethrow it, so the handler
                // keeps running.
                Log2.error(throwable, false);
            }
        }
    };

    /**
     * Reads the static preferences directly, so values still pending in the editor are not part of
     * the dump.
     */
    public void logAllEntries() {
        try {
            //
            // Get sorted list of preferences entries
            //
            Map<String, ?> map = preferences.getAll();
            // The entries are copied into a list because the map's entry set cannot be sorted in
            // place.
            List<Map.Entry<String, ?>> allEntries = new LinkedList<Map.Entry<String, ?>>(map.entrySet());
            //
            // Sort
            //
            Collections.sort(allEntries, new Comparator<Map.Entry<String, ?>>() {
                public int compare(Map.Entry<String, ?> o1, Map.Entry<String, ?> o2) {
                    // String.compareTo orders keys by character code, so upper case sorts first:
                    // "URL" comes before "UseProvidedPhoneNumber" because 'R' is below 's'.
                    return o1.getKey().compareTo(o2.getKey());
                }
            });
            //
            // Construct string with all entries
            //
            int count = 0;
            // Each entry goes on its own indented line, joined by CRLF, with no separator before
            // the first line.
            String allEntriesString = "";
            for (Map.Entry<String, ?> thisEntry : allEntries) {
                //
                // Attempt to decode encrypted value
                //
                String decryptedValue = "";
                try {
                    // Every value, whatever its type, is tried as ciphertext. A failure leaves
                    // decryptedValue empty.
                    decryptedValue = BxCrypto.decrypt(BxCrypto.getKey(), thisEntry.getValue().toString(), false);
                } catch (Exception exception) {
                }
                //
                // Add entry
                //
                allEntriesString = allEntriesString + ((allEntriesString.length() > 0) ? "\r\n" : "") +
                        "    " + thisEntry.getKey() + ": " + ((decryptedValue.length() > 0) ? Log2.formatDecrypted(decryptedValue) : thisEntry.getValue().toString());
                // The count goes into the trace header so the number of entries can be checked
                // against the lines.
                ++count;
            }
            //
            // Trace
            //
            Log2.trace("DB Persists (" + count + " entries)\r\n" + allEntriesString);
        } catch (Exception exception) {
            // Any failure while building the dump is logged, and no partial dump is traced.
            Log2.error(exception, false);
        }
    }
}
