/*
 * A single interface that VPN providers implement: a name, plus connect and disconnect, which take
 * the provider's connection string and return a Boolean result.
 */
package com.rallerix.library;

/**
 * The VPN providers' interface: Tunnel, OpenVPN, Intent and FSecure implement it.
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
}
