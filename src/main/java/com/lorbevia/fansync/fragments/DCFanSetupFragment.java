/*
 * Shows a setup form for a DC fan: its name, its light answers and a calibration (learn) step,
 * with the answers stored through FanDAO. onCreate reads the address, caller tag and type from the
 * fragment arguments. onResume fills in a stored name and sends GET_DC_STATUS on every resume, and
 * the reply drives updateLearnStatus, which sets the Calibrate and Save buttons. The Calibrate
 * button runs calibrateDCFan and feeds each status back through the same method. Fan replies are
 * posted to the main-looper handler and checked with isAdded before views are touched, and Save
 * and Cancel report through OnFragmentInteractionListener.
 */
package com.lorbevia.fansync.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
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
import com.lorbevia.fansync.controllers.IFanController;
import com.lorbevia.fansync.controllers.fan.FanConnection;
import com.lorbevia.fansync.daos.FanDAO;
import com.lorbevia.fansync.models.Fan;
import com.lorbevia.fansync.models.FanCommand;
import com.lorbevia.fansync.models.FanType;
import com.lorbevia.fansync.models.FanWriteCommand;
import com.lorbevia.fansync.utility.DialogUtil;
import com.lorbevia.fansync.widgets.ButtonToggle;
import com.lorbevia.fansync.widgets.DualButtonToggle;

public class DCFanSetupFragment extends Fragment {
    public static final String LOG_TAG = "DCFanSetupFragment";

    public static final String ARG_BLUETOOTH_ADDRESS = "fansync.bluetooth.address";
    public static final String ARG_LOADED_BY = "fansync.fragment.loaded_by";
    public static final String ARG_FAN_TYPE = "fansync.fan_setup.fan_type";
    /**
     * Handler on the main looper, shared by all instances; fan callbacks post UI work here so
     * views are only changed on the UI thread.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    private EditText mFanNameView;
    private OnFragmentInteractionListener mListener;
    /**
     * Both buttons are kept as fields because updateLearnStatus changes them from posted
     * callbacks. mCalibrateBtn is set in setupLayout and mSaveBtn in setupSaveCancelButtons, both
     * during onCreateView, before onResume first sends the status query.
     */
    private Button mSaveBtn;
    private Button mCalibrateBtn;

    private String mBluetoothAddress;
    private String mLoadedBy;
    private FanType mFanType;

    public DCFanSetupFragment() {}

    /**
     * Packs the inputs into the arguments Bundle that onCreate reads back; fanType may be null,
     * and a missing type is then requested from the fan.
     */
    public static DCFanSetupFragment newInstance(FanType fanType, String bluetoothAddress,
                                                 String loadedBy) {
        DCFanSetupFragment fragment = new DCFanSetupFragment();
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

        // Unlike the type query, which starts in onAttach, only the stored arguments are read
        // here.
        if (getArguments() != null) {
            mBluetoothAddress = getArguments().getString(ARG_BLUETOOTH_ADDRESS);
            mLoadedBy = getArguments().getString(ARG_LOADED_BY);
            mFanType = (FanType) getArguments().getSerializable(ARG_FAN_TYPE);

            Log.i(LOG_TAG, "Found Argument: " + mBluetoothAddress);
        }
    }

    /**
     * Sends GET_DC_STATUS and hands the learn status from the reply to updateLearnStatus on the
     * main thread; a failure posts the shared error Toast.
     */
    private void getDCLearnStatus() {
        Fan fan = new Fan(mBluetoothAddress);
        FanConnection fanConnection = FanConnection.getInstance(getActivity(), fan);
        FanCommand fanCommand = new FanWriteCommand(FanCommand.CommandType.GET_DC_STATUS);
        fanConnection.sendCommand(fanCommand, new IFanController.StatusCallback() {

            @Override
            public void onStatusChanged(Fan fan) {
                // The status is read on the callback's thread and captured as final so the posted
                // runnable can use it.
                final FanCommand.DCLearnStatus learnStatus = fan.getDCLearnStatus();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The reply can arrive after the user has left this screen.
                        if (isAdded()) {
                            updateLearnStatus(learnStatus);
                        }
                    }
                });
            }

