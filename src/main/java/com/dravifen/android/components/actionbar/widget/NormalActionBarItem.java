/*
 * Item whose view is a compact button from ActionBar.newButton. onItemChanged copies the drawable
 * to the button's background and the title to its text.
 */
package com.dravifen.android.components.actionbar.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

/**
 * An item that shows its drawable, with its title on it.
 */
public class NormalActionBarItem extends ActionBarItem
{
	private final Button	mButton;

	public NormalActionBarItem(Context context)
	{
		super(context);
		mButton = ActionBar.newButton(context);
		mButton.setTextColor(Color.BLACK);
	}

	@Override
	public View getItemView()
	{
		return mButton;
	}

	@Override
	protected void onItemChanged()
	{
		// Both are applied again on every change, so a drawable or title still unset clears that
		// part of the button.
		mButton.setBackgroundDrawable(mDrawable);
		mButton.setText(mTitle);
	}
}
