/*
 * Configures an AC fan identified by its Bluetooth address: the user names it and answers whether
 * it has a light, whether that light is dimmable, and a third yes/no question, and the answers are
 * stored through FanDAO. The address, a caller tag and an optional fan type arrive as fragment
 * arguments. When the type is absent, a GET_FAN_STATUS command is sent to the fan and the status
 * callback fills it in. The view starts from what FanDAO already holds, onResume restores the
 * stored name, and saving waits for both a name and a known type. Save and cancel both end by
 * calling the hosting activity's listener, which onAttach requires.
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

public class ACFanSetupFragment extends Fragment {

    public static final String LOG_TAG = ACFanSetupFragment.class.getSimpleName();

    public static final String ARG_BLUETOOTH_ADDRESS = "fansync.bluetooth.address";
    public static final String ARG_LOADED_BY = "fansync.fragment.loaded_by";
    public static final String ARG_FAN_TYPE = "fansync.fan_setup.fan_type";

    /**
     * Static and bound to the main looper, so it is shared by every instance. The error runnable
     * is posted here so the Toast is built on the UI thread whichever thread runs the callback.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    private String mBluetoothAddress;
    private String mLoadedBy;
    private FanType mFanType;

    private EditText mFanNameView;

    private OnFragmentInteractionListener mListener;

    /**
     * fanType may be null, which makes onCreate ask the fan for its type. The values go in the
     * arguments bundle rather than fields so they survive the framework recreating the fragment.
     */
    public static ACFanSetupFragment newInstance(FanType fanType, String bluetoothAddress, String loadedBy) {
        ACFanSetupFragment fragment = new ACFanSetupFragment();
        Bundle args = new Bundle();
        args.putString(ARG_BLUETOOTH_ADDRESS, bluetoothAddress);
        args.putString(ARG_LOADED_BY, loadedBy);
        args.putSerializable(ARG_FAN_TYPE, fanType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs a public no-argument constructor to recreate the fragment; state comes
     * back through getArguments().
     */
    public ACFanSetupFragment() {}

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

        // if we don't have the fan type yet, find it out
        if (mFanType == null) {
            getFanType();
        }
    }

    /**
     * The fan answers asynchronously: mFanType stays null until onStatusChanged runs, and until
     * then the save button refuses to save. The callback writes mFanType on whatever thread
     * sendCommand delivers it on.
     */
    private void getFanType() {
        Fan fan = new Fan(mBluetoothAddress);
        FanConnection fanConnection = FanConnection.getInstance(getActivity(), fan);
        FanWriteCommand fanWriteCommand = new FanWriteCommand(FanCommand.CommandType.GET_FAN_STATUS);

        fanConnection.sendCommand(fanWriteCommand, new IFanController.StatusCallback() {
            @Override
            public void onStatusChanged(Fan fan) {
                mFanType = fan.getFanType();
            }

            @Override
            public void onConnectionError() {
                mHandler.post(mConnectionErrorRunnable);
            }
        });
    }

    /**
     * isAdded() guards the Toast, because the post can run after the fragment has left its
     * activity and getActivity() would then be null.
     */
    private Runnable mConnectionErrorRunnable = new Runnable() {
        @Override
        public void run() {
            if (isAdded()) {
                Toast.makeText(getActivity(), "Fan communication error!", Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ac_fan_setup, container, false);
        setupLayout(rootView);
        return rootView;
    }

    /**
     * Runs on every resume, so a stored name overwrites whatever is in the field. A stored name
     * equal to the setup_fan string is not copied in, leaving the field empty.
     */
    @Override
    public void onResume() {
        super.onResume();

        FanDAO fanDAO = new FanDAO(getActivity());
        if (fanDAO.fanExists(mBluetoothAddress)) {
            String name = fanDAO.getName(mBluetoothAddress);
            if (name != null && !name.equals(getActivity().getText(R.string.setup_fan))) {
                mFanNameView.setText(name);
            }
        }
    }

    private void setupLayout(View rootView) {
        mFanNameView = (EditText) rootView.findViewById(R.id.fan_name);
        mFanNameView.setOnTouchListener(new View.OnTouchListener() {
            private int count = 0;
            private boolean turnOn = true;
            private int originalIntensity;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // a tap on the right-hand drawable of the name field locates the fan
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Index 2 of getCompoundDrawables() is the right-hand drawable. With a 600 px
                    // field and a 48 px drawable, only a release at x >= 552 counts. Returning
                    // true consumes the touch; returning false leaves normal editing alone. The
                    // locate call always passes AC_STANDARD.
                    if (event.getX() >= (mFanNameView.getWidth() - mFanNameView.getCompoundDrawables()[2].getBounds().width())) {
                        FanScanningDirector.getInstance(getActivity(), true).locateFan(mBluetoothAddress, FanType.AC_STANDARD);
                        return true;
                    }
                }
                return false;
            }
        });

        FanDAO fanDAO = new FanDAO(getActivity());
        boolean isDimmable = fanDAO.isLightDimmable(mBluetoothAddress);
        boolean isReverse = fanDAO.isReversable(mBluetoothAddress);


        // With no light, the dimmable question cannot be answered: its toggle is disabled and its
        // label is greyed, matching what the have_light listener does later.
        if (fanDAO.hasLight(mBluetoothAddress)) {
            ((DualButtonToggle) rootView.findViewById(R.id.have_light)).toggleRight();
        } else {
            ((DualButtonToggle) rootView.findViewById(R.id.have_light)).toggleLeft();
            ((DualButtonToggle) rootView.findViewById(R.id.have_dimmable)).disable();
            ((TextView) rootView.findViewById(R.id.question2)).setTextColor(getResources().getColor(R.color.lighter_gray));
        }

        if (isDimmable) {
            ((DualButtonToggle) rootView.findViewById(R.id.have_dimmable)).toggleRight();
        } else {
            ((DualButtonToggle) rootView.findViewById(R.id.have_dimmable)).toggleLeft();
        }

        // The third toggle starts from isReversable, but its value is saved as the hasRemote
        // argument.
        if (isReverse) {
            ((DualButtonToggle) rootView.findViewById(R.id.have_remote)).toggleRight();
        } else {
            ((DualButtonToggle) rootView.findViewById(R.id.have_remote)).toggleLeft();
        }

        // The listeners are attached only after the initial toggles are set, so the listener added
        // here cannot run during that setup.
        setupQuestionButtons(rootView);

        setupSaveCancelButtons(rootView);

    }

    private void setupQuestionButtons(final View rootView) {
        ((DualButtonToggle) rootView.findViewById(R.id.have_light)).setOnImageButtonToggledListener(new DualButtonToggle.OnDualImageButtonToggledListener() {
            @Override
            public void onButtonToggled(ButtonToggle buttonToggle, boolean isRightToggled, boolean isChange) {
                // isRightToggled true means "yes, has a light", which re-enables the dimmable
                // question; "no" disables it again. The disabled toggle keeps its state and is
                // still read when saving.
                if (isRightToggled) {
                    ((DualButtonToggle) rootView.findViewById(R.id.have_dimmable)).enable();
                    ((TextView) rootView.findViewById(R.id.question2)).setTextColor(getResources().getColor(R.color.white));
                } else {
                    ((DualButtonToggle) rootView.findViewById(R.id.have_dimmable)).disable();
                    ((TextView) rootView.findViewById(R.id.question2)).setTextColor(getResources().getColor(R.color.lighter_gray));
                }
            }
        });
    }

    private void setupSaveCancelButtons(final View rootView) {
         ((Button) rootView.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 // Cancel stores nothing and reports the same finish as a save. The keyboard is
                 // hidden using the window token of the name field.
                 mListener.onFanSetupFinished(mBluetoothAddress, mLoadedBy);
                 InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                 inputManager.hideSoftInputFromWindow(rootView.findViewById(R.id.fan_name).getWindowToken(), 0);
             }
         });

        ((Button) rootView.findViewById(R.id.save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the type still unknown, saving is refused. The lookup is started again and
                // the user is asked to tap save later.
                if (mFanType == null) {
                    getFanType();
                    Toast.makeText(getActivity(), "Could not save, please retry", Toast.LENGTH_LONG).show();
                } else {
                    saveFanSettings(rootView);
                }
            }
        });
    }

    private void saveFanSettings(View view) {
        String fanName = mFanNameView.getText().toString();
        // if they hit save with no name filled out
        if (fanName.isEmpty()) {
            EditText fanNameView = (EditText) view.findViewById(R.id.fan_name);
            fanNameView.setError(getString(R.string.name_required));
        } else {
            boolean hasLight = ((DualButtonToggle) view.findViewById(R.id.have_light)).isRightToggled();
            boolean hasDimmable = ((DualButtonToggle) view.findViewById(R.id.have_dimmable)).isRightToggled();
            boolean hasRemote = ((DualButtonToggle) view.findViewById(R.id.have_remote)).isRightToggled();

            FanDAO fanDAO = new FanDAO(view.getContext());
            // The stored row is chosen by Bluetooth address: an existing row is updated, otherwise
            // a new one is inserted. The last argument is true only when the type is AC_PREMIUM.
            if (fanDAO.fanExists(mBluetoothAddress)) {
                fanDAO.updateFan(fanName, mBluetoothAddress, mFanType, hasLight, hasDimmable, hasRemote, mFanType == FanType.AC_PREMIUM);
            } else {
                fanDAO.insert(fanName, mBluetoothAddress, mFanType, hasLight, hasDimmable, hasRemote, mFanType == FanType.AC_PREMIUM);
            }

            // The listener is called only after the write, so the host sees the saved data.
            mListener.onFanSetupFinished(mBluetoothAddress, mLoadedBy);

            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.findViewById(R.id.fan_name).getWindowToken(), 0);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast is rethrown with a clearer message, so an activity without
        // OnFragmentInteractionListener fails at attach time rather than at the first button
        // press.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment stops holding the activity once detached.
        mListener = null;
    }

    /**
     * Called with the fan's address and the loadedBy tag from the arguments when setup ends,
     * whether the user saved or cancelled.
     */
    public interface OnFragmentInteractionListener {
        public void onFanSetupFinished(String bluetoothAddress, String loadedBy);
    }
}
