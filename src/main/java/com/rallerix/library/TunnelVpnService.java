/*
 * Runs a VPN whose endpoint is held in static fields, which parseServerAddress and setTunnelName
 * must set before the service is started. onStartCommand launches one TunnelThread. The thread
 * opens a protected non-blocking UDP channel to the server, wraps it in an SslChannel, and sends
 * the shared secret. From the reply it takes a parameter string, builds the VPN interface from it,
 * and then shuttles packets between the interface descriptor and the channel. onRevoke and
 * onDestroy interrupt the thread, and its finally block closes everything and clears the running
 * state so a later start can create a new thread.
 */
package com.rallerix.library;

import android.content.Intent;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

public class TunnelVpnService extends VpnService {
  /**
   * Read by isTunnelRunning. Set only once the interface is established and packet pumping begins.
   */
  private static Boolean tunnelRunning = false;

  private static String tunnelName = "VPN Service";
  /**
   * An empty host, whether unset or failed to resolve, stops onStartCommand from starting the
   * thread.
   */
  private static String serverHost = "";
  private static Integer serverPort = 0;
  private static String serverSecret = "sharedsecret";

  /**
   * Non-null while a thread exists; the thread clears it on exit, which guards against starting a
   * second one.
   */
  private Thread tunnelThread = null;

  class TunnelThread extends Thread {
    @Override
    public void run() {
      // Declared outside the try so the finally block can close whatever was opened before a
      // failure.
      ParcelFileDescriptor vpnInterface = null;
      DatagramChannel tunnelChannel = null;
      SslChannel sslChannel = null;
      
      Log2.setThreadTag("TunnelVpn");
      Log2.debug("Start TunnelVpn thread");
      
      try {
        String params;

        // open a tunnel to the VPN server
        tunnelChannel = openTunnelChannel(serverHost, serverPort);
        // Each early return below still runs the finally block, which closes what was opened so
        // far and clears tunnelThread.
        if(tunnelChannel == null) {
          return;
        }

        // connect SSL to the VPN server
        sslChannel = connectSsl(tunnelChannel);
        if(sslChannel == null || !sslChannel.isConnected()) {
          return;
        }

        // perform protocol handshake with VPN server and get parameters
        params = performHandshake(sslChannel);
        if(params == null) {
          return;
        }

        // build the VPN interface from the parameters and establish it
        vpnInterface = establishInterface(tunnelName, serverHost, params);
        if(vpnInterface == null) {
          return;
        }

        // stream data to and from the VPN server
        // open streams on the interface and allocate a packet buffer
        FileInputStream inputStream = new FileInputStream(vpnInterface.getFileDescriptor());
        FileOutputStream outputStream = new FileOutputStream(vpnInterface.getFileDescriptor());
        tunnelRunning = true;
        // One 32,767-byte buffer serves both directions, so each direction clears it before the
        // other uses it.
        ByteBuffer readBuf = ByteBuffer.allocate(Short.MAX_VALUE);

        // main transmit and receive loop
        while(!isInterrupted()) {
          Integer readBytes = 0;
          Integer writeBytes = 0;

          // read from the interface and write to the tunnel if anything is available
          try {
            // Reading into the backing array ignores the buffer position, so the limit is set to
            // the byte count and the write sends exactly those bytes, for example 60 for a 60-byte
            // packet.
            readBytes = inputStream.read(readBuf.array());
            if(readBytes > 0) {
              Log2.debug("VPN bytes to send: " + readBytes.toString() + " - " + toHex(readBuf, readBytes));
              readBuf.limit(readBytes);
              sslChannel.write(readBuf);
              readBuf.clear();
            }
          }
          catch (Exception e) {
            Log2.error(e, false);  // ignore and keep the loop running
          }

          // read from the tunnel and write to the interface if anything is available
          try {
            // The channel is non-blocking, so a read of zero just means nothing has arrived yet.
            writeBytes = sslChannel.read(readBuf);
            if(writeBytes > 0) {
              // Messages starting with 0, the marker the handshake uses, are not passed to the
              // interface. An IP packet cannot start with 0, since its first nibble is the
              // version.
              if(readBuf.get(0) != 0) {
                Log2.debug("VPN bytes received: " + writeBytes.toString() + " - " + toHex(readBuf, writeBytes));

                // write the bytes to the output stream
                outputStream.write(readBuf.array(), 0, writeBytes);
              }
              readBuf.clear();
            }
          }
          catch (Exception e) {
            Log2.error(e, false);  // ignore and keep the loop running
          }

          // sleep for a bit if neither side had any data
          if(readBytes == 0 && writeBytes == 0) {
            sleep(100);
          }
        }
      }
      catch(InterruptedException interCaught) {
        // fall through to exit
      }
      catch(Throwable throwCaught) {
        Log2.error(throwCaught);
      }
      finally {
        // finished, close the interface and the tunnel and reset
        try {
          if(vpnInterface != null) {
            Log2.debug("Close VPN interface");
            vpnInterface.close();
          }
          // This is reset before the channels are closed, so isTunnelRunning reports false and
          // onStartCommand can start a new thread even if closing throws.
          tunnelRunning = false;
          tunnelThread = null;
          if(sslChannel != null) {
            sslChannel.close();
          }
          if(tunnelChannel != null) {
            tunnelChannel.close();
          }
        }
        catch (Exception finallyCaught) {
          // ignore errors while closing
        }
      }
      
      Log2.debug("End TunnelVpn thread");
      Log2.clearThreadTag();
    }
  }
  
