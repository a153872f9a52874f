package com.brinevo.eczane;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: plays Android's part. The stand-in server runs on stubs/data, the
 * app's URLs point at it, and the manifest's launcher activity starts under the manifest's
 * Application class; once the city list has loaded, the screen is printed. Not in the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        TestSupport.startServer();
        Application app = RuntimeEnvironment.getApplication();
        // Install-time permissions of the manifest, as granted on the targeted SDK.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        launch.setClassName(app, launcher.activityInfo.name);
        android.app.Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(android.app.Activity.class), launch).setup().get();

        ListView list = (ListView) activity.findViewById(R.id.listViewCityList);
        long deadline = System.currentTimeMillis() + 30000;
        while ((list.getVisibility() != View.VISIBLE || list.getAdapter() == null) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        System.out.println("[" + app.getClass().getSimpleName() + " / " + activity.getClass().getSimpleName() + "]");
        System.out.println(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("  " + ((TextView) row.findViewById(R.id.textViewCityItem)).getText());
        }
        TestSupport.server.stop();
    }
}
