/*
 * Starts a full sync in the network service when the broadcast arrives.
 */
package ta.smestorageg.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class ScheduledSyncReceiver extends BroadcastReceiver{
	
	@Override
	public void onReceive(Context context, Intent data_intent) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	    PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TA_BRS_TAG");
	    wl.acquire();

	    Intent intent = new Intent(context, NetworkService.class);
		SyncAllTask sat = new SyncAllTask();
		NetworkTask.toIntentData(intent, sat);
	    context.startService(intent); 

	    // The partial lock spans only the start request; startService returns at once, and the
	    // service takes its own wake lock in onStart.
	    wl.release();
	}
	
}
