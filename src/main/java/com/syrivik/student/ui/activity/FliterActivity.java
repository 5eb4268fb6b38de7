/*
 * Builds all six filter rows at runtime from string arrays, checks option 0 in each, and on
 * confirm turns each row's checked position into a result extra. goStart launches it for a result;
 * the reset button checks option 0 in every row again. Values come from child order, so the order
 * of each array decides what is sent.
 */
package com.syrivik.student.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.syrivik.student.R;
import com.syrivik.student.base.BaseActivity;

/**
 * 一对一筛选: picks stage, grade, gender, price, day and time, and returns them to
 * OneToOneActivity (request 1, result 2). An unpicked int filter comes back as noDataTag, an
 * unpicked time as no extra.
 */
public class FliterActivity extends BaseActivity {

    public static final int requestCode = 1;
    public static final int resultCode = 2;
    /**
     * Boxed, but unboxed to -1 where it meets an int, as in pickedOrTag.
     */
    public static final Integer noDataTag = -1;

    private RadioGroup levelRg, gradeRg, genderRg, priceRg, dayRg, timeRg;

    public static void goStart(Activity context) {
        Intent intent = new Intent(context, FliterActivity.class);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    public int bindLayout() {
        return R.layout.activity_fliter;
    }

    @Override
    public void doBusiness(Context mContext) {
        setToolbarTitle("筛选");
        levelRg = fillGroup(R.id.fliter_level_rg, R.array.fliter_level);
        gradeRg = fillGroup(R.id.fliter_grade_rg, R.array.fliter_grade);
        genderRg = fillGroup(R.id.fliter_gender_rg, R.array.fliter_gender);
        priceRg = fillGroup(R.id.fliter_price_rg, R.array.fliter_price);
        dayRg = fillGroup(R.id.fliter_day_rg, R.array.fliter_day);
        timeRg = fillGroup(R.id.fliter_time_rg, R.array.fliter_time);
        findViewById(R.id.fliter_reset_btn).setOnClickListener(v -> {
            // Checking child 0 unchecks the row's other button, so each row returns to no choice.
            for (RadioGroup group : new RadioGroup[]{levelRg, gradeRg, genderRg, priceRg, dayRg, timeRg}) {
                ((RadioButton) group.getChildAt(0)).setChecked(true);
            }
        });
        findViewById(R.id.fliter_confirm_btn).setOnClickListener(v -> confirm());
    }

    private RadioGroup fillGroup(int groupId, int arrayId) {
        RadioGroup group = findViewById(groupId);
        LayoutInflater inflater = LayoutInflater.from(this);
        for (String text : getResources().getStringArray(arrayId)) {
            RadioButton button = (RadioButton) inflater.inflate(R.layout.item_fliter_option, group, false);
            // Each button gets a fresh id because the checked button is tracked and found again by
            // id.
            button.setId(RadioButton.generateViewId());
            button.setText(text);
            group.addView(button);
        }
        ((RadioButton) group.getChildAt(0)).setChecked(true);
        return group;
    }

    private int checkedPosition(RadioGroup group) {
        // With no button checked the id is -1, the lookup gives null and indexOfChild gives -1,
        // which pickedOrTag treats like position 0.
        return group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId()));
    }

    /**
     * Position 0 of each row means no choice. Otherwise level, price and day send their position,
     * grade the grade number (position + 6: 初一 = 7 … 高三 = 12), gender its position - 1
     * (0 female, 1 male), time the value beside the picked text.
     */
    private int pickedOrTag(RadioGroup group, int offset) {
        int position = checkedPosition(group);
        // Only the position is tested before the offset, so gender position 1 sends 0, not
        // noDataTag.
        return position <= 0 ? noDataTag : position + offset;
    }

    private void confirm() {
        Intent intent = new Intent();
        intent.putExtra("level", pickedOrTag(levelRg, 0));
        intent.putExtra("grade", pickedOrTag(gradeRg, 6));
        intent.putExtra("gender", pickedOrTag(genderRg, -1));
        intent.putExtra("personalPrice", pickedOrTag(priceRg, 0));
        intent.putExtra("day", pickedOrTag(dayRg, 0));
        int time = checkedPosition(timeRg);
        // Time uses the same position in a parallel values array, so fliter_time_values must line
        // up with fliter_time entry for entry.
        if (time > 0) {
            intent.putExtra("time", getResources().getStringArray(R.array.fliter_time_values)[time]);
        }
        setResult(resultCode, intent);
        finish();
    }
}
