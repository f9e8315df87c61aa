/*
 * Shows a speedometer gauge with an image needle that animates up to 85 over 11 seconds, and
 * clears the main-screen flag in GlobalData when its view is built. When the view is torn down it
 * stops the BLE measurement through the ScanBLE singleton.
 */
package com.braveto.sugartrend.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.github.anastr.speedviewlib.ImageSpeedometer;
import com.github.anastr.speedviewlib.components.Indicators.ImageIndicator;
import com.braveto.sugartrend.GlobalData;
import com.braveto.sugartrend.R;
import com.braveto.sugartrend.ble.ScanBLE;

public class TestFragment extends BaseFragment implements View.OnClickListener {
    public Context mContext;
    public static RelativeLayout relProgress, relError;
    private ImageSpeedometer imageSpeedometer;
    private ImageIndicator imageIndicator;
    LayoutInflater inflater;
    View view;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext=getActivity();
        // Inflating with a null parent means the layout's root gets no layout params from a
        // container.
        view = inflater.inflate(R.layout.layout_test_fragment, null);
        imageSpeedometer=view.findViewById(R.id.imageSpeedometer);

        imageIndicator =new ImageIndicator(mContext, R.drawable.mark_8, 150, 570);
        imageSpeedometer.setIndicator(imageIndicator);
        // In speedviewlib the second argument is the move duration in milliseconds, so the needle
        // takes 11 seconds to reach 85.
        imageSpeedometer.speedTo(85, 11000);
        GlobalData.isMainFragment = false;
        this.view = view;
        this.inflater=inflater;

        return view;
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onDestroyView() {
        // The measurement is stopped before the base class tears the view down.
        ScanBLE.getInstance(getActivity()).stopMeasure();
        super.onDestroyView();
    }
}
