/*
 * Main screen that lists contact birthdays through BirthdayCalendarListAdapter and sends taps
 * either to a new-contact screen or to event details. onCreate also runs a series of one-time
 * prompts: tutorial, widget settings, full version and rating. Whether each prompt has been shown
 * is kept in the default SharedPreferences and tested with contains(), so writing any value under
 * a key marks that prompt as done. It then loads two ad banners and lets the madvertise load
 * callback decide which one stays visible. Finally it wires the settings ribbon and the options
 * menu to SetPreferences and Introduction.
 */
package com.ixbeza.birthdayCalendar.Free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.ixbeza.birthdayCalendar.Free.adapter.BirthdayCalendarListAdapter;
import com.ixbeza.birthdayCalendar.Free.connectionManager.ConnectionManager;

import de.madvertise.android.sdk.MadvertiseTracker;
import de.madvertise.android.sdk.MadvertiseView;

public class BirthdayCalenderActivity extends Activity{
	
	private static final int CONTACT_PICKER_RESULT = 1001;
	/**
	 * Static, so each onCreate replaces it with a new adapter bound to the newest activity
	 * instance; the item click listener below reads its contactBirthdays list.
	 */
	public static BirthdayCalendarListAdapter adapter;
	View.OnClickListener itemPictureClickListenerLeft;
	View.OnClickListener itemPictureClickListenerRight;
	AdView adView;   
	private MadvertiseTracker mTracker;
	MadvertiseView madView;

	 
	TranslateAnimation slideLeft;
	TranslateAnimation slideRight;
	boolean isSlideRight = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // Get reference to ListView holding the birthday calendar
	    final ListView birthdayCalendarListView = (ListView)findViewById(R.id.birthday_calendar_listview);

	    // Set the ArrayAdapter (ListAdapter) for the ListView
	    adapter = new BirthdayCalendarListAdapter(this);
	    birthdayCalendarListView.setAdapter(adapter);

