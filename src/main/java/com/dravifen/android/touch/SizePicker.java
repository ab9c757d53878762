/*
 * Activity that shows a SeekBar starting at the caller's size, 50 when the extra is absent. The
 * activity result is kept equal to the bar's current value at all times, so the caller gets a size
 * however the screen closes. The OK button only finishes.
 */
package com.dravifen.android.touch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import com.dravifen.android.chatpad.R;

/**
 * Picks a brush size, starting from the extra "size", and returns it as "size". Leaving without
 * OK returns the size it started from.
 */
public class SizePicker extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.size_picker);
		final SeekBar sbSize = (SeekBar) findViewById(R.id.sbSize);
		// The bar clamps the value to its range, so an out-of-range extra is both shown and
		// returned clamped.
		sbSize.setProgress(getIntent().getIntExtra("size", 50));
		// The result is set at once, so leaving before any move still returns the starting size.
		returnSize(sbSize.getProgress());
		sbSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Every change, by the user or by code, replaces the result under the same key it
				// was read from.
				returnSize(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		findViewById(R.id.bOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void returnSize(int size) {
		setResult(RESULT_OK, new Intent().putExtra("size", size));
	}
}
