/*
 * Starts DaemonService for any broadcast that carries an action, whatever the action is; a null
 * context, intent or action ends the call without starting anything.
 */
package cn.teldebex.xiaoxin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.teldebex.xiaoxin.service.DaemonService;

public class AwakeReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("oed", "AwakeReceiver:"+"receive");
		if(context==null || intent==null){
			return;
		}
		String action = intent.getAction();
		if(action==null){
			return;
		}
			//start daemon service
			 Intent startIntent = new Intent(context, DaemonService.class);
			 context.startService(startIntent);
	}

}
