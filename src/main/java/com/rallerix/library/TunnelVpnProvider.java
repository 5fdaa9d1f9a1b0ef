package com.rallerix.library;

import android.content.Context;
import android.content.Intent;

/**
 * Starts the in-app VPN through a permission activity rather than the service directly; connect
 * returns true once that activity is requested.
 */
@SuppressWarnings({"unused", "UnusedAssignment"})
public class TunnelVpnProvider implements Vpn.VpnProvider
{
    // private data
    private BxManager app = null;

    // constructor
    public TunnelVpnProvider(BxManager app)
    {
        this.app = app;
    }

    // get the name
    @Override public String getName() { return "Tunnel"; }

    // connect VPN
    @Override
    public Boolean connect(String param)
    {
        // set up
        Boolean retval;

        // connect VPNet
        try
        {
            // get VPN name
            String tunnelName = app.getResources().getString("bx_vpn_name", "");
            // The name falls back through three resource strings and then a fixed literal, so it
            // is never empty.
            if (tunnelName.length() == 0)
                tunnelName = app.getResources().getString("bx_app_name", "");
            if (tunnelName.length() == 0)
                tunnelName = app.getResources().getString("app_name", "");
            if (tunnelName.length() == 0)
                tunnelName = "VPN Service";
            // Name and server address are stored on TunnelVpnService before the permission
            // activity is launched.
            TunnelVpnService.setTunnelName(tunnelName);

            // assign VPN connection string
            TunnelVpnService.parseServerAddress(param);

            // prepare to start the VPN service
            Context context = app.getContext();
            Intent intent = new Intent(context, VpnPermissionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            app.getContext().startActivity(intent);

            // done
            retval = true;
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
            // shut down VPN service
            Log2.info("Attempt to stop VPN service");
            Context context = app.getContext();
            Intent intent = new Intent(app.getContext(), TunnelVpnService.class);
            // Returns true even when no service was running; the stopService result is not
            // checked.
            context.stopService(intent);

            // all done
            retval = true;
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
