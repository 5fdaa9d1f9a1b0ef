/*
 * Asks the user for VPN permission through VpnService.prepare and, once it is granted or already
 * held, starts TunnelVpnService. The activity then finishes. A static flag keeps overlapping
 * launches from issuing a second request while one is pending.
 */
package com.rallerix.library;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

public class VpnPermissionActivity extends Activity {
  /**
   * Shared across instances: true from the request until its result is handled or an error occurs.
   */
  private static Boolean started = false;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    try {
      // create an intent to try and start the VPN
      if(!started) {
        Log2.debug("Start VPN activity");
        
        started = true;
        BxManager.getInstance();
        // A null intent means permission is already held, so the result is handled at once as
        // RESULT_OK.
        Intent intent = VpnService.prepare(BxManager.getContext().getApplicationContext());

        if(intent != null) {
          startActivityForResult(intent, 0);        
        }
        else {
          onActivityResult(0, RESULT_OK, null);
        }        
      }
    }
    catch(Throwable t) {
      Log2.error(t);

      // no request is under way, so a later launch asks again
      started = false;
      finish();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    setVisible(true);
  }  
      
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    try {
      // user granted permission - start the VPN service
      if(resultCode == RESULT_OK) {
        Log2.debug("VPN allowed by user");
        startService(new Intent(this, TunnelVpnService.class));
      }
      else {
        Log2.debug("VPN denied by user");        
      }

      // finish this activity
      started = false;
      finish();
    }
    catch(Throwable t) { Log2.error(t); }
  }
}
