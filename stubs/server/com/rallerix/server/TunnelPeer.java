package com.rallerix.server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;

/**
 * Stands in for the VPN server at the far end of the library's tunnel (TunnelVpnService,
 * SslChannel), for tests: a UDP peer on 127.0.0.1 (free port) that
 * - runs the server side of TLS over datagrams, one datagram per record it sends;
 * - answers the tunnel's parameter request, sent inside TLS as a 0 byte and the shared secret,
 *   with a 0 byte and its interface parameters, encrypted, when the secret matches (silence
 *   otherwise);
 * - sends the other TLS application data it receives back to the sender, encrypted. With split set,
 *   each record goes out in two datagrams, as a record split across reads arrives; with pack set,
 *   the records of one flight go out in one datagram, as Conscrypt sends them.
 */
public class TunnelPeer implements Runnable {

    public volatile boolean split = false;
    public volatile boolean pack = false;
    /** True once the TLS handshake with the client finished. */
    public volatile boolean secured = false;

    private final DatagramChannel mChannel;
    private final SSLEngine mEngine;
    private final byte[] mSecret;
    private final String mParams;
    private final ByteBuffer mPacked = ByteBuffer.allocate(65535);

    public TunnelPeer(SSLContext tls, String secret, String params) throws IOException {
        mChannel = DatagramChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
        mEngine = tls.createSSLEngine();
        mEngine.setUseClientMode(false);
        mSecret = secret.getBytes(StandardCharsets.UTF_8);
        mParams = params;
        Thread thread = new Thread(this, "TunnelPeer");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return mChannel.socket().getLocalPort();
    }

    public void stop() throws IOException {
        mChannel.close();
    }

    @Override
    public void run() {
        ByteBuffer in = ByteBuffer.allocate(65535);
        ByteBuffer app = ByteBuffer.allocate(65535);
        try {
            while (true) {
                in.clear();
                SocketAddress from = mChannel.receive(in);
                in.flip();
                while (in.hasRemaining()) {
                    app.clear();
                    SSLEngineResult result = mEngine.unwrap(in, app);
                    secured |= result.getHandshakeStatus() == HandshakeStatus.FINISHED;
                    if (result.getStatus() != SSLEngineResult.Status.OK) {
                        break;
                    }
                    app.flip();
                    if (app.hasRemaining() && app.get(0) == 0) {
                        answerRequest(app, from);
                    } else if (app.hasRemaining()) {
                        send(app, from);
                    }
                    drive(from);
                }
            }
        } catch (IOException e) {
            // closed by stop(), or the TLS session failed: the peer ends
        }
    }

    // a 0 byte and the secret: reply with a 0 byte and the parameters
    private void answerRequest(ByteBuffer in, SocketAddress from) throws IOException {
        byte[] secret = Arrays.copyOfRange(in.array(), 1, in.limit());
        if (Arrays.equals(secret, mSecret)) {
            byte[] params = mParams.getBytes(StandardCharsets.UTF_8);
            ByteBuffer out = ByteBuffer.allocate(params.length + 1);
            out.put((byte) 0).put(params).flip();
            send(out, from);
        }
    }

    // runs the engine's tasks and sends what it must wrap, until it waits for the client; then
    // sends the records packed so far
    private void drive(SocketAddress to) throws IOException {
        while (true) {
            HandshakeStatus status = mEngine.getHandshakeStatus();
            if (status == HandshakeStatus.NEED_TASK) {
                Runnable task;
                while ((task = mEngine.getDelegatedTask()) != null) {
                    task.run();
                }
            } else if (status == HandshakeStatus.NEED_WRAP) {
                send(ByteBuffer.allocate(0), to);
            } else {
                mPacked.flip();
                if (mPacked.hasRemaining()) {
                    mChannel.send(mPacked, to);
                }
                mPacked.clear();
                return;
            }
        }
    }

    // wraps the data (nothing during the handshake) and sends each record (with pack, adds it to
    // the packed ones, sent by drive)
    private void send(ByteBuffer data, SocketAddress to) throws IOException {
        do {
            ByteBuffer net = ByteBuffer.allocate(mEngine.getSession().getPacketBufferSize());
            SSLEngineResult result = mEngine.wrap(data, net);
            secured |= result.getHandshakeStatus() == HandshakeStatus.FINISHED;
            net.flip();
            if (split && net.remaining() > 1) {
                ByteBuffer first = net.duplicate();
                first.limit(net.remaining() / 2);
                mChannel.send(first, to);
                net.position(first.limit());
            }
            if (pack) {
                mPacked.put(net);
            } else {
                mChannel.send(net, to);
            }
        } while (data.hasRemaining());
    }
}
