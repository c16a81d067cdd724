package com.ixbeza.birthdayCalendar.Free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

// SKELETON: to be written
public class ColorPickerDialog extends AlertDialog {
	public ColorPickerDialog(Context context, Activity activity, int initialColor) {
		super(context);
	}

	public void setAlphaSliderVisible(boolean visible) {
	}

	public int getColor() {
		return 0;
	}
}
