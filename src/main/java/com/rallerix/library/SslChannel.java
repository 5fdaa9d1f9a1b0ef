package com.rallerix.library;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 *
 * Runs a client-side SSLEngine over an already connected channel.
 *
 * To use a SSL connection, the following steps are needed:
 *
 * SslChannel mySslChannel = new SslChannel(...);
 *
 * mySslChannel.handshake();
 *
 * mySslChannel.write(ByteBuffer);
 * mySslChannel.read(ByteBuffer);
 *
 * mySslChannel.close();
 *
 *
 * NOTE 1: No protocol headers are added.  You must connect to the destination
 *   and manually make the HTTP or other protocol connection before handing-off
 *   to this class.
 *
 * NOTE 2: The working buffers are kept per instance and thread, so the handshake,
 *   reads and writes must run on the thread that created the instance.
 *
 */
public class SslChannel
{
  private SSLEngine m_engine;
  private Boolean m_connected;
  private ReadableByteChannel m_input;
  private WritableByteChannel m_output;
  private ExecutorService m_taskExecutor;
  private Boolean m_debug;

  /**
   * Buffers are keyed by the calling thread's id and kept per instance, so each channel has its own
   * set, sized by its engine, and any call from a thread with no entry finds nothing.
   */
  private HashMap<Integer,SslBuffers> m_buffersByThread = new HashMap<Integer,SslBuffers>();

  
  /**
   *
   * f_protocol: TLS, TLSv1.1, TLSv1.2
   * f_host: Host to attach to, empty for none
   * f_port: port of the host
   * f_socket: connected channel to attach the read/write functions to
   * 
   */
  public SslChannel(String f_protocol, 
                    String f_host, 
                    int f_port, 
                    DatagramChannel f_socket)
      throws Exception
  {
    m_engine = null;
    m_connected = false;
    m_input = null;
    m_output = null;
    // Delegated handshake tasks run here one at a time, off the thread that drives the handshake.
    m_taskExecutor = Executors.newSingleThreadExecutor();
    m_debug = false;
    
    setChannel(f_socket);
    
    // An empty key store string makes init fall back to the default key and trust managers.
    init(f_protocol, f_host, f_port, "", "", "", "", "");
  }
  
  
  public SslChannel( String f_protocol, 
                     String f_host, 
                     int f_port, 
                     DatagramChannel f_socket,
                     String f_keyStore,
                     String f_keyStorePass,
                     String f_keyPass,
                     String f_trustStore,
                     String f_trustPass )
      throws Exception
  {
    m_engine = null;
    m_connected = false;
    m_input = null;
    m_output = null;
    m_taskExecutor = Executors.newSingleThreadExecutor();
    m_debug = false;

    setChannel(f_socket);

    init(f_protocol, f_host, f_port, f_keyStore, f_keyStorePass, f_keyPass, f_trustStore, f_trustPass);       
  }
  
  
  public SslChannel( String f_protocol, 
                     String f_host, 
                     int f_port, 
                     SocketChannel f_socket )
      throws Exception
  {
    m_engine = null;
    m_connected = false;
    m_input = null;
    m_output = null;
    m_taskExecutor = Executors.newSingleThreadExecutor();
    m_debug = false;
    
    setChannel(f_socket);

    init(f_protocol, f_host, f_port, "", "", "", "", "");
  }
  
  
  public SslChannel( String f_protocol, 
                     String f_host, 
                     int f_port, 
                     SocketChannel f_socket,
                     String f_keyStore,
                     String f_keyStorePass,
                     String f_keyPass,
                     String f_trustStore,
                     String f_trustPass )
      throws Exception
  {
    m_engine = null;
    m_connected = false;
    m_input = null;
    m_output = null;
    m_taskExecutor = Executors.newSingleThreadExecutor();
    m_debug = false;

    setChannel(f_socket);

    init(f_protocol, f_host, f_port, f_keyStore, f_keyStorePass, f_keyPass, f_trustStore, f_trustPass);       
  }
  
  
  /**
   *
   * f_debug: show low level debug messages
   * 
   */
  public void setDebug(Boolean f_debug)
  {
    m_debug = f_debug;
  }
  
    
  private void setChannel( DatagramChannel f_socket )
  {
    m_input = f_socket;
    m_output = f_socket;    
  }
  

