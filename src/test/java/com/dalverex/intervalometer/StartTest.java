/*
 * Starts the app under Robolectric the way a launcher would. It asks the package manager for this
 * package's launcher activities and runs each one through setup(). It then checks for key views on
 * the main screen and the calculator screen. Finally it creates the accessibility service,
 * connects it by hand, and checks that four of its overlay layouts hold their expected views.
 */
package com.dalverex.intervalometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The app's start under Robolectric: what Android does when the user opens each launcher entry
 * and then switches the accessibility service on.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherEntriesAndServiceComeUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Limiting the query to this package makes the count of two depend only on this app's own
        // launcher entries.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> entries = context.getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(2, entries.size());
        for (ResolveInfo entry : entries) {
            // The activity starts with a copy of the launcher intent that names the class, as a
            // launcher tap would send.
            Intent intent = new Intent(launcher).setClassName(context, entry.activityInfo.name);
            Activity activity = Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
            // With exactly two entries asserted, any entry that is not MainActivity must be
            // CalculatorActivity, so an unexpected class fails here.
            if (activity instanceof MainActivity) {
                assertNotNull(activity.findViewById(R.id.intervalometerBtn));
                assertNotNull(activity.findViewById(R.id.resetMain));
                assertNotNull(activity.findViewById(R.id.premium));
            } else {
                assertEquals(CalculatorActivity.class, activity.getClass());
                assertNotNull(activity.findViewById(R.id.numImages));
                assertNotNull(activity.findViewById(R.id.calcTimelapse));
            }
        }

        MyAccessibility service = Robolectric.setupService(MyAccessibility.class);
        // Robolectric.setupService only creates the service, so onServiceConnected is called
        // directly before the layout fields are read.
        service.onServiceConnected();
        assertNotNull(service.mLayout.findViewById(R.id.swipe));
        assertNotNull(service.mShutterNewLayout.findViewById(R.id.shutterRepositionBtn));
        assertNotNull(service.mNumpadLayoutExtended.findViewById(R.id.numDot));
        assertNotNull(service.mGotoTimelab.findViewById(R.id.gototimelabOKbtn));
    }
}
