package com.rallerix.library;

/**
 * The VPN providers: holds the four of them and picks the one named by the persisted
 * "VpnActiveProvider".
 */
public class Vpn
{
    // a way to bring a VPN up and down; param is the provider's own connection string
    public interface VpnProvider
    {
        String getName();
        Boolean connect(String param);
        Boolean disconnect(String param);
    }

    // private data
    private BxManager app = null;
    private VpnProvider[] providers = null;

    // constructor
    public Vpn(BxManager app)
    {
        this.app = app;
        this.providers = new VpnProvider[] {
                new TunnelVpnProvider(app),
                new OpenVpnProvider(app),
                new IntentVpnProvider(app),
                new FSecureProvider(app) };
    }

    // the provider whose name is persisted as the active one (null when none matches)
    public VpnProvider getProvider()
    {
        String name = app.getPersists().getString2(PersistentStore.VPN_ACTIVE_PROVIDER, "");
        for (VpnProvider provider : providers)
            if (provider.getName().equals(name))
                return provider;
        return null;
    }
}
