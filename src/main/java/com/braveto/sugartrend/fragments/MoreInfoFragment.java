/*
 * Shows the information screen: onCreateView inflates layout_more_info, initView binds its text
 * views and fonts and reads an optional "from" argument. The screen's root LinearLayout is stored
 * in a static field, which every new instance overwrites with its own layout. That lets other code
 * call the static showSnackbar at any time without holding an instance. onDestroyView clears the
 * static field only if it still belongs to this instance, and switchFragment hands navigation to
 * MainActivityNew when it is the host.
 */
package com.braveto.sugartrend.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.braveto.sugartrend.MyApplication;
import com.braveto.sugartrend.R;
import com.braveto.sugartrend.activities.MainActivityNew;
import com.braveto.sugartrend.constant.FragmentInfo;
import com.braveto.sugartrend.utils.FontHelper;

/**
 * Information screen. Its main layout is held in a static field so that the static showSnackbar
 * can reach it without an instance.
 */
public class MoreInfoFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "MoreInfoFragment";
    private View view;
    /**
     * main_layout points at the shown view; onDestroyView clears it when that view goes.
     */
    public AppCompatTextView txtl, txtdl, txtSub;
    static LinearLayout main_layout;
    public AppCompatImageView device_name;
    private Activity mActivity;
    private LayoutInflater mInflater;
    Context mContext;
    public String from = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        updateFragmentInfo(FragmentInfo.more_info());
        view = inflater.inflate(R.layout.layout_more_info, container, false);
        initView(view);
        mActivity = getActivity();
        mContext = getActivity();
        return view;
    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void initView(View view) {
        // Each new instance overwrites the static reference here, so the most recently created
        // screen is the one showSnackbar targets.
        main_layout = (LinearLayout) view.findViewById(R.id.main_layout);
        txtl = (AppCompatTextView) view.findViewById(R.id.txtl);
        txtdl = (AppCompatTextView) view.findViewById(R.id.txtdl);
        txtSub = (AppCompatTextView) view.findViewById(R.id.txtSub);
        FontHelper.setViewFont(MyApplication.sRegular, view,
             R.id.txtl,
             R.id.txtdl
        );
        FontHelper.setViewFont(MyApplication.sBold, view,
         R.id.txtSub
 );
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // from stays "" when no arguments were set. If arguments exist but hold no "from" key,
            // Bundle.getString returns null and from becomes null.
            from = bundle.getString("from");
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The identity check matters when a newer instance has already stored its own layout.
        // Clearing unconditionally would stop snackbars on the screen that is still shown.
        if (main_layout == view.findViewById(R.id.main_layout)) {
            main_layout = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        // No case is handled, so a click delivered here does nothing.
        switch (v.getId()) {

        }
    }

    private void switchFragment(Fragment fragment, String title, Boolean isMain) {
        // Returns quietly when detached, and swaps nothing when the host activity is not
        // MainActivityNew.
        if (getActivity() == null)
            return;

        if (getActivity() instanceof MainActivityNew) {
            MainActivityNew mainActivity = (MainActivityNew) getActivity();
            mainActivity.switchConent(fragment, isMain, title);
        }
    }

    /**
     * Shows nothing while no information screen is shown, when main_layout is null.
     */
    public static void showSnackbar(String message) {
        if (main_layout != null) {
            Snackbar.make(main_layout, message, Snackbar.LENGTH_SHORT).show();
        }
    }

}
