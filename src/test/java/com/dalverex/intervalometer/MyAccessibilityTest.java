/*
 * Drives the accessibility service's floating windows end to end. It covers the instructions and
 * their dismissal, numpad entry, timed burst and continuous runs, the tap marker, collapsing and
 * dragging, premium-only features, the mGotoTimelab prompt, exit, reset, rotation and node
 * clicking on older Android. The helpers build on one another: clickMain turns a main-screen press
 * into the event the service receives, openPad and type drive a field's numpad, and taps reads
 * back the gestures dispatched. State is shared through the service's window fields, the static
 * premium flag and the default preferences. connect must run first, and openMain stores
 * DoNotShowAgain before opening so the main panel appears at once.
 */
package com.dalverex.intervalometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The overlay's jobs on a 1080 x 2340 px display. The tests do Android's part: they connect the
 * service, hand it the click events of the main screen's buttons and run the main looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi", shadows = MyAccessibilityTest.ShadowViewIdNode.class)
public class MyAccessibilityTest {

    /**
     * With flagReportViewIds, Android answers findAccessibilityNodeInfosByViewId from the node's
     * subtree; a clicked button's subtree is the button alone.
     */
    @Implements(AccessibilityNodeInfo.class)
    public static class ShadowViewIdNode extends ShadowAccessibilityNodeInfo {
        /**
         * The real node behind this shadow, read for the resource name that clickMain sets.
         */
        @RealObject
        private AccessibilityNodeInfo node;

        @Implementation
        protected List<AccessibilityNodeInfo> findAccessibilityNodeInfosByViewId(String viewId) {
            // Only an exact match on the full resource name returns the node itself; any other id
            // gives an empty list, as for a button with no children.
            return viewId.equals(node.getViewIdResourceName()) ? Collections.singletonList(node) : Collections.<AccessibilityNodeInfo>emptyList();
        }
    }

    /**
     * Digit key ids indexed by their digit, so press can look them up with key - '0'.
     */
    private static final int[] NUM = {R.id.num0, R.id.num1, R.id.num2, R.id.num3, R.id.num4, R.id.num5, R.id.num6, R.id.num7, R.id.num8, R.id.num9};
    /**
     * The default marker's top-left (468, 2061) plus 72 px on each axis: 468 + 72 = 540, the
     * middle of the 1080 px width, and 2061 + 72 = 2133.
     */
    private static final Point MARKER_CENTRE = new Point(540, 2133);

    private MainActivity main;
    private MyAccessibility service;
    private SharedPreferences prefs;

    @Before
    public void connect() {
        // Robolectric moves the clock on at each frame, 15 ms by default, which Android's frames
        // don't: keep it to 1 ms so that timed runs don't drift.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        // The main activity is built first, so clickMain has real buttons to press and resources
        // to resolve names from.
        main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        service = Robolectric.setupService(MyAccessibility.class);
        service.onServiceConnected();
        // The same default preferences the service reads, so tests can preset DoNotShowAgain and
        // check the choices it stores.
        prefs = PreferenceManager.getDefaultSharedPreferences(service);
    }

    /** Runs the main looper's clock on; a new window attaches at the next frame, 1 ms on. */
    private void idle(long millis) {
        // Runs every main-looper task due within the window, moving the clock on by exactly
        // millis.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Clicks a main-screen button and hands the service the event Android reports for it. */
    private void clickMain(int id) {
        View button = main.findViewById(id);
        button.performClick();
        AccessibilityNodeInfo source = AccessibilityNodeInfo.obtain(button);
        // The full package:type/name form, which ShadowViewIdNode compares against the id the
        // service looks up.
        source.setViewIdResourceName(main.getResources().getResourceName(button.getId()));
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED);
        shadowOf(event).setSourceNode(source);
        service.onAccessibilityEvent(event);
        // Lets any window the service adds in answer attach before the caller checks it.
        idle(1);
    }

    private void openMain() {
        // commit writes synchronously, so the service sees the flag when the open click arrives
        // and skips the instructions.
        prefs.edit().putBoolean("DoNotShowAgain", true).commit();
        clickMain(R.id.intervalometerBtn);
        assertTrue(service.mLayout.isAttachedToWindow());
    }

