/*
 * Base for bar items. Subclasses supply the view and redraw it in onItemChanged, which each
 * chained setter calls right after storing its value. ActionBar.addItem assigns the id, which is
 * separate from the item's position in the bar.
 */
package com.dravifen.android.components.actionbar.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * An item of the ActionBar: its view, its id and the drawable it shows.
 */
public abstract class ActionBarItem
{
	protected final Context	mContext;
	private int				mItemId;
	protected Drawable		mDrawable;
	protected CharSequence	mTitle;

	public ActionBarItem(Context context)
	{
		mContext = context;
	}

	/** The view that stands on the bar. */
	public abstract View getItemView();

	protected abstract void onItemChanged();

	public int getItemId()
	{
		return mItemId;
	}

	/**
	 * Package-private, so only code in this package, such as ActionBar.addItem, sets the id.
	 */
	void setItemId(int itemId)
	{
		mItemId = itemId;
	}

	public ActionBarItem setDrawable(Drawable drawable)
	{
		mDrawable = drawable;
		onItemChanged();
		return this;
	}

	public ActionBarItem setTitle(CharSequence title)
	{
		mTitle = title;
		onItemChanged();
		return this;
	}
}
