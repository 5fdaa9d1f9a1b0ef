/*
 * Launches a VPN app's activities from one pipe-separated parameter string shared by connect and
 * disconnect: the first field names the connect action, the second the disconnect action, and each
 * later field is a "key:value" extra. Each method first asks the package manager whether an
 * activity resolves the intent and returns false if none does. Any exception is logged and also
 * yields false.
 */
package com.rallerix.library;

import android.content.Intent;
import android.content.pm.PackageManager;

@SuppressWarnings({"unused", "UnusedAssignment"})
public class IntentVpnProvider implements Vpn.VpnProvider
{
    // private data
    private BxManager app = null;

    // constructor
    public IntentVpnProvider(BxManager app)
    {
        this.app = app;
    }

    // get the name
    @Override public String getName() { return "Intent"; }

    // connect VPN
    @Override
    public Boolean connect(String param)
    {
        // set up
        Boolean retval;

        // connect VPNet
        try
        {
            // set up the intent
            String[] parts = param.split("\\|");
            // For "a.START|a.STOP|profile:home" this is a.START; parts[1] is ignored here.
            Intent intent = new Intent(parts[0].trim());

            // make sure there is an intent registered for this activity
            if (!app.getContext().getPackageManager()
                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty())
            {
                // Extras start at index 2 because the first two fields are actions.
                for (Integer ix = 2; parts.length > ix; ix++)
                {
                    int at = parts[ix].indexOf(":");
                    intent.putExtra(parts[ix].substring(0, at).trim(), parts[ix].substring(at + 1).trim());
                }
                // Android requires this flag to start an activity from a context that is not an
                // Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                app.getContext().startActivity(intent);
                retval = true;
            }
            else
            {
                Log2.info("VPN start intent not registered");
                retval = false;
            }
        }
        catch (Exception ex)
        {
            Log2.error(ex);
            retval = false;
        }

        // return the result
        return retval;
    }

    // disconnect VPN
    @Override
    public Boolean disconnect(String param)
    {
        // set up
        Boolean retval;

        // disconnect VPNet
        try
        {
            // set up the intent
            String[] parts = param.split("\\|");
            // A string with only one field throws here, so disconnect returns false.
            Intent intent = new Intent(parts[1].trim());

            // make sure there is an intent registered for this activity
            if (!app.getContext().getPackageManager()
                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty())
            {
                // The stop intent gets the same extras as connect.
                for (Integer ix = 2; parts.length > ix; ix++)
                {
                    int at = parts[ix].indexOf(":");
                    intent.putExtra(parts[ix].substring(0, at).trim(), parts[ix].substring(at + 1).trim());
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                app.getContext().startActivity(intent);
                retval = true;
            }
            else
            {
                Log2.info("VPN stop intent not registered");
                retval = false;
            }
        }
        catch (Exception ex)
        {
            Log2.error(ex);
            retval = false;
        }

        // return the result
        return retval;
    }
}