    private void click(View panel, int id) {
        panel.findViewById(id).performClick();
        idle(1);
    }

    private void touch(View panel, int id, int action, int x, int y) {
        // Down and event times are 0 and the coordinates go in as given. The marker and icon tests
        // show that positions follow the difference between the down point and later points.
        panel.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        idle(1);
    }

    private void up(View panel, int id) {
        // Panel fields such as the numpad inputs and shutterNewView act on ACTION_UP, so the
        // coordinates do not matter here.
        touch(panel, id, MotionEvent.ACTION_UP, 0, 0);
    }

    private String text(View panel, int id) {
        return ((TextView) panel.findViewById(id)).getText().toString();
    }

    private View openPad(int field) {
        up(service.mLayout, field);
        // The pad replaces the panel after a short delay; 100 ms is enough.
        idle(100);
        // The extended pad is the one attached once premium is bought, as secondIntervalIsPremium
        // checks; otherwise the plain pad is returned.
        return service.mNumpadLayoutExtended.isAttachedToWindow() ? service.mNumpadLayoutExtended : service.mNumpadLayout;
    }

    private void press(View pad, String keys) {
        for (char key : keys.toCharArray()) {
            // '.' presses numDot, which the tests only use on the extended pad; any other
            // character must be a digit, or the index leaves the array.
            click(pad, key == '.' ? R.id.numDot : NUM[key - '0']);
        }
    }

    /** Enters a value into a main-panel field through its numpad. */
    private void type(int field, String keys) {
        View pad = openPad(field);
        press(pad, keys);
        click(pad, R.id.ok_btn);
    }

    private List<Point> taps() {
        List<Point> taps = new ArrayList<>();
        for (ShadowAccessibilityService.GestureDispatch gesture : shadowOf(service).getGesturesDispatched()) {
            RectF bounds = new RectF();
            // Takes the left and top of the first stroke's path bounds, which for these taps is
            // the tap position.
            gesture.description().getStroke(0).getPath().computeBounds(bounds, true);
            taps.add(new Point((int) bounds.left, (int) bounds.top));
        }
        return taps;
    }

    private Point markerPosition() {
        // The marker window's x and y, its top-left corner on the screen.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) service.mShutterLayout.getLayoutParams();
        return new Point(params.x, params.y);
    }

    /** Flies the marker in from the instructions' reposition button or the main panel's shutterNewView. */
    private void showMarker(int button) {
        // The reposition button sits on the instructions window; shutterNewView sits on the main
        // panel and answers ACTION_UP.
        if (button == R.id.shutterRepositionBtn) {
            click(service.mShutterNewLayout, button);
        } else {
            up(service.mLayout, button);
        }
        // The marker first flies in on a separate window, which is swapped for the draggable
        // marker window after the 800 ms run.
        assertTrue(service.mShutterLayout2.isAttachedToWindow());
        assertFalse(service.mShutterLayout.isAttachedToWindow());
        idle(800);
        assertTrue(service.mShutterLayout.isAttachedToWindow());
        assertFalse(service.mShutterLayout2.isAttachedToWindow());
    }

    @Test
    public void openShowsInstructionsUntilDismissedForGood() {
        // Without DoNotShowAgain, the first open shows the instructions; a second press still
        // leaves the main panel closed.
        clickMain(R.id.intervalometerBtn);
        assertTrue(service.mShutterNewLayout.isAttachedToWindow());
        clickMain(R.id.intervalometerBtn);
        assertFalse(service.mLayout.isAttachedToWindow());

        // Ticking the box closes the instructions and, 100 ms later, opens a confirm dialog.
        // Cancelling brings back the instructions with the box unticked and nothing stored.
        click(service.mShutterNewLayout, R.id.donotshowagain);
        assertFalse(service.mShutterNewLayout.isAttachedToWindow());
        idle(100);
        assertTrue(service.mDialogLayout.isAttachedToWindow());
        click(service.mDialogLayout, R.id.dialogCancel);
        idle(100);
        assertTrue(service.mShutterNewLayout.isAttachedToWindow());
        assertFalse(((CheckBox) service.mShutterNewLayout.findViewById(R.id.donotshowagain)).isChecked());
        assertFalse(prefs.getBoolean("DoNotShowAgain", false));

        click(service.mShutterNewLayout, R.id.donotshowagain);
        idle(100);
        // Confirming stores the choice and opens the main panel.
        click(service.mDialogLayout, R.id.dialogOK);
        assertTrue(prefs.getBoolean("DoNotShowAgain", false));
        assertTrue(service.mLayout.isAttachedToWindow());

        click(service.mLayout, R.id.exitView);
        // Exit removes the panels within 300 ms; after that, opening goes straight to the main
        // panel.
        idle(300);
        clickMain(R.id.intervalometerBtn);
        assertTrue(service.mLayout.isAttachedToWindow());
        assertFalse(service.mShutterNewLayout.isAttachedToWindow());
    }

