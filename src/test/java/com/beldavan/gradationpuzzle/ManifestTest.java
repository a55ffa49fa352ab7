/*
 * Checks that the app's package info declares, as its first permission, the name held by
 * Manifest.permission.C2D_MESSAGE, that the constant of the same name in the resources package is
 * equal to it, and that the app also requests that permission.
 */
package com.beldavan.gradationpuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
	@Test
	public void bothNamesMatchThePermissionTheAppDeclaresAndUses() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// GET_PERMISSIONS fills both permissions and requestedPermissions, which stay null without
		// it.
		PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
				PackageManager.GET_PERMISSIONS);

		assertEquals(Manifest.permission.C2D_MESSAGE, info.permissions[0].name);
		assertEquals(Manifest.permission.C2D_MESSAGE, com.beldavan.gradationpuzzle.resources.Manifest.permission.C2D_MESSAGE);
		assertTrue(Arrays.asList(info.requestedPermissions).contains(Manifest.permission.C2D_MESSAGE));
	}
}
