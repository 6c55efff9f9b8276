/*
 * Shows a setup form for one fan, identified by its Bluetooth address, and on Save stores the
 * fan's name and light answers through FanDAO. onCreate reads the address, caller tag and fan type
 * from the fragment arguments. If no type was passed, getFanType sends GET_FAN_STATUS over
 * FanConnection and the reply fills mFanType later. setupLayout, called from onCreateView, wires
 * the locate icon, three yes/no toggles and the Save/Cancel buttons, and onResume fills in a
 * stored name. Save refuses to store while mFanType is unknown, and Save and Cancel both hand
 * control back to the host activity through OnFragmentInteractionListener.
 */
package com.lorbevia.fansync.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorbevia.fansync.R;
import com.lorbevia.fansync.controllers.FanScanningDirector;
import com.lorbevia.fansync.controllers.IFanController;
import com.lorbevia.fansync.controllers.fan.FanConnection;
import com.lorbevia.fansync.daos.FanDAO;
import com.lorbevia.fansync.models.Fan;
import com.lorbevia.fansync.models.FanCommand;
import com.lorbevia.fansync.models.FanType;
import com.lorbevia.fansync.models.FanWriteCommand;
import com.lorbevia.fansync.widgets.ButtonToggle;
import com.lorbevia.fansync.widgets.DualButtonToggle;

public class CV80FanSetupFragment extends Fragment {
    public static final String LOG_TAG = "CV80FanSetupFragment";

