/*
 * Forwards every received broadcast to TaskNotificationService by retargeting the same intent, so
 * its action and extras reach the service.
 */
package com.motorola.blur.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TaskNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		intent.setClass(context, TaskNotificationService.class);
		context.startService(intent);
	}

}
