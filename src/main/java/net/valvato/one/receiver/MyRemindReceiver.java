/*
 * Same pattern for reminders: registerReceiver binds a RefreshUI callback to a new receiver on the
 * application context, and sendMyRemindBroadcast fires the action, so every registered receiver
 * calls refreshRemindUI.
 */
package net.valvato.one.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import net.valvato.one.app.ValvatoApp;

public class MyRemindReceiver extends BroadcastReceiver {
	
	public static String RECEIVER_KEY = "net.ellabex.www.receiver.MyRemindReceiver";
	public RefreshUI callBack;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The filter already limits delivery to this action; a receiver with no callback drops it.
		if (intent.getAction().equals(RECEIVER_KEY)) {
			if (callBack != null) {
				callBack.refreshRemindUI();
			}
		}
	}

	public interface RefreshUI {
		void refreshRemindUI();
	}

	public static MyRemindReceiver registerReceiver(RefreshUI callBack) {
		MyRemindReceiver receiver = new MyRemindReceiver();
		receiver.callBack = callBack;
		IntentFilter filter = new IntentFilter();
		filter.addAction(RECEIVER_KEY);
		ValvatoApp.getInstance().registerReceiver(receiver, filter);
		return receiver;
	}
	
	/**
	 * Called by PullingService after posting a reply notification.
	 */
	public static void sendMyRemindBroadcast() {
		Intent intent = new Intent();
		intent.setAction(RECEIVER_KEY);
		ValvatoApp.getInstance().sendBroadcast(intent);
	}
}
