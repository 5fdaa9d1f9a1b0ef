/*
 * Drives the library's VPN providers under Robolectric. The tunnel tests start a TunnelPeer with a
 * TLS context built from a key pair that keytool makes once per class, and the JDK trust store
 * properties point at the same file. They then run TunnelVpnProvider.connect,
 * VpnPermissionActivity and TunnelVpnService by hand from the intents Robolectric records.
 * ShadowTunnelBuilder records every builder call in order for the assertions, and
 * ShadowTunnelService lets the tunnel's datagram socket be protected. Other tests check the
 * activity intents of the OpenVpn and Intent providers, and SslChannel's handshake, write and read
 * over a DatagramChannel, by polling the log or the recorded calls.
 */
package com.rallerix.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.rallerix.server.TunnelPeer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The VPN providers; the Tunnel provider runs through VpnPermissionActivity and TunnelVpnService
 * to a local TLS peer (up to establishing the interface, which Robolectric's VpnService cannot do);
 * SslChannel's write and read.
 * The peer's certificate is made by keytool at test time and trusted through the JDK's trust
 * store settings; the JDK's TLS serves (Conscrypt off).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = {VpnTest.ShadowTunnelService.class, VpnTest.ShadowTunnelBuilder.class})
public class VpnTest {

    /** Robolectric protects a Socket but not a DatagramSocket (the platform's call is Android's). */
    @Implements(VpnService.class)
    public static class ShadowTunnelService extends ShadowVpnService {
        /**
         * Always reports success, so the tunnel carries on past protecting its datagram socket.
         */
        @Implementation
        protected boolean protect(DatagramSocket socket) {
            return true;
        }
    }

    /**
     * The interface the tunnel builds, recorded: the platform's Builder needs Android's
     * InetAddress, and establishing an interface is the platform's (null here).
     */
    @Implements(VpnService.Builder.class)
    public static class ShadowTunnelBuilder {
        /**
         * Static and thread-safe: the calls arrive from the service's thread while the test thread
         * polls the list; connectTunnel clears it before each run.
         */
        static final List<String> sBuilt = new CopyOnWriteArrayList<>();
        /**
         * The builder being shadowed; returning it from every setter keeps the chained calls
         * working.
         */
        @RealObject VpnService.Builder mBuilder;

        /**
         * Records one line per call, as "kind value" or "kind address/prefix", the exact text the
         * tests compare against.
         */
        private VpnService.Builder add(String what) {
            sBuilt.add(what);
            return mBuilder;
        }

        @Implementation protected VpnService.Builder setMtu(int mtu) { return add("mtu " + mtu); }
        @Implementation protected VpnService.Builder addAddress(String a, int n) { return add("address " + a + "/" + n); }
        @Implementation protected VpnService.Builder addRoute(String a, int n) { return add("route " + a + "/" + n); }
        @Implementation protected VpnService.Builder addDnsServer(String a) { return add("dns " + a); }
        @Implementation protected VpnService.Builder addSearchDomain(String d) { return add("domain " + d); }
        @Implementation protected VpnService.Builder setSession(String s) { return add("session " + s); }

        @Implementation
        protected ParcelFileDescriptor establish() {
            // Recorded before returning null, so the tests can wait for "establish" as the sign
            // that the tunnel applied all its parameters.
            add("establish");
            return null;
        }
    }

    private static final String PARAMS = "m,1400 a,10.0.0.2,32 r,0.0.0.0,0 d,10.0.0.1";
    // Server-side TLS context shared by every TunnelPeer in the class, built once in
    // makeCertificate.
    private static SSLContext sPeerTls;

    private Application mApp;
    private TunnelPeer mPeer;

    @BeforeClass
    public static void makeCertificate() throws Exception {
        // createTempFile reserves a unique name, and the empty file is then removed so keytool
        // writes a new keystore at that path.
        File store = File.createTempFile("vpn-peer", ".p12");
        store.delete();
        store.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "peer", "-keyalg", "EC", "-dname", "CN=localhost",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "secret", "-keypass", "secret").redirectErrorStream(true).start();
        // All output is read before waitFor so keytool cannot block on a full pipe; stderr is
        // merged in so that one read drains both.
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(store), "secret".toCharArray());
        // The key pair keytool made becomes the peer's key material; trust managers are passed as
        // null, so the defaults apply on the peer's side.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret".toCharArray());
        // the JDK's own: Conscrypt, installed by an earlier class, is only removed at each test's setup
        sPeerTls = SSLContext.getInstance("TLS", "SunJSSE");
        sPeerTls.init(kmf.getKeyManagers(), null, null);
        // the library's SslChannel uses the default trust managers: they trust the peer's certificate
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        // Type and password must match the PKCS12 file keytool wrote.
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
    }

    @AfterClass
    public static void forgetCertificate() {
        // These properties are JVM-wide, so later classes go back to the default trust store.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStoreType");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    @Before
    public void startLibrary() {
        SdkTestSupport.startLibrary("vpn-token");
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp).clearStartedServices();  // the library's own service
        // Cleared so the first getNextStartedActivity in a test returns an activity that the test
        // itself started.
        shadowOf(mApp).clearNextStartedActivities();
    }

    @After
    public void stopLibrary() throws Exception {
        SdkTestSupport.stopLibrary();
        // Null when a test made no peer; the test with two peers stops its first one itself,
        // because only the latest one is kept here.
        if (mPeer != null) {
            mPeer.stop();
        }
    }

    // Substring match over lines logged under the tag Bx, since the tunnel's messages carry the
    // parameter or host they refer to.
    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("Bx").stream().anyMatch(l -> l.msg.contains(text));
    }

    // Polls up to 100 times at 100 ms, about ten seconds, then asserts once more, so a condition
    // that never becomes true fails the test.
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    // the provider's connect up to TunnelVpnService's thread, with the permission already given
    private void connectTunnel(String address, BooleanSupplier done) throws Exception {
        ShadowTunnelBuilder.sBuilt.clear();
        // A null prepare result means the VPN permission is already given, so
        // VpnPermissionActivity starts the service without asking.
        ShadowVpnService.setPrepareResult(null);
        // connect only starts VpnPermissionActivity. Robolectric runs nothing by itself, so the
        // activity and then the service are built from the intents each step recorded.
        assertTrue(new TunnelVpnProvider(BxManager.getInstance()).connect(address));
        Robolectric.buildActivity(VpnPermissionActivity.class,
                shadowOf(mApp).getNextStartedActivity()).create();
        Intent service = shadowOf(mApp).getNextStartedService();
        // Flags 0 and start id 1. The tunnel then works on the service's own thread, so the test
        // waits for the done condition.
        Robolectric.buildService(TunnelVpnService.class, service).create().startCommand(0, 1);
        await(done);
    }

    @Test
    public void tunnelConnectsToThePeerAndBuildsItsInterfaceThenDisconnects() throws Exception {
        // the secret comes with the address (the default one: tunnelStopsAtABadParameterOrAddress)
        mPeer = new TunnelPeer(sPeerTls, "tunnelsecret", PARAMS + " s,tunnel.test");
        // Host, port and secret in one space-separated string, the secret being the one the peer
        // was given; the wait ends once the builder reaches establish.
        connectTunnel("127.0.0.1 " + mPeer.getPort() + " tunnelsecret",
                () -> ShadowTunnelBuilder.sBuilt.contains("establish"));
        // The peer must have finished its TLS handshake, and the library must have logged its side
        // of the connection.
        assertTrue(mPeer.secured);
        assertTrue(logged("VPN SSL connected"));
        // The session is named after the app_name resource, or "VPN Service" when that resource is
        // absent.
        String name = BxManager.getInstance().getResources().getString("app_name", "VPN Service");
        // Order matters: the parameters are applied in the order the peer sent them, the session
        // comes last, and establish follows everything.
        assertEquals(Arrays.asList("mtu 1400", "address 10.0.0.2/32", "route 0.0.0.0/0",
                "dns 10.0.0.1", "domain tunnel.test", "session " + name, "establish"),
                ShadowTunnelBuilder.sBuilt);
        // Since establish returned null, the service does not report a running tunnel.
        assertFalse(TunnelVpnService.isTunnelRunning());

        // disconnect stops TunnelVpnService through the context, and Robolectric records it as the
        // next stopped service.
        assertTrue(new TunnelVpnProvider(BxManager.getInstance()).disconnect(""));
        assertEquals(TunnelVpnService.class.getName(),
                shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void tunnelStopsAtABadParameterOrAddress() throws Exception {
        // The address entry's prefix x is not a number. m,1400 before it is already applied, and
        // the tunnel stops at the bad entry, so the recorded calls end at mtu 1400.
        mPeer = new TunnelPeer(sPeerTls, "sharedsecret", "m,1400 a,10.0.0.2,x");
        connectTunnel("127.0.0.1 " + mPeer.getPort(), () -> logged("Bad VPN parameter: a,10.0.0.2,x"));
        assertEquals(Arrays.asList("mtu 1400"), ShadowTunnelBuilder.sBuilt);

        Vpn.VpnProvider tunnel = new TunnelVpnProvider(BxManager.getInstance());
        // connect itself refuses a port that is not a number. A host such as [bad is accepted, and
        // only the started service rejects it.
        assertFalse(tunnel.connect("127.0.0.1 port"));
        assertTrue(tunnel.connect("[bad"));
        // The service is started with no intent and still logs the bad host from the connect call
        // above.
        Robolectric.buildService(TunnelVpnService.class).create().startCommand(0, 1);
        assertTrue(logged("Invalid VPN host"));
    }

    @Test
    public void tunnelReportsAFailedTlsHandshakeWithAPeerThatSpeaksNoTls() throws Exception {
        // A plain UDP socket on a free loopback port acts as a peer that speaks no TLS.
        DatagramSocket plain = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // Sent back for every datagram, the client's first handshake flight included.
        byte[] reply = ("\0" + PARAMS).getBytes(StandardCharsets.UTF_8);
        new Thread(() -> {  // answers every datagram with its parameters in the clear
            try {
                // Loops until close() at the end of the test makes receive throw.
                while (true) {
                    DatagramPacket in = new DatagramPacket(new byte[4096], 4096);
                    plain.receive(in);
                    plain.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed: the test ended
            }
        }).start();
        connectTunnel("127.0.0.1 " + plain.getLocalPort(), () -> logged("VPN SSL not connected"));
        Thread.sleep(500);  // a tunnel that went on would have built its interface by now
        plain.close();
        // the tunnel stops: no parameter request in the clear, no interface
        assertFalse(logged("Handshake VPN tunnel"));
        assertTrue(ShadowTunnelBuilder.sBuilt.isEmpty());
    }

    @Test
    public void permissionActivityAsksTheUserThenStartsTheTunnelOnlyIfAllowed() {
        // The consent result is tried both ways, allowed and cancelled, through the same checks.
        for (int result : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            Intent ask = new Intent("vpn.consent");
            // A non-null prepare result means consent is still needed, so the activity must start
            // exactly this intent for a result.
            ShadowVpnService.setPrepareResult(ask);
            Activity activity = Robolectric.buildActivity(VpnPermissionActivity.class).create().get();
            ShadowActivity shadow = shadowOf(activity);
            assertEquals(ask, shadow.getNextStartedActivityForResult().intent);
            // Fed back as the consent screen's answer: only RESULT_OK starts TunnelVpnService, and
            // the activity finishes itself either way.
            shadow.receiveResult(ask, result, null);
            Intent started = shadowOf(mApp).getNextStartedService();
            assertEquals(result == Activity.RESULT_OK, started != null);
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void openVpnLaunchesItsProfileAndDisconnect() {
        Vpn.VpnProvider openVpn = new OpenVpnProvider(BxManager.getInstance());
        // A profile name is passed to the external client's main activity as its autostart extra.
        assertTrue(openVpn.connect("work"));
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals("net.openvpn.openvpn.OpenVPNClient", started.getComponent().getClassName());
        assertEquals("work", started.getStringExtra("net.openvpn.openvpn.AUTOSTART_PROFILE_NAME"));
        // An empty profile name is not refused; a default profile name goes in the extra instead.
        assertTrue(openVpn.connect(""));
        assertEquals("vpn.service.example [default-vpn]", shadowOf(mApp).getNextStartedActivity()
                .getStringExtra("net.openvpn.openvpn.AUTOSTART_PROFILE_NAME"));
        assertTrue(openVpn.disconnect(""));
        assertEquals("net.openvpn.openvpn.OpenVPNDisconnect",
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());

        // the OpenVPN app is not installed
        shadowOf(mApp).checkActivities(true);
        assertFalse(openVpn.connect("work"));
    }

    @Test
    public void intentProviderSendsItsActionsWithExtrasWhenSomeoneTakesThem() {
        // Both actions get a resolving activity, so the provider's check that something takes the
        // intent passes.
        for (String action : new String[] {"a.START", "a.STOP"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "vpn.app";
            info.activityInfo.name = action;
            shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
        }
        Vpn.VpnProvider intents = new IntentVpnProvider(BxManager.getInstance());
        // The argument splits on "|" into the start action, the stop action and name:value extras.
        // A value keeps everything after the first colon, so the URL's own colons survive.
        assertTrue(intents.connect("a.START|a.STOP|mode:full|url:http://vpn.test:1"));
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals("a.START", started.getAction());
        assertEquals("full", started.getStringExtra("mode"));
        assertEquals("http://vpn.test:1", started.getStringExtra("url"));
        assertTrue(intents.disconnect("a.START|a.STOP"));
        assertEquals("a.STOP", shadowOf(mApp).getNextStartedActivity().getAction());

        assertFalse(intents.connect("a.OTHER|a.STOP"));     // nobody takes it
        assertFalse(intents.connect("a.START|a.STOP|mode"));  // extra without a colon
        assertFalse(intents.disconnect("a.START"));          // no disconnect action
        // None of the refused calls started an activity.
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void fSecureRefuses() {
        Vpn.VpnProvider fSecure = new FSecureProvider(BxManager.getInstance());
        // FSecureProvider refuses both calls, whatever the argument.
        assertFalse(fSecure.connect("x"));
        assertFalse(fSecure.disconnect("x"));
    }

    @Test
    public void sslChannelWritesAndReadsThroughTls() throws Exception {
        // The peer echoes application data, so each write comes back as the next read.
        mPeer = new TunnelPeer(sPeerTls, "sharedsecret", PARAMS);
        DatagramChannel udp = DatagramChannel.open();
        SslChannel ssl = secured(udp);

        ssl.write(ByteBuffer.wrap("hello tunnel".getBytes(StandardCharsets.UTF_8)));
        assertEquals("hello tunnel", readText(ssl));
        mPeer.split = true;  // a record split across two reads
        ssl.write(ByteBuffer.wrap("split record".getBytes(StandardCharsets.UTF_8)));
        assertEquals("split record", readText(ssl));

        // a thread that made no channel has no buffers
        AtomicInteger other = new AtomicInteger();
        // A read on a thread that did not make the channel returns -1; an exception would show as
        // -2 instead.
        Thread thread = new Thread(() -> {
            try {
                other.set(ssl.read(ByteBuffer.allocate(100)));
            } catch (Exception e) {
                other.set(-2);
            }
        });
        thread.start();
        // The join has a timeout so that a blocking read cannot hang the test; other would then
        // stay 0 and the assertion would fail.
        thread.join(5000);
        assertEquals(-1, other.get());
        ssl.close();
        udp.close();
    }

    @Test
    public void sslChannelUnwrapsRecordsPackedInOneRead() throws Exception {
        mPeer = new TunnelPeer(sPeerTls, "sharedsecret", PARAMS);
        mPeer.pack = true;  // a flight's records in one datagram, as Conscrypt sends them
        DatagramChannel udp = DatagramChannel.open();
        SslChannel ssl = secured(udp);
        ssl.write(ByteBuffer.wrap("packed records".getBytes(StandardCharsets.UTF_8)));
        assertEquals("packed records", readText(ssl));
        ssl.close();
        udp.close();
    }

    @Test
    public void sslChannelsOnOneThreadKeepTheirOwnPlaintext() throws Exception {
        // firstPeer keeps the first peer for stop() at the end, because mPeer is overwritten and
        // @After stops only the latest peer.
        TunnelPeer firstPeer = mPeer = new TunnelPeer(sPeerTls, "sharedsecret", PARAMS);
        DatagramChannel firstUdp = DatagramChannel.open();
        SslChannel first = secured(firstUdp);
        first.write(ByteBuffer.wrap("0123456789abcdef".getBytes(StandardCharsets.UTF_8)));
        // An 8-byte buffer takes half of the 16-byte record, and the other half must stay with
        // this channel.
        assertEquals("01234567", readText(first, ByteBuffer.allocate(8)));  // the rest waits

        mPeer = new TunnelPeer(sPeerTls, "sharedsecret", PARAMS);
        DatagramChannel udp = DatagramChannel.open();
        SslChannel second = secured(udp);
        second.write(ByteBuffer.wrap("other".getBytes(StandardCharsets.UTF_8)));
        assertEquals("other", readText(second));
        // After a second channel on the same thread has read, the first still gives its own
        // remaining 8 bytes, so leftover plaintext is kept per channel, not per thread.
        assertEquals("89abcdef", readText(first, ByteBuffer.allocate(8)));
        first.close();
        second.close();
        firstUdp.close();
        udp.close();
        firstPeer.stop();
    }

    // an SslChannel over udp to the peer, after its handshake
    private SslChannel secured(DatagramChannel udp) throws Exception {
        // Connected, so the channel exchanges datagrams only with this peer's port.
        udp.connect(new InetSocketAddress("127.0.0.1", mPeer.getPort()));
        SslChannel ssl = new SslChannel("TLS", "", 0, udp);
        // Closing the channel makes a blocked handshake fail instead of hanging; interrupt() after
        // a finished handshake wakes the sleep, so the channel is left open.
        Thread watchdog = new Thread(() -> {  // a stuck handshake fails: its channel is closed
            try {
                Thread.sleep(10000);
                udp.close();
            } catch (Exception e) {
                // the handshake ended in time
            }
        });
        watchdog.start();
        assertTrue(ssl.handshake());
        watchdog.interrupt();
        // The handshake runs blocking, but later reads are non-blocking and may return nothing
        // yet, which is why readText polls.
        udp.configureBlocking(false);
        return ssl;
    }

    private static String readText(SslChannel ssl) throws Exception {
        return readText(ssl, ssl.newAppBuffer());
    }

    private static String readText(SslChannel ssl, ByteBuffer in) throws Exception {
        // Polls up to 100 times at 50 ms, about five seconds. A result of 0 or less means no data
        // yet; text is taken from the start of the buffer's array for size bytes. On timeout it
        // returns an empty string, so the caller's assertEquals shows the mismatch.
        for (int i = 0; i < 100; i++) {
            int size = ssl.read(in);
            if (size > 0) {
                return new String(in.array(), 0, size, StandardCharsets.UTF_8);
            }
            Thread.sleep(50);
        }
        return "";
    }
}
