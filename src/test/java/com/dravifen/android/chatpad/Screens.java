/*
 * Static helpers that read back what the screens show. They find a drawable's resource through its
 * Robolectric shadow, find a ListView's row by the text in text_username, and read private fields
 * by reflection. They also draw a view into a bitmap. Only children the list has laid out are
 * searched.
 */
package com.dravifen.android.chatpad;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.googlecode.evtevik.panels.MainScreen;

import java.lang.reflect.Field;

/** What the screens show, read back for the tests. */
public class Screens {

	/** The resource that a drawable was loaded from. */
	public static int drawableId(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	/** The connection LED that the buddy list's bar shows. */
	public static int led(MainScreen main) {
		// The LED is the background of the bar's first item view, so the result is a resource id
		// such as R.drawable.led_green.
		return drawableId(main.getActioBar().getItem(0).getItemView().getBackground());
	}

	/** The text of a row's view. */
	public static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The row of the list that shows that name, or null. */
	public static View row(ListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (text(list.getChildAt(i), R.id.text_username).equals(name)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** Taps the row of the list that shows that name. */
	public static void tapRow(ListView list, String name) {
		View row = row(list, name);
		list.performItemClick(row, list.indexOfChild(row), 0);
	}

	/** A field that the screen keeps to itself. */
	public static Object field(Object target, String name) {
		try {
			// getDeclaredField sees only the object's own class, not its superclasses. Any
			// reflective failure is rethrown unchecked, so callers need no catch.
			Field field = target.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** What the view shows. */
	public static Bitmap render(View view) {
		// The view must already be laid out: a width or height of 0 makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
