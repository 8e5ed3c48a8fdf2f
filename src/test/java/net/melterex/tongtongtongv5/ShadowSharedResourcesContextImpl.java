package net.melterex.tongtongtongv5;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.IBinder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * Host quirk: on the Android versions the app was written for, an activity with no override configuration (none of this
 * app's has one) used the app's Resources, so the configuration that Resources.updateConfiguration set (Intro's locale)
 * reached every screen, those that existed and those made later. Robolectric gives top-level activities the app's Resources but builds an activity embedded
 * by an ActivityGroup its own from the process configuration; give every activity context the app's.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowSharedResourcesContextImpl extends ShadowContextImpl {
	@Implementation
	protected static Context createActivityContext(android.app.ActivityThread thread, android.app.LoadedApk apk, ActivityInfo info,
			IBinder token, int displayId, Configuration override) {
		Context c = reflector(SharedContextReflector.class).createActivityContext(thread, apk, info, token, displayId, override);
		reflector(SharedContextReflector.class, c).setResources(RuntimeEnvironment.getApplication().getResources());
		return c;
	}

	@Resetter
	public static void reset() {
		ShadowContextImpl.reset();
	}

	@ForType(className = "android.app.ContextImpl")
	interface SharedContextReflector {
		@Static
		@Direct
		Context createActivityContext(android.app.ActivityThread thread, android.app.LoadedApk apk, ActivityInfo info, IBinder token,
				int displayId, Configuration override);

		void setResources(Resources r);
	}
}
