package com.ixbeza.birthdayCalendar.Free.filechooser;

import android.app.Activity;

// SKELETON: to be written
public class FileChooser extends Activity {
}