    public static final String ARG_BLUETOOTH_ADDRESS = "fansync.bluetooth.address";
    public static final String ARG_LOADED_BY = "fansync.fragment.loaded_by";
    public static final String ARG_FAN_TYPE = "fansync.fan_setup.fan_type";
    /**
     * Handler on the main looper, shared by all instances, so the error Toast is always built on
     * the UI thread whatever thread the fan callback runs on.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    private EditText mFanNameView;

    private OnFragmentInteractionListener mListener;

    private String mBluetoothAddress;
    private String mLoadedBy;
    private FanType mFanType;

    public CV80FanSetupFragment() {}

    /**
     * Packs the inputs into the arguments Bundle, which onCreate reads back; fanType may be null,
     * in which case onCreate asks the fan for it.
     */
    public static CV80FanSetupFragment newInstance(FanType fanType, String bluetoothAddress,
                                                 String loadedBy) {
        CV80FanSetupFragment fragment = new CV80FanSetupFragment();
        Bundle args = new Bundle();
        args.putString(ARG_BLUETOOTH_ADDRESS, bluetoothAddress);
        args.putString(ARG_LOADED_BY, loadedBy);
        args.putSerializable(ARG_FAN_TYPE, fanType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(LOG_TAG, "onCreate");

        if (getArguments() != null) {
            mBluetoothAddress = getArguments().getString(ARG_BLUETOOTH_ADDRESS);
            mLoadedBy = getArguments().getString(ARG_LOADED_BY);
            mFanType = (FanType) getArguments().getSerializable(ARG_FAN_TYPE);

            Log.i(LOG_TAG, "Found Argument: " + mBluetoothAddress);
        }

        // With no type in the arguments, the fan itself is queried; Save stays blocked until that
        // reply sets mFanType.
        if (mFanType == null) {
            getFanType();
        }
    }

    /**
     * Sends GET_FAN_STATUS to the fan at mBluetoothAddress and keeps only the type from the status
     * reply. A connection error posts mConnectionErrorRunnable to the main handler instead of
     * touching the UI from the callback.
     */
    private void getFanType() {
        Fan fan = new Fan(mBluetoothAddress);
        FanConnection fanConnection = FanConnection.getInstance(getActivity(), fan);
        FanCommand fanCommand = new FanWriteCommand(FanCommand.CommandType.GET_FAN_STATUS);
        fanConnection.sendCommand(fanCommand, new IFanController.StatusCallback() {

                    @Override
                    public void onStatusChanged(Fan fan) {
                        mFanType = fan.getFanType();
                    }

                    @Override
                    public void onConnectionError() {
                        mHandler.post(mConnectionErrorRunnable);
                    }
                }
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_cv80_fan_setup, container, false);
        setupLayout(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        FanDAO fanDAO = new FanDAO(getActivity());

        // Only a stored fan has a name to show. A name equal to the setup_fan string is treated as
        // a placeholder and not copied, so the field stays empty for the user to fill.
        if (fanDAO.fanExists(mBluetoothAddress)) {
            String fanName = fanDAO.getName(mBluetoothAddress);
            if (fanName != null && !fanName.equals(getActivity().getText(R.string.setup_fan))) {
                mFanNameView.setText(fanName);
            }
        }
    }

    private void setupLayout(View view) {
        mFanNameView = (EditText) view.findViewById(R.id.fan_name);
        mFanNameView.setOnTouchListener(new View.OnTouchListener() {

            private int originalIntensity;
            private boolean turnOn = true;
            private int count = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Index 2 of getCompoundDrawables() is the right-hand drawable, since the array is
                // ordered left, top, right, bottom.
                final int location = 2;

                // A lift inside a right-edge strip as wide as that drawable counts as a tap on the
                // icon; for example, a 400 px field with a 48 px icon accepts x >= 352. Returning
                // true consumes the event, and any other touch returns false so the text field
                // handles it normally.
                if (event.getAction() == MotionEvent.ACTION_UP &&
                        event.getX() >= (mFanNameView.getWidth() - mFanNameView
                                .getCompoundDrawables()[location].getBounds().width())) {
                    Log.d(LOG_TAG, "Locating Fan CV");
                    // The locate request goes through the scanning director, with the type fixed
                    // to CV80 rather than taken from mFanType.
                    FanScanningDirector.getInstance(getActivity(), true).locateFan(mBluetoothAddress, FanType.CV80);
                    return true;
                }
                return false;
            }
        });

        // The toggles start from the values stored for this address, with right meaning yes.
        FanDAO fanDAO = new FanDAO(getActivity());
        boolean isLightDimmable = fanDAO.isLightDimmable(mBluetoothAddress);
        boolean uplight = fanDAO.hasUplight(mBluetoothAddress);
        boolean hasLight = fanDAO.hasLight(mBluetoothAddress);

        // With no light, the dimmable question is disabled and its label greyed, matching what the
        // have_light listener does when the user picks No.
        if (hasLight) {
            ((DualButtonToggle) view.findViewById(R.id.have_light)).toggleRight();
        } else {
            ((DualButtonToggle) view.findViewById(R.id.have_light)).toggleLeft();
            ((DualButtonToggle) view.findViewById(R.id.have_dimmable)).disable();
            ((TextView) view.findViewById(R.id.question2))
                    .setTextColor(getResources().getColor(R.color.lighter_gray));
        }

        // The dimmable toggle still gets its stored position even when the block above has
        // disabled it.
        if (isLightDimmable) {
            ((DualButtonToggle) view.findViewById(R.id.have_dimmable)).toggleRight();
        } else {
            ((DualButtonToggle) view.findViewById(R.id.have_dimmable)).toggleLeft();
        }

        if (uplight) {
            ((DualButtonToggle) view.findViewById(R.id.have_uplight)).toggleRight();
        } else {
            ((DualButtonToggle) view.findViewById(R.id.have_uplight)).toggleLeft();
        }

        setupQuestionButtons(view);
        setupSaveCancelButtons(view);
    }

    /**
     * Keeps the dimmable question in step with have_light: right enables it and turns its label
     * white, left disables it and greys the label. The dimmable toggle's own position is left as
     * it was.
     */
    private void setupQuestionButtons(final View view) {
        ((DualButtonToggle) view.findViewById(R.id.have_light)).setOnImageButtonToggledListener
                (new DualButtonToggle.OnDualImageButtonToggledListener() {

                     @Override
                     public void onButtonToggled(final ButtonToggle buttonToggle,
                                                 boolean isRightMost, boolean isRightMostToggledBefore) {
                         if (isRightMost) {
                             ((DualButtonToggle) view.findViewById(R.id.have_dimmable)).enable();
                             ((TextView) view.findViewById(R.id.question2)).setTextColor(getResources()
                                     .getColor(R.color.white));
                         } else {
                             ((DualButtonToggle) view.findViewById(R.id.have_dimmable)).disable();
                             ((TextView) view.findViewById(R.id.question2)).setTextColor(getResources()
                                     .getColor(R.color.lighter_gray));
                         }
                     }
                 }
        );
    }

    private void setupSaveCancelButtons(final View view) {
        Button cancelButton = (Button) view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel stores nothing; it reports completion and hides the keyboard using the
                // name field's window token.
                mListener.onFanSetupFinished(mBluetoothAddress, mLoadedBy);
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow((view.findViewById(R.id.fan_name)).getWindowToken(), 0);
            }
        });

        final View v = view;
        Button saveButton = (Button) view.findViewById(R.id.save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fan type is needed to store the fan, so while it is unknown the status query
                // is re-sent and the user is asked to press Save again.
                if (mFanType == null) {
                    getFanType();
                    Toast.makeText(getActivity(), "Could not save, please retry", Toast.LENGTH_LONG).show();
                } else {
                    saveFanSettings(v);
                }
            }
        });
    }

    /**
     * An empty name sets an error on the field and returns without storing or finishing. Otherwise
     * it reads the three toggles (right = yes), updates the row if the address is already stored
     * or inserts a new one, then notifies the listener and hides the keyboard. The sixth DAO
     * argument is always false on this screen.
     */
    private void saveFanSettings(View view) {
        String name = mFanNameView.getText().toString();

        if (name.isEmpty()) {
            EditText fanName = (EditText) view.findViewById(R.id.fan_name);
            fanName.setError(getString(R.string.name_required));
        } else {
            boolean hasLight = ((DualButtonToggle) view.findViewById(R.id.have_light)).isRightToggled();
            boolean hasDimmableLight = ((DualButtonToggle) view
                    .findViewById(R.id.have_dimmable)).isRightToggled();
            boolean hasUpLight = ((DualButtonToggle) view
                    .findViewById(R.id.have_uplight)).isRightToggled();
            FanDAO fanDAO = new FanDAO(view.getContext());

            if (fanDAO.fanExists(mBluetoothAddress)) {
                fanDAO.updateFan(name, mBluetoothAddress, mFanType, hasLight, hasDimmableLight,
                        false, hasUpLight);
            } else {
                fanDAO.insert(name, mBluetoothAddress, mFanType, hasLight, hasDimmableLight,
                        false, hasUpLight);
            }
            mListener.onFanSetupFinished(mBluetoothAddress, mLoadedBy);
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow((view.findViewById(R.id.fan_name)).getWindowToken(), 0);
        }
    }

    /**
     * The host activity must implement OnFragmentInteractionListener, or attaching fails with a
     * message naming the activity; onDetach clears the reference.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFanSetupFinished(String bluetoothAddress, String loadedBy);
    }

    /**
     * Posted to mHandler on a connection error; isAdded guards against a failure reported after
     * the fragment has left its activity, when getActivity() would return null.
     */
    private Runnable mConnectionErrorRunnable = new Runnable() {

        @Override
        public void run() {
            if (isAdded()) {
                Toast.makeText(getActivity(), "Fan communication error!", Toast.LENGTH_LONG)
                        .show();
            }
        }
    };
}