  private void setChannel( SocketChannel f_socket )
  {
    m_input = f_socket;
    m_output = f_socket;    
  }
  

  
  /**
   * 
   * f_protocol: TLS, TLSv1.1, TLSv1.2
   * f_host: Host to attach to, empty for none
   * f_port: ssl port
   * f_keyStore: ""; = use the default key managers and trust managers
   *            :other; JKS key store content as a string
   * f_keyStorePass: Password for keyStore, if used
   * f_keyPass: Password for the keys in keyStore
   * f_trustStore: path of a JKS trust store file, used together with keyStore
   * f_trustPass: Password for trustStore, if used
   * 
   */
  synchronized private void init( String f_protocol, 
                                  String f_host,
                                  int f_port,
                                  String f_keyStore,
                                  String f_keyStorePass,
                                  String f_keyPass,
                                  String f_trustStore,
                                  String f_trustPass )
      throws Exception
  {
    m_connected = false;
    
    SSLContext t_context;
    
    TrustManager[] t_trustManagers = null;
    KeyManager[] t_keyManagers = null;
    
    // An unknown protocol name makes getInstance throw, so the constructor fails before any
    // buffers are set up.
    t_context = SSLContext.getInstance(f_protocol);

    // A key store is given as content, but the trust store is read from a file path, and both are
    // loaded only when the key store string is not empty.
    if (f_keyStore.length() > 0) {
      t_keyManagers = loadKeyManagersFromString(f_keyStore, f_keyStorePass, f_keyPass);
      t_trustManagers = loadTrustManagers(f_trustStore, f_trustPass);
    }

    // Null manager arrays make the context use the installed defaults.
    t_context.init(t_keyManagers, t_trustManagers, new SecureRandom());
    
    // Without a host the engine has no peer name or port.
    if (f_host.length() == 0) {            
      m_engine = t_context.createSSLEngine();
    }
    else { 
      m_engine = t_context.createSSLEngine(f_host, f_port);
    }    
    
    // Client mode must be set before the handshake starts.
    m_engine.setUseClientMode(true);

    //allocate the buffers for this thread
    SslBuffers t_buffers = m_buffersByThread.get(android.os.Process.myTid());
    
    // Buffers are sized from this engine's session before the handshake and are only allocated
    // when the thread has none yet.
    if (t_buffers == null) {
      t_buffers = new SslBuffers();
      
      t_buffers.netOut   = ByteBuffer.allocate(m_engine.getSession().getPacketBufferSize());
      t_buffers.netIn    = ByteBuffer.allocate(m_engine.getSession().getPacketBufferSize());
      t_buffers.appOut   = ByteBuffer.allocate(m_engine.getSession().getApplicationBufferSize());
      t_buffers.appIn    = ByteBuffer.allocate(m_engine.getSession().getApplicationBufferSize());
          
      m_buffersByThread.put(android.os.Process.myTid(), t_buffers);
    }
    
  }


  /**
   *
   * run the SSL handshake
   * 
   */    
  public Boolean handshake() 
  {
    try {
      // Any exception leaves m_connected as it was, which is false after init, so the method then
      // returns false.
      m_engine.beginHandshake();
      m_connected = this.doHandshake();
    }
    catch (Exception t_e) { 
      Log2.error(t_e, false);
    }
     
    if (m_debug) {
      Log2.info("SSL Connected: " + m_connected.toString());
    }
    
    return m_connected;
  }
  

