/*
 * Runs a three-step swipe tutorial whose one visible step lives inside bodyLayout. onCreateView
 * inflates all three step views up front and adds the first one. A GestureDetector on bodyLayout
 * turns horizontal flings into moveNext or movePrev. Both update the static indexer, swap the step
 * view, set QuickStartActivity's start-now label and call setIndexerDot. setIndexerDot highlights
 * the matching dot and tells QuickStartActivity when the first or last step is reached. Because
 * moveNext is static and uses the static mContext and layouts, QuickStartActivity can advance the
 * tutorial without a fragment reference. A location and storage permission request starts once the
 * view exists.
 */
package com.braveto.sugartrend.fragments;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.braveto.sugartrend.R;
import com.braveto.sugartrend.activities.QuickStartActivity;

import java.util.ArrayList;

public class QuickStartFragment extends Fragment implements View.OnTouchListener, View.OnClickListener {
    // content view of each quick start step
    private static View[] contentViews;
    /**
     * Current step, 0 to QUICKSTART_STEPS - 1. It is static and shared with QuickStartActivity
     * through moveNext.
     */
    public static int indexer = 0;
    public static  LinearLayout indexerLayout, bodyLayout;
    private static Context mContext;
    private GestureDetector gestureDetector;
    /**
     * Pixel distance a fling must cover horizontally, compared against the difference of the two
     * MotionEvent x positions.
     */
    private static final int FLING_MIN_DISTANCE = 50;
    /**
     * Minimum horizontal speed in pixels per second, as GestureDetector reports velocityX.
     */
    private static final int FLING_MIN_VELOCITY = 5;
    private static final int QUICKSTART_STEPS = 3;
    private boolean isGesture = false;
    private boolean isSkip = false;
    private View view;
    private ViewGroup mContainer;
    private LayoutInflater layoutInflater;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Kept static so the static moveNext can load string resources.
        mContext = getActivity();
        mContainer = container;
        view = inflater.inflate(R.layout.activity_quickstart_body, container, false);

        layoutInflater = LayoutInflater.from(view.getContext());

        bodyLayout = (LinearLayout) view.findViewById(R.id.bodylayout);
        indexerLayout = (LinearLayout) view.findViewById(R.id.qs_indexer);

        // Touches on bodyLayout go through onTouch into this detector, which calls
        // mgListener.onFling.
        this.gestureDetector = new GestureDetector(bodyLayout.getContext(), this.mgListener);
        bodyLayout.setOnTouchListener(this);
        bodyLayout.setClickable(true);
        bodyLayout.setLongClickable(true);

        // All step views are inflated once here, and only one is attached at a time, so moving
        // between steps reuses them instead of inflating again.
        contentViews = new View[QUICKSTART_STEPS];

        contentViews[0] = layoutInflater.inflate(R.layout.activity_quickstart_content1, container, false);
        contentViews[1] = layoutInflater.inflate(R.layout.activity_quickstart_content2, container, false);
        contentViews[2] = layoutInflater.inflate(R.layout.activity_quickstart_content3, container, false);
        bodyLayout.addView(contentViews[0]);

        // Setting a click listener also makes the root view clickable, which affects the fallback
        // to view.onTouchEvent in onTouch. The toast fires only when the clicked view's id is
        // tv_linkwizard.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(v.getId() == R.id.tv_linkwizard){
                    Toast.makeText(v.getContext(), "skip", Toast.LENGTH_SHORT).show();
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both callbacks are empty, so the permission outcome does not change anything in this
        // fragment.
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {

            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {

            }

        };
        try {
            // Asks for external storage write and fine and coarse location, with titles and
            // messages for the rationale and denial dialogs. Any exception from building or
            // running the request is only logged.
            TedPermission.with(getContext())
                    .setPermissionListener(permissionlistener)
                    .setRationaleTitle(getActivity().getResources().getString(R.string.location_storage))
                     .setDeniedTitle(getActivity().getResources().getString(R.string.permisson_denined))
                     .setDeniedMessage(getActivity().getResources().getString(R.string.if_you_reject))
                     .setGotoSettingButtonText(getActivity().getResources().getString(R.string.got_it))
                     .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                     .check();
        } catch (Exception e) {
            Log.e("Exception Occured", e.toString());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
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
    }

