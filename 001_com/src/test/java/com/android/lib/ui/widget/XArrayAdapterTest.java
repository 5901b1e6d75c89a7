/*
 * Checks that XArrayAdapter builds each row from the given layout and lets the OnSetViewValues
 * callback fill it. isNull, reached through the callback, shows a Date as "yyyy/MM/dd HH:mm", a
 * number as its text and null as an empty string.
 */
package com.android.lib.ui.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XArrayAdapterTest {

	@Test
	public void rowsAreFilledByTheCallback() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// GregorianCalendar counts months from 0, so month 2 is March and shows as 03.
		Object[] items = {new GregorianCalendar(2024, 2, 5, 14, 7).getTime(), 12, null};
		XArrayAdapter<Object> adapter = new XArrayAdapter<Object>(activity, android.R.layout.simple_list_item_1,
				Arrays.asList(items), new OnSetViewValues<Object>() {
					@Override
					public void getViewValues(View v, Object object) {
						((TextView) v.findViewById(android.R.id.text1)).setText(isNull(object));
					}
				});
		FrameLayout parent = new FrameLayout(activity);
		String[] shown = new String[3];
		for (int i = 0; i < 3; i++) {
			// Each row is requested with no view to reuse, so the adapter must build it.
			shown[i] = ((TextView) adapter.getView(i, null, parent)).getText().toString();
		}
		assertEquals("[2024/03/05 14:07, 12, ]", Arrays.toString(shown));
	}
}