  /**
   *
   * returns true if connection successfully completed the handshake
   * 
   */
  public Boolean isConnected()
  {
    return(m_connected);
  }

  
  /**
   *
   * Tell the engine to shutdown the connection
   * 
   */
  public void close()
  {
    // Closing the outbound side puts the engine into NEED_WRAP, and doHandshake then wraps and
    // writes the close message.
    try {
      if (m_debug) {
        Log2.info("SSL Close");
      }
      
      m_engine.closeOutbound();
      this.doHandshake();
      
      m_connected = false;
    }
    catch (Exception t_e) { 
      Log2.error(t_e, false);
    }

    m_taskExecutor.shutdown();
  }


  /**
   *
   * run the SSL handshake
   *
   */
  private Boolean doHandshake() 
      throws IOException
  {  
    if (m_debug) {
      Log2.info("SSL Handshake");
    }
    
    // Any exception in the loop below is logged and turns the result into false instead of being
    // thrown, as does closing the engine.
    Boolean t_connected = true;
    
    try {
      //fetch the buffers for this thread
      SslBuffers t_buffers = m_buffersByThread.get(android.os.Process.myTid());
      
      if (t_buffers == null) {
        Log2.info("SSL Invalid thread");
        return(false);
      }

      //init buffers on this thread
      t_buffers.appOut.clear();
      t_buffers.appIn.clear();
      t_buffers.netOut.clear();
      t_buffers.netIn.clear();

      SSLEngineResult t_result;
      Boolean t_underflow = false;
      
      // The status drives the loop, and the loop stops only at FINISHED or NOT_HANDSHAKING, so
      // every branch has to move the status on or wait for the channel.
      HandshakeStatus t_hsStatus = m_engine.getHandshakeStatus();
      
      while (t_hsStatus != HandshakeStatus.FINISHED && 
             t_hsStatus != HandshakeStatus.NOT_HANDSHAKING) {
        switch (t_hsStatus) {

          //--------------------
          case NEED_UNWRAP:           
            // Records left in netIn by the last unwrap are unwrapped before the channel is read; it
            // is read only when netIn is empty or holds part of a record. netIn stays in write mode
            // between passes, so a read appends to bytes left over by compact().
            Integer t_size = (t_buffers.netIn.position() > 0 && !t_underflow) ? t_buffers.netIn.position() : m_input.read(t_buffers.netIn);

            // End of stream closes both sides, and the following wrap tries to send the close
            // message.
            if (t_size < 0) {
              if (m_engine.isInboundDone() && m_engine.isOutboundDone()) {
                Log2.info("SSL Read less than 0 and engine is done");
                return(false);
              }
              try {
                m_engine.closeInbound();
              } 
              catch (SSLException t_e) {
                Log2.info("SSL Engine was forced to close inbound, without having received the proper SSL/TLS close notification message from the peer, due to end of stream.");
              }
              
              m_engine.closeOutbound();           
              // after closeOutbound the engine will be set to WRAP state, in order to try to send a close message to the client, if possible
              t_hsStatus = m_engine.getHandshakeStatus();
              break;
            } else if (t_size == 0) {
              // A zero-byte read keeps NEED_UNWRAP, so the loop reads again; on a non-blocking
              // channel this polls until data arrives.
              break;
            }
            
            try {
              //process incoming handshaking data
              t_buffers.netIn.flip();
              
              t_result = m_engine.unwrap(t_buffers.netIn, t_buffers.appIn);
              // compact() keeps the unread bytes of a partial record at the front for the next
              // read.
              t_buffers.netIn.compact();
              t_hsStatus = t_result.getHandshakeStatus();
              t_underflow = (t_result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW);
            } 
            catch (SSLException t_e) {
              Log2.info("SSL A problem was encountered while processing the data that caused the engine to abort. Will try to properly close connection. " + t_e.toString());
              
              t_connected = false;
              m_engine.closeOutbound();

              // After closeOutbound the engine will be set to WRAP state, in order to try to send a close message to the client, if possible.
              t_hsStatus = m_engine.getHandshakeStatus();
              break;
            }
              
            switch (t_result.getStatus()) {
              case OK :
                break;
              case BUFFER_OVERFLOW :
                // Will occur when there is not enough space in the application data buffer to write the unencrypted data that was unwrapped 
                t_buffers.appIn = this.enlarge(t_buffers.appIn, m_engine.getSession().getApplicationBufferSize());
                break;
              case BUFFER_UNDERFLOW :
                // Will occur either when there is not enough data in the input network buffer to determine whether there is enough data to process or the input network buffer contains only a part of a full record.
                t_buffers.netIn = this.growUnderflow(t_buffers.netIn);
                break;
              case CLOSED :
                if (m_engine.isOutboundDone()) {
                  Log2.info("SSL Unwrap is closed and engine is done");
                  return(false);
                } 
                else {
                  m_engine.closeOutbound();
                  t_hsStatus = m_engine.getHandshakeStatus();
                  break;
                }
              default:
                throw new IllegalStateException("SSL Invalid status: " + t_result.getStatus());
            }
            
            break;
            
          //--------------------
          case NEED_WRAP :
          {
            try {
              // The previous wrap output has already been written out, so the buffer is emptied
              // before the next wrap.
              t_buffers.netOut.clear();
              //process outgoing handshaking data
              t_result = m_engine.wrap(t_buffers.appOut, t_buffers.netOut);
              t_hsStatus = t_result.getHandshakeStatus();
            } 
            catch (SSLException t_e) {
              Log2.info("SSL A problem was encountered while processing the data that caused the engine to abort. Will try to properly close connection.");
              t_connected = false;
              m_engine.closeOutbound();
              //After closeOutbound the engine will be set to WRAP state, in order to try to send a close message to the client, if possible.
              t_hsStatus = m_engine.getHandshakeStatus();
              break;
            }
              
            switch (t_result.getStatus()) {
              case OK :
                t_buffers.netOut.flip();
                //send the outgoing network handshake data to the peer
                while (t_buffers.netOut.hasRemaining()) {
                  m_output.write(t_buffers.netOut);
                }
                break;
              case BUFFER_OVERFLOW :
                t_buffers.netOut = enlarge(t_buffers.netOut, m_engine.getSession().getPacketBufferSize());
                break;
              case BUFFER_UNDERFLOW :
                throw new SSLException("SSL Buffer underflow occured after a wrap. Should never get here.");
              case CLOSED :
                t_connected = false;
                try {
                  t_buffers.netOut.flip();
                  while (t_buffers.netOut.hasRemaining()) {
                    m_output.write(t_buffers.netOut);
                  }
                  t_buffers.netIn.clear(); // At this point the handshake status will probably be NEED_UNWRAP so we make sure that netIn is clear to read.                                                   
                }
                catch (Exception t_e) {
                  Log2.info("SSL Failed to send server's CLOSE message due to socket channel failure.");
                  t_hsStatus = m_engine.getHandshakeStatus();
                }
                break;
              default :
                throw new IllegalStateException("SSL Invalid status: " + t_result.getStatus());
            }
            
            break;
          }
          
          
          //--------------------
          case NEED_TASK :
            Runnable t_task;
            
            while ((t_task = m_engine.getDelegatedTask()) != null) {
              // execute() returns before the task finishes, so the status read below may still be
              // NEED_TASK. The loop then comes back, finds no more tasks and polls until the
              // engine moves on.
              m_taskExecutor.execute(t_task);
            }
            
            t_hsStatus = m_engine.getHandshakeStatus();
            break;
            
          case FINISHED:
            break;
          case NOT_HANDSHAKING:
            break;
          default:
            throw new IllegalStateException("SSL Invalid status: " + t_hsStatus);
        }
      }
    }
    catch (Exception t_e) {
      Log2.error(t_e, false);
      
      t_connected = false;
    }
    
    return(t_connected);
  }
  