    @Test
    public void numpadEntersDigitsUpToTheFieldsLimit() {
        openMain();
        View pad = openPad(R.id.timer);
        // The pad replaces the main panel while it is open, and the dashes are its empty display.
        assertFalse(service.mLayout.isAttachedToWindow());
        assertEquals("Input timer value", text(pad, R.id.configTextView));
        assertEquals("----", text(pad, R.id.inputNum));
        // The timer takes two digits, so the third press is ignored; backspace followed by 5 gives
        // 15.
        press(pad, "123");
        assertEquals("12", text(pad, R.id.inputNum));
        click(pad, R.id.backspace);
        press(pad, "5");
        click(pad, R.id.ok_btn);
        assertTrue(service.mLayout.isAttachedToWindow());
        assertEquals("15", text(service.mLayout, R.id.timer));

        pad = openPad(R.id.numImages);
        assertEquals("Input number of images", text(pad, R.id.configTextView));
        // Image counts take five digits; cancel discards the entry and leaves the field empty.
        press(pad, "123456");
        assertEquals("12345", text(pad, R.id.inputNum));
        click(pad, R.id.cancel);
        assertTrue(service.mLayout.isAttachedToWindow());
        assertEquals("", text(service.mLayout, R.id.numImages));

        pad = openPad(R.id.interval);
        assertEquals("Input time interval value", text(pad, R.id.configTextView));
        // Intervals take four digits, so 12345 is stored as 1234.
        press(pad, "12345");
        click(pad, R.id.ok_btn);
        assertEquals("1234", text(service.mLayout, R.id.interval));
    }

    @Test
    public void burstTapsAtTheMarkerAfterTheTimer() {
        openMain();
        type(R.id.timer, "1");
        type(R.id.numImages, "3");
        type(R.id.interval, "2");
        click(service.mLayout, R.id.swipe);
        // During a run, the input fields are disabled.
        assertFalse(service.mLayout.findViewById(R.id.numImages).isEnabled());
        idle(500);
        assertEquals(0, taps().size());
        // The 1 s timer ends between 500 and 1500 ms and gives the first tap at the marker centre.
        // After that comes one tap every 2 s, and the button shows done/total.
        idle(1000);
        assertEquals(Collections.singletonList(MARKER_CENTRE), taps());
        assertEquals("1/3", text(service.mLayout, R.id.swipe));
        idle(2000);
        assertEquals("2/3", text(service.mLayout, R.id.swipe));
        assertEquals(2, taps().size());
        idle(2000);
        assertEquals(Arrays.asList(MARKER_CENTRE, MARKER_CENTRE, MARKER_CENTRE), taps());
        // After the third image the button returns to its label, the fields re-enable, and no
        // further tap comes.
        assertEquals(service.getString(R.string.shutter), text(service.mLayout, R.id.swipe));
        assertTrue(service.mLayout.findViewById(R.id.numImages).isEnabled());
        idle(10000);
        assertEquals(3, taps().size());

        // Reset clears the fields, the down counters and the stopwatch.
        click(service.mLayout, R.id.reset);
        for (int id : new int[] {R.id.timer, R.id.numImages, R.id.interval, R.id.interval2, R.id.timeDownCounter}) {
            assertEquals("", text(service.mLayout, id));
        }
        assertEquals("", text(service.mCollapsedLayout, R.id.timeDownCounter));
        assertEquals("00:00", text(service.mLayout, R.id.timeCounter));

        // Empty fields: 3 s timer, one image.
        click(service.mLayout, R.id.swipe);
        idle(2500);
        // Three taps by 2.5 s means none is new yet; the fourth comes by 3.5 s, and no more after
        // it.
        assertEquals(3, taps().size());
        idle(1000);
        assertEquals(4, taps().size());
        idle(10000);
        assertEquals(4, taps().size());
    }

