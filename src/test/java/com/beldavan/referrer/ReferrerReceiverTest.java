/*
 * Tests ReferrerReceiver: an install referrer broadcast stores its utm_source value under the key
 * ReferrerType and posts it to the server, and the static setters, getters and removers work per
 * key. A ReferrerServer is started before each test on the port named by the manifest meta-data
 * referrer.url, and it is stopped after each test.
 */
package com.beldavan.referrer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.beldavan.referrer.server.ReferrerServer;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReferrerReceiverTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private ReferrerServer server;

	@Before
	public void startServer() throws Exception {
		String url = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("referrer.url");
		// A new server per test keeps the bodies queue empty at the start; stopping it in the
		// cleanup frees the port for the next one.
		server = new ReferrerServer(new URL(url).getPort());
	}

	@After
	public void stop() {
		server.stop();
		UnityPlayer.currentActivity = null;
	}

	/** Sends the install referrer broadcast as Play would. */
	private void sendReferrer(String referrer) {
		context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
		// Delivers the broadcast to the receiver before the test reads the stored value.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void utmSourceIsStoredAndReported() throws Exception {
		sendReferrer("utm_source%3Dgoogle%26utm_medium%3Dcpc");
		assertEquals("google", ReferrerReceiver.getReferrerType(context, "ReferrerType"));
		// The receiver posts the form body referrerType=google; polling waits up to 10 seconds for
		// it.
		assertEquals("referrerType=google", server.bodies.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void referrerWithoutUtmSourceStoresAndSendsNothing() throws Exception {
		sendReferrer("utm_medium%3Dcpc");
		assertEquals("", ReferrerReceiver.getReferrerType(context, "ReferrerType"));
		// A one-second wait with nothing received stands for no post at all.
		assertNull(server.bodies.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void typesAreSetReadAndRemovedPerKey() {
		// The activity's onCreate sets UnityPlayer.currentActivity before the no-argument getter
		// and remover are called.
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		ReferrerReceiver.setReferrerType(context, "organic");
		ReferrerReceiver.setReferrerType(context, "other", "ads");
		// The two-argument setter and the no-argument getter share one key, which is separate from
		// other.
		assertEquals("organic", ReferrerReceiver.getReferrerType());
		assertEquals("ads", ReferrerReceiver.getReferrerType(context, "other"));

		ReferrerReceiver.removeReferrerType();
		assertEquals("", ReferrerReceiver.getReferrerType());
		// Removing that key leaves other untouched; a missing key reads as an empty string.
		assertEquals("ads", ReferrerReceiver.getReferrerType(context, "other"));
		ReferrerReceiver.removeReferrerType(context, "other");
		assertEquals("", ReferrerReceiver.getReferrerType(context, "other"));
	}
}