  /**
   *
   * Returns a buffer sized to hold the largest read (or write) possible.
   * The user should always expect to receive a BUFFER_OVERFLOW and resize
   * their buffer bigger.
   * 
   */
  public ByteBuffer newAppBuffer()
  {
    // The size comes from the current session, and an unwrap can still report BUFFER_OVERFLOW for
    // this buffer.
    return( ByteBuffer.allocate(m_engine.getSession().getApplicationBufferSize()) );
  }
  
  
  /**
   *
   * Writes a byte buffer to the socket through the SSL engine
   *
   */
  public void write(ByteBuffer f_buffer)
      throws IOException 
  {    
    //fetch the buffers for this thread
    SslBuffers t_buffers = m_buffersByThread.get(android.os.Process.myTid());
    
    // A thread without buffers writes nothing and gets no exception.
    if (t_buffers == null) {
      Log2.info("SSL Invalid thread");
      return;
    }

    // One wrap per pass, each consuming at most one record's worth of f_buffer, until it is
    // drained.
    while (f_buffer.hasRemaining()) {
      // Every wrap call takes at most one record from the message and sends it to the remote peer.
      t_buffers.netOut.clear();
    
      SSLEngineResult t_result = m_engine.wrap(f_buffer, t_buffers.netOut);
 
      if (m_debug) {
        Log2.info("SSL Wrap: " + t_result.toString());
      }
      
      switch (t_result.getStatus()) {
        case OK :
          t_buffers.netOut.flip();
          //send the outgoing network data to the peer  
          while (t_buffers.netOut.hasRemaining()) {
            if (m_debug) {
              Log2.info("SSL Write");
            }
            
            m_output.write(t_buffers.netOut);  
          }
          
          break;
        case BUFFER_OVERFLOW :
          // An overflowing wrap consumes nothing, so the next pass retries the same data with the
          // larger empty buffer.
          t_buffers.netOut = enlarge(t_buffers.netOut, m_engine.getSession().getPacketBufferSize());
          break;
        case BUFFER_UNDERFLOW :
          throw new SSLException("SSL buffer underflow occured after a wrap");
        case CLOSED :
          // Data still left in f_buffer is not sent once the engine reports CLOSED.
          this.close();
          return;
        default :
          throw new IllegalStateException("Invalid SSL status: " + t_result.getStatus());
      }
    }
  }


