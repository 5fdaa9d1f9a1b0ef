/*
 * Caches the host app's package name and version name in a singleton built on first use from the
 * library's context, and looks up the display labels of other installed packages on demand.
 */
package com.rallerix.library;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * The host application's package name and version, read once from the package manager.
 */
public class AppInfo
	{
	/**
	 * Built by the first getAppInfo call, which needs BxManager.getContext to return a context by
	 * then.
	 */
	private static AppInfo _info = null;

	private final String _packageName;
	private final String _version;

	private AppInfo(Context context)
		{
		_packageName = context.getPackageName();
		String version = "";
		try
			{
			version = context.getPackageManager().getPackageInfo(_packageName, 0).versionName;
			}
		catch (Throwable ex)
			{
			Log2.error(ex, false);
			}
		// versionName can be null, and a failed lookup leaves the empty default, so _version is
		// never null.
		_version = (version != null ? version : "");
		}

	/** The host's data, read on first use. */
	public static synchronized AppInfo getAppInfo()
		{
		// The method is synchronized, so concurrent first callers build only one instance.
		if (_info == null)
			_info = new AppInfo(BxManager.getContext());
		return(_info);
		}

	public static String getPackageName()
		{
		return(getAppInfo()._packageName);
		}

	/** The version name. */
	public static String getVersion()
		{
		return(getAppInfo()._version);
		}

	/** The label of an installed application, or the package name when it has none. */
	public static String getAppName(String packageName)
		{
		try
			{
			PackageManager packageManager = BxManager.getContext().getPackageManager();
			ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
			CharSequence label = packageManager.getApplicationLabel(info);
			if (label != null)
				return(label.toString());
			}
		catch (Throwable ex)
			{
			Log2.error(ex, false);
			}
		// Falls back to the package name both when the package is not installed (the lookup
		// throws) and when the label is null.
		return(packageName);
		}
	}
