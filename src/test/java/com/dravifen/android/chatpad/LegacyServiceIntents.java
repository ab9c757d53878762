/*
 * Shadows ContextImpl so that service intents are checked only when the app targets SDK 21 or
 * above, and so that each bind takes back the record it left among the started services. A test
 * that reads the next started service then sees only real starts.
 */
package com.dravifen.android.chatpad;

import android.app.ActivityThread;
import android.content.Intent;
import android.content.ServiceConnection;

import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Android lets an app that targets an SDK below 21 start and bind services by an implicit intent,
 * as MainScreen and MainService do; Robolectric refuses such intents whatever the target.
 * Android also starts no service for a bind, where Robolectric files the bind's intent among the
 * started services.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class LegacyServiceIntents extends ShadowContextImpl {

	@Override
	protected void validateServiceIntent(Intent intent) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
			super.validateServiceIntent(intent);
		}
	}

	@Override
	protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
		boolean bound = super.bindService(intent, connection, flags);
		// startedServices is private to the instrumentation's shadow, so it is read by reflection.
		// The bind has just appended to it, so its last entry is the bind's.
		List<?> started = (List<?>) Screens.field(Shadow.extract(
				((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation()), "startedServices");
		started.remove(started.size() - 1);
		return bound;
	}
}
