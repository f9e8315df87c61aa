package com.braveto.sugartrend.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.braveto.sugartrend.R;
import com.braveto.sugartrend.constant.PerInfo;
import com.braveto.sugartrend.fragments.QuickStartFragment;
import com.braveto.sugartrend.utils.PrefUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Hosts the three-step QuickStartFragment. The button under it moves to the next step; on the
 * last step it stores QUICK_START, so later starts go straight to MainActivityNew, and opens it.
 */
public class QuickStartActivity extends FragmentActivity implements View.OnClickListener {

    private static final int LAST_STEP = 2;

    /**
     * Taps of the button on the last step; the first one finishes the walkthrough.
     */
    public static int count = 0;
    public static TextView tvstartnow;
    private static View container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_start);
        container = findViewById(R.id.quick_start_container);
        tvstartnow = (TextView) findViewById(R.id.tvstartnow);
        tvstartnow.setText(R.string.yes_lets_start);
        tvstartnow.setOnClickListener(this);
        QuickStartFragment.indexer = 0;
        count = 0;
        updateBackground(true);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.quick_start_container, new QuickStartFragment())
                .commit();
    }

    @Override
    public void onClick(View v) {
        if (QuickStartFragment.indexer < LAST_STEP) {
            QuickStartFragment.moveNext();
        } else if (count++ == 0) {
            PrefUtils.setBoolean(this, PerInfo.QUICK_START, true);
            startActivity(new Intent(this, MainActivityNew.class));
            finish();
        }
    }

    /**
     * The first step is shown on white, the others on light grey.
     */
    public static void updateBackground(boolean firstStep) {
        container.setBackgroundColor(firstStep ? Color.WHITE : Color.rgb(0xF2, 0xF2, 0xF2));
    }

    /**
     * Marks the button as the one that starts the app (its activated state).
     */
    public static void switchStartnow(boolean startNow) {
        tvstartnow.setActivated(startNow);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
