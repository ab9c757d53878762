/*
 * KVActivity subclass that puts six labelled tool buttons on its bar. Each uses the same tab
 * drawable and carries a resource id. It overrides setContentView(View) so that a subclass's
 * drawing view lands below the bar.
 */
package com.dravifen.android.touch;

import android.os.Bundle;
import android.view.View;

import com.dravifen.android.chatpad.R;
import com.dravifen.android.components.actionbar.main.KVActivity;
import com.dravifen.android.components.actionbar.widget.NormalActionBarItem;

/**
 * A drawing screen: its bar holds the drawing tools, and its view goes below the bar.
 */
public class GraphicsActivity extends KVActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addTool("Pen", R.id.action_bar_color_pen);
		addTool("Back", R.id.action_bar_color_background);
		addTool("Clear", R.id.action_bar_clear);
		addTool("Size", R.id.action_bar_pick_brush_size);
		addTool("Brush", R.id.action_bar_pick_brush_type);
		addTool("Mode", R.id.action_bar_pick_drawing_mode);
	}

	/**
	 * Positions follow the order of the calls, 0 for Pen through 5 for Mode. The resource id is
	 * what getItemId returns.
	 */
	private void addTool(String title, int itemId) {
		addActionBarItem(getActioBar().newActionBarItem(NormalActionBarItem.class)
				.setDrawable(getResources().getDrawable(R.drawable.tab)).setTitle(title), itemId);
	}

	@Override
	public void setContentView(View view) {
		// Only this View overload is redirected; setContentView with a layout id goes straight to
		// Activity without the bar.
		setActionBarContentView(view);
	}
}
