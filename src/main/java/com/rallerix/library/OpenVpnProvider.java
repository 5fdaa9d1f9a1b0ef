package com.rallerix.library;

import android.content.Intent;

/**
 * Launches a fixed external VPN app's activities by explicit class name; true only means the
 * launch was handed off, not that the tunnel is up.
 */
@SuppressWarnings({"unused", "UnusedAssignment"})
public class OpenVpnProvider implements Vpn.VpnProvider
{
    // private data
    private BxManager app = null;

    // constructor
    public OpenVpnProvider(BxManager app)
    {
        this.app = app;
    }

    // get the name
    @Override public String getName() { return "OpenVPN"; }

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
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setPackage("net.openvpn.openvpn");
            intent.setClassName("net.openvpn.openvpn", "net.openvpn.openvpn.OpenVPNClient");
            // An empty param falls back to a fixed default profile name; a null param throws and
            // returns false.
            intent.putExtra("net.openvpn.openvpn.AUTOSTART_PROFILE_NAME",
                    (param.length() > 0?param:"vpn.service.example [default-vpn]"));
            // Required for startActivity when getContext() is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // launch the intent to the OpenVPN app
            app.getContext().startActivity(intent);

            // done
            retval = true;
        }
        catch (Exception ex)
        {
            // Also reached when the target app is not installed, since no activity can take the
            // explicit intent.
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
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setPackage("net.openvpn.openvpn");
            intent.setClassName("net.openvpn.openvpn", "net.openvpn.openvpn.OpenVPNDisconnect");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // launch the intent to the OpenVPN app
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
}
