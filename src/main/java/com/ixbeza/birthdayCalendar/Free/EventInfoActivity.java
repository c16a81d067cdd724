package com.ixbeza.birthdayCalendar.Free;

import android.app.Activity;

// SKELETON: to be written
public class EventInfoActivity extends Activity {
}