  /**
   *
   * Reads and processes a buffer worth of data through the SSL engine.
   * Decrypted data that does not fit into the caller's buffer is kept and
   * returned by the next call.
   *
   */
  public Integer read(ByteBuffer f_buffer)
      throws Exception
  {
    //fetch the buffers for this thread
    SslBuffers t_buffers = m_buffersByThread.get(android.os.Process.myTid());
    
    if (t_buffers == null) {
      Log2.info("SSL Invalid thread");
      return(-1);
    }
    
    //set the caller's buffer to empty
    f_buffer.clear();

    Integer t_size = -1;
    
    if (m_debug) {
      Log2.info("SSL Prepare to read");
    }
    
    // While pushback holds data, the call serves only from it and does not touch the network.
    if (t_buffers.pushback != null && t_buffers.pushback.remaining() > 0) {
      Integer t_length = f_buffer.remaining(); 
            
      // With 5000 bytes pending and 4096 free in f_buffer, 4096 are copied and 904 stay for the
      // next call.
      if (t_buffers.pushback.remaining() > t_length) {
        if (m_debug) {
          Log2.info("SSL Pop length (part): " + t_buffers.pushback.remaining());
        }
        
        // Copying through the backing array skips the pushback position, so it is advanced by hand
        // below.
        f_buffer.put(t_buffers.pushback.array(), t_buffers.pushback.position(), t_length);
        t_buffers.pushback.position(t_buffers.pushback.position() + t_length);
      }
      else {
        if (m_debug) {
          Log2.info("SSL Pop length (all): " + t_buffers.pushback.remaining());
        }
        
        if (m_debug) {
          Log2.info("SSL Read get from pos " + t_buffers.pushback.position() + " rem " + t_buffers.pushback.remaining() + " lim " + t_buffers.pushback.limit() + " cap " + t_buffers.pushback.capacity());
        }
        
        if (m_debug) {
          Log2.info("SSL Read put into pos " + f_buffer.position() + " rem " + f_buffer.remaining() + " lim " + f_buffer.limit() + " cap " + f_buffer.capacity());
        }

        f_buffer.put(t_buffers.pushback);
        
        // The buffer is kept but marked empty, with position and limit both 0, so remaining() is 0
        // on the next check.
        t_buffers.pushback.clear();
        t_buffers.pushback.limit(0);
      }

      f_buffer.flip();
      
      // This is the number of bytes handed to the caller from pushback.
      t_size = f_buffer.limit();
    }
    else {
      // Each network read starts from empty application and network buffers.
      t_buffers.appIn.clear();
      t_buffers.netIn.clear();
      
      t_size = m_input.read(t_buffers.netIn);
      
      if (t_buffers.prepend != null) {
        if (m_debug) {
          Log2.info("SSL Prepend underflow");
        }

        //stick the current read onto the end of the prepend..
        ByteBuffer t_buf = ByteBuffer.allocate(t_buffers.prepend.capacity() + t_buffers.netIn.position() + m_engine.getSession().getPacketBufferSize());
        
        t_buffers.netIn.flip();
        
        t_size = t_buffers.prepend.limit() + t_buffers.netIn.limit();
        
        t_buf.put(t_buffers.prepend);
        t_buf.put(t_buffers.netIn);

        t_buffers.netIn = t_buf;
        t_buffers.prepend = null;
      }
      
      //switch netIn to read mode for the unwrap
      t_buffers.netIn.flip();
      
      if (m_debug) {
        Log2.info("SSL Read length: "  + t_size.toString());
      }

      // Zero bytes read falls through and returns 0.
      if (t_size > 0) {
        // The engine might have more than one ssl message waiting to be read.
        // The loop has a meaning in this case.
        while (t_buffers.netIn.hasRemaining()) {
          //keep a copy of the unread network data to restore it on underflow
          if (t_buffers.scratch == null || t_buffers.scratch.capacity() < t_buffers.netIn.remaining()) {
            t_buffers.scratch = ByteBuffer.allocate(m_engine.getSession().getPacketBufferSize() + t_buffers.netIn.remaining());
          }

          t_buffers.scratch.clear();
          t_buffers.scratch.put(t_buffers.netIn.array(), t_buffers.netIn.position(), t_buffers.netIn.remaining());
    
          t_buffers.scratch.flip();
        
          // Each unwrap writes from the start of appIn, so its output has to be moved out before
          // the next pass.
          t_buffers.appIn.clear();
        
          SSLEngineResult t_result = m_engine.unwrap(t_buffers.netIn, t_buffers.appIn);
 
          if (m_debug) {
            Log2.info("SSL Unwrap: " + t_result.toString());
          }
          
          switch (t_result.getStatus()) {
            case OK:  
              if (m_debug) {
                Log2.info("SSL Read");
              }

              //switch appIn to read mode.
              t_buffers.appIn.flip();

              if (t_buffers.appIn.limit() > 0) {
                t_buffers.appIn.rewind();
                
                // Plaintext that fits goes straight to the caller, unless earlier plaintext waits
                // in pushback.
                if ((t_buffers.pushback == null || !t_buffers.pushback.hasRemaining()) && t_buffers.appIn.remaining() <= f_buffer.remaining()) {
                  f_buffer.put(t_buffers.appIn);
                }
                else {
                  if (! (t_buffers.pushback != null && !t_buffers.pushback.hasRemaining() && t_buffers.pushback.capacity() >= t_buffers.appIn.remaining())) {
                    if (m_debug) {
                      Log2.info("SSL Push length (allocate): " + t_buffers.appIn.remaining());
                    }
                                
                    // The new buffer holds the still unread pushback bytes followed by the new
                    // plaintext. For example, 40 unread and 60 new give 100 readable bytes in a
                    // buffer of the old capacity plus 60.
                    ByteBuffer t_buf = ByteBuffer.allocate((t_buffers.pushback != null ? t_buffers.pushback.capacity(): 0) + t_buffers.appIn.remaining());
                    
                    if (t_buffers.pushback != null) {
                      t_buf.put(t_buffers.pushback);
                    }
                    
                    t_buf.put(t_buffers.appIn);
                    t_buf.flip();
                    
                    t_buffers.pushback = t_buf;
                  }
                  else {
                    if (m_debug) {
                      Log2.info("SSL Push length (quick): " + t_buffers.appIn.remaining());
                    }

                    t_buffers.pushback.clear();
                    t_buffers.pushback.put(t_buffers.appIn);
                    t_buffers.pushback.flip();
                  }
                }
              }
              
              break;
              
            // An overflowing unwrap consumes nothing, so the same network data is unwrapped again
            // into the larger buffer, which is cleared at the top of the next pass.
            case BUFFER_OVERFLOW :
              if (m_debug) {
                Log2.info("SSL Overflow");
              }
              
              //enlarge appIn
              ByteBuffer t_buf = ByteBuffer.allocate(m_engine.getSession().getApplicationBufferSize() +
                                                     t_buffers.appIn.remaining());

              t_buffers.appIn.flip();
              t_buf.put(t_buffers.appIn);
              
              t_buf.flip();
              t_buffers.appIn  = t_buf;
              
              break;
              
            // A partial record waits in prepend (the copy taken into scratch) for the rest of it
            // in the next read; this read ends with the plaintext of the records before it.
            case BUFFER_UNDERFLOW :
              if (m_debug) {
                Log2.info("SSL Underflow");
              }
              
              t_buffers.prepend = ByteBuffer.allocate(t_buffers.scratch.remaining());
              t_buffers.prepend.put(t_buffers.scratch).flip();
              t_buffers.netIn.position(t_buffers.netIn.limit());
              
              break;
              
            case CLOSED:
              // After the engine reports CLOSED, the close message is sent and 0 is returned, not
              // a negative count.
              this.close();
              return 0;
              
            default:
              throw new IllegalStateException("Invalid SSL status: " + t_result.getStatus());
          }
        }
        
        // Plaintext from every record in this read is returned in one buffer, flipped for reading.
        f_buffer.flip();
        return f_buffer.limit();
      }
      else if (t_size < 0) {
        // end of stream: the negative count is returned to the caller
      }
    }
    
    return t_size;
  }
  
  
  /**
   *
   * Returns a new empty buffer of at least f_minimum bytes, or twice the
   * capacity of the old one if that is not smaller
   * 
   */
  private ByteBuffer enlarge(ByteBuffer f_buffer, Integer f_minimum) 
  {
    // The old contents are not copied, so callers that need them copy them in themselves. For
    // example, with a minimum of 16000, a 100 byte buffer gives 16000 and a 20000 byte buffer
    // gives 40000.
    ByteBuffer t_tmpBuffer;
    
    if (f_minimum > f_buffer.capacity()) {
      t_tmpBuffer = ByteBuffer.allocate(f_minimum);
    }
    else {              
      t_tmpBuffer = ByteBuffer.allocate(f_buffer.capacity() * 2);
    }

    return(t_tmpBuffer);
  }
  

