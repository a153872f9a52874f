/*
 * Points the app at a local port that nothing listens on and starts MainActivity. It checks that
 * the app runs under GoogleAnalyticsApplication, that the city request failure shows the
 * no-connection toast, and that the progress bar is hidden afterwards.
 */
package com.brinevo.eczane;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void cityListWithoutServerShowsNoConnection() throws Exception {
        int port;
        // Port 0 asks for a free port. Closing the socket leaves that port with no listener, so
        // the app's request is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        TestSupport.pointAt("http://127.0.0.1:" + port + "/eczanewebapi/api/");
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getApplication() instanceof GoogleAnalyticsApplication);

        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.mainProgressBar).getVisibility());
    }
}