	    // The row id chooses the target screen, so the adapter's ids and its contactBirthdays list
	    // must stay in step.
	    birthdayCalendarListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	@Override
	    	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
	    		// The entry whose id equals the last index of contactBirthdays opens
	    		// CreateNewContact with backOnHomescreen set to true. For example, with 5 entries,
	    		// id 4 creates a contact and ids 0 to 3 open EventInfoActivity.
	    		if(adapter.contactBirthdays.size()-1 == id){
		    		Bundle bundle = new Bundle();
					bundle.putBoolean("backOnHomescreen", true);
					Intent intent = new Intent(getApplicationContext(), CreateNewContact.class);
					intent.putExtras(bundle);
					startActivity(intent);
	    		}
	    		else{
					Bundle bundle = new Bundle();
					// EventInfoActivity receives the clicked row id under the key
					// contactBirthdayId.
					bundle.putLong("contactBirthdayId", id);
					Intent intent = new Intent(getApplicationContext(), EventInfoActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
	    		}
	    }
		});
	    
	    
	    // Hide the layout that informs about the missing contacts
	    if (ConnectionManager.instance.isContactAvailable()){
	    	// Runs only when ConnectionManager reports contacts; otherwise the notice keeps the
	    	// visibility given in the layout.
	    	LinearLayout noContactsAvailableLayout = (LinearLayout)findViewById(R.id.no_contacts_available_layout);
	    	noContactsAvailableLayout.setVisibility(View.GONE);
	    }    
	    
	    // Ad Banner (just for promotion)
	    RelativeLayout adBannerDefault = (RelativeLayout)findViewById(R.id.ad_default_banner);
	    // The promotion banner opens a market listing through an ACTION_VIEW intent; startActivity
	    // throws ActivityNotFoundException if no app handles the market scheme.
	    adBannerDefault.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                marketIntent.setData(Uri.parse("market://details?id=com.BeFit.pushups.free"));
                startActivity(marketIntent);
            }
	    });
	    
	    // Fetch shared preferences
	    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());     		
	    
	    // Show the tutorial (Introduction) on the first start
        if (!prefs.contains("tutorial_shown")){
        	// The flag is committed before Introduction starts, so the tutorial is not shown again
        	// even if the user leaves it at once.
        	Intent intent = new Intent(getApplicationContext(), Introduction.class);
        	
        	// Save the fact that we already showed the tutorial
        	SharedPreferences.Editor editor = prefs.edit();
	        editor.putBoolean("tutorial_shown", true);
	        editor.commit();
			    	
        	startActivity(intent);
        }
        
        // Show the dialog for widget settings to let people know that this functionality exists
        // Show the dialog until it has been answered once
        if (!prefs.contains("widget_settings_dialog_shown")){
        	// This dialog returns on every launch until one of its buttons is pressed, because
        	// only the button handlers write the key. setCancelable(false) turns off back-key
        	// dismissal, so the user has to answer.
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	Context mContext = getApplicationContext();
        	LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
        	
        	View layout = inflater.inflate(R.layout.widget_settings_dialog, (ViewGroup)findViewById(R.id.layout_root));

        	// Creating def dialog
        	builder = new AlertDialog.Builder(this);
        	builder.setView(layout);
        	builder.setCancelable(false);
        	
        	// Set the title and positive/negative button of the dialog
    		String myTitle = getResources().getString(R.string.widget_settings_dialog_title);
    		String myButtonPos = getResources().getString(R.string.widget_settings_dialog_pos_button);
    		String myButtonNeg = getResources().getString(R.string.widget_settings_dialog_neg_button);
    		builder.setTitle(myTitle);
    		builder.setPositiveButton(myButtonPos, new DialogInterface.OnClickListener() {
    			  public void onClick(DialogInterface dialog, int id) {
    				
    				  // Save the fact that the dialog was shown
    				  SharedPreferences.Editor editor = prefs.edit();
    				  editor.putBoolean("widget_settings_dialog_shown", true);
    				  editor.commit();
    				  
    				  // Open the Settings page
    				  Intent intent = new Intent(getApplicationContext(), SetPreferences.class);
    				  // The positive choice also opens SetPreferences after marking the prompt as
    				  // shown.
    				  startActivity(intent);			            	  
    			  }
    			});

	           builder.setNegativeButton(myButtonNeg, new DialogInterface.OnClickListener() {
	        	   public void onClick(DialogInterface dialog, int id) {
	        		   
	        		   // Save the fact that the dialog was shown
					   SharedPreferences.Editor editor = prefs.edit();
					   editor.putBoolean("widget_settings_dialog_shown", true);
					   editor.commit();
	        		   
	        		   dialog.cancel();
	        	   }
	           });

           AlertDialog alert = builder.create();
           alert.show();
        }
        
        
        // Show a dialog to motivate people to buy the full version
        // Show the dialog until it has been answered once
        if (!prefs.contains("full_version_dialog_shown")){
        	// This prompt has its own key and can open in the same onCreate as the widget dialog,
        	// so on a first launch both may be showing at once.
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	Context mContext = getApplicationContext();
        	LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
        	
        	View layout = inflater.inflate(R.layout.full_version_dialog, (ViewGroup)findViewById(R.id.layout_root));

        	// Creating def dialog
        	builder = new AlertDialog.Builder(this);
        	builder.setView(layout);
        	builder.setCancelable(false);
        	
        	// Set the title and positive/negative button of the dialog
    		String myTitle = getResources().getString(R.string.full_version_dialog_title);
    		String myButtonPos = getResources().getString(R.string.full_version_dialog_button_pos);
    		String myButtonNeg = getResources().getString(R.string.full_version_dialog_button_neg);
    		builder.setTitle(myTitle);
    		// The button in the positive slot carries the negative label and only records the
    		// answer. The button in the negative slot carries the positive label and sends the
    		// user to the market listing.
    		builder.setPositiveButton(myButtonNeg, new DialogInterface.OnClickListener() {
    			  public void onClick(DialogInterface dialog, int id) {
    				
    				  // Save the fact that the dialog was shown
    				  SharedPreferences.Editor editor = prefs.edit();
    				  editor.putBoolean("full_version_dialog_shown", true);
    				  editor.commit();
    							    			  
    				  dialog.cancel();
    			  }
    			});

	           builder.setNegativeButton(myButtonPos, new DialogInterface.OnClickListener() {
	        	   public void onClick(DialogInterface dialog, int id) {
	        		   
	        		   // Save the fact that the dialog was shown
					   SharedPreferences.Editor editor = prefs.edit();
					   editor.putBoolean("full_version_dialog_shown", true);
					   editor.commit();
	        		   
				       // The flag is committed before the market intent starts, so the prompt
				       // counts as answered even if the market cannot be opened.
				       Intent marketIntent = new Intent(Intent.ACTION_VIEW);
				       marketIntent.setData(Uri.parse("market://details?id=com.example.birthdayCalendar"));
				       startActivity(marketIntent);
	            	  
				       dialog.cancel();
	        	   }
	           });

           AlertDialog alert = builder.create();
           alert.show();
        }
        
        
        // Show a dialog to ask people to rate the app
        // The dialog appears once more than a day has passed since the first use
        if (!prefs.contains("timestamp_first_use")){
        	// Save the timestamp of the first use
        	SharedPreferences.Editor editor = prefs.edit();
	        // The first launch only stores the time, and the else-if below keeps the rating prompt
	        // from ever appearing on that launch.
	        editor.putLong("timestamp_first_use", System.currentTimeMillis());
	        editor.commit();
        }
        else if (System.currentTimeMillis() - prefs.getLong("timestamp_first_use", 0) > DateUtils.DAY_IN_MILLIS && 
				 !prefs.contains("please_rate_us_dialog_shown")){
        	// Reached on a later launch once more than DateUtils.DAY_IN_MILLIS (86,400,000 ms)
        	// have passed since the first use. For example, with first use at 09:00 Monday, a
        	// launch at 08:00 Tuesday shows nothing and a launch at 10:00 Tuesday shows the
        	// dialog. The 0 default in getLong never applies here, because this branch runs only
        	// when the key exists.
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	Context mContext = getApplicationContext();
        	LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
        	
        	View layout = inflater.inflate(R.layout.please_rate_dialog, (ViewGroup)findViewById(R.id.layout_root));

        	// Creating def dialog
        	builder = new AlertDialog.Builder(this);
        	builder.setView(layout);
        	builder.setCancelable(false);
        	
        	// Set the title and positive/negative button of the dialog
    		String myTitle = getResources().getString(R.string.please_rate_dialog_title);
    		String myButtonPos = getResources().getString(R.string.please_rate_dialog_pos_button);
    		String myButtonNeg = getResources().getString(R.string.please_rate_dialog_neg_button);
    		builder.setTitle(myTitle);
    		builder.setPositiveButton(myButtonPos, new DialogInterface.OnClickListener() {
    			  public void onClick(DialogInterface dialog, int id) {
    				
    				  // Save the fact that the dialog was shown
    				  SharedPreferences.Editor editor = prefs.edit();
    				  editor.putBoolean("please_rate_us_dialog_shown", true);
    				  editor.commit();
    							    			  
    				  // The dialog is cancelled before the market intent starts; by then the flag
    				  // is already committed.
    				  dialog.cancel();
    				  
    				  Intent marketIntent = new Intent(Intent.ACTION_VIEW);
				      marketIntent.setData(Uri.parse("market://details?id=com.example.birthdayCalendar"));
				      startActivity(marketIntent);
    			  }
    			});

	           builder.setNegativeButton(myButtonNeg, new DialogInterface.OnClickListener() {
	        	   public void onClick(DialogInterface dialog, int id) {
					   // Save the fact that the dialog was shown
	        		   SharedPreferences.Editor editor = prefs.edit();
				       editor.putBoolean("please_rate_us_dialog_shown", true);
				       editor.commit();
	        		   
				       dialog.cancel();
	        	   }
	           });

           AlertDialog alert = builder.create();
           alert.show();
        } 
        
        // Display advertisements
	    madView = (MadvertiseView) findViewById(R.id.madad);
	    LinearLayout admobLayout = (LinearLayout)findViewById(R.id.admob_layout);
	    // The banner-sized AdMob view is built in code, added to admob_layout and asked to load at
	    // once. Which banner stays visible is decided later in onLoaded.
	    adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
	    admobLayout.addView(adView);
        AdRequest request = new AdRequest();     
        adView.loadAd(request);
        
        // onLoaded keeps only one banner visible: madvertise when it loaded, AdMob otherwise.
        // onError and onIllegalHttpStatusCode do nothing, so on those paths both views keep their
        // current visibility.
        madView.setMadvertiseViewCallbackListener(new MadvertiseView.MadvertiseViewCallbackListener(){

			@Override
			public void onError(Exception e) {
			}

			@Override
			public void onIllegalHttpStatusCode(int statusCode,
					String responseMessage){
			}

			@Override
			public void onLoaded(boolean success, MadvertiseView madView){
				Log.d("bcal", Boolean.toString(success));
				
				// Show the madvertise banner if it loaded, otherwise fall back to AdMob
				if (success){
					madView.setVisibility(View.VISIBLE);
					adView.setVisibility(View.GONE);
				}
				else{
					madView.setVisibility(View.GONE);
					adView.setVisibility(View.VISIBLE);
				}
				
			}

        });
	    
        // Settings Image at the top
        ImageView settingsRibbon = (ImageView)findViewById(R.id.ribbon_settings);
        settingsRibbon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent intent = new Intent(getApplicationContext(), SetPreferences.class);
        	    startActivity(intent);
            }
        });
        
        // Hide the settings ribbon if disabled
        if (!prefs.getBoolean("show_settings_icon", true)){
        	// The preference defaults to true, so the ribbon is hidden only after the user has
        	// stored false.
        	settingsRibbon.setVisibility(View.GONE);
        }
      
    }
	
	/**
	 * Expects a view nested exactly four parents below a RelativeLayout. It climbs to that layout,
	 * finds its item_info child and starts slideRight on it. Any other nesting makes the cast or
	 * the lookup fail.
	 */
	public void myMethod(View v){
		
		RelativeLayout rv = (RelativeLayout)v.getParent().getParent().getParent().getParent();

		RelativeLayout rlItem = (RelativeLayout) rv.findViewById(R.id.item_info);
		rlItem.startAnimation(slideRight);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();

	    inflater.inflate(R.menu.options_menu_birthday_list, menu);
	    // Returning true lets the inflated menu be displayed.
	    return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the two items handled here; any other id returns whatever the superclass
        // reports.
        boolean result = true;
	    switch (item.getItemId()) {
	    case R.id.instruction:
	    	Intent instructionIntent = new Intent(
		      getApplicationContext(),
		      com.ixbeza.birthdayCalendar.Free.Introduction.class);
		    startActivity(instructionIntent);
	    	break;
	    case R.id.preferences:
	    	Intent intent = new Intent(getApplicationContext(), SetPreferences.class);
			startActivity(intent);
	    	break;
        default:
        	
        	result = super.onOptionsItemSelected(item);   
        	break;
	    }

	    return result;
    }
	
	
	@Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

}
