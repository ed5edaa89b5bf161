/*
 * Timelapse calculator screen: the user ticks two of four checkboxes (numImages, interval,
 * shootingDuration, timelapseDuration), types their values, and the calculate button derives the
 * other two values and writes them back into their fields, along with the storage the frames need.
 * The checkbox listeners keep the shared counter noOfCheckedBox in step with the ticks and call
 * detectMaxCheckedBox, which locks the unticked boxes once two are ticked. The numImages and
 * timelapseDuration boxes also exclude each other. calculate reads the frame-rate radio buttons,
 * picks the branch for the ticked pair, checks the inputs with isValidValues and passes the frame
 * count to calculateSpaceRequired. All arithmetic is integer, so derived values are truncated.
 */
package com.dalverex.intervalometer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

public class CalculatorActivity extends Activity{
    /**
     * Count of ticked boxes among the four. Each listener adds one on tick and subtracts one on
     * untick before calling detectMaxCheckedBox. A programmatic setChecked(false) also fires the
     * target's listener when that box was ticked, so unticking a partner this way decrements the
     * count too.
     */
    int noOfCheckedBox = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call below, or those calls return
        // null.
        setContentView(R.layout.calculator_layout2);

        // Views are final so the anonymous listeners below can capture them.
        final CheckBox ccCheckbox = (CheckBox) findViewById(R.id.numImagesCheckBox);
        final CheckBox aiCheckbox = (CheckBox) findViewById(R.id.intervalCheckbox);
        final CheckBox asCheckbox = (CheckBox) findViewById(R.id.shootingCheckbox);
        final CheckBox csCheckbox = (CheckBox) findViewById(R.id.timelapseCheckbox);

        final EditText fieldCC = (EditText) findViewById(R.id.numImages);
        final EditText fieldAi = (EditText) findViewById(R.id.interval);
        final EditText fieldAs = (EditText) findViewById(R.id.shootingDuration);
        final EditText fieldCs = (EditText) findViewById(R.id.timelapseDuration);

        final Button calculateBtn = (Button) findViewById(R.id.calcTimelapse);

        ccCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ticking numImages unticks and locks timelapseDuration and its field. calculate
                // derives one from the other and the frame rate (cc = fr * cs), so the two never
                // count as an independent pair.
                if(isChecked){
                    noOfCheckedBox++;
                    csCheckbox.setChecked(false);
                    csCheckbox.setEnabled(false);
                    fieldCs.setEnabled(false);
                    csCheckbox.setTextColor(Color.parseColor("#5b5b5b"));
                    requestEditTextFocus(fieldCC);
                    detectMaxCheckedBox(ccCheckbox, aiCheckbox, asCheckbox, csCheckbox, fieldCC, fieldAi, fieldAs, fieldCs, noOfCheckedBox);
                }else{
                    // Unticking frees the partner box again. Its colour is reset by
                    // detectMaxCheckedBox, which now runs with a count below two.
                    noOfCheckedBox--;
                    csCheckbox.setEnabled(true);
                    fieldCs.setEnabled(true);
                    detectMaxCheckedBox(ccCheckbox, aiCheckbox, asCheckbox, csCheckbox, fieldCC, fieldAi, fieldAs, fieldCs, noOfCheckedBox);
                }
            }
        });

        csCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Mirror of the numImages listener: ticking timelapseDuration locks numImages and
                // its field.
                if(isChecked){
                    noOfCheckedBox++;
                    ccCheckbox.setChecked(false);
                    ccCheckbox.setEnabled(false);
                    fieldCC.setEnabled(false);
                    ccCheckbox.setTextColor(Color.parseColor("#5b5b5b"));
                    requestEditTextFocus(fieldCs);
                    detectMaxCheckedBox(ccCheckbox, aiCheckbox, asCheckbox, csCheckbox, fieldCC, fieldAi, fieldAs, fieldCs, noOfCheckedBox);
                }else{
                    noOfCheckedBox--;
                    ccCheckbox.setEnabled(true);
                    fieldCC.setEnabled(true);
                    detectMaxCheckedBox(ccCheckbox, aiCheckbox, asCheckbox, csCheckbox, fieldCC, fieldAi, fieldAs, fieldCs, noOfCheckedBox);
                }
            }
        });

        aiCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // interval has no partner box; only the two-box limit in detectMaxCheckedBox
                // applies to it.
                if(isChecked){
                    noOfCheckedBox++;
                    requestEditTextFocus(fieldAi);
                    detectMaxCheckedBox(ccCheckbox, aiCheckbox, asCheckbox, csCheckbox, fieldCC, fieldAi, fieldAs, fieldCs, noOfCheckedBox);
                }else{
                    noOfCheckedBox--;
                    detectMaxCheckedBox(ccCheckbox, aiCheckbox, asCheckbox, csCheckbox, fieldCC, fieldAi, fieldAs, fieldCs, noOfCheckedBox);
                }
            }
        });

        asCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same as the interval listener, for shootingDuration.
                if(isChecked){
                    noOfCheckedBox++;
                    requestEditTextFocus(fieldAs);
                    detectMaxCheckedBox(ccCheckbox, aiCheckbox, asCheckbox, csCheckbox, fieldCC, fieldAi, fieldAs, fieldCs, noOfCheckedBox);
                }else{
                    noOfCheckedBox--;
                    detectMaxCheckedBox(ccCheckbox, aiCheckbox, asCheckbox, csCheckbox, fieldCC, fieldAi, fieldAs, fieldCs, noOfCheckedBox);
                }
            }
        });

        Button resetBtn = (Button) findViewById(R.id.resetConf);

        final CheckBox jpegCheckBox = (CheckBox) findViewById(R.id.jpegCheckbox);
        final CheckBox rawCheckBox = (CheckBox) findViewById(R.id.rawCheckbox);
        final EditText fieldJpeg = (EditText) findViewById(R.id.jpegSize);
        final EditText fieldRaw = (EditText) findViewById(R.id.rawSize);

        final TextView totalSize = (TextView) findViewById(R.id.totalSize);

        // Length caps limit typed values to 99999 frames, 999 for the other three fields and 99
        // per image size. Every product in calculate and calculateSpaceRequired then stays within
        // int range; for example, 99999 * 999 is about 1e8.
        fieldCC.setFilters(new InputFilter[] { new InputFilter.LengthFilter(5) });
        fieldAi.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3) });
        fieldAs.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3) });
        fieldCs.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3) });
        fieldJpeg.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
        fieldRaw.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });

        calculateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden first, then calculate reads the fields and overwrites the
                // two derived ones.
                hideSoftKeyboard(CalculatorActivity.this);
                calculate(ccCheckbox, aiCheckbox, asCheckbox, csCheckbox, fieldCC, fieldAi, fieldAs, fieldCs, jpegCheckBox, rawCheckBox, fieldJpeg, fieldRaw, totalSize);
            }
        });

        resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only text is cleared. Ticks, enabled states and noOfCheckedBox stay as they are.
                resetAllEditTextFields(fieldCC, fieldAi, fieldAs, fieldCs, fieldJpeg, fieldRaw, totalSize);
            }
        });
    }

    private boolean isValidValues(EditText firstEditText, EditText secondEditText){
        String firstEditTxt;
        String secondEditTxt;
        int first;
        int second;

        firstEditTxt = firstEditText.getText().toString();
        // matches("") is true only for empty text. It is checked before parseInt, so an empty
        // field yields false instead of a NumberFormatException.
        if(firstEditTxt.matches("")){
            return false;
        }
        first = Integer.parseInt(firstEditTxt);
        secondEditTxt = secondEditText.getText().toString();
        if(secondEditTxt.matches("")){
            return false;
        }
        second = Integer.parseInt(secondEditTxt);

        // Rejecting values below 1 keeps sfCC and sfAi non-zero where calculate uses them as
        // divisors.
        return first >= 1 && second >= 1;
    }

    public void requestEditTextFocus(EditText editText){
        editText.requestFocus();
        // Gives the field focus and toggles the soft keyboard through toggleSoftInput.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The decor view's window token identifies this activity's window to
        // hideSoftInputFromWindow.
        inputMethodManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    private void checkedState(CheckBox checkBox, EditText editText){
        checkBox.setTextColor(Color.GREEN);
        editText.setTextColor(Color.GREEN);
    }

    private void uncheckedState(CheckBox checkBox, EditText editText){
        checkBox.setTextColor(Color.parseColor("#b1b1b1"));
        editText.setTextColor(Color.parseColor("#b1b1b1"));
    }

    private void resetAllEditTextFields(EditText fieldCC, EditText fieldAi, EditText fieldAs, EditText fieldCs, EditText fieldJpeg, EditText fieldRaw, TextView totalSize){
        fieldCC.getText().clear();
        fieldAi.getText().clear();
        fieldAs.getText().clear();
        fieldCs.getText().clear();
        fieldJpeg.getText().clear();
        fieldRaw.getText().clear();
        // Restores the placeholder label from R.string.totalSize instead of leaving a stale size.
        totalSize.setText(R.string.totalSize);
    }

    private void calculateSpaceRequired(int cc, CheckBox jpegCheckbox, CheckBox rawCheckBox, EditText jpegEditText, EditText rawEditText, TextView totalSize){
        int jpegInt = 0;
        int rawInt = 0;
        String jpegStr;
        String rawStr;

        // An unticked format adds 0 MB per frame. A ticked one with an empty field falls back to a
        // string resource, which must hold an integer for parseInt.
        if(jpegCheckbox.isChecked()){
            jpegStr = jpegEditText.getText().toString();
            if(jpegStr.matches("")){
                jpegStr = getResources().getString(R.string.defaultJPG);
            }
            jpegInt = Integer.parseInt(jpegStr);
        }
        if(rawCheckBox.isChecked()){
            rawStr = rawEditText.getText().toString();
            if(rawStr.matches("")){
                rawStr = getResources().getString(R.string.defaultRAW);
            }
            rawInt = Integer.parseInt(rawStr);
        }
        // Per-frame size times frame count; e.g. jpeg 8 and raw 25 with cc 300 gives 33 * 300 =
        // 9900.
        int sfSizeMB = jpegInt + rawInt;

        int sfTotalSizeMB = sfSizeMB * cc;
        String sfTotalSizeMBStr = String.valueOf(sfTotalSizeMB) + "MB";

        // From 1000 upward the value is shown in GB via double division: 9900 becomes "9.9GB" and
        // exactly 1000 becomes "1.0GB", while 990 stays "990MB".
        if(sfTotalSizeMB >= 1000){
            sfTotalSizeMBStr = String.valueOf(((double)sfSizeMB*cc/1000)) + "GB";
        }
        totalSize.setText(sfTotalSizeMBStr);
    }

    private int getIntFromEditText(EditText ET){
        // Precondition: the field holds integer text. Callers reach this only after isValidValues
        // has passed for that field.
        return Integer.parseInt(ET.getText().toString());
    }

    // Derives the two unchecked values from the two checked ones, using the selected frame rate
    private void calculate(CheckBox ccCheckbox, CheckBox aiCheckbox, CheckBox asCheckbox, CheckBox csCheckbox, EditText fieldCC, EditText fieldAi, EditText fieldAs, EditText fieldCs, CheckBox jpegCheckBox, CheckBox rawCheckBox, EditText fieldJpeg, EditText fieldRaw, TextView totalSize){
        RadioButton frameRate24 = (RadioButton) findViewById(R.id.frameRate24);
        RadioButton frameRate30 = (RadioButton) findViewById(R.id.frameRate30);
        int sfFr;

        // With neither radio button selected the rate is 1, so timelapseDuration equals the frame
        // count.
        if(frameRate24.isChecked()){
            sfFr = 24;
        }else if(frameRate30.isChecked()){
            sfFr = 30;
        }else{
            sfFr = 1;
        }

        // Because numImages and timelapseDuration exclude each other and at most two boxes can be
        // ticked, only the five pairs below can occur. With fewer than two ticks no branch matches
        // and nothing happens, not even a toast.
        if(ccCheckbox.isChecked() && aiCheckbox.isChecked()){
            if(isValidValues(fieldCC, fieldAi)){
                int sfCC = getIntFromEditText(fieldCC);
                int sfAi = getIntFromEditText(fieldAi);

                // Example: cc 300, ai 5 at 24 fps gives as = 1500 / 60 = 25 and cs = 300 / 24 =
                // 12, with 12.5 truncated.
                int calculatedAsMins = sfCC * sfAi / 60;
                int calculatedCsSeconds = sfCC / sfFr;
                setResultEditText(calculatedAsMins, fieldAs, calculatedCsSeconds, fieldCs);
                calculateSpaceRequired(sfCC, jpegCheckBox, rawCheckBox, fieldJpeg, fieldRaw, totalSize);
            }else{
                // Shown when either field is empty or below 1; no fields change.
                Toast toast = Toast.makeText(this, "Please enter non-zero values", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }else if(ccCheckbox.isChecked() && asCheckbox.isChecked()){
            if(isValidValues(fieldCC, fieldAs)){
                int sfCC = getIntFromEditText(fieldCC);
                int sfAs = getIntFromEditText(fieldAs);

                // Example: as 25, cc 300 gives ai = 1500 / 300 = 5; cc is at least 1 here, so the
                // division is defined.
                int calculatedAiSeconds = 60 * sfAs / sfCC;
                int calculatedCsSeconds = sfCC / sfFr;
                setResultEditText(calculatedAiSeconds, fieldAi, calculatedCsSeconds, fieldCs);
                calculateSpaceRequired(sfCC, jpegCheckBox, rawCheckBox, fieldJpeg, fieldRaw, totalSize);
            }else{
                Toast toast = Toast.makeText(this, "Please enter non-zero values", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }else if(aiCheckbox.isChecked() && asCheckbox.isChecked()){
            if(isValidValues(fieldAi, fieldAs)){
                int sfAi = getIntFromEditText(fieldAi);
                int sfAs = getIntFromEditText(fieldAs);
                // Example: as 25, ai 5 gives cc = 1500 / 5 = 300, then cs = 300 / 24 = 12 at 24
                // fps.
                int calculatedCCFrames = 60 * sfAs / sfAi;
                int calculatedCsSeconds = calculatedCCFrames / sfFr;
                setResultEditText(calculatedCCFrames, fieldCC, calculatedCsSeconds, fieldCs);
                calculateSpaceRequired(calculatedCCFrames, jpegCheckBox, rawCheckBox, fieldJpeg, fieldRaw, totalSize);
            }else{
                Toast toast = Toast.makeText(this, "Please enter non-zero values", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }else if(aiCheckbox.isChecked() && csCheckbox.isChecked()){
            if(isValidValues(fieldAi, fieldCs)){
                int sfAi = getIntFromEditText(fieldAi);
                int sfCs = getIntFromEditText(fieldCs);
                // Example: cs 12 at 24 fps gives cc = 288, then as = 5 * 288 / 60 = 24.
                int calculatedCCFrames = sfFr * sfCs;
                int calculatedAsFrames = sfAi * calculatedCCFrames / 60;
                setResultEditText(calculatedCCFrames, fieldCC, calculatedAsFrames, fieldAs);
                calculateSpaceRequired(calculatedCCFrames, jpegCheckBox, rawCheckBox, fieldJpeg, fieldRaw, totalSize);
            }else{
                Toast toast = Toast.makeText(this, "Please enter non-zero values", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }else if(asCheckbox.isChecked() && csCheckbox.isChecked()){
            if(isValidValues(fieldAs, fieldCs)){
                int sfAs = getIntFromEditText(fieldAs);
                int sfCs = getIntFromEditText(fieldCs);
                int calculatedCCFrames = sfFr * sfCs;
                // cc = fr * cs is at least 1 because both factors are, so the divisor is never
                // zero. Example: as 25, cs 12 at 24 fps gives cc 288 and ai = 1500 / 288 = 5.
                int calculatedAiSeconds = 60 * sfAs / calculatedCCFrames;
                setResultEditText(calculatedCCFrames, fieldCC, calculatedAiSeconds, fieldAi);
                calculateSpaceRequired(calculatedCCFrames, jpegCheckBox, rawCheckBox, fieldJpeg, fieldRaw, totalSize);
            }else{
                Toast toast = Toast.makeText(this, "Please enter non-zero values", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    private void setResultEditText(int ET1RsInt, EditText ET1, int ET2RsInt, EditText ET2){
        // Overwrites whatever the user had typed in the two derived fields.
        ET1.setText(String.valueOf(ET1RsInt));
        ET2.setText(String.valueOf(ET2RsInt));
    }

    // Once two boxes are checked, the unchecked ones are disabled; below two they are enabled again
    private void detectMaxCheckedBox(CheckBox ccCheckBox, CheckBox aiCheckBox, CheckBox asCheckBox, CheckBox csCheckBox, EditText fieldCC, EditText fieldAi, EditText fieldAs, EditText fieldCs, int noOfCheckedBox){
        // The noOfCheckedBox parameter shadows the field; listeners pass the already updated
        // value. Below two, interval and shootingDuration are always re-enabled with the normal
        // colour.
        if(noOfCheckedBox < 2){
            // timelapseDuration is freed only while numImages is unticked, and the reverse below,
            // so the partner exclusion set by the listeners survives.
            if(!ccCheckBox.isChecked()){
                csCheckBox.setEnabled(true);
                csCheckBox.setTextColor(Color.parseColor("#b1b1b1"));
                fieldCs.setEnabled(true);
            }
            if(!csCheckBox.isChecked()){
                ccCheckBox.setEnabled(true);
                ccCheckBox.setTextColor(Color.parseColor("#b1b1b1"));
                fieldCC.setEnabled(true);
            }
            aiCheckBox.setEnabled(true);
            aiCheckBox.setTextColor(Color.parseColor("#b1b1b1"));
            asCheckBox.setEnabled(true);
            asCheckBox.setTextColor(Color.parseColor("#b1b1b1"));
            fieldAi.setEnabled(true);
            fieldAs.setEnabled(true);
        }else{
            // At two ticks every unticked box and its field are disabled and given the locked
            // colour, so a third box can't be ticked and calculate sees exactly one pair.
            if(!ccCheckBox.isChecked()){
                ccCheckBox.setEnabled(false);
                fieldCC.setEnabled(false);
                ccCheckBox.setTextColor(Color.parseColor("#5b5b5b"));
            }
            if(!aiCheckBox.isChecked()){
                aiCheckBox.setEnabled(false);
                fieldAi.setEnabled(false);
                aiCheckBox.setTextColor(Color.parseColor("#5b5b5b"));
            }
            if(!asCheckBox.isChecked()){
                asCheckBox.setEnabled(false);
                fieldAs.setEnabled(false);
                asCheckBox.setTextColor(Color.parseColor("#5b5b5b"));
            }
            if(!csCheckBox.isChecked()){
                csCheckBox.setEnabled(false);
                fieldCs.setEnabled(false);
                csCheckBox.setTextColor(Color.parseColor("#5b5b5b"));
            }
        }
    }
}
