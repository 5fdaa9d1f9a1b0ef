/*
 * Probes a fixed HTTP address that normally answers with status 204 and treats any other answer,
 * or a failure to get one, as a walled garden. checkCaptivePortal records the outcome twice: in
 * the application's network state and in the passed field read by isPassed. runTest and
 * runTestWithFlag do not run the probe.
 */
package com.rallerix.library;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

import com.rallerix.library.SpeedAndQualityMonitor.NetworkTest;

public class CaptivePortalCheck extends NetworkTest {
  // address to query
  final private static String PROBE_URL = "http://clients3.google.com/generate_204";
  
  // query timeout
  final private static int TIMEOUT_MS = 10000;
  
  // result of the last check: false until a check finds no walled garden
  private Boolean passed = false;
  
  // constructor
  public CaptivePortalCheck(BxManager application) {
    super(application);
  }  

  @Override
  public Boolean runTest() throws InterruptedException {
    return true;
  }

  @Override
  public Boolean runTestWithFlag(Boolean flag) throws InterruptedException {
    return true;
  }

  // check whether the probe is answered with 204 or intercepted (walled garden)
  public Boolean checkCaptivePortal() {
    Boolean walledGarden = false;
    
    // perform the query
    HttpURLConnection urlConnection = null;
    try {
      URL url = new URL(PROBE_URL);
      urlConnection = (HttpURLConnection) url.openConnection();
      // A portal usually answers with a redirect, so redirects must not be followed: a 302 then
      // stays visible as a non-204 code instead of turning into the 200 of a login page.
      urlConnection.setInstanceFollowRedirects(false);
      urlConnection.setConnectTimeout(TIMEOUT_MS);
      urlConnection.setReadTimeout(TIMEOUT_MS);
      urlConnection.setUseCaches(false);

      // Opening the input stream sends the request, and HttpURLConnection throws an IOException
      // here for error statuses such as 404, which lands in the catch blocks below.
      urlConnection.getInputStream();

      // Only an exact 204 counts as open: for example 200 or 302 gives walledGarden true.
      walledGarden = urlConnection.getResponseCode() != 204;
      // Reachability is set to true only on this path, after a full response.
      app.getNetworkState().setInternetReachable(!walledGarden);
    }
    catch(SocketTimeoutException e) {
      Log2.debug("HTTP Walled garden (STO): " + e.toString());
      walledGarden = true;
    } 
    catch (UnknownHostException e) {
      Log2.debug("HTTP Walled garden (UNK): " + e.toString());
      walledGarden = true;
    } 
    catch (MalformedURLException e) {
      Log2.debug("HTTP Walled garden (URL): " + e.toString());
      walledGarden = true;
    } 
    catch (SSLHandshakeException e) {
      Log2.debug("HTTP Walled garden (SHS): " + e.toString());
      walledGarden = true;
    } 
    catch (FileNotFoundException e) {
      Log2.debug("HTTP Walled garden (FNF): " + e.toString());
      walledGarden = true;
    }
    catch (IOException e) {
      Log2.debug("HTTP Walled garden (IO): " + e.toString());
      walledGarden = true;
    }
    catch (Exception e) {
      Log2.debug("HTTP Walled garden: " + e.toString());
      walledGarden = false;
    }
    finally {
      if (urlConnection != null) {
        urlConnection.disconnect();
      }
    }
    
    // Exception paths never reach the line above, so reachability is cleared here for them.
    if (walledGarden) {
      app.getNetworkState().setInternetReachable(false);
    }
    // passed is always the inverse of the returned value: a true return means a portal or a failed
    // probe, not success.
    passed = !walledGarden;
    return walledGarden;
  }

  // true when the last check found no walled garden
  public Boolean isPassed() {
    return passed;
  }
}
