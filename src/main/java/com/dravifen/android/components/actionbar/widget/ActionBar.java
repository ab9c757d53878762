/*
 * Horizontal LinearLayout holding a home button, then a title that takes the spare width, then the
 * items in the order they are added. Each item's click reports its index in mItems, and home
 * reports HOME_ITEM, all through one OnActionBarListener. KVActivity sets itself as that listener
 * and maps the index back with getItem. newActionBarItem creates an item by reflection.
 */
package com.dravifen.android.components.actionbar.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravifen.android.chatpad.R;

import java.util.ArrayList;

/**
 * The bar above a screen: home on the left, then the title, then the items.
 */
public class ActionBar extends LinearLayout
{
	/** Told of a tap on home or on an item. */
	public interface OnActionBarListener
	{
		void onActionBarItemClicked(int position);
	}

	/** The position that a tap on home reports. */
	public static final int				HOME_ITEM	= -1;

	private final TextView				mTitleView;
	private final ArrayList<ActionBarItem>	mItems		= new ArrayList<ActionBarItem>();
	private OnActionBarListener			mListener;

	public ActionBar(Context context)
	{
		super(context);
		setBackgroundColor(Color.DKGRAY);
		setGravity(Gravity.CENTER_VERTICAL);

		Button home = newButton(context);
		home.setText("Home");
		home.setTextColor(Color.WHITE);
		home.setBackgroundResource(R.drawable.logo_actionbar);
		home.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A listener must be set before the first tap, since it is called without a null
				// check.
				mListener.onActionBarItemClicked(HOME_ITEM);
			}
		});
		addView(home);

		mTitleView = new TextView(context);
		mTitleView.setTextColor(Color.WHITE);
		mTitleView.setSingleLine();
		mTitleView.setPadding(12, 0, 12, 0);
		// A width of 0 with weight 1 lets the title take whatever home and the items leave, so the
		// items sit at the right edge.
		addView(mTitleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
	}

	/** A button as small as its word or drawable, so that the home and six items fit a phone. */
	static Button newButton(Context context)
	{
		Button button = new Button(context);
		// Both the TextView minimums and the View minimums are cleared, so the size follows only
		// the content and the padding below.
		button.setMinWidth(0);
		button.setMinimumWidth(0);
		button.setMinHeight(0);
		button.setMinimumHeight(0);
		button.setPadding(8, 16, 8, 16);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		return button;
	}

	public void setOnActionBarListener(OnActionBarListener listener)
	{
		mListener = listener;
	}

	public void setTitle(CharSequence title)
	{
		mTitleView.setText(title);
	}

	public ActionBarItem newActionBarItem(Class<? extends ActionBarItem> klass)
	{
		try
		{
			// The class needs a public constructor that takes only a Context, as
			// NormalActionBarItem has. Any reflection failure becomes an IllegalArgumentException
			// naming the class.
			return klass.getConstructor(Context.class).newInstance(getContext());
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException(klass.getName(), e);
		}
	}

	public ActionBarItem addItem(ActionBarItem item, int itemId)
	{
		// The id is kept on the item and is separate from its position in the bar.
		item.setItemId(itemId);
		// The index is read before the add, so the first item gets 0 and matches getItem(0). Items
		// are never removed, so these indices stay valid.
		final int position = mItems.size();
		mItems.add(item);
		item.getItemView().setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mListener.onActionBarItemClicked(position);
			}
		});
		addView(item.getItemView());
		return item;
	}

	public ActionBarItem getItem(int position)
	{
		return mItems.get(position);
	}
}
