package com.ixbeza.birthdayCalendar.Free;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixbeza.birthdayCalendar.Free.connectionManager.ConnectionManager;
import com.ixbeza.birthdayCalendar.Free.databaseManager.DatabaseManager;

/**
 * The Application runs code which has to be executed as soon as the App is started.
 * This is used to initialize the database and to add a missing column to an existing database once.
 */
public class MyApplication extends Application {
	
	/**
	 * The onCreate method runs the code which should be run as soon as the Application starts.
	 */
    @Override
    public void onCreate() {
        super.onCreate();
        
        //Init Database
        this.getFilesDir().mkdirs();
        DatabaseManager.init(this.getFilesDir().toString() + "/birhtday_calendar.sqlite");
        
    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    	// The flag makes the column migration run once per install. If the migration throws, the
    	// flag is never written, so it is retried on the next start.
    	if(sharedPreferences.contains("column_added_birthday_to_count") == false){ 	    	
        	ConnectionManager.instance.addContactBirthdayToCountColumn(); //adds a database column
    		
	    	SharedPreferences.Editor editor = sharedPreferences.edit();
	    	editor.putBoolean("column_added_birthday_to_count", true);
	    	// commit() writes synchronously, so the flag is stored before startup continues.
	    	editor.commit();
	    	
    	}
    	
    }

}