    @Test
    public void zeroImagesOrIntervalTapNothing() {
        openMain();
        type(R.id.numImages, "0");
        click(service.mLayout, R.id.swipe);
        // Zero images refuses a burst with a toast, and a zero interval refuses a continuous run
        // the same way; no tap ever follows.
        assertEquals("Please enter non-zero values", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        type(R.id.numImages, "2");
        type(R.id.interval, "0");
        click(service.mLayout, R.id.continuousBtn);
        assertEquals("Please enter non-zero values", ShadowToast.getTextOfLatestToast());
        idle(10000);
        assertEquals(0, taps().size());
    }

    @Test
    public void continuousTapsUntilStop() {
        openMain();
        type(R.id.timer, "1");
        type(R.id.interval, "2");
        click(service.mLayout, R.id.continuousBtn);
        idle(1500);
        // With a 1 s timer and a 2 s interval, taps land near 1, 3 and 5 s, so the count at 5.5 s
        // is 3 frames.
        assertEquals("1 frames", text(service.mLayout, R.id.continuousBtn));
        idle(4000);
        assertEquals("3 frames", text(service.mLayout, R.id.continuousBtn));
        assertEquals(3, taps().size());
        assertFalse(service.mLayout.findViewById(R.id.swipe).isEnabled());
        // Stop ends the run at once: no further taps, the infinity label returns, and both run
        // buttons are enabled again.
        click(service.mLayout, R.id.stop);
        idle(10000);
        assertEquals(3, taps().size());
        assertEquals(service.getString(R.string.infinity), text(service.mLayout, R.id.continuousBtn));
        assertTrue(service.mLayout.findViewById(R.id.swipe).isEnabled());
        assertTrue(service.mLayout.findViewById(R.id.continuousBtn).isEnabled());

        // Stop during the start countdown.
        click(service.mLayout, R.id.continuousBtn);
        idle(500);
        click(service.mLayout, R.id.stop);
        click(service.mLayout, R.id.swipe);
        idle(500);
        click(service.mLayout, R.id.stop);
        idle(10000);
        assertEquals(3, taps().size());
    }

    @Test
    public void stopwatchAndDownCountersFollowTheRun() {
        // The second interval is premium-only, hence the flag.
        MainActivity.isPremiumPurchased = true;
        openMain();
        type(R.id.interval, "3");
        type(R.id.interval2, "2");
        // With the timer empty, the default 3 s countdown runs; sampling starts 0.5 s in and
        // repeats once a second.
        click(service.mLayout, R.id.continuousBtn);
        idle(500);
        List<String> stopwatch = new ArrayList<>(), counters = new ArrayList<>();
        for (int second = 0; second < 9; second++) {
            stopwatch.add(text(service.mLayout, R.id.timeCounter));
            counters.add(text(service.mLayout, R.id.timeDownCounter));
            assertEquals(counters.get(second), text(service.mCollapsedLayout, R.id.timeDownCounter));
            idle(1000);
        }
        // Two negative countdown seconds come first, then a running mm:ss count.
        assertEquals(Arrays.asList("-2", "-1", "00:00", "00:01", "00:02", "00:03", "00:04", "00:05", "00:06"), stopwatch);
        // The down counter counts 3, 2, 1 for the countdown, then alternates between the two
        // intervals: 3, 2, 1, then 2, 1, then 3 again. The collapsed panel shows the same values.
        assertEquals(Arrays.asList("3", "2", "1", "3", "2", "1", "2", "1", "3"), counters);
        idle(60000);
        // Sampling ended at 00:06 plus one more second, and 60 s later the stopwatch shows 01:07.
        assertEquals("01:07", text(service.mLayout, R.id.timeCounter));
    }

    @Test
    public void markerShowsMovesTheTapPointAndHides() {
        clickMain(R.id.intervalometerBtn);
        showMarker(R.id.shutterRepositionBtn);
        // The default marker top-left, from which MARKER_CENTRE is derived.
        assertEquals(new Point(468, 2061), markerPosition());
        touch(service.mShutterLayout, R.id.shutterbtn, MotionEvent.ACTION_DOWN, 500, 2100);
        touch(service.mShutterLayout, R.id.shutterbtn, MotionEvent.ACTION_MOVE, 400, 2000);
        // The drag moves the marker by the finger's travel, (400 − 500, 2000 − 2100) = (−100,
        // −100).
        assertEquals(new Point(368, 1961), markerPosition());
        // Pressing reposition again hides the marker.
        click(service.mShutterNewLayout, R.id.shutterRepositionBtn);
        assertFalse(service.mShutterLayout.isAttachedToWindow());
        click(service.mShutterNewLayout, R.id.ok_btn_shutterView);

        click(service.mLayout, R.id.swipe);
        idle(3000);
        // With the timer empty, the tap comes within 3 s, at the moved marker's centre (368 + 72,
        // 1961 + 72).
        assertEquals(Collections.singletonList(new Point(440, 2033)), taps());

        // Until the instructions are dismissed for good, shutterNewView opens them.
        up(service.mLayout, R.id.shutterNewView);
        assertTrue(service.mShutterNewLayout.isAttachedToWindow());
        click(service.mShutterNewLayout, R.id.ok_btn_shutterView);
        prefs.edit().putBoolean("DoNotShowAgain", true).commit();
        // Once the instructions are dismissed for good, shutterNewView shows the marker, and a
        // second press hides it.
        showMarker(R.id.shutterNewView);
        up(service.mLayout, R.id.shutterNewView);
        assertFalse(service.mShutterLayout.isAttachedToWindow());
    }

    @Test
    public void appIconTapCollapsesAndDragMoves() {
        openMain();
        touch(service.mLayout, R.id.appIcon, MotionEvent.ACTION_DOWN, 100, 100);
        // An up 9 px away on each axis still counts as a tap and collapses the panel to its icon.
        touch(service.mLayout, R.id.appIcon, MotionEvent.ACTION_UP, 109, 91);
        assertFalse(service.mLayout.isAttachedToWindow());
        assertTrue(service.mCollapsedLayout.isAttachedToWindow());
        touch(service.mCollapsedLayout, R.id.appIconCollapsed, MotionEvent.ACTION_DOWN, 100, 100);
        touch(service.mCollapsedLayout, R.id.appIconCollapsed, MotionEvent.ACTION_UP, 100, 100);
        assertTrue(service.mLayout.isAttachedToWindow());
        assertFalse(service.mCollapsedLayout.isAttachedToWindow());

        touch(service.mLayout, R.id.appIcon, MotionEvent.ACTION_DOWN, 100, 100);
        touch(service.mLayout, R.id.appIcon, MotionEvent.ACTION_MOVE, 300, 400);
        touch(service.mLayout, R.id.appIcon, MotionEvent.ACTION_UP, 300, 400);
        assertTrue(service.mLayout.isAttachedToWindow());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) service.mLayout.getLayoutParams();
        // A drag moves the panel to (200, 300), the finger's travel of (300 − 100, 400 − 100).
        assertEquals(new Point(200, 300), new Point(params.x, params.y));
    }

