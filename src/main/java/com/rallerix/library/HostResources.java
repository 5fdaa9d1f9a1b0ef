/*
 * Reads the host app's string, integer and drawable resources by name, falling back to a default
 * when the host defines none. Every lookup resolves the name in the package of the library's
 * context, so the resources must be declared by the app that owns that context.
 */
package com.rallerix.library;

import android.content.Context;
import android.content.res.Resources;

/**
 * The host app's resources, looked up by name (Resources.getIdentifier in the host's package).
 */
public class HostResources
	{
	private final BxManager _manager;

	public HostResources(BxManager manager)
		{
		_manager = manager;
		}

	/** The string resource with this name, or defaultValue when the host has none. */
	public String getString(String name, String defaultValue)
		{
		int id = identifier(name, "string");
		// getIdentifier returns 0 when no resource of this name and type exists; for example,
		// getString("missing", "x") returns "x".
		if (id == 0)
			return(defaultValue);
		return(BxManager.getContext().getResources().getString(id));
		}

	/** The integer resource with this name, 0 when the host has none. */
	public Integer getInteger(String name)
		{
		int id = identifier(name, "integer");
		if (id == 0)
			return(0);
		return(BxManager.getContext().getResources().getInteger(id));
		}

	/** The id of the drawable with this name, 0 when the host has none. */
	public Integer getDrawableId(String name)
		{
		// The 0 from getIdentifier is passed through, so callers must check for 0 before using the
		// id.
		return(identifier(name, "drawable"));
		}

	private int identifier(String name, String type)
		{
		Context context = BxManager.getContext();
		Resources resources = context.getResources();
		// The name is looked up in the context's own package, so only resources declared by the
		// app owning that context are found.
		return(resources.getIdentifier(name, type, context.getPackageName()));
		}
	}
