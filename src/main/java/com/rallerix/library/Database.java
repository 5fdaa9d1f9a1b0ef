/*
 * Owns the SQLite file and builds every table on first open. When VERSION changes it drops and
 * recreates all tables, so stored rows do not survive a version change. The table objects get this
 * instance and reach SQLite through getDb, deleteIds and deleteOlderThan. encrypt and decrypt
 * share one key that is made once and kept in the persistent store, and decode reads columns that
 * may hold either form. maintain trims the upload tables at most once an hour.
 */
package com.rallerix.library;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import java.security.SecureRandom;
import java.util.ArrayList;

/**
 * The library's SQLite file and its tables, through one SQLiteOpenHelper. Values that name a
 * network (SSIDs, BSSIDs, keys) are stored encrypted with encrypt, which is deterministic (the
 * same plaintext always gives the same ciphertext), so stored values can be matched by their
 * encrypted form. The key is made once per install and persisted encrypted as "DatabaseKey".
 */
public class Database
	{
	private static final String FILE_NAME = "bx.db";
	private static final int VERSION = 1;
	/** Rows of the upload tables older than this are dropped by maintain (7 days). */
	private static final Long RETENTION = 7L * 24 * 60 * 60 * 1000;
	/** maintain runs at most once an hour however often it is called. */
	private static final long MAINTAIN_INTERVAL = 60L * 60 * 1000;
	/**
	 * CREATES and TABLES must name the same tables; a table listed only in CREATES would not be
	 * dropped by onUpgrade.
	 */
	private static final String[] CREATES = { ActionTable.CREATE, WebMediaTable.CREATE,
		DataUsageTable.CREATE, FrequentsTable.CREATE, PreapprovalTable.CREATE, WifiScanTable.CREATE,
		CellScanTable.CREATE, SpeedTable.CREATE, ConnectionTable.CREATE_VISITED,
		ConnectionTable.CREATE_TRANSACTIONS };
	private static final String[] TABLES = { ActionTable.TABLE, WebMediaTable.TABLE,
		DataUsageTable.TABLE, FrequentsTable.TABLE, PreapprovalTable.TABLE, WifiScanTable.TABLE,
		CellScanTable.TABLE, SpeedTable.TABLE, ConnectionTable.TABLE_VISITED,
		ConnectionTable.TABLE_TRANSACTIONS };

	private final BxManager _manager;
	private final SQLiteOpenHelper _helper;
	private String _key = null;
	private long _lastMaintain = 0;

	private final ActionTable _actionTable;
	private final WebMediaTable _webMediaTable;
	private final DataUsageTable _dataUsageTable;
	private final FrequentsTable _frequentsTable;
	private final PreapprovalTable _preapprovalTable;
	private final WifiScanTable _wifiScans;
	private final CellScanTable _cellScans;
	private final SpeedTable _speeds;
	private final ConnectionTable _connections;

	public Database(BxManager manager)
		{
		_manager = manager;
		// SQLiteOpenHelper runs onCreate or onUpgrade on the first getWritableDatabase call, not
		// here, so the constructor touches no file.
		_helper = new SQLiteOpenHelper(BxManager.getContext(), FILE_NAME, null, VERSION)
			{
			@Override
			public void onCreate(SQLiteDatabase db)
				{
				for (String create : CREATES)
					db.execSQL(create);
				}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
				{
				for (String table : TABLES)
					db.execSQL("DROP TABLE IF EXISTS " + table);
				// The upgrade rebuilds every table empty instead of migrating its rows.
				onCreate(db);
				}
			};
		_actionTable = new ActionTable(this);
		_webMediaTable = new WebMediaTable(this);
		_dataUsageTable = new DataUsageTable(this);
		_frequentsTable = new FrequentsTable(this);
		_preapprovalTable = new PreapprovalTable(this);
		_wifiScans = new WifiScanTable(this);
		_cellScans = new CellScanTable(this);
		_speeds = new SpeedTable(this);
		_connections = new ConnectionTable(this);
		}

	/** The open database; the helper opens (or reopens after close) it on demand. */
	synchronized SQLiteDatabase getDb()
		{
		return(_helper.getWritableDatabase());
		}

	/** Deletes the rows of table whose id is one of ids; returns how many went. */
	int deleteIds(String table, ArrayList<Long> ids)
		{
		// No ids means nothing to delete, and no statement is run.
		if (ids.isEmpty())
			return(0);
		StringBuilder marks = new StringBuilder();
		String[] args = new String[ids.size()];
		for (int i = 0; i < ids.size(); i++)
			{
			// One placeholder per id, e.g. three ids give "id IN (?,?,?)" with the ids bound as
			// strings.
			marks.append(i == 0 ? "?" : ",?");
			args[i] = String.valueOf(ids.get(i));
			}
		return(getDb().delete(table, "id IN (" + marks + ")", args));
		}

	/** Deletes the rows of table whose time column is more than age ms in the past. */
	int deleteOlderThan(String table, String column, Long age)
		{
		// The cutoff is now minus age; e.g. now 1000000 and age 600000 delete rows below 400000,
		// and a row exactly at the cutoff stays.
		return(getDb().delete(table, column + " < ?", new String[] { String.valueOf(Clock.currentTime() - age) }));
		}

	public ActionTable getActionTable()
		{
		return(_actionTable);
		}

	public WebMediaTable getWebMediaTable()
		{
		return(_webMediaTable);
		}

	public DataUsageTable getDataUsageTable()
		{
		return(_dataUsageTable);
		}

	public FrequentsTable getFrequentsTable()
		{
		return(_frequentsTable);
		}

	public PreapprovalTable getPreapprovalTable()
		{
		return(_preapprovalTable);
		}

	public WifiScanTable getWifiScanTable()
		{
		return(_wifiScans);
		}

	public CellScanTable getCellScanTable()
		{
		return(_cellScans);
		}

	public SpeedTable getSpeedTable()
		{
		return(_speeds);
		}

	public ConnectionTable getConnectionTable()
		{
		return(_connections);
		}

	/** The database key, made on first use and persisted encrypted. */
	private synchronized String getKey()
		{
		// Read once and then cached; the lock keeps two threads from each making a different key
		// in this instance.
		if (_key == null)
			{
			String key = _manager.getPersists().getDecryptedString(PersistentStore.DATABASE_KEY, "", true);
			// A missing or empty stored key is replaced by 32 random bytes in Base64 without line
			// breaks, which are stored encrypted before first use.
			if (key == null || key.length() == 0)
				{
				byte[] random = new byte[32];
				new SecureRandom().nextBytes(random);
				key = Base64.encodeToString(random, Base64.NO_WRAP);
				_manager.getPersists().putEncryptedString(PersistentStore.DATABASE_KEY, key, true);
				_manager.getPersists().beginBatch();
				}
			_key = key;
			}
		return(_key);
		}

	/** The fixed IV that makes encrypt deterministic, derived from the key. */
	private String getIv()
		{
		return("iv:" + getKey());
		}

	/**
	 * Deterministic encryption of a stored value: equal plaintexts give equal ciphertexts. An
	 * empty value stays empty.
	 */
	public String encrypt(String value)
		{
		// Null and empty both give "", and decrypt maps "" back to "", so empty values never touch
		// the key.
		if (value == null || value.length() == 0)
			return("");
		try
			{
			return(BxCrypto.encrypt(getKey(), getIv(), value, false));
			}
		catch (Exception ex)
			{
			// A failure is logged and yields "", the same result as an empty value.
			Log2.error(ex, false);
			return("");
			}
		}

	/** The plaintext of a value made by encrypt; empty when it is not one. */
	public String decrypt(String value)
		{
		if (value == null || value.length() == 0)
			return("");
		try
			{
			return(BxCrypto.decrypt(getKey(), getIv(), value, false));
			}
		catch (Exception ex)
			{
			// Any failure gives "" without logging; decode relies on this to keep values that were
			// not stored encrypted.
			return("");
			}
		}

	/**
	 * A stored value as it is sent: the plaintext when the value was stored encrypted, otherwise
	 * the value itself.
	 */
	public String decode(String value)
		{
		if (value == null)
			return("");
		String plain = decrypt(value);
		// A value whose decryption gives "" is returned exactly as stored.
		return(plain.length() > 0 ? plain : value);
		}

	/**
	 * Drops rows of the upload tables (scans, speeds, data usage) that are older than the
	 * retention, so tables cannot grow without bound while uploads fail. Runs at most once per
	 * MAINTAIN_INTERVAL.
	 */
	public void maintain()
		{
		long now = Clock.currentTime();
		// With _lastMaintain at 0 the first call always runs; a call 30 minutes after a run
		// returns at once.
		if (_lastMaintain > now - MAINTAIN_INTERVAL)
			return;
		// Set before the work, so a run that fails also waits a full interval before the next try.
		_lastMaintain = now;
		try
			{
			// Only these four tables are trimmed; the other tables keep their rows.
			int dropped = _wifiScans.removeOlderThan(RETENTION) + _cellScans.removeOlderThan(RETENTION)
				+ _speeds.removeOlderThan(RETENTION) + _dataUsageTable.removeOlderThan(RETENTION);
			if (dropped > 0)
				Log2.debug("DB Dropped " + dropped + " rows older than " + FormatUtils.timeSpan(RETENTION));
			}
		catch (Throwable ex)
			{
			Log2.error(ex, false);
			}
		}

	public synchronized void close()
		{
		_helper.close();
		}
	}