    @Test
    public void secondIntervalIsPremium() {
        openMain();
        up(service.mLayout, R.id.interval2);
        // Without premium, the second interval opens the purchase dialog and the panel leaves 100
        // ms later; featureOK brings it back.
        assertTrue(service.mPurchaseDialog.isAttachedToWindow());
        idle(100);
        assertFalse(service.mLayout.isAttachedToWindow());
        click(service.mPurchaseDialog, R.id.featureOK);
        idle(100);
        assertTrue(service.mLayout.isAttachedToWindow());
        click(service.mLayout, R.id.exitView);
        idle(300);

        MainActivity.isPremiumPurchased = true;
        clickMain(R.id.intervalometerBtn);
        View pad = openPad(R.id.interval);
        // With premium, the interval field uses the extended pad, which accepts a decimal point.
        assertSame(service.mNumpadLayoutExtended, pad);
        press(pad, "0.5");
        assertEquals("0.5", text(pad, R.id.inputNum));
        click(pad, R.id.ok_btn);
        // A sub-second interval raises a warning; ticking its don't-show box keeps the next 0.5
        // entry from raising it again.
        assertTrue(service.mWarningLayout.isAttachedToWindow());
        click(service.mWarningLayout, R.id.donotshowagainInterval);
        click(service.mWarningLayout, R.id.warningOKbtn);
        idle(100);
        assertTrue(service.mLayout.isAttachedToWindow());
        type(R.id.interval, "0.5");
        assertFalse(service.mWarningLayout.isAttachedToWindow());

        type(R.id.interval, "2");
        type(R.id.interval2, "3");
        type(R.id.numImages, "4");
        type(R.id.timer, "1");
        click(service.mLayout, R.id.swipe);
        idle(500);
        int[] counts = new int[9];
        for (int second = 0; second < 9; second++) {
            idle(1000);
            counts[second] = taps().size();
        }
        // A 1 s timer, then intervals alternating 2 s and 3 s, put taps at about 1, 3, 6 and 8 s.
        // Sampling each second from 1.5 s shows no tap after the fourth image.
        assertEquals(Arrays.toString(new int[] {1, 1, 2, 2, 2, 3, 3, 4, 4}), Arrays.toString(counts));
    }

