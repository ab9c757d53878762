/*
 * Dialog that builds one row of equal-width colour buttons in onCreate: the initial colour, then
 * eight fixed colours. A tap passes that button's colour and the function code given at
 * construction to the listener, then dismisses the dialog. The function value is not read here; it
 * is only passed back unchanged.
 */
package com.dravifen.android.touch;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Offers a row of colours, the current one first; a tap hands the colour and the function to
 * the listener.
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color, int function);
	}

	private static final int[] COLORS = { Color.WHITE, Color.BLACK, Color.RED, Color.YELLOW,
			Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA };

	private final OnColorChangedListener mListener;
	private final int mInitialColor;
	private final int mFunction;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor,
			int function, String title) {
		super(context);
		mListener = listener;
		mInitialColor = initialColor;
		mFunction = function;
		setTitle(title);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout row = new LinearLayout(getContext());
		// The initial colour comes first even if it is also in COLORS, so it can appear twice.
		addSwatch(row, mInitialColor);
		for (int color : COLORS) {
			addSwatch(row, color);
		}
		setContentView(row);
	}

	private void addSwatch(LinearLayout row, final int color) {
		Button swatch = new Button(getContext());
		swatch.setBackgroundColor(color);
		swatch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// color is this button's own value, captured separately for each swatch.
				mListener.colorChanged(color, mFunction);
				dismiss();
			}
		});
		// A width of 0 with weight 1 gives each of the nine swatches an equal share of the row;
		// the height is a fixed 96 pixels.
		row.addView(swatch, new LinearLayout.LayoutParams(0, 96, 1));
	}
}
