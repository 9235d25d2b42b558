/*
 * Drives the camera permission flow under Robolectric. MainActivity, started without CAMERA, hands
 * over to PermissionsActivity and finishes. A denied reply keeps that screen open. Pressing Allow
 * asks again, and a granted reply starts MainActivity and finishes the permissions screen.
 */
package com.melvelor.nightmodebest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {

    @Test
    public void withoutTheCameraTheAppAsksUntilItIsGrantedThenOpensTheCameraScreen() {
        // One camera exists but CAMERA is left ungranted, so MainActivity is expected to hand over
        // instead of opening it.
        Screens.addCameras(1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent handOver = shadowOf(main).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), handOver.getComponent().getClassName());
        assertTrue(main.isFinishing());

        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, handOver).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(permissions).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // The reply reuses the request code and permissions that the shadow recorded, so the
        // activity can match it to its request; a denial must not finish the screen.
        permissions.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(permissions.isFinishing());

        permissions.findViewById(R.id.btnAllow).performClick();
        ShadowActivity.PermissionsRequest again = shadowOf(permissions).getLastRequestedPermission();
        // Robolectric records each request as a new object, so a different instance shows that the
        // button issued a fresh request.
        assertNotSame(request, again);
        // The shadow grant is set before the reply, so any permission check the activity makes
        // while handling it also sees CAMERA granted.
        Screens.grant(Manifest.permission.CAMERA);
        permissions.onRequestPermissionsResult(again.requestCode, again.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(MainActivity.class.getName(), shadowOf(permissions).getNextStartedActivity().getComponent().getClassName());
        assertTrue(permissions.isFinishing());
    }
}
