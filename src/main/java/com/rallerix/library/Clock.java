/*
 * Supplies the application's notion of current time: the wall clock plus a server offset that is
 * persisted under "ServerTime", or a fixed override time. To track the wall clock being changed by
 * hand, it keeps an estimated boot instant and moves the offset by however far that estimate
 * jumps. currentTime reloads and corrects the offset at most about once a second.
 * getTimeZoneOffset uses the adjusted time. The BxManager must be passed to the constructor before
 * persisted values can be read.
 */
package com.rallerix.library;

import android.os.SystemClock;

import java.util.Calendar;
import java.util.TimeZone;

public class Clock {
  private static BxManager clientApp;
  
  /**
   * Shared and mutated by getTimeZoneOffset, which is synchronized for that reason.
   */
  private static Calendar calendar;
  /**
   * Zero means no override is active.
   */
  private static Long overrideTime = 0L;
  private static Long lastCheckTime = 0L;
  /**
   * Milliseconds added to the wall clock. Zero means none has been loaded, so it is re-read from
   * storage.
   */
  private static Long serverOffset = 0L;
  /**
   * Estimated wall-clock time of boot, with zero meaning not captured.
   */
  private static Long bootTimeBase = 0L;
  
  public Clock(BxManager application) {
    try {
      clientApp = application;
    }
    catch(Exception e) { Log2.error(e); }
  }
  
  public void onResume() {
  }
  
  public void onPause() {
  }
  
  public static void captureBootTime() {
    // currentTimeMillis minus elapsedRealtime stays constant unless the wall clock is set, so a
    // change in it measures a manual clock change.
    bootTimeBase = System.currentTimeMillis() - SystemClock.elapsedRealtime();
  }
  
  public static void resetBootTime() {
    bootTimeBase = 0L;
  }
  
  // load the current time offset   
  public static Long loadServerOffset() {
    try {
      // A stored offset of zero is indistinguishable from none, so it is re-read on every call.
      if(serverOffset == 0L) {
        if(clientApp != null && clientApp.getPersists() != null) {
          serverOffset = clientApp.getPersists().getLong("ServerTime", 0L);
        }
      }
      
      if(BxManager.getInstance().getDevice().isTimeSynchronized()) {
        resetBootTime();
      }
      else {
        if(bootTimeBase == 0L) {
          captureBootTime();
        }
        else {
          // shift the offset when the wall clock moved against the elapsed time
          Long clockShift = bootTimeBase - (System.currentTimeMillis() - SystemClock.elapsedRealtime());
          if(Math.abs(clockShift) > 2) {
            serverOffset += clockShift;
            captureBootTime();
          }
        }
      }
    }
    catch(Exception e) {}
    
    return serverOffset;
  }
  
  // set server time
  public static void setServerTime(Long serverTime) {
    try {
      Long oldOffset = serverOffset;

      serverOffset = 0L;
      // Zero clears the offset. A server time 5,000 ms ahead of the local clock stores 5,000.
      if(serverTime != 0L) {
        serverOffset = serverTime - System.currentTimeMillis();
      }
           
      if(clientApp != null && clientApp.getPersists() != null) {
        clientApp.getPersists().putLong("ServerTime", serverOffset);
        clientApp.getPersists().beginBatch();
      }
      
      Log2.debug("... MANAGER set server time " + FormatUtils.clockTime(serverTime, false) + " from " + FormatUtils.clockTime(oldOffset, false) + " .....................");
    }
    catch(Exception e) { Log2.error(e); }        
  }
  
  // set time override
  public static void setTimeOverride(Long time) {    
    overrideTime = time;
  }  
  
  // get current time - adjusted by offset
  public static Long currentTime() {
    Long time = 0L;

    // asked to use override
    if(overrideTime != 0L) {
      time = overrideTime;
    }
    else {
      time = System.currentTimeMillis();      

      // periodically check on the offset from the server
      if(serverOffset == 0L || Math.abs(lastCheckTime - time) > 1 * 1000) {
        lastCheckTime = time;
        loadServerOffset();
      }

      // calculate the adjusted time to return
      if(serverOffset != 0L) {
        time += serverOffset;
      }
    }

    return time;
  }

  // monotonic milliseconds for measuring durations
  public static Long getTicks() {
    return SystemClock.elapsedRealtime();
  }

  // get the current time zone offset: the default zone's, at the current time
  public static synchronized Long getTimeZoneOffset() {
    if(calendar == null) {
      calendar = Calendar.getInstance();
    }
    calendar.setTimeZone(TimeZone.getDefault());
    calendar.setTimeInMillis(currentTime());

    // Both fields are in milliseconds: a +1 h zone during daylight saving gives 3,600,000 +
    // 3,600,000 = 7,200,000.
    return Long.valueOf(calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET));
  }
}
