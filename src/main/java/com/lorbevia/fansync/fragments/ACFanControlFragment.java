/*
 * Runs a Bluetooth control screen for AC-type ceiling fans, with a slider and dial each for speed,
 * timer and one or two lights, plus reverse, favorites and back buttons. Each user gesture records
 * which control acted in progressId and the value in progressToSend, shows a busy dialog, and
 * posts a command to the IFanController through mFanControllHandler. Every request reports back to
 * the one shared mStatusCallback. On success the callback redraws the views on the main thread and
 * restarts a Timer that polls fan status every mPeriod ms; on error it re-sends the last command
 * up to MAX_RECONNECTION_COUNT times and then asks the host activity to navigate back. onResume
 * starts polling and onPause stops it and sends a disconnect-only status request.
 */
package com.lorbevia.fansync.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.lorbevia.fansync.R;
import com.lorbevia.fansync.controllers.FanController;
import com.lorbevia.fansync.controllers.IFanController;
import com.lorbevia.fansync.controllers.fan.FanConnection;
import com.lorbevia.fansync.controllers.fan.FanSliderController;
import com.lorbevia.fansync.daos.FanDAO;
import com.lorbevia.fansync.models.Fan;
import com.lorbevia.fansync.models.FanSpeed;
import com.lorbevia.fansync.models.FanType;
import com.lorbevia.fansync.utility.DialogUtil;
import com.lorbevia.fansync.utility.Util;
import com.lorbevia.fansync.widgets.DialView;
import com.lorbevia.fansync.widgets.Slider;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment created through newInstance with a Bluetooth address; its host activity must implement
 * OnFragmentInteractionListener, or onAttach throws.
 */
public class ACFanControlFragment extends Fragment {

    private static final String LOG_TAG = ACFanControlFragment.class.getSimpleName();
    /**
     * Argument key that newInstance writes the Bluetooth address under and onCreate reads it back
     * from.
     */
    public static final String ARG_BLUETOOTH_ADDRESS = "fansync.bluetooth.address";

    /**
     * Built in onCreate and handed to the Fan created at the end of onCreateView.
     */
    private FanDAO mFanDao;

    private OnFragmentInteractionListener mListener;
    private ImageButton mBackBtn, mFavoritesBtn, mReverseBtn;
    private DialView mFanSpeedDial, mTimerDial, mLightDial, mDownlightDial, mUplightDial;
    private Slider mFanSpeedSlider, mTimerSlider, mLightSlider, mDownlightSlider, mUplightSlider;
    private LinearLayout mLightContainer, mDownlightContainer, mUplightContainer;

    private ProgressDialog mBusyDialog;

    private String mBluetoothAddress;
    private IFanController mFanController;
    private FanSliderController mFanSliderController;
    private Fan mFan;
    private Timer timer;
    /**
     * Polling interval in milliseconds; after a successful command it serves both as the delay
     * before the first poll and as the repeat period.
     */
    private long mPeriod = 2000;
    private FanType mFanType;
    /**
     * Id of the control whose command is in flight; the timer task and onPause set it to 0, which
     * matches no case in the callback switches, so poll replies neither restart polling nor
     * trigger a resend.
     */
    private int progressId;
    /**
     * Slider value kept in a field so onConnectionError can resend the same speed or light level
     * on retry.
     */
    private int progressToSend;
    /**
     * True while a light slider on a dimmable fan is being dragged and sending commands live; in
     * that state the callback neither restarts polling nor retries, and updateFanUI leaves the
     * dragged slider where it is.
     */
    private boolean isProgressChanged = false;
    /**
     * Makes the error-driven back navigation happen at most once; nothing in this class sets it
     * back to false.
     */
    private boolean isConnectionErrorBackPressed = false;
    /**
     * Main-looper handler shared by all instances, used so view updates from the status callback
     * run on the UI thread.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());  //to handle thread processes
    /**
     * Twelve retries, each preceded by a 500 ms sleep, so at least six seconds of waiting pass
     * before the fragment gives up.
     */
    private static final int MAX_RECONNECTION_COUNT = 12;
    /**
     * Count of consecutive connection errors; any successful status resets it to 0.
     */
    private int reconnectionCount;

