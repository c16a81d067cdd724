package com.ixbeza.birthdayCalendar.Free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

/**
 * Dialog around ColorPickerView. The old panel keeps the colour the dialog was opened with, the
 * new panel follows the pick. The caller adds the title and buttons and reads getColor().
 */
public class ColorPickerDialog extends AlertDialog implements ColorPickerView.OnColorChangedListener {

	private ColorPickerView colorPickerView;
	private View newColorPanel;

	public ColorPickerDialog(Context context, Activity activity, int initialColor) {
		super(context);
		View layout = activity.getLayoutInflater().inflate(R.layout.dialog_color_picker, null);
		colorPickerView = (ColorPickerView) layout.findViewById(R.id.color_picker_view);
		newColorPanel = layout.findViewById(R.id.new_color_panel);
		layout.findViewById(R.id.old_color_panel).setBackgroundColor(initialColor);
		colorPickerView.setColor(initialColor);
		colorPickerView.setOnColorChangedListener(this);
		// The view does not call the listener from setColor, so the new panel is filled once here
		// with the opening colour.
		onColorChanged(colorPickerView.getColor());
		setView(layout);
	}

	/** The slider is hidden until this is called with true; while hidden the pick is opaque. */
	public void setAlphaSliderVisible(boolean visible) {
		colorPickerView.setAlphaSliderVisible(visible);
		// Showing or hiding the slider changes getColor() between the kept alpha and opaque
		// without any touch, so the new panel is refreshed by hand.
		onColorChanged(colorPickerView.getColor());
	}

	public int getColor() {
		return colorPickerView.getColor();
	}

	@Override
	public void onColorChanged(int color) {
		newColorPanel.setBackgroundColor(color);
	}
}
