/*
 * When a broadcast arrives, starts the birthday check service through ConnectionManager if either
 * reminder preference is on.
 */
package com.ixbeza.birthdayCalendar.Free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ixbeza.birthdayCalendar.Free.connectionManager.ConnectionManager;

public class BootCompletedBroadcastReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
	
	// Fetch shared preferences
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);     		 
	  
	// Both preferences default to false, so a user who never changed the settings gets no service.
	boolean remindOnBirthdayActivated = prefs.getBoolean("reminder_on_birthday_activated", false);
	boolean remindDaysBeforeBirthdayActivated = prefs.getBoolean("reminder_days_before_activated", false);
	  
	// Start the service to check for birthdays
    Log.d("bcal", Boolean.toString(remindDaysBeforeBirthdayActivated) + Boolean.toString(remindOnBirthdayActivated));
	// Either reminder type alone is enough to start the service; with both off, nothing is
	// started.
	if (remindOnBirthdayActivated || remindDaysBeforeBirthdayActivated){
		ConnectionManager.instance.startBirthdayCheckService(context);
	}	
    
  }
}