  // check if the VPN thread is running
  public static Boolean isTunnelRunning() {
    return tunnelRunning;
  }

  // set the name used in the VPN tunnel
  public static void setTunnelName(String name) {
    tunnelName = name;
  }

  // parse the VPN host, port and secret from the server address
  public static void parseServerAddress(String address) {
    // extract the host, port and secret from the address
    String[] addressFields = address.split(" ");
    serverHost = addressFields[0];
    serverPort = (addressFields.length > 1) ? Integer.parseInt(addressFields[1]) : 8000;
    serverSecret = (addressFields.length > 2) ? addressFields[2] : "sharedsecret";

    // resolve the host name to an address
    try {
      // The host is resolved here to its numeric form. If resolution fails the host becomes empty,
      // which later blocks the start.
      serverHost = InetAddress.getByName(serverHost).getHostAddress();
    }
    catch (Exception e) {
      serverHost = "";
    }
  }

  // start the reader and writer thread
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    try {
      Log2.debug("Start VPN service");

      // the VPN end point should have been specified
      if(serverHost.length() == 0) {
        Log2.debug("Invalid VPN host");
        // Nothing is started in this case.
        return START_STICKY_COMPATIBILITY;
      }
      else {
        if(tunnelThread == null) {
          tunnelThread = new TunnelThread();
          tunnelThread.start();
        }
        else {
          Log2.debug("TunnelVpn thread already started");          
        }
      }
    }
    catch(Throwable t) { Log2.error(t); }
    
