/*
 * Prints, for each of the three bottom tabs, the view tree of the screen that tab shows. Each
 * printed line carries the indent, class name, resource entry name and text. show drives the app
 * through AppRun and hands each top activity's decor view to print, which recurses depth-first and
 * adds two spaces of indent per level.
 */
package net.melterex.tongtongtongv5;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app (README: mvn -B test -Dtest=ShowApp -Dsurefire.failIfNoSpecifiedTests=false) and prints what each tab shows. */
@RunWith(RobolectricTestRunner.class)
public class ShowApp {
	@Test
	public void show() throws Exception {
		AppRun.prepare();
		MainActivity main = AppRun.start();
		for (int tab : new int[] {R.id.tab0, R.id.tab1, R.id.tab2}) {
			main.findViewById(tab).performClick();
			AppRun.idle(2000);
			Activity top = AppRun.top(main);
			System.out.println("== " + top.getClass().getName());
			print(top.getWindow().getDecorView(), "");
		}
	}

	static void print(View v, String indent) {
		// A view that is not visible is skipped together with its whole subtree, so hidden pages
		// and gone layouts print nothing.
		if (v.getVisibility() != View.VISIBLE) return;
		String id = "";
		// Ids of zero or below are not resource ids. An id with no resource entry throws
		// NotFoundException and leaves id empty, so that view prints without a name.
		try { if (v.getId() > 0) id = " #" + v.getResources().getResourceEntryName(v.getId()); } catch (Resources.NotFoundException e) { }
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		// Plain containers with neither an id nor text print no line, but their children are still
		// visited below.
		if (!id.equals("") || !text.equals("")) System.out.println(indent + v.getClass().getSimpleName() + id + text);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
		}
	}
}
