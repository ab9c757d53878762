/*
 * Activity base that builds an ActionBar in onCreate, routes the bar's taps back to itself and
 * keeps the bar's title in step with the activity title. Subclasses must call super.onCreate
 * before setActionBarContentView or addActionBarItem, because both use the bar made there.
 * setActionBarContentView stacks the bar above the given view in a vertical layout. Taps are split
 * into a home callback and an item callback for subclasses to override.
 */
package com.dravifen.android.components.actionbar.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dravifen.android.components.actionbar.widget.ActionBar;
import com.dravifen.android.components.actionbar.widget.ActionBarItem;

/**
 * An activity with an ActionBar above its content. Taps on the bar arrive in
 * onHandleHomeItemClick and onHandleActionBarItemClick.
 */
public class KVActivity extends Activity implements ActionBar.OnActionBarListener
{
	private ActionBar	mActionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mActionBar = new ActionBar(this);
		mActionBar.setOnActionBarListener(this);
		mActionBar.setTitle(getTitle());
	}

	public ActionBar getActioBar()
	{
		return mActionBar;
	}

	public void setActionBarContentView(int layoutResID)
	{
		setActionBarContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	public void setActionBarContentView(View view)
	{
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(mActionBar);
		// A height of 0 with weight 1 makes the content fill all the space the bar leaves.
		root.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		super.setContentView(root);
	}

	public ActionBarItem addActionBarItem(ActionBarItem item, int itemId)
	{
		return mActionBar.addItem(item, itemId);
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color)
	{
		super.onTitleChanged(title, color);
		// The bar is null until onCreate builds it, so a title change that comes earlier only
		// updates the activity.
		if (mActionBar != null)
			mActionBar.setTitle(title);
	}

	@Override
	public void onActionBarItemClicked(int position)
	{
		if (position == ActionBar.HOME_ITEM)
			onHandleHomeItemClick(position);
		else
			onHandleActionBarItemClick(mActionBar.getItem(position), position);
	}

	public boolean onHandleHomeItemClick(int position)
	{
		return false;
	}

	public boolean onHandleActionBarItemClick(ActionBarItem item, int position)
	{
		return false;
	}
}