    return START_STICKY;
  }

  // starts a keep alive in the background to keep the interface active
  private void startKeepAlive() {
    try {
      (new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(Void... params) {
          TaskTracker.start(this, "KeepTunnelAlive");

          try {
            // This loops until pingHost or the sleep throws; the task then logs the error and
            // removes its tracking entry.
            while(true) {
              BxManager.getInstance().getQuality().getPingTest().pingHost("10.250.240.1");
              Thread.sleep(500);
            }
          }
          catch(Throwable t) { Log2.error(t); }

          TaskTracker.end(this);
          return null;
        }
      }).execute();

      // The calling thread blocks for one second after scheduling the task.
      Thread.sleep(1 * 1000);
    }
    catch(Exception e) {}
  }

  // open the server tunnel
  private DatagramChannel openTunnelChannel(String host, Integer port) {
    DatagramChannel channel = null;
    
    try {
      channel = DatagramChannel.open();

      // protect the channel so it does not get redirected back into the VPN tunnel
      if(!protect(channel.socket())) {
        Log2.debug("Unable to protect the VPN tunnel");
        // Returning null here makes the thread exit before anything else is opened.
        channel.close();
        channel = null;
      }
      else {
        Log2.debug("Connect VPN tunnel");
        channel.connect(new InetSocketAddress(host, port));
        // Non-blocking mode makes reads return 0 when idle, which lets one thread alternate both
        // directions of the pump loop.
        channel.configureBlocking(false);
      }
    }
    catch (Exception e) {
      Log2.error(e, false);
    }

    return channel;
  }
  
  // connect SSL to the server
  private SslChannel connectSsl(DatagramChannel tunnelChannel) {
    SslChannel channel = null;
    
    try {
      Log2.debug("Connect VPN SSL");
      
      // wrap the channel and connect it
      channel = new SslChannel("TLS", "", 0, tunnelChannel);
      
      // start handshake
      channel.setDebug(true);
      channel.handshake();
      // An unconnected channel is still returned; the caller checks isConnected and stops.
      if(!channel.isConnected()) {
        Log2.debug("VPN SSL not connected");
      }
      else {
        Log2.debug("VPN SSL connected");
      }
    }
    catch (Exception e) {
      Log2.error(e, false);
      channel = null;
    }

    return channel;    
  }
  
  // perform handshake with the VPN server to get the interface parameters
  private String performHandshake(SslChannel channel) {
    try {
      Log2.debug("Handshake VPN tunnel");
      
      // allocate a buffer for sending and receiving data
      ByteBuffer pkt = ByteBuffer.allocate(1024);
      // The bytes are encoded with the platform's default charset.
      byte[] secret = serverSecret.getBytes();

      // try a few times to connect
      for (Integer i = 0; i < 3; ++i) {
        // write data to tunnel to get parmeters
        pkt.put((byte) 0).put(secret).flip();
        pkt.position(0);
        channel.write(pkt);
        pkt.clear();

        // wait up to 2-seconds for a response
        for (Integer j = 0; j < 20; ++j) {
          // wait some time
          Thread.sleep(100);

          // read data from the tunnel
          Integer length = channel.read(pkt);

          // a reply starting with 0 carries the parameters
          if (length > 0 && pkt.get(0) == 0) {
            // Byte 0 is the marker and is skipped: a 20-byte reply yields 19 characters, trimmed
            // of surrounding whitespace.
            String params = new String(pkt.array(), 1, length - 1).trim();
            Log2.debug("Received VPN parameters: " + params);

            return params;
          }
          // anything else is dropped, so the next read starts at 0
          pkt.clear();
        }
      }
    }
    catch (Exception e) {
      Log2.error(e, false);
    }

    Log2.debug("Handshake to VPN tunnel timed out");
    return null;
  }

  // establish the VPN interface using the supplied parameters
  private ParcelFileDescriptor establishInterface(String session, String host, String params) {
    ParcelFileDescriptor vpnInterface = null;
    
    try {
      VpnService.Builder builder = new VpnService.Builder();
      Log2.debug("Set VPN interface parameters: " + params);

      // if the parameters were included, set interface as needed
      try {
        // Items are separated by spaces and fields by commas, and the first letter picks the
        // setting: m sets the MTU, a an address with prefix length, r a route with prefix length,
        // d a DNS server, and s a search domain. For example "m,1400" sets the MTU. Unknown
        // letters are ignored. A missing field, or an empty item such as an empty string, throws
        // outside the NumberFormatException handler, so the outer catch returns null.
        String[] paramArray = params.split(" ");
        
        for(String param : paramArray) {
          String[] fields = param.split(",");

          try {
            switch (fields[0].charAt(0)) {
              case 'm':
                builder.setMtu(Short.parseShort(fields[1]));
                Log2.debug("VPN MTU: " + fields[1]);
                break;
              case 'a':
                builder.addAddress(fields[1], Integer.parseInt(fields[2]));
                Log2.debug("VPN Address: " + fields[1] + " " + fields[2]);
                break;
              case 'r':
                builder.addRoute(fields[1], Integer.parseInt(fields[2]));
                Log2.debug("VPN Route: " + fields[1] + " " + fields[2]);
                break;
              case 'd':
                builder.addDnsServer(fields[1]);
                Log2.debug("VPN DNS Server: " + fields[1]);
                break;
              case 's':
                builder.addSearchDomain(fields[1]);
                Log2.debug("VPN Search Domain: " + fields[1]);
                break;
            }
          }
          catch (NumberFormatException e) {
            Log2.debug("Bad VPN parameter: " + param);
            // A single malformed number abandons the whole interface and returns null, which stops
            // the thread.
            return vpnInterface;
          }
        }

        // set the session name and establish the VPN interface
        builder.setSession(session);
        Log2.debug("Establish VPN interface \"" + session + "\" " + host);

        // VpnService.Builder.establish returns null when the app is not prepared for VPN use,
        // which also ends the thread.
        vpnInterface = builder.establish();
      }
      catch (Exception e) {
        Log2.error(e, false);
      }
    }
    catch (Exception e) {
      Log2.error(e, false);
    }

    return vpnInterface;
  }

  // convert the buffer data into a string of hex
  private String toHex(ByteBuffer buffer, Integer length) {
    String hexCode = "";

    try {
      final String hexDigits = "0123456789ABCDEF";
      byte[] array = buffer.array();
      StringBuffer hex = new StringBuffer(2 * length);

      for(int ix = 0; ix < length; ++ix) {
        byte b = array[ix];
        hex.append(hexDigits.charAt((b >> 4) & 0x0f)).append(hexDigits.charAt(b & 0x0f));
      }

      hexCode = hex.toString();
    }
    catch(Exception e) { }

    return hexCode;
  }   

  @Override
  public void onRevoke() {
    try {
      // stop the tunnel thread
      if(tunnelThread != null) {
        // The interrupt either ends the loop at its next check or breaks the sleep. The thread's
        // finally block then closes the interface and channels.
        tunnelThread.interrupt();
      }
    }
    catch(Throwable t) { Log2.error(t); }

    super.onRevoke();
  }
  
  @Override
  public void onDestroy() {
    try {
      // stop the tunnel thread
      if(tunnelThread != null) {
        tunnelThread.interrupt();
      }
    }
    catch(Throwable t) { Log2.error(t); }

    super.onDestroy();
  }
}
