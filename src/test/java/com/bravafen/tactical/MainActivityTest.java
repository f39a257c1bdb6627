/*
 * Holds the click helper that the other test classes import. It also holds a test that the
 * activity opens its screen, asks for permissions and unregisters on destroy.
 */
package com.bravafen.tactical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // Taps the screen's control with this label.
    static void click(MainActivity activity, String label) {
        // Searches only root's direct children, so buttons inside rooms must be clicked through
        // rooms.getChildAt. Every match is clicked, and an unknown label clicks nothing.
        ViewGroup root = (ViewGroup) activity.status.getParent();
        for (int i = 0; i < root.getChildCount(); i++)
            if (root.getChildAt(i) instanceof Button && label.contentEquals(((Button) root.getChildAt(i)).getText())) root.getChildAt(i).performClick();
    }

    @Test public void startOpensTheScreenAndDestroyEndsTheParts() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The app's package name differs from the Java package of its classes.
        assertEquals("com.bravafen.tactical.arpa", activity.getPackageName());
        assertEquals("방을 열거나 주변 방을 찾으세요.", activity.status.getText().toString());
        Application app = RuntimeEnvironment.getApplication();
        // Matches the four permissions requested in onCreate.
        assertEquals(4, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        controller.destroy();
        // No bond-state receiver may remain registered once the activity is destroyed.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)).isEmpty());
    }
}