    private void burst(String images) {
        // A zero timer starts at once, and the 100 s wait covers each of these runs.
        type(R.id.timer, "0");
        type(R.id.numImages, images);
        click(service.mLayout, R.id.swipe);
        idle(100000);
    }

    @Test
    public void timelabPromptAfterLongRuns() {
        openMain();
        burst("24");
        // 24 images bring no prompt; 25 images bring it, centred on the screen.
        assertFalse(service.mGotoTimelab.isAttachedToWindow());
        burst("25");
        // Taps accumulate across runs, here 24 + 25.
        assertEquals(25 + 24, taps().size());
        assertTrue(service.mGotoTimelab.isAttachedToWindow());
        assertEquals(Gravity.CENTER, ((WindowManager.LayoutParams) service.mGotoTimelab.getLayoutParams()).gravity);
        click(service.mGotoTimelab, R.id.later_btn);
        assertTrue(service.mLayout.isAttachedToWindow());

        type(R.id.numImages, "");
        click(service.mLayout, R.id.continuousBtn);
        // A continuous run stopped after 24.5 s brings the prompt too.
        idle(24500);
        click(service.mLayout, R.id.stop);
        assertTrue(service.mGotoTimelab.isAttachedToWindow());
        click(service.mGotoTimelab, R.id.donotshowagain);
        click(service.mGotoTimelab, R.id.gototimelabOKbtn);
        // Don't-show plus OK starts a view intent and stores DoNotShowAgainGotoTimelab, so a later
        // long run brings no prompt.
        Intent store = shadowOf(service).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.dalverex.timelab", store.getDataString());
        assertTrue(prefs.getBoolean("DoNotShowAgainGotoTimelab", false));

        clickMain(R.id.intervalometerBtn);
        burst("25");
        assertFalse(service.mGotoTimelab.isAttachedToWindow());
    }

    @Test
    public void exitStopsTheRunAndRemovesThePanels() {
        openMain();
        showMarker(R.id.shutterNewView);
        click(service.mLayout, R.id.exitView);
        // Exit keeps the marker up for between 250 and 350 ms, then removes it together with the
        // panel.
        idle(250);
        assertTrue(service.mShutterLayout.isAttachedToWindow());
        idle(100);
        assertFalse(service.mShutterLayout.isAttachedToWindow());
        assertFalse(service.mLayout.isAttachedToWindow());

        clickMain(R.id.intervalometerBtn);
        click(service.mLayout, R.id.continuousBtn);
        idle(3000);
        click(service.mLayout, R.id.exitView);
        idle(10000);
        // Exiting 3 s into a continuous run with the default timer keeps the one tap already made
        // and stops the rest.
        assertEquals(1, taps().size());
        assertFalse(service.mLayout.isAttachedToWindow());
    }