  /**
   *
   * Check for underflow and enlarge the buffer if needed
   *
   */
  private ByteBuffer growUnderflow(ByteBuffer f_buffer) 
  {
    // The buffer only grows while its limit is no larger than the packet size; otherwise it is
    // returned unchanged.
    if (m_engine.getSession().getPacketBufferSize() >= f_buffer.limit()) {
      if (m_debug) {
        Log2.info("SSL Enlarge underflow buffer");
      }
      
      ByteBuffer t_tmpBuffer = enlarge(f_buffer, m_engine.getSession().getPacketBufferSize());
      
      // The buffer is in write mode after compact(), so flip exposes the bytes received so far,
      // and these carry over into the larger buffer.
      f_buffer.flip();
      t_tmpBuffer.put(f_buffer);
      f_buffer = t_tmpBuffer;
    }
 
    return(f_buffer);
  }
  

  /**
   *
   * Returns an array of key managers from a key store file
   * 
   */
  private KeyManager[] loadKeyManagers(String f_filePath, 
                                       String f_keyStorePass,
                                       String f_keyPass)
      throws Exception
  {  
    // The stream is closed even when loading fails, for example on a wrong store password.
    KeyStore t_store = KeyStore.getInstance("JKS");
    InputStream t_stream = new FileInputStream(f_filePath);

    try {
      t_store.load(t_stream, f_keyStorePass.toCharArray());
    }
    finally {
      if (t_stream != null) {
        t_stream.close();
      }
    }

    KeyManagerFactory t_mgrFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    
    t_mgrFactory.init(t_store, f_keyPass.toCharArray());
    
    return t_mgrFactory.getKeyManagers();
  }
  
  
  /**
   *
   * Returns an array of trust managers from a trust store file
   * 
   */
  private TrustManager[] loadTrustManagers(String f_filePath, 
                                           String f_trustPass)
      throws Exception
  {  
    // The trust store needs only the store password, and its entries become the peers this context
    // accepts.
    KeyStore t_keyStore = KeyStore.getInstance("JKS");
    InputStream t_keyStream = new FileInputStream(f_filePath);

    try {
      t_keyStore.load(t_keyStream, f_trustPass.toCharArray());
    }
    finally {
      if (t_keyStream != null) {
        t_keyStream.close();
      }
    }

    TrustManagerFactory t_trustMgrFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm() );
    t_trustMgrFactory.init(t_keyStore);

