package com.rallerix.library;

/**
 * Placeholder provider: connect and disconnect never act and always return false, so every request
 * reports failure.
 */
@SuppressWarnings({"unused", "UnusedAssignment"})
public class FSecureProvider implements Vpn.VpnProvider
{
    // private data
    private BxManager app = null;

    // constructor
    public FSecureProvider(BxManager app)
    {
        this.app = app;
    }

    // get the name
    @Override public String getName() { return "FSecure"; }

    // connect VPN (not supported)
    @Override
    public Boolean connect(String param)
    {
        return false;
    }

    // disconnect VPN (not supported)
    @Override
    public Boolean disconnect(String param)
    {
        return false;
    }
}