    @Test
    public void mainResetPutsTheMarkerAndTapPointBack() {
        openMain();
        showMarker(R.id.shutterNewView);
        touch(service.mShutterLayout, R.id.shutterbtn, MotionEvent.ACTION_DOWN, 500, 2100);
        touch(service.mShutterLayout, R.id.shutterbtn, MotionEvent.ACTION_MOVE, 300, 1000);
        // resetMain is on the main activity's screen, so it goes through clickMain. It hides the
        // marker and puts both the marker and the tap point back to their defaults.
        clickMain(R.id.resetMain);
        assertFalse(service.mShutterLayout.isAttachedToWindow());
        assertEquals(new Point(468, 2061), markerPosition());
        click(service.mLayout, R.id.swipe);
        idle(3000);
        assertEquals(Collections.singletonList(MARKER_CENTRE), taps());
    }

    private void rotate(int orientation, int rotation) {
        shadowOf(service.wm.getDefaultDisplay()).setRotation(rotation);
        Configuration config = new Configuration(service.getResources().getConfiguration());
        config.orientation = orientation;
        service.onConfigurationChanged(config);
        idle(200);
    }

    @Test
    public void rotationRemapsTheMarker() {
        openMain();
        showMarker(R.id.shutterNewView);
        rotate(Configuration.ORIENTATION_LANDSCAPE, Surface.ROTATION_90);
        // ROTATION_90 swaps the coordinates, (468, 2061) to (2061, 468); going back to portrait
        // restores them and keeps the main panel.
        assertEquals(new Point(2061, 468), markerPosition());
        rotate(Configuration.ORIENTATION_PORTRAIT, Surface.ROTATION_0);
        assertEquals(new Point(468, 2061), markerPosition());
        assertTrue(service.mLayout.isAttachedToWindow());

        // ROTATION_270 maps portrait (x, y) to landscape (H - y - icon, x), and back.
        touch(service.mShutterLayout, R.id.shutterbtn, MotionEvent.ACTION_DOWN, 500, 2100);
        touch(service.mShutterLayout, R.id.shutterbtn, MotionEvent.ACTION_MOVE, 400, 2000);
        rotate(Configuration.ORIENTATION_LANDSCAPE, Surface.ROTATION_270);
        // The icon is 144 px, so (368, 1961) maps to (2340 − 1961 − 144, 368) = (235, 368).
        assertEquals(new Point(235, 368), markerPosition());
        rotate(Configuration.ORIENTATION_PORTRAIT, Surface.ROTATION_0);
        assertEquals(new Point(368, 1961), markerPosition());
    }

    private AccessibilityNodeInfo node(boolean clickable, int left, int top, int right, int bottom) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setClickable(clickable);
        node.setBoundsInScreen(new Rect(left, top, right, bottom));
        return node;
    }

    @Test
    public void olderAndroidClicksTheNodeUnderThePoint() {
        // Root and container cover the whole screen but are not clickable; two clickable children
        // sit side by side on the same row.
        AccessibilityNodeInfo root = node(false, 0, 0, 1080, 2340);
        AccessibilityNodeInfo container = node(false, 0, 0, 1080, 2340);
        AccessibilityNodeInfo shutter = node(true, 468, 2061, 612, 2205);
        AccessibilityNodeInfo gallery = node(true, 100, 2061, 244, 2205);
        shadowOf(root).addChild(container);
        shadowOf(container).addChild(shutter);
        shadowOf(container).addChild(gallery);
        shadowOf(service).setRootInActiveWindow(root);
        // (540, 2133) lies only inside the shutter node's bounds, so only that node is clicked;
        // the gallery node spans x 100 to 244, which misses 540.
        service.triggerShutterForAndroid5And6(540, 2133);
        assertEquals(Collections.singletonList(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(shutter).getPerformedActions());
        assertTrue(shadowOf(gallery).getPerformedActions().isEmpty());
    }
}
