package net.melterex.tongtongtongv5;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Host quirk: Robolectric's ShadowActivity answers null for activities embedded by an ActivityGroup; return the real parent. */
@Implements(Activity.class)
public class ShadowHostedActivity extends ShadowActivity {
	@Implementation
	protected Activity getParent() {
		Activity parent = ReflectionHelpers.getField(realActivity, "mParent");
		return parent != null ? parent : super.getParent();
	}
}
