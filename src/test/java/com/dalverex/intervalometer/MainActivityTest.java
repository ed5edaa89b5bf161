/*
 * Robolectric tests of the start screen's billing state and of its intervalometer button. They
 * drive the activity through its public methods and fields, and check the static premium flag, the
 * default preferences and the toasts shown.
 */
package com.dalverex.intervalometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private SharedPreferences prefs;

    @Before
    public void startFromLauncher() {
        // Both flags are static and would otherwise carry over from an earlier test in the same
        // process.
        MainActivity.isPremiumPurchased = false;
        MyAccessibility.isServiceConnected = false;
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @Test
    public void startFindsNoPurchase() {
        // In this environment, setup finishes OK during activity setup and the purchase query
        // finds no premium item. The stored value is therefore written as false rather than left
        // absent.
        assertTrue(activity.isConnectedToGooglePlay);
        assertFalse(MainActivity.isPremiumPurchased);
        assertTrue(prefs.contains("isPurchased"));
        assertFalse(prefs.getBoolean("isPurchased", true));
    }

    @Test
    public void tappingPremiumEndsAtTheUnpaidAnswer() {
        activity.findViewById(R.id.premium).performClick();
        // The premium tap ends in the catch-all branch of onPurchasesUpdated, and the flag stays
        // false.
        assertEquals("Purchase error: Please make sure your device is connected to Google Play online", ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.isPremiumPurchased);
    }

    @Test
    public void purchaseAnswers() {
        activity.onPurchasesUpdated(BillingClient.BillingResponse.OK, Collections.singletonList(new Purchase("com.dalverex.intervalometer.extended")));
        assertEquals("Purchase completed", ShadowToast.getTextOfLatestToast());
        assertTrue(MainActivity.isPremiumPurchased);
        assertTrue(prefs.getBoolean("isPurchased", false));

        // A later OK list without the premium id clears both the flag and the stored value.
        activity.onPurchasesUpdated(BillingClient.BillingResponse.OK, Collections.singletonList(new Purchase("com.dalverex.other")));
        assertFalse(MainActivity.isPremiumPurchased);
        assertFalse(prefs.getBoolean("isPurchased", true));

        activity.onPurchasesUpdated(BillingClient.BillingResponse.USER_CANCELED, null);
        assertEquals("Purchase cancelled", ShadowToast.getTextOfLatestToast());

        // An already-owned answer only shows a toast; the flag keeps the false set by the previous
        // call.
        activity.onPurchasesUpdated(BillingClient.BillingResponse.ITEM_ALREADY_OWNED, null);
        assertEquals("Item already owned", ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.isPremiumPurchased);
    }

    @Test
    public void intervalometerButtonOpensAccessibilitySettingsUntilServiceConnects() {
        activity.findViewById(R.id.intervalometerBtn).performClick();
        // getNextStartedActivity removes what it returns, so the null after the flag is set means
        // the second tap started nothing.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        MyAccessibility.isServiceConnected = true;
        activity.findViewById(R.id.intervalometerBtn).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
