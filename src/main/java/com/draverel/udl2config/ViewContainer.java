package com.draverel.udl2config;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/********************************************************************************************
 *                                         Class ViewContainer                               *
 ********************************************************************************************/

public abstract class ViewContainer extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, BluetoothFragmentInterface {
    private static final String TAG = "ViewContainer";

    public OkayScreen okayScreen;
    public BusyScreen busyScreen;
    public YesNoScreen yesNoScreen;

    protected View mRootView;
    protected BTService mBTService;
    /**
     * Holds the object MBP_STRUCTS.udl2Status refers to when this fragment is created; a later
     * reassignment of that static field is not seen here.
     */
    protected uDL2Status udl2Status = MBP_STRUCTS.udl2Status;

    /**
     * mBTService stays null until the service connects, so subclasses must check it before use.
     */
    @Override public void onBtServiceConnected (BTService btService) {
        mBTService = btService;
    }
    /**
     * Empty by default so subclasses override only the broadcasts they handle.
     */
    @Override public void mGattUpdateReceiver(final Context context, final Intent intent) {
    }
    @Override public void mMbpUpdateReceiver(final Context context, final Intent intent) {
    }

    @Override
    public abstract View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public abstract void onClick(View view);

    // Called when the State of any AppCompatCheckBox, SwitchCompat or any other CompoundButton changes
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Toggles are routed into onClick so subclasses handle clicks and checked changes in one
        // place; the new state must be read from the view.
        onClick(compoundButton);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState (Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host activity must be a NavMenu or the casts throw. The screens are fetched again on
        // every resume because the activity may have been recreated. updateUI still runs when the
        // activity is null.
        if ( getActivity() != null ) {
            busyScreen = ((NavMenu) getActivity()).busyScreen;
            okayScreen = ((NavMenu) getActivity()).okayScreen;
            yesNoScreen = ((NavMenu) getActivity()).yesNoScreen;
        }
        updateUI();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Adds click listeners for controls with the given root.
     *
     * @param rootViewId The resource id of the root view. If no such view is found nothing will be set and
     *                   the method returns.
     */
    public void addClickListeners (View view, int rootViewId) {
        ViewGroup rootView;

        // The view found must be a ViewGroup. A child ViewGroup without an id (NO_ID) is never
        // found, so it and its children get no listeners.
        if ( (rootView = view.findViewById(rootViewId)) == null ) {
            return;
        }

        for (int i = 0; i < rootView.getChildCount(); i++) {
            // RadioGroup is a ViewGroup, so it must be tested before the generic ViewGroup case.
            // This keeps its buttons from being handled one by one.
            if (rootView.getChildAt(i) instanceof AppCompatButton) {
                rootView.getChildAt(i).setOnClickListener(this);
            } else if (rootView.getChildAt(i) instanceof SwitchCompat) {
                ((SwitchCompat) rootView.getChildAt(i)).setOnCheckedChangeListener(this);
            } else if (rootView.getChildAt(i) instanceof AppCompatCheckBox) {
                ((AppCompatCheckBox) rootView.getChildAt(i)).setOnCheckedChangeListener(this);
            } else if ( rootView.getChildAt(i) instanceof RadioGroup ) {
                ((RadioGroup) (rootView.getChildAt(i))).setOnCheckedChangeListener(
                        (radioGroup, i1)  -> onClick(mRootView.findViewById(radioGroup.getCheckedRadioButtonId())));
            } else if (rootView.getChildAt(i) instanceof ViewGroup) {
                addClickListeners (rootView.getChildAt(i), rootView.getChildAt(i).getId());
            }
        }
    }

    /**
     * Iterates through all controls in the view and enables or disables them.
     * @param bIsEnabled true or false
     */
    public void enableControls (boolean bIsEnabled) {
        // Needs mRootView set and given an id. Otherwise nothing is changed.
        enableControls (mRootView, mRootView.getId(), bIsEnabled);
    }

    /**
     * Enables or disables all controls with the given root.
     *
     * @param rootViewId  The resource id of the root view. If no such view is found nothing will be set and the method returns.
     * @param bIsEnabled True to enable, false to disable.
     */
    public void enableControls (View view, int rootViewId, boolean bIsEnabled) {
        ViewGroup rootView;

        if ( (rootView = view.findViewById(rootViewId)) == null ) {
            return;
        }

        for (int i = 0; i < rootView.getChildCount(); i++) {
            // A spinner is a ViewGroup, so it is disabled as one control rather than recursed
            // into.
            if (rootView.getChildAt(i) instanceof AppCompatSpinner) {
                rootView.getChildAt(i).setEnabled(bIsEnabled);
            } else if (rootView.getChildAt(i) instanceof ViewGroup) {
                enableControls(rootView.getChildAt(i), rootView.getChildAt(i).getId(), bIsEnabled);
            } else {
                // Only leaf views and spinners change state; container ViewGroups keep their own
                // enabled flag.
                rootView.getChildAt(i).setEnabled(bIsEnabled);
            }
        }
    }

    /**
     * Sets the title shown in the toolbar from a string resource and moves focus to the sub content frame.
     *
     * @param titleId The desired title.
     */
    public void setTitle(@StringRes int titleId) {

        if ( isAdded() ) { // To prevent calling getActivity() if isDetached() or if ((getActivity() == null)
            setTitle(getString(titleId));
            // Requires mRootView to be set once the fragment is added.
            View frgFrame = mRootView.findViewById(R.id.sub_content_frame);
            if ( frgFrame != null )
                frgFrame.requestFocus();
        }
    }

    /**
     * Sets the title of the tool bar.
     *
     * @param title The desired title.
     */
    public void setTitle(String title) {
        FragmentActivity activity = getActivity();

        if ( activity == null ) {
            Log.e(TAG, "setTitle() activity == null");
            return;
        }

        // The activity layout must contain R.id.toolbar, or this throws.
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.setTitle (title);
    }
}