            @Override
            public void onConnectionError() {
                mHandler.post(mConnectionErrorRunnable);
            }
        });
    }

    /**
     * Sends GET_FAN_STATUS and keeps only the type from the reply; Save stays blocked until
     * mFanType is set here or by the arguments.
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

    /**
     * status must not be null, because switching on a null enum throws NullPointerException. In
     * NOT_LEARNED Save is disabled and the calibrate button is offered again.
     */
    private void updateLearnStatus(FanCommand.DCLearnStatus status){
        // Calibrate is made visible for each of the three cases. IN_PROCESS shows the calibrating
        // label on a grey, disabled button so no second run can start, and it keeps Save usable.
        // LEARNED and NOT_LEARNED both offer Calibrate again and differ only in Save. A value
        // outside these three cases changes nothing.
        switch(status){
            case IN_PROCESS:
                mCalibrateBtn.setVisibility(View.VISIBLE);
                mCalibrateBtn.setText(getResources().getText(R.string.calibrating));
                mCalibrateBtn.setBackground(getResources().getDrawable(R.drawable.gray_rectangle_cv));
                mCalibrateBtn.setEnabled(false);
                mSaveBtn.setEnabled(true);  // save button is only disabled when NOT LEARNED
                mSaveBtn.setBackground(getResources().getDrawable(R.drawable.cv_bottom_button_selector));
                break;
            case LEARNED:
                mCalibrateBtn.setVisibility(View.VISIBLE);
                mCalibrateBtn.setText(getResources().getText(R.string.calibrate));
                mCalibrateBtn.setBackground(getResources().getDrawable(R.drawable.cv_bottom_button_selector));
                mCalibrateBtn.setEnabled(true);
                mSaveBtn.setEnabled(true);
                mSaveBtn.setBackground(getResources().getDrawable(R.drawable.cv_bottom_button_selector));
                break;
            case NOT_LEARNED:
                mCalibrateBtn.setVisibility(View.VISIBLE);
                mCalibrateBtn.setText(getResources().getText(R.string.calibrate));
                mCalibrateBtn.setBackground(getResources().getDrawable(R.drawable.cv_bottom_button_selector));
                mCalibrateBtn.setEnabled(true);
                mSaveBtn.setBackground(getResources().getDrawable(R.drawable.gray_rectangle_cv));
                mSaveBtn.setEnabled(false);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_dc_fan_setup, container, false);
        setupLayout(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        FanDAO fanDAO = new FanDAO(getActivity());

        // Only a stored fan has a name to show; a name equal to the setup_fan string is a
        // placeholder and is not copied into the field.
        if (fanDAO.fanExists(mBluetoothAddress)) {
            String fanName = fanDAO.getName(mBluetoothAddress);
            if (fanName != null && !fanName.equals(getActivity().getText(R.string.setup_fan))) {
                mFanNameView.setText(fanName);
            }
        }

        // Re-queried on every resume so the buttons reflect the fan's current learn state; until
        // the reply arrives they keep whatever state they already had.
        getDCLearnStatus();
    }

    private void setupLayout(View view) {
        mCalibrateBtn = (Button) view.findViewById(R.id.calibrate);
        mCalibrateBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Log.i(LOG_TAG, "Calibrating DC Fan");
                // Calibration is started on the shared connection for this address; each status
                // reply is posted to the main thread.
                FanConnection.getInstance(getActivity(), new Fan(mBluetoothAddress)).calibrateDCFan(
                        new IFanController.StatusCallback(){

                            @Override
                            public void onStatusChanged(final Fan fan) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The reply can outlive the screen, and updating views or
                                        // opening a dialog needs an attached fragment.
                                        if (!isAdded()) {
                                            return;
                                        }
                                        FanCommand.DCLearnStatus status = fan.getDCLearnStatus();
                                        updateLearnStatus(status);

                                        // Any reply other than IN_PROCESS, including LEARNED,
                                        // opens the calibrate-error dialog, whose only button
                                        // dismisses it.
                                        if(status != FanCommand.DCLearnStatus.IN_PROCESS){
                                            DialogUtil.promptCalibrateError(getActivity(), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onConnectionError() {
                                // A connection error during calibration is only logged; no Toast
                                // is shown, unlike for the other commands here.
                                Log.i(LOG_TAG, "connection error getting dc fan status");
                            }
                        }
                );
            }
        });

        mFanNameView = (EditText) view.findViewById(R.id.fan_name);
        mFanNameView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Index 2 of getCompoundDrawables() is the right-hand drawable, since the array is
                // ordered left, top, right, bottom.
                final int location = 2;

                // A lift inside a right-edge strip as wide as that drawable counts as a tap on the
                // icon; for example, a 400 px field with a 48 px icon accepts x >= 352. Returning
                // true consumes the event.
                if (event.getAction() == MotionEvent.ACTION_UP &&
                        event.getX() >= (mFanNameView.getWidth() - mFanNameView
                                .getCompoundDrawables()[location].getBounds().width())) {
                    Log.d(LOG_TAG, "Sending Locate Fan DC command");
                    Fan fan = new Fan(mBluetoothAddress);
                    FanConnection fanConnection = FanConnection.getInstance(getActivity(), fan);
                    // Locate is sent directly over FanConnection as a PIN_CODE_VERIFICATION
                    // command with locateFan() applied to it, not through the scanning director.
                    FanCommand cmd = new FanWriteCommand(FanCommand.CommandType.PIN_CODE_VERIFICATION);
                    cmd.locateFan();
                    fanConnection.sendCommand(cmd, new IFanController.StatusCallback(){
                        @Override
                        public void onStatusChanged(Fan fan) {
                            // The success Toast is posted to the main thread and shown only while
                            // the fragment is attached.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (isAdded()) {
                                        Toast.makeText(getActivity(), "success", Toast.LENGTH_LONG)
                                                .show();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onConnectionError() {
                            mHandler.post(mConnectionErrorRunnable);
                        }
                    });

                    return true;
                }
                return false;
            }
        });

        // The toggles start from the values stored for this address, with right meaning yes; this
        // screen has no uplight question.
        FanDAO fanDAO = new FanDAO(getActivity());
        boolean isLightDimmable = fanDAO.isLightDimmable(mBluetoothAddress);
        boolean hasLight = fanDAO.hasLight(mBluetoothAddress);

        // With no light, the dimmable question is disabled and its label greyed, matching the
        // have_light listener's No branch.
        if (hasLight) {
            ((DualButtonToggle) view.findViewById(R.id.have_light)).toggleRight();
        } else {
            ((DualButtonToggle) view.findViewById(R.id.have_light)).toggleLeft();
            ((DualButtonToggle) view.findViewById(R.id.have_dimmable)).disable();
            ((TextView) view.findViewById(R.id.question2))
                    .setTextColor(getResources().getColor(R.color.lighter_gray));
        }

        // The dimmable toggle still gets its stored position even when it has been disabled above.
        if (isLightDimmable) {
            ((DualButtonToggle) view.findViewById(R.id.have_dimmable)).toggleRight();
        } else {
            ((DualButtonToggle) view.findViewById(R.id.have_dimmable)).toggleLeft();
        }

        //Always has remote
        ((DualButtonToggle) view.findViewById(R.id.have_remote)).toggleRight();

        setupQuestionButtons(view);
        setupSaveCancelButtons(view);
    }

    /**
     * Keeps the dimmable question in step with have_light: right enables it and turns its label
     * white, left disables it and greys the label, leaving its position unchanged.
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
        // Stored in a field because updateLearnStatus enables or disables Save as the learn status
        // changes.
        mSaveBtn = (Button) view.findViewById(R.id.save);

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

        mSaveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The type must be known to store the fan, so while it is unknown the status query
                // is re-sent and the user is asked to retry.
                if (mFanType == null) {
                    getFanType();
                    Toast.makeText(getActivity(), "Could not save, please retry", Toast.LENGTH_LONG).show();
                } else {
                    saveFanSettings(view);
                }
            }
        });
    }

    /**
     * An empty name sets an error on the field and stores nothing. Otherwise it reads both light
     * toggles and updates or inserts the row for this address. The sixth DAO argument is always
     * true, and the seventh is true only for DC_PREMIUM, so a DC_PREMIUM fan stores true and any
     * other type stores false. It then notifies the listener and hides the keyboard.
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
            //As we have a remote.
            FanDAO fanDAO = new FanDAO(view.getContext());

            if (fanDAO.fanExists(mBluetoothAddress)) {
                fanDAO.updateFan(name, mBluetoothAddress, mFanType, hasLight, hasDimmableLight,
                        true, mFanType == FanType.DC_PREMIUM);
            } else {
                fanDAO.insert(name, mBluetoothAddress, mFanType, hasLight, hasDimmableLight,
                        true, mFanType == FanType.DC_PREMIUM);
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
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
        // If the type is still unknown when Save is pressed, the save handler sends this same
        // query again.
        if(mFanType == null){
            getFanType();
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
