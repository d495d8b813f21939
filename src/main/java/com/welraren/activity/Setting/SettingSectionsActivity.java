/*
 * Screen for setting up a symmetric row of sections. The user picks an odd section count, enters
 * one width per mirrored pair plus the middle section, and sets a start value. populateSections
 * fills the spinner and restores any saved SectionData. onItemSelected shows one width input per
 * pair for the chosen count, and saveSettings builds the full width array, asks the user to
 * confirm the total and saves. The enable switch swaps the two setting frames for an empty frame;
 * with the switch off, saving writes a SectionData made by the no-arg constructor.
 */
package com.welraren.activity.Setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.welraren.R;
import com.welraren.activity.CustomActivity;
import com.welraren.dialog.DialogUtils;
import com.welraren.model.SectionData;

import java.util.ArrayList;
import java.util.List;

public class SettingSectionsActivity extends CustomActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    protected Spinner sectionSpinner;
    protected EditText percentInput;

    protected TextView[] sectionLabels;
    protected EditText[] widthInputs;
    protected LinearLayout[] sectionLayouts;
    protected LinearLayout[] framesLayouts;
    protected Button okButton;
    protected Button cancelButton;
    protected SwitchButton enableSwitch;

    /**
     * One input per spinner choice: the largest count, 11 sections, uses inputs 0 to 5, six in
     * all.
     */
    private final int sectionCount = 6;
    /**
     * Always odd, 2 * spinner position + 1; it stays 1 until the spinner reports a selection.
     */
    private int selectedCount = 1;

    public static void start(Context context) {
        Intent intent = new Intent(context, SettingSectionsActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.layout_setting_sections);
        setupToolbar(getString(R.string.title_sections));

        bindViews();
        populateSections();
    }

    private void populateSections() {
        int count;
        List<String> numberList = new ArrayList<>();
        // Builds the spinner choices 1, 3, 5, 7, 9 and 11: each x is shifted left once and then
        // incremented, so x = 3 gives 7.
        for (int x = 0; x<sectionCount; x++){
            count = x<<1;
            count++;
            numberList.add(String.valueOf(count));
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, numberList);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sectionSpinner.setAdapter(dataAdapter);
        sectionSpinner.setOnItemSelectedListener(this);

        SectionData data = SectionData.load();
        // With no saved data the switch and frames keep their layout defaults, and the spinner
        // starts at position 1, three sections.
        if (data == null) {
            sectionSpinner.setSelection(1);
        } else {
            if (data.isValid()) {
                // Halving the saved array length maps back to a spinner position; for example, 7
                // saved sections give position 3, the entry for 7.
                int position = data.getSections().length / 2;
                sectionSpinner.setSelection(position);
                percentInput.setText(String.valueOf(data.getStartIndex()));
                // Inputs 0..position cover one half of the symmetric sections, middle included
                for (int x=0; x<=position && x<data.getSections().length && x<widthInputs.length; x++) {
                    widthInputs[x].setText(String.valueOf(data.getSections()[x]));
                }
            }
            else {
                sectionSpinner.setSelection(1);
            }

            enableSwitch.setChecked(data.isValid());
            animateFrames(data.isValid());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonOK:
                saveSettings();
            break;

            case R.id.buttonCancel:
                finish();
            break;

            default:
            break;
        }
    }

    /**
     * Each animation is loaded as its own object so each frame can have its own start offset in
     * milliseconds. Turning on slides the empty frame out and brings the two setting frames in
     * after 150 and 300 ms. Turning off does the reverse, with the empty frame entering after 250
     * ms.
     */
    private void animateFrames(boolean visible) {
        Animation outLeft1 = AnimationUtils.loadAnimation(SettingSectionsActivity.this, R.anim.left_out);
        Animation outLeft2 = AnimationUtils.loadAnimation(SettingSectionsActivity.this, R.anim.left_out);

        Animation inRight1 = AnimationUtils.loadAnimation(SettingSectionsActivity.this, R.anim.left_in);
        Animation inRight2 = AnimationUtils.loadAnimation(SettingSectionsActivity.this, R.anim.left_in);

        if (visible) {
            inRight1.setStartOffset(150);
            inRight2.setStartOffset(300);

            framesLayouts[2].startAnimation(outLeft1);
            framesLayouts[2].setVisibility(View.GONE);

            framesLayouts[0].setVisibility(View.VISIBLE);
            framesLayouts[0].startAnimation(inRight1);
            framesLayouts[1].setVisibility(View.VISIBLE);
            framesLayouts[1].startAnimation(inRight2);
        } else {
            outLeft2.setStartOffset(150);
            inRight1.setStartOffset(250);

            framesLayouts[0].setVisibility(View.GONE);
            framesLayouts[0].startAnimation(outLeft1);
            framesLayouts[1].setVisibility(View.GONE);
            framesLayouts[1].startAnimation(outLeft2);

            framesLayouts[2].setVisibility(View.VISIBLE);
            framesLayouts[2].startAnimation(inRight1);
        }
    }

    private void saveSettings() {
        if(enableSwitch.isChecked()){
            int startFrom = 0;
            // A start value that is missing or fails to parse is saved as 0.
            if(!TextUtils.isEmpty(percentInput.getText())) {
                try {
                    startFrom = Integer.parseInt(percentInput.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            int [] sections = new int[selectedCount];
            int sectionWidth = 0;

            // Sections are symmetric: each entered width applies to a section and its mirror
            for (int x = 0; x<=(selectedCount/2); x++) {
                // For 5 sections with inputs 100, 200 and 300, x runs 0 to 2 while y runs 4 down
                // to 2, giving [100, 200, 300, 200, 100]. The middle index is counted once, so the
                // total is 100*2 + 200*2 + 300 = 900.
                int y = (selectedCount - 1) - x;

                String widthStr = widthInputs[x].getText().toString();
                // An empty input among those in use stops the save, puts an error on that field
                // and writes nothing. An entry that fails to parse is kept as width 0 instead.
                if(TextUtils.isEmpty(widthStr)) {
                    widthInputs[x].requestFocus();
                    widthInputs[x].setError(getString(R.string.hint_input_width));
                    return;
                }
                int width = 0;
                try {
                    width = Integer.parseInt(widthStr);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                sections[x] = width;
                sections[y] = width;

                sectionWidth += x == y ? width : width * 2;
            }

            final int startRef = startFrom;
            final int cWidth = sectionWidth;

            // The total is shown after integer division by 100, so 950 appears as "9m"; the full
            // total is what gets saved.
            DialogUtils.showConfirmDialog(this, "Confirm width", "Total width is " + sectionWidth / 100
                            + "m.\nThe width of vehicle will be set with this value.\nAre you OK?",
                    new DialogUtils.ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            // Nothing is saved unless the user confirms; cancelling leaves the
                            // screen open with its inputs as they were.
                            SectionData sectionData = new SectionData(startRef, cWidth, sections);
                            sectionData.save();
                            finish();
                            showMessage("Saved...");
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
        }
        else {
            // With the switch off the data is saved at once, without the confirm dialog.
            SectionData sectionData = new SectionData();
            sectionData.save();
            finish();
            showMessage("Saved...");
        }
    }

    private void bindViews() {
        sectionSpinner = (Spinner) findViewById(R.id.spinnerSections);
        percentInput = (EditText) findViewById(R.id.editPercent);

        sectionLabels = new TextView[sectionCount];
        widthInputs = new EditText[sectionCount];
        sectionLayouts = new LinearLayout[sectionCount];
        framesLayouts = new LinearLayout[3];

        sectionLabels[0] = (TextView) findViewById(R.id.textLabel1);
        widthInputs[0] = (EditText) findViewById(R.id.editWidth1);
        sectionLayouts[0] = (LinearLayout) findViewById(R.id.layoutSection1);
        sectionLabels[1] = (TextView) findViewById(R.id.textLabel2);
        widthInputs[1] = (EditText) findViewById(R.id.editWidth2);
        sectionLayouts[1] = (LinearLayout) findViewById(R.id.layoutSection2);
        sectionLabels[2] = (TextView) findViewById(R.id.textLabel3);
        widthInputs[2] = (EditText) findViewById(R.id.editWidth3);
        sectionLayouts[2] = (LinearLayout) findViewById(R.id.layoutSection3);
        sectionLabels[3] = (TextView) findViewById(R.id.textLabel4);
        widthInputs[3] = (EditText) findViewById(R.id.editWidth4);
        sectionLayouts[3] = (LinearLayout) findViewById(R.id.layoutSection4);
        sectionLabels[4] = (TextView) findViewById(R.id.textLabel5);
        widthInputs[4] = (EditText) findViewById(R.id.editWidth5);
        sectionLayouts[4] = (LinearLayout) findViewById(R.id.layoutSection5);
        sectionLabels[5] = (TextView) findViewById(R.id.textLabel6);
        widthInputs[5] = (EditText) findViewById(R.id.editWidth6);
        sectionLayouts[5] = (LinearLayout) findViewById(R.id.layoutSection6);

        framesLayouts[0] = (LinearLayout)findViewById(R.id.frameSections);
        framesLayouts[1] = (LinearLayout)findViewById(R.id.frameWidths);
        framesLayouts[2] = (LinearLayout)findViewById(R.id.frameEmpty);

        okButton = (Button)findViewById(R.id.buttonOK);
        cancelButton = (Button)findViewById(R.id.buttonCancel);
        enableSwitch = (SwitchButton)findViewById(R.id.switchOn);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        enableSwitch.setOnClickListener(this);
        // Each change of the switch's checked state runs the frame animation for the new state.
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                animateFrames(enableSwitch.isChecked());
            }
        });
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
        // The count is 2 * position + 1, so position 2 gives 5 sections and makes inputs 0 to 2
        // visible.
        selectedCount = position;
        selectedCount <<= 1;
        selectedCount++;
        // mirror walks down from the last index so each label pairs x with its mirror, 1-based.
        // For 5 sections: "Width(1, 5):", "Width(2, 4):", "Width(3):".
        int mirror = selectedCount - 1;

        for(int x = 0; x<=position; x++){
            sectionLayouts[x].setVisibility(View.VISIBLE);
            String label;
            if(x==mirror)
                label = "Width("+String.valueOf(x+1)+"):";
            else
                label = "Width("+String.valueOf(x+1)+", "+String.valueOf(mirror+1)+"):";

            sectionLabels[x].setText(label);
            mirror--;
        }

        // Unused rows are made INVISIBLE rather than GONE, so they keep their space in the layout.
        // Their old text stays but is ignored, because saveSettings reads only inputs 0 to
        // selectedCount/2.
        for(int x = position + 1; x < sectionCount; x++){
            sectionLayouts[x].setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