    return t_trustMgrFactory.getTrustManagers();
  }
  

  /**
   *
   * Returns an array of key managers from key store content
   * 
   */
  private KeyManager[] loadKeyManagersFromString(String f_keyStoreStr, 
                                                 String f_keyStorePass,
                                                 String f_keyPass)
      throws Exception
  {  
    KeyStore t_store = KeyStore.getInstance("JKS");
    // StringBufferInputStream keeps only the low eight bits of each char, so the content must
    // carry one byte per char.
    InputStream t_stream = new StringBufferInputStream(f_keyStoreStr);

    try {
      t_store.load(t_stream, f_keyStorePass.toCharArray());
    }
    finally {
      if (t_stream != null) {
        t_stream.close();
      }
    }

    KeyManagerFactory t_mgrFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    
    // f_keyPass unlocks the private keys and may differ from the store password.
    t_mgrFactory.init(t_store, f_keyPass.toCharArray());
    
    return t_mgrFactory.getKeyManagers();
  }
  
  
  /**
   *
   * Returns an array of trust managers from trust store content
   * 
   */
  private TrustManager[] loadTrustManagersFromString(String f_trustStoreStr, 
                                                     String f_trustPass)
      throws Exception
  {  
    KeyStore t_keyStore = KeyStore.getInstance("JKS");
    InputStream t_keyStream = new StringBufferInputStream(f_trustStoreStr);

    try {
      t_keyStore.load(t_keyStream, f_trustPass.toCharArray());
    }
    finally {
      if (t_keyStream != null) {
        t_keyStream.close();
      }
    }

    TrustManagerFactory t_trustMgrFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm() );
    t_trustMgrFactory.init(t_keyStore);

    return t_trustMgrFactory.getTrustManagers();
  }
  

  
  /**
   *
   * Contains all the buffers for a single thread
   * 
   */
  public class SslBuffers
  {
    /**
     * Each instance is created in init, one per channel, for the thread that created it.
     */
    ByteBuffer netOut;
    ByteBuffer netIn;
    ByteBuffer appOut;
    ByteBuffer appIn;
    
    //network data that is put in front of the next read
    ByteBuffer prepend;
          
    //decrypted data that did not fit into the caller's buffer
    ByteBuffer pushback;
    
    /**
     * Copy of the network bytes taken before each unwrap in read(), kept in prepend on underflow.
     */
    ByteBuffer scratch;
    
    public SslBuffers()
    {
      netOut = null;
      netIn = null;
      appOut = null;
      appIn = null;
      
      prepend = null;
      
      pushback = null;
      
      scratch = null;
    }
    
  }
  
}