    private static void setIndexerDot(int index) {
        try {
            // Children 0 to 2 of indexerLayout are treated as the dots, in step order; the one at
            // index gets the active drawable and the rest the unselected one.
            for (int i = 0; i < QUICKSTART_STEPS; i++) {
                if (i == index) {
                    QuickStartFragment.indexerLayout.getChildAt(i)
                            .setBackgroundResource(R.drawable.breadcrum_active);
                } else {
                    QuickStartFragment.indexerLayout.getChildAt(i)
                            .setBackgroundResource(R.drawable.bredcrum_nonselected);
                }
            }
            // QuickStartActivity is told to show its first-step background only at step 0 and to
            // switch its start-now mode only at the last step, 2.
            if (index == 0) {
                QuickStartActivity.updateBackground(true);
            } else {
                QuickStartActivity.updateBackground(false);
            }
            if (index == QUICKSTART_STEPS - 1) {
                QuickStartActivity.switchStartnow(true);
            } else {
                QuickStartActivity.switchStartnow(false);
            }
        } catch (Exception e) {
            Log.e("Exception-->", e.toString(), e);
        }
    }

    /**
     * Moves forward from step 0 or 1. From step 2, indexer becomes 3, equals QUICKSTART_STEPS and
     * is put back to 2, so nothing changes. For example, from step 0 the label becomes
     * ok_understood, count resets to 0, view 0 is removed and view 1 added.
     */
    public static void moveNext() {
        try {
            indexer++;
            if (indexer == QUICKSTART_STEPS) {
                indexer--;
                return;
            } else {
                if (indexer == 1) {
                    QuickStartActivity.count = 0;
                    QuickStartActivity.tvstartnow.setText(mContext.getResources().getString(R.string.ok_understood));
                } else if (indexer == 2) {
                    QuickStartActivity.tvstartnow.setText(mContext.getResources().getString(R.string.i_m_ready));
                } else {
                    QuickStartActivity.tvstartnow.setText(mContext.getResources().getString(R.string.yes_lets_start));
                }
            }
            // The outgoing view is always the previous index, so after moving from 1 to 2 view 1
            // is removed and view 2 added.
            bodyLayout.removeView(contentViews[indexer - 1]);
            bodyLayout.addView(contentViews[indexer]);
            setIndexerDot(indexer);
        } catch (Exception e) {
            Log.e("Exception-->", e.toString(), e);
        }
    }

    /**
     * Moves back one step. At step 0 the index would become -1 and is reset to 0 with no change.
     * Going back to 0 sets yes_lets_start, to 1 sets ok_understood and resets count, and it uses
     * the fragment's own resources.
     */
    private void movePrev() {
        try {
            indexer--;
            if (indexer == -1) {
                indexer = 0;
                return;
            } else {
                if (indexer == 1) {
                    QuickStartActivity.count = 0;
                    QuickStartActivity.tvstartnow.setText(getResources().getString(R.string.ok_understood));
                } else if (indexer == 2) {
                    QuickStartActivity.tvstartnow.setText(getResources().getString(R.string.i_m_ready));
                } else {
                    QuickStartActivity.tvstartnow.setText(getResources().getString(R.string.yes_lets_start));
                }
            }

            // Mirrors moveNext: the view one index ahead is removed, so going from 2 to 1 removes
            // view 2 and adds view 1.
            bodyLayout.removeView(contentViews[indexer + 1]);
            bodyLayout.addView(contentViews[indexer]);
            setIndexerDot(indexer);
        } catch (Exception e) {
            Log.e("Exception-->", e.toString(), e);
        }
    }

    private GestureDetector.SimpleOnGestureListener mgListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            Log.e("Quickstart", "starting");

            // A leftward swipe means the start x minus the end x is positive, and it advances. For
            // example, 300 to 200 gives 100, above 50, so moveNext runs if the speed is also above
            // 5.
            float pointX1 = e1.getX();
            float pointX2 = e2.getX();

            // moving next
            if (pointX1 - pointX2 > FLING_MIN_DISTANCE
                    && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
                moveNext();
                return true;
            }
            // moving previous
            else if (pointX2 - pointX1 > FLING_MIN_DISTANCE
                    && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
                movePrev();
                return true;
            }

            // Returning false tells onTouch the event was not a fling, so it falls back to the
            // root view.
            return false;
        }
    };

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Events the detector consumes stop here. Any other event is passed to the root view's
        // onTouchEvent, whose result is returned as this listener's answer.
        isGesture = gestureDetector.onTouchEvent(event);

        if (isGesture)
            return true;
        else
            return view.onTouchEvent(event);

    }
}