    /**
     * Static handler that each onCreate reassigns, also bound to the main looper; every controller
     * request in this fragment is posted through it.
     */
    private static Handler mFanControllHandler;
    /**
     * Single callback passed to every controller request, so its handling depends on progressId
     * and isProgressChanged as they stand when the reply arrives.
     */
    private IFanController.StatusCallback mStatusCallback = new IFanController.StatusCallback() {

        @Override
        public void onStatusChanged(final Fan fan) {
            Log.d(LOG_TAG, "mStatusCallback:onStatusChanged");
            mFan = fan;
            // The busy dialog is dismissed before the visibility check, so it closes even when the
            // view is not shown.
            closeBusy();
            Log.i(LOG_TAG, "received response command");
            try {
                //run on main thread
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // When the fragment is not visible the stored mFan is still updated but
                        // the views are left alone.
                        if(isVisible()) {
                            Log.i(LOG_TAG, "updating view on thread: "+Thread.currentThread().getName());
                            updateView(fan);
                        }
                    }
                });
            }catch (Exception ex){
                Log.e(LOG_TAG, ex.getMessage());
            }

            // Resetting here gives the next failure a fresh run of twelve attempts.
            reconnectionCount = 0;
            // Replies to user commands restart polling after mPeriod, because each command stopped
            // the timer; poll replies carry progressId 0 and leave the running timer as it is.
            switch (progressId){
                case R.id.speed_slider:
                case R.id.timer_slider:
                case R.id.home_shield:
                case R.id.natural_breeze:
                case R.id.reverse:
                case R.id.downlight_slider:
                case R.id.uplight_slider:
                case R.id.light_slider:
                    // During a live light drag polling stays off until onStopTrackingTouch clears
                    // the flag and its command's reply arrives.
                    if(!isProgressChanged)
                        startTimerTask(mPeriod, mPeriod);
                    break;
            }


        }

        @Override
        public void onConnectionError() {
            Log.d(LOG_TAG, "mStatusCallback:onConnectionError");
            // Errors during a live light drag are dropped, since the next drag event or the
            // release sends a fresh command anyway.
            if(!isProgressChanged) {
                // Errors one through twelve each schedule a resend; the thirteenth in a row falls
                // to the give-up branch.
                if (reconnectionCount < MAX_RECONNECTION_COUNT) {
                    reconnectionCount++;
                    Log.i(LOG_TAG, "ConnectionError Count="+reconnectionCount);
                    try {
                        // Waits 500 ms before resending; the sleep blocks whichever thread
                        // delivered the callback.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // For user commands polling is halted and the busy dialog shown during the
                    // retry; a failed poll with progressId 0 skips this and keeps the timer
                    // running, so repeated poll failures still add up toward the limit.
                    switch (progressId) {
                        case R.id.speed_slider:
                        case R.id.timer_slider:
                        case R.id.reverse:
                        case R.id.downlight_slider:
                        case R.id.uplight_slider:
                        case R.id.light_slider:
                            stopTimerTask();
                            showBusy();
                            break;
                    }
                    // Resends the command that progressId names, using the stored progressToSend;
                    // for progressId 0 nothing is sent.
                    mFanControllHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            switch (progressId) {
                                case R.id.speed_slider:
                                    mFanController.setFanSpeed(mFanSliderController.getFanSpeed(progressToSend), mStatusCallback);
                                    break;
                                case R.id.timer_slider:
                                    // The timer slider never sets progressToSend, so the resend
                                    // reads the dial's current value instead.
                                    mFanController.setTimer(mTimerDial.getValue(), mStatusCallback);
                                    break;
                                case R.id.reverse:
                                    mFanController.toggleDirection(mStatusCallback);
                                    break;
                                // The single light on an AC standard fan is driven through the
                                // downlight intensity, the same call its slider listeners make.
                                case R.id.light_slider:
                                    mFanController.setDownlightIntensity(mFanSliderController.getLightIntensity(progressToSend), mStatusCallback);
                                    break;
                                case R.id.downlight_slider:
                                    mFanController.setDownlightIntensity(mFanSliderController.getLightIntensity(progressToSend), mStatusCallback);
                                    break;
                                case R.id.uplight_slider:
                                    mFanController.setUplightIntensity(mFanSliderController.getLightIntensity(progressToSend), mStatusCallback);
                                    break;
                            }
                        }
                    });
                } else {
                    // Out of retries: stop polling, drop the busy dialog and hand navigation back
                    // to the host activity.
                    stopTimerTask();
                    closeBusy();
                    Log.i(LOG_TAG, "mStatusCallback:onConnectionError Could not send command");
                    //call back to fan control activity so current fragment will navigate back
                    if (null != mListener) {
                        //run on main thread
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Guards against several queued errors each popping the back
                                // stack.
                                if (!isConnectionErrorBackPressed) {
                                    Log.i(LOG_TAG, "mStatusCallback:onConnectionError Going back to list");
                                    mListener.onControlBackPressed();
                                    isConnectionErrorBackPressed = true;
                                }
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * The address goes into the arguments bundle, which the framework keeps when it re-creates the
     * fragment.
     */
    public static ACFanControlFragment newInstance(String bluetoothAddress) {
        ACFanControlFragment fragment = new ACFanControlFragment();
        Bundle args = new Bundle();
        args.putString(ARG_BLUETOOTH_ADDRESS, bluetoothAddress);
        fragment.setArguments(args);
        return fragment;
    }

    public ACFanControlFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate:");
        super.onCreate(savedInstanceState);
        // Without arguments mBluetoothAddress stays null and is passed on as null to FanController
        // and Fan.
        if (getArguments() != null) {
            mBluetoothAddress = getArguments().getString(ARG_BLUETOOTH_ADDRESS);
        }

        // Needed for the framework to call onCreateOptionsMenu and onOptionsItemSelected on this
        // fragment.
        setHasOptionsMenu(true);

        mFanSliderController = new FanSliderController();

        mFanDao = new FanDAO(getActivity());

        // Overwrites the static handler shared by every instance of this class.
        mFanControllHandler = new Handler(Looper.getMainLooper());

        Util.enableBluetooth(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(LOG_TAG, "creating view");
        View view = inflater.inflate(R.layout.fragment_ac_fan_control, container, false);

        mFanSpeedDial = (DialView) view.findViewById(R.id.speed_dial);
        // Dial text for speed comes from the slider controller's mapping of the integer value.
        mFanSpeedDial.setTextFormatter(new DialView.TextFormatter() {
            @Override
            public String getText(float value) {
                return mFanSliderController.getFanDialText((int)value);
            }
        });
        mFanSpeedSlider = (Slider) view.findViewById(R.id.speed_slider);
        mFanSpeedSlider.setOnSliderChangeListener(new Slider.OnSliderChangeListener() {

            @Override
            public void onProgressChanged(Slider slider, int progress, boolean fromUser) {
                Log.d(LOG_TAG, "mFanSpeedSlider:onProgressChanged");
                // Only user drags move the dial here; updateFanUI sets the dial itself when it
                // changes the slider in code.
                if(fromUser) {
                    mFanSpeedDial.setValue(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(Slider slider) {
                // Polling stops during a drag so a status reply cannot move the slider under the
                // user's finger.
                stopTimerTask();
            }

            @Override
            public void onStopTrackingTouch(Slider slider, boolean fromUser) {
                Log.d(LOG_TAG, "mFanSpeedSlider:onStopTrackingTouch");
                if(fromUser) {
                    // The raw progress is mapped through getSpeedSliderValue, and the result is
                    // what gets stored and later turned into a FanSpeed by getFanSpeed when the
                    // post runs.
                    int progress = slider.getProgress();
                    slider.setProgress(progress);
                    mFanSliderController.getSpeedSliderValue(progress);
                    int finalProgress = mFanSliderController.getSpeedSliderValue(progress);
                    showBusy();
                    progressId = R.id.speed_slider;
                    // Stored in the field rather than captured, so a retry after a connection
                    // error resends the same speed.
                    progressToSend = finalProgress;
                    mFanControllHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mFanController.setFanSpeed(mFanSliderController.getFanSpeed(progressToSend), mStatusCallback);
                        }
                    });
                }else{
                    // A release not made by the user sends nothing and resumes polling at once
                    // with zero delay.
                    startTimerTask(0l, mPeriod);
                }
            }
        });


        mTimerDial = (DialView) view.findViewById(R.id.timer_dial);
        mTimerDial.setTextFormatter(new DialView.TextFormatter() {
            @Override
            public String getText(float value) {
                int minutesRemaining = (int) value;
                int minutes = minutesRemaining / 60;
                int seconds = minutesRemaining % 60;

                StringBuilder sb = new StringBuilder();
                sb.append(minutes).append(":");

                // Zero-pads the trailing field so 65 renders as "1:05" rather than "1:5".
                if(seconds < 10) {
                    sb.append("0");
                }

                sb.append(seconds);

                return sb.toString();
            }
        });
        mTimerSlider = (Slider) view.findViewById(R.id.timer_slider);
        mTimerSlider.setOnSliderChangeListener(new Slider.OnSliderChangeListener() {

            @Override
            public void onProgressChanged(Slider slider, int progress, boolean fromUser) {
                // The timer dial follows every progress change, including those updateFanUI makes
                // in code.
                mTimerDial.setValue(progress);
            }

            @Override
            public void onStartTrackingTouch(Slider slider) {
                stopTimerTask();
            }

            @Override
            public void onStopTrackingTouch(Slider slider, boolean fromUser) {
                if(fromUser) {
                    showBusy();
                    // progressToSend is not set for the timer; both this post and any retry read
                    // mTimerDial when they run.
                    progressId = R.id.timer_slider;
                    mFanControllHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mFanController.setTimer(mTimerDial.getValue(), mStatusCallback);
                        }
                    });
                }else{
                    startTimerTask(0l, mPeriod);
                }
            }
        });

        mLightContainer = (LinearLayout) view.findViewById(R.id.light_container);
        mLightDial = (DialView) view.findViewById(R.id.light_dial);
        mLightSlider = (Slider) view.findViewById(R.id.light_slider);
        mLightSlider.setOnSliderChangeListener(new Slider.OnSliderChangeListener() {
            @Override
            public void onProgressChanged(Slider slider, int progress, boolean fromUser) {
                // On a dimmable fan every progress change sends a command at once, so the light
                // dims live while dragging; the value is first snapped with
                // getLightSliderValueFromProgress and written back to the slider.
                mLightDial.setValue(progress);
                if (mFanSliderController.getDimmable()) {
                    int i = mFanSliderController.getLightSliderValueFromProgress(slider.getProgress());
                    slider.setProgress(i);
                    // Values from 350 up are rounded to 360 before conversion, so 355 is sent as
                    // 360 while the slider keeps 355.
                    if (i >= 350)
                        i = 360;
                    progressId = R.id.light_slider;
                    // Marks a live drag so the callback skips restarting polling and retrying, and
                    // updateFanUI leaves this slider alone.
                    isProgressChanged = true;
                    progressToSend = i;
                    mFanControllHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mFanController.setDownlightIntensity(mFanSliderController.getLightIntensity(progressToSend), mStatusCallback);
                        }
                    });
                }
            }

            @Override
            public void onStartTrackingTouch(Slider slider) {
                stopTimerTask();
            }

            @Override
            public void onStopTrackingTouch(Slider slider, boolean fromUser) {
                // On release the final value is sent whether or not the fan is dimmable, this time
                // with the busy dialog shown.
                if(fromUser) {
                    int i = mFanSliderController.getLightSliderValueFromProgress(slider.getProgress());
                    slider.setProgress(i);
                    if (i >= 350)
                        i = 360;
                    showBusy();
                    progressId = R.id.light_slider;
                    // Clearing the flag lets the reply to this command restart polling and lets
                    // updateFanUI set this slider again.
                    isProgressChanged = false;
                    progressToSend = i;
                    mFanControllHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mFanController.setDownlightIntensity(mFanSliderController.getLightIntensity(progressToSend), mStatusCallback);
                        }
                    });
                }else {
                    startTimerTask(0l, mPeriod);
                }

            }
        });

        mUplightContainer = (LinearLayout) view.findViewById(R.id.uplight_container);
        mUplightDial = (DialView) view.findViewById(R.id.uplight_dial);
        mUplightSlider = (Slider) view.findViewById(R.id.uplight_slider);
        mUplightSlider.setOnSliderChangeListener(new Slider.OnSliderChangeListener() {

            @Override
            public void onProgressChanged(Slider slider, int progress, boolean fromUser) {
                Log.d(LOG_TAG, "mUplightSlider:onProgressChanged");

                mUplightDial.setValue(progress);

                // Same live-dimming path as the single light, but it sets the uplight intensity
                // and tags the command with the uplight slider id.
                if (mFanSliderController.getDimmable()) {
                    int i = mFanSliderController.getLightSliderValueFromProgress(slider.getProgress());
                    slider.setProgress(i);
                    if (i >= 350)
                        i = 360;
                    progressId = R.id.uplight_slider;
                    isProgressChanged = true;
                    progressToSend = i;
                    mFanControllHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mFanController.setUplightIntensity(mFanSliderController.getLightIntensity(progressToSend), mStatusCallback);
                        }
                    });
                }
            }

            @Override
            public void onStartTrackingTouch(Slider slider) {
                stopTimerTask();
            }

            @Override
            public void onStopTrackingTouch(Slider slider, boolean fromUser) {

                Log.d(LOG_TAG, "mUplightSlider:onStopTrackingTouch");
                // Release sends the final snapped uplight value and clears the live-drag flag so
                // polling can resume on reply.
                if (fromUser){
                    int i = mFanSliderController.getLightSliderValueFromProgress(slider.getProgress());
                    slider.setProgress(i);
                    if (i >= 350)
                        i = 360;
                    showBusy();
                    progressId = R.id.uplight_slider;
                    isProgressChanged = false;
                    progressToSend = i;
                    mFanControllHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mFanController.setUplightIntensity(mFanSliderController.getLightIntensity(progressToSend), mStatusCallback);
                        }
                    });
                }else {
                    startTimerTask(0l, mPeriod);
                }
            }
        });

        mDownlightContainer = (LinearLayout) view.findViewById(R.id.downlight_container);
        mDownlightDial = (DialView) view.findViewById(R.id.downlight_dial);
        mDownlightSlider = (Slider) view.findViewById(R.id.downlight_slider);
        mDownlightSlider.setOnSliderChangeListener(new Slider.OnSliderChangeListener() {
            @Override
            public void onProgressChanged(Slider slider, int progress, boolean fromUser) {
                Log.d(LOG_TAG, "mDownlightSlider:onProgressChanged");

                mDownlightDial.setValue(progress);
                // Unlike the other light sliders, the snapped value is not written back to this
                // slider, so it keeps its raw position while dragging.
                if (mFanSliderController.getDimmable()) {
                    int i = mFanSliderController.getLightSliderValueFromProgress(slider.getProgress());
                    if (i >= 350)
                        i = 360;
                    Log.i(LOG_TAG, "sending command");
                    progressId = R.id.downlight_slider;
                    isProgressChanged = true;
                    progressToSend = i;
                    mFanControllHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mFanController.setDownlightIntensity(mFanSliderController.getLightIntensity(progressToSend), mStatusCallback);
                        }
                    });
                }
            }

            @Override
            public void onStartTrackingTouch(Slider slider) {
                stopTimerTask();
            }

            @Override
            public void onStopTrackingTouch(Slider slider, boolean fromUser) {
                Log.d(LOG_TAG, "mDownlightSlider:onStopTrackingTouch");
                // The snapped downlight value is sent on release, and the slider is again left at
                // its raw position until updateFanUI sets it from the fan's reported intensity.
                if(fromUser) {
                    int i = mFanSliderController.getLightSliderValueFromProgress(slider.getProgress());
                    if (i >= 350)
                        i = 360;
                    Log.i(LOG_TAG, "sending command");
                    showBusy();
                    progressId = R.id.downlight_slider;
                    isProgressChanged = false;
                    progressToSend = i;
                    mFanControllHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mFanController.setDownlightIntensity(mFanSliderController.getLightIntensity(progressToSend), mStatusCallback);
                        }
                    });
                }else {
                    startTimerTask(0l, mPeriod);
                }
            }
        });

        // Controller bound to the address from the arguments; every posted command and poll goes
        // through it.
        mFanController = new FanController(getActivity(), mBluetoothAddress);

        mBackBtn = (ImageButton) view.findViewById(R.id.back);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(LOG_TAG, "mBackBtn:onClick");
                // The dialog is dismissed before leaving so it does not outlive the screen.
                closeBusy();
                if(null != mListener) {
                    mListener.onControlBackPressed();
                }
            }
        });

        mReverseBtn = (ImageButton) view.findViewById(R.id.reverse);
        // The tag holds a Boolean direction flag, reset to true on each view creation and flipped
        // only for DC fan types after a toggle.
        mReverseBtn.setTag(Boolean.valueOf(true));
        mReverseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(LOG_TAG, "mReverseBtn:onClick");
                stopTimerTask();
                showBusy();
                progressId = R.id.reverse;
                // The toggle call and the tag flip run together on the handler; mFan must already
                // be set, which the end of onCreateView ensures.
                mFanControllHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mFanController.toggleDirection(mStatusCallback);

                        if ((mFan.getFanType() == FanType.DC_STANDARD) || (mFan.getFanType() == FanType.DC_PREMIUM)) {
                            if ((Boolean) mReverseBtn.getTag()) {
                                mReverseBtn.setTag(Boolean.valueOf(false));
                            }else {
                                mReverseBtn.setTag(Boolean.valueOf(true));
                            }
                        }
                    }
                });

            }
        });

        mFavoritesBtn = (ImageButton)view.findViewById(R.id.favorites);
        mFavoritesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Hands the current state from mFan to FavoritesFragment along with the
                // "ACFanControl" label; replacing this fragment triggers onPause, which stops
                // polling.
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.container, FavoritesFragment.newInstance(mBluetoothAddress, mFan.getUplightIntensity(), mFan.getDownlightIntensity(), mFan.getMinutesRemaining(), mFan.getFanSpeed(), mFan.getFanType(), "ACFanControl"))
                        .commit();

            }
        });
        // Initial Fan built from the address and DAO; onResume draws it before any status reply
        // has arrived.
        mFan = new Fan(mBluetoothAddress, mFanDao);
        return view;
    }

    /**
     * Records the fan and its type, pushes the fan to the controller with no callback, then
     * redraws every control from it.
     */
    public void updateView(Fan fan) {
        Log.d(LOG_TAG, "updateView:");

        mFan = fan;
        mFanType = fan.getFanType();
        mFanController.updateFan(fan, null);
        updateFanUI(fan);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The busy dialog stays up until the first status reply closes it; polling starts at once
        // with zero delay.
        showBusy();
        startTimerTask(0, mPeriod);
        // Draws the last known fan state immediately, so the screen is filled in before the first
        // poll returns.
        updateView(mFan);
    }

    @Override
    public void onPause() {
        super.onPause();
        stopTimerTask();
        // A last status request with DISCONNECTONLY; progressId 0 keeps its reply from restarting
        // polling.
        mFanControllHandler.post(new Runnable() {
            @Override
            public void run() {
                progressId = 0;
                mFanController.getFanStatus(mFan, mStatusCallback, FanConnection.DISCONNECTONLY);
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(LOG_TAG, "onCreateOptionsMenu:");
        inflater.inflate(R.menu.menu_fancontrol, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(LOG_TAG, "onOptionsItemsSelected:");
        // Editing is only offered after updateView has set the fan type; every item reports as
        // handled by returning true, even when nothing happens.
        if(mFanType != null) {
            if (item.getItemId()== R.id.edit_fan) {

                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.container, ACFanSetupFragment.newInstance(mFanType, mBluetoothAddress, "ACFanControl"))
                        .commit();
            }
        }
        return true;
    }

    private void updateFanUI(Fan fan) {
        Log.i(LOG_TAG, "updateFanUI: Updating ui on thread: "+Thread.currentThread().getName());
        // Returns without touching any view once the fragment is detached.
        if(isDetached()) {
            return;
        }

        mReverseBtn.setVisibility(fan.isReversable() ? View.VISIBLE : View.GONE);
        mFanSliderController.setDimmable(fan.isDimmable());
        mFanSliderController.setReversable(fan.isReversable());

        // AC_STANDARD shows the single light; AC_PREMIUM shows the uplight and downlight; any
        // other type hides all three, yet still takes the two-light branch below.
        boolean isACStandard = fan.getFanType().equals(FanType.AC_STANDARD);
        int dualLight = fan.getFanType().equals(FanType.AC_PREMIUM) ? View.VISIBLE : View.GONE;
        int singleLight = fan.getFanType().equals(FanType.AC_STANDARD) ? View.VISIBLE : View.GONE;
        boolean light = fan.hasLight();

        mUplightContainer.setVisibility(dualLight);
        mUplightDial.setVisibility(dualLight);

        mDownlightContainer.setVisibility(dualLight);
        mDownlightDial.setVisibility(dualLight);

        mLightContainer.setVisibility(singleLight);
        mLightDial.setVisibility(singleLight);

        if (isACStandard) {
            if (light) {
                mLightSlider.enable();
                int i = mFanSliderController.getLightSliderValueFromIntensity(fan.getDownlightIntensity());
                // Skips only the slider being dragged live, that is when progressId names this
                // slider and isProgressChanged is true; all other cases move slider and dial to
                // the reported intensity.
                if ((progressId != mLightSlider.getId()) || (!isProgressChanged)) {
                    mLightSlider.setProgress(i);
                    mLightDial.setValue(mFanSliderController.getLightDialValueFromIntensity(fan.getDownlightIntensity()));
                }
            } else{
                mLightDial.hideValue();
                mLightDial.disable();
                mLightSlider.disable();
            }
        } else {
            if (light) {
                mUplightSlider.enable();

                mDownlightSlider.enable();

                int uplightSliderProgress = mFanSliderController.getLightSliderValueFromIntensity(fan.getUplightIntensity());
                // Each light slider is checked on its own, so a live uplight drag still lets the
                // downlight follow the reported state.
                if ((progressId != mUplightSlider.getId()) || !(isProgressChanged)) {
                    mUplightSlider.setProgress(uplightSliderProgress);
                    mUplightDial.setValue(mFanSliderController.getLightDialValueFromIntensity(fan.getUplightIntensity()));
                }

                int downlightSliderProgress = mFanSliderController.getLightSliderValueFromIntensity(fan.getDownlightIntensity());
                if ((progressId != mDownlightSlider.getId()) || !(isProgressChanged)) {
                    mDownlightSlider.setProgress(downlightSliderProgress);
                    mDownlightDial.setValue(mFanSliderController.getLightDialValueFromIntensity(fan.getDownlightIntensity()));
                }
            } else {
                mUplightSlider.disable();

                mUplightDial.disable();
                mUplightDial.hideValue();

                mDownlightSlider.disable();

                mDownlightDial.disable();
                mDownlightDial.hideValue();
            }
        }

        FanSpeed fanSpeed = fan.getFanSpeed();
        // A speed slider value of 0 hides the dial text instead of showing a zero.
        mFanSpeedSlider.setProgress(mFanSliderController.getSpeedSliderValue(fanSpeed));
        if((mFanSliderController.getSpeedSliderValue(fanSpeed)) > 0){
            mFanSpeedDial.setValue(mFanSliderController.getSpeedSliderValue(fanSpeed));
        }else {
            mFanSpeedDial.hideValue();
        }
        // The timer slider takes the minutes remaining directly; 0 hides the dial text.
        mTimerSlider.setProgress(fan.getMinutesRemaining());
        if(fan.getMinutesRemaining() > 0){
            mTimerDial.setValue(fan.getMinutesRemaining());
        }else{
            mTimerDial.hideValue();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d(LOG_TAG, "onAttach:");
        super.onAttach(activity);
        try {
            // Enforces the host contract; a failed cast is rethrown with a message that names the
            // activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        Log.d(LOG_TAG, "onDetach:");
        super.onDetach();
        // Cleared so callbacks that arrive after detach skip the back navigation.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onControlBackPressed();
    }

    /**
     * At most one dialog exists at a time; repeated calls while one is up are ignored, so a single
     * closeBusy clears it.
     */
    public void showBusy() {
        if(mBusyDialog == null) {
            mBusyDialog = DialogUtil.showBusyDialog(getActivity());
        }else {
            Log.d(LOG_TAG, "showBusy: There's already a busy dialog showing");
        }
    }

    public void closeBusy() {
        if (mBusyDialog != null) {
            Log.i(LOG_TAG, "dismissing busy dialog");
            mBusyDialog.dismiss();
            mBusyDialog = null;
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again, so a new one is created each time after
     * stopping the old one, which keeps only one polling timer alive.
     */
    private void startTimerTask(long delay, long period) {
        stopTimerTask();
        timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                // Runs on the Timer's own background thread; setting progressId to 0 marks the
                // coming reply as a poll, and the controller call itself is posted to the
                // main-looper handler.
                progressId = 0;
                mFanControllHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mFanController.getFanStatus(mFan, mStatusCallback, FanConnection.NEITHER);
                    }
                });

            }
        },delay,period);
    }

    /**
     * The field keeps the cancelled timer; calling cancel again has no further effect.
     */
    private void stopTimerTask(){
        if(timer != null) {
            timer.cancel();
        }
    }
}
