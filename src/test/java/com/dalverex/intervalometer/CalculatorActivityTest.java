/*
 * Robolectric tests of the timelapse calculator screen. Each check ticks two of the four quantity
 * boxes (images, interval, shooting duration, timelapse duration), types their values, presses
 * calculate and reads back all four fields. Further tests cover frame rates, storage totals, the
 * rules that enable and disable boxes, refusal of empty or zero input, and reset.
 */
package com.dalverex.intervalometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CalculatorActivityTest {

    /**
     * Ids of the four quantity checkboxes; field maps each one to the text field it governs.
     */
    private static final int IMAGES = R.id.numImagesCheckBox, INTERVAL = R.id.intervalCheckbox,
            SHOOTING = R.id.shootingCheckbox, TIMELAPSE = R.id.timelapseCheckbox;

    private CalculatorActivity activity;

    @Before
    public void startFromLauncher() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // A fresh activity for every test, so the fields start empty and the frame rate starts at
        // its default.
        activity = Robolectric.buildActivity(CalculatorActivity.class, launcher).setup().get();
    }

    private TextView view(int id) {
        return (TextView) activity.findViewById(id);
    }

    private int field(int box) {
        // Any id other than the first three maps to the timelapse duration field.
        return box == IMAGES ? R.id.numImages : box == INTERVAL ? R.id.interval : box == SHOOTING ? R.id.shootingDuration : R.id.timelapseDuration;
    }

    /** Ticks two boxes, types their values, calculates and unticks them; returns the four fields. */
    private String calculate(int box1, String value1, int box2, String value2) {
        view(box1).performClick();
        view(box2).performClick();
        view(field(box1)).setText(value1);
        view(field(box2)).setText(value2);
        // Android's getCurrentFocus() answers the window's focused view; Robolectric's only what a
        // test sets.
        shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
        // Pressed only after both values are typed, so the calculation sees the two ticked fields
        // filled.
        view(R.id.calcTimelapse).performClick();
        // Unticking both boxes re-enables all four, so the next call can tick any pair; a
        // frame-rate choice persists between calls.
        view(box1).performClick();
        view(box2).performClick();
        return view(R.id.numImages).getText() + " " + view(R.id.interval).getText() + " "
                + view(R.id.shootingDuration).getText() + " " + view(R.id.timelapseDuration).getText();
    }

    @Test
    public void calculatesTheTwoUncheckedFieldsAtEachFrameRate() {
        // At the starting frame rate the timelapse field equals the image count: 10 min of
        // shooting at a 10 s interval is 600 / 10 = 60 images, and the timelapse shows 60.
        assertEquals("60 10 10 60", calculate(SHOOTING, "10", TIMELAPSE, "60"));
        assertEquals("75 4 5 75", calculate(INTERVAL, "4", SHOOTING, "5"));
        view(R.id.frameRate24).performClick();
        // At 24 fps, 300 images × 5 s = 1500 s = 25 min of shooting, and 300 / 24 = 12.5 s of
        // timelapse, shown as 12.
        assertEquals("300 5 25 12", calculate(IMAGES, "300", INTERVAL, "5"));
        assertEquals("240 5 20 10", calculate(INTERVAL, "5", TIMELAPSE, "10"));
        view(R.id.frameRate30).performClick();
        // At 30 fps, 10 min over 300 images gives a 600 / 300 = 2 s interval, and 300 / 30 = 10 s
        // of timelapse.
        assertEquals("300 2 10 10", calculate(IMAGES, "300", SHOOTING, "10"));
        assertEquals("600 2 20 20", calculate(SHOOTING, "20", TIMELAPSE, "20"));
    }

    @Test
    public void calculatesWithNoViewFocused() {
        // Same inputs as the first case above, but no current focus is set, so Robolectric reports
        // none; the image count must still be filled in.
        view(SHOOTING).performClick();
        view(TIMELAPSE).performClick();
        view(R.id.shootingDuration).setText("10");
        view(R.id.timelapseDuration).setText("60");
        view(R.id.calcTimelapse).performClick();
        assertEquals("60", view(R.id.numImages).getText().toString());
    }

    @Test
    public void totalSizeIsSizePerShotTimesImages() {
        view(R.id.jpegCheckbox).performClick();
        view(R.id.jpegSize).setText("10");
        calculate(IMAGES, "50", INTERVAL, "2");
        // 50 images × 10 MB per JPEG = 500 MB.
        assertEquals("500MB", view(R.id.totalSize).getText().toString());

        view(R.id.rawCheckbox).performClick();
        calculate(IMAGES, "50", INTERVAL, "2");
        // With raw also ticked and its size field never typed into, 1750 MB over 50 shots means 10
        // MB JPEG plus 25 MB raw. The total shows as 1.75GB, a division by 1000 rather than 1024.
        assertEquals("1.75GB", view(R.id.totalSize).getText().toString());

        view(R.id.jpegSize).setText("");
        view(R.id.rawCheckbox).performClick();
        calculate(IMAGES, "50", INTERVAL, "2");
        // An emptied JPEG size still counts: 400 MB over 50 shots is 8 MB per shot.
        assertEquals("400MB", view(R.id.totalSize).getText().toString());

        view(R.id.jpegCheckbox).performClick();
        calculate(IMAGES, "50", INTERVAL, "2");
        // With neither format ticked, the total is 0MB.
        assertEquals("0MB", view(R.id.totalSize).getText().toString());
    }

    @Test
    public void checkBoxRules() {
        CheckBox images = (CheckBox) view(IMAGES), interval = (CheckBox) view(INTERVAL),
                shooting = (CheckBox) view(SHOOTING), timelapse = (CheckBox) view(TIMELAPSE);
        // Ticking the image count disables the timelapse box and field, because the two fix each
        // other through the frame rate; the other boxes stay free.
        images.performClick();
        assertFalse(timelapse.isEnabled());
        assertFalse(view(R.id.timelapseDuration).isEnabled());
        assertTrue(shooting.isEnabled());

        interval.performClick();
        // Once two boxes are ticked, the unticked ones and their fields are disabled.
        assertFalse(shooting.isEnabled());
        assertFalse(view(R.id.shootingDuration).isEnabled());
        assertFalse(timelapse.isEnabled());

        interval.performClick();
        assertTrue(shooting.isEnabled());
        assertTrue(interval.isEnabled());
        assertFalse(timelapse.isEnabled());

        images.performClick();
        assertTrue(timelapse.isEnabled());
        // The rule holds both ways: ticking timelapse disables the image count and unticks it.
        timelapse.performClick();
        assertFalse(images.isEnabled());
        assertFalse(view(R.id.numImages).isEnabled());
        assertFalse(images.isChecked());
    }

    @Test
    public void emptyOrZeroFieldIsRefused() {
        // A zero computes nothing, leaves the typed fields as they are and shows a toast; an empty
        // field is refused the same way.
        assertEquals("0 5  ", calculate(IMAGES, "0", INTERVAL, "5"));
        assertEquals("Please enter non-zero values", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        assertEquals(" 5  ", calculate(IMAGES, "", INTERVAL, "5"));
        assertEquals("Please enter non-zero values", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetClearsTheFieldsAndTotal() {
        view(R.id.jpegCheckbox).performClick();
        view(R.id.rawSize).setText("20");
        calculate(IMAGES, "300", INTERVAL, "5");
        view(R.id.resetConf).performClick();
        for (int id : new int[] {R.id.numImages, R.id.interval, R.id.shootingDuration, R.id.timelapseDuration, R.id.jpegSize, R.id.rawSize}) {
            assertEquals("", view(id).getText().toString());
        }
        // The total goes back to its resource label.
        assertEquals(activity.getString(R.string.totalSize), view(R.id.totalSize).getText().toString());
    }
}
