/*
 * On device boot, checks whether the player app is installed. If it is, the receiver re-arms the
 * daily reboot alarm when that option is enabled, stores the boot time in preferences and logs the
 * installed versions of both apps.
 */
package esrg.digitalsignage.standbyplayer.manager.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import esrg.digitalsignage.standbyplayer.manager.Globals;
import esrg.digitalsignage.standbyplayer.manager.PreferencesHelper;
import esrg.digitalsignage.standbyplayer.manager.Utils;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	    
	    
	    // Only the boot-completed broadcast is handled, and any other action does nothing.
	    if (intent.getAction().equals( Intent.ACTION_BOOT_COMPLETED )) {

			PreferencesHelper preferencesHelper = new PreferencesHelper(context);

			// Without the player installed, nothing is rescheduled, saved or logged.
			if(Utils.isDSAPlayerInstalledOrNot(context)){

				// Check for daily reboot(true) or not
				if (preferencesHelper.isReboot()) {

					Utils.Log(context, getClass().getName(), "DSA Manager is active and is going to reset the Daily Reboot.");
					// Android clears alarms on restart, so the daily reboot has to be scheduled
					// again after each boot.
					repeatAlarm(context);
				}
				
				// Update the time at reboot
				preferencesHelper.setTimeAtReboot(System.currentTimeMillis());
				preferencesHelper.savePreferences();
				
				Utils.Log(context, context.getClass().getName(), " Current Version of DSA Player: " +
						Utils.checkInstalledVersionOfApk(context, Globals.DSA_PLAYER_PACKAGE_NAME) +
						" | Current Version of DSA Manager: " +
						Utils.checkInstalledVersionOfApk(context, Globals.DSA_MANAGER_PACKAGE_NAME));
			}
	    }

	}

	// Schedules the daily reboot alarm again
	static void repeatAlarm(Context context) {

		AlarmPowerReceiver.getInstance().setAlarm(context);
	}
	
	
}
