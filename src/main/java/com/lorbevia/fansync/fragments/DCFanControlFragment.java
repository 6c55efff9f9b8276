/*
 * Drives a DC fan found by its Bluetooth address through speed, timer, light, natural breeze,
 * home/away and direction controls. Each user gesture stores the control's view id in progressId
 * and the value in progressToSend, shows a busy dialog and posts a command to the fan controller
 * on the main looper. All commands and polls share mStatusCallback. On success it stores the
 * reported Fan, closes the busy dialog, redraws the controls and restarts polling. On a connection
 * error it resends the last command up to twelve times in a row, then asks the host activity to go
 * back. While the fragment is resumed a Timer polls the fan status every mPeriod milliseconds;
 * onPause stops the Timer and sends a disconnect-only status request.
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
import com.lorbevia.fansync.controllers.fan.DCFanSliderController;
import com.lorbevia.fansync.daos.FanDAO;
import com.lorbevia.fansync.models.Fan;
import com.lorbevia.fansync.models.FanCommand;
import com.lorbevia.fansync.models.FanSpeed;
import com.lorbevia.fansync.models.FanType;
import com.lorbevia.fansync.utility.DialogUtil;
import com.lorbevia.fansync.widgets.DialView;
import com.lorbevia.fansync.widgets.ImageButtonToggle;
import com.lorbevia.fansync.widgets.Slider;

import java.util.Timer;
import java.util.TimerTask;

public class DCFanControlFragment extends Fragment {

    /**
     * Limit on connection errors in a row; reconnectionCount goes back to 0 on every successful
     * status. With 12, the 13th error in a row takes the give-up branch.
     */
    private static final int MAX_RECONNECTION_COUNT = 12;
    private static final String LOG_TAG = "FanControl";
    /**
     * Bound to the main looper, so updateView always runs on the UI thread whatever thread the
     * status callback arrives on.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Static and replaced in every onCreate, so the newest instance's handler serves all
     * instances. It also uses the main looper, so every command and poll request runs on the UI
     * thread in the order posted.
     */
    private static Handler mFanControllHandler;
    private String mBluetoothAddress;
    /**
     * Last toggle state from the breeze or home/away button; the retry path reads it to resend the
     * same on or off command.
     */
    private boolean mToggled;
    /**
     * Whether the last breeze or home/away toggle came from the user; when false, the retry
     * resends nothing.
     */
    private boolean mFromUser;
    public static final String ARG_BLUETOOTH_ADDRESS = "fansync.bluetooth.address";
    private ImageButton mBackBtn;
    private ImageButton mFavoritesBtn;
    private ImageButtonToggle mReverseBtn;
    private ImageButtonToggle mBreezeBtn;
    private ImageButtonToggle mHomeAwayBtn;
    private DialView mFanSpeedDial;
    private Slider mFanSpeedSlider;
    private DialView mTimerDial;
    private Slider mTimerSlider;
    private DialView mLightDial;
    private Slider mLightSlider;
    private DialView mUplightDial;
    private Slider mUplightSlider;
    private DialView mDownlightDial;
    private Slider mDownlightSlider;
    private LinearLayout mUplightContainer;
    private LinearLayout mDownlightContainer;
    private LinearLayout mLightContainer;
    private ProgressDialog mBusyDialog;
    /**
     * True while a dimmable light slider sends live from onProgressChanged, and false again once
     * the touch ends. While true, success does not restart polling, errors are not retried, and
     * updateFanUI leaves that slider's thumb and dial alone.
     */
    private boolean isProgressChanged = false;
    /**
     * View id of the control whose command is in flight, or 0 for a poll or the pause request. It
     * decides both whether polling restarts and what gets resent.
     */
    private int progressId;
    private DCFanSliderController mFanSliderController;
    private IFanController mFanController;
    private OnFragmentInteractionListener mListener;
    private FanType mFanType;
    private FanDAO mFanDao;
    private Fan mFan;
    private int reconnectionCount;
    /**
     * Last slider value sent for speed or light; a retry reuses it instead of reading the slider
     * again.
     */
    private int progressToSend;
    private Timer timer;
    /**
     * Poll interval in milliseconds; after a successful command it is also the delay before
     * polling starts again.
     */
    private long mPeriod = 2000;
    /**
     * Keeps the give-up navigation from running more than once for this instance.
     */
    private boolean isConnectionErrorBackPressed = false;

    /**
     * Single callback passed to every command and status request, so its success and error paths
     * handle every control.
     */
    private IFanController.StatusCallback mStatusCallback = new IFanController.StatusCallback() {
        @Override
        public void onStatusChanged(final Fan fan) {
            // Stored before the UI post so that a direction click queued behind it already sees
            // the newest direction in mFan.
            mFan = fan;
            closeBusy();
            try {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(LOG_TAG, "updating view on thread: " + Thread.currentThread().getName());
                        updateView(fan);
                    }
                });
            } catch (Exception e) {
                Log.e(LOG_TAG, e.getMessage());
            }
            reconnectionCount = 0;
            // Polling restarts only after a command from a control; poll replies arrive with
            // progressId 0 and leave the running Timer as it is. startTimerTask cancels any old
            // Timer first, so this never makes two pollers.
            switch (progressId) {
                case R.id.speed_slider:
                case R.id.timer_slider:
                case R.id.light_slider:
                case R.id.uplight_slider:
                case R.id.downlight_slider:
                case R.id.natural_breeze:
                case R.id.home_shield:
                case R.id.reverse:
                    // During a live light-slider drag this stays false, so polling waits until the
                    // stop-tracking send succeeds.
                    if (!isProgressChanged) {
                        startTimerTask(mPeriod, mPeriod);
                    }
                    break;
            }
        }

        @Override
        public void onConnectionError() {
            Log.i(LOG_TAG, "could not send command");
            // Errors from live drag sends are dropped without counting. The stop-tracking send
            // that follows clears the flag and gets the retries.
            if (!isProgressChanged) {
                // A failing poll (progressId 0) matches no case below, so nothing is resent but
                // the count still rises. Twelve failed polls in a row therefore lead to the
                // go-back branch.
                if (reconnectionCount < MAX_RECONNECTION_COUNT) {
                    reconnectionCount++;
                    Log.i(LOG_TAG, "ConnectionError Count=" + reconnectionCount);
                    try {
                        // Waits half a second on the thread that delivered the error before the
                        // resend.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // For a control command, polling is halted so a poll cannot interleave with
                    // the resend. The busy dialog is shown again, and showBusy does nothing if one
                    // is already up.
                    switch (progressId) {
                        case R.id.speed_slider:
                        case R.id.timer_slider:
                        case R.id.light_slider:
                        case R.id.uplight_slider:
                        case R.id.downlight_slider:
                        case R.id.natural_breeze:
                        case R.id.home_shield:
                        case R.id.reverse:
                            stopTimerTask();
                            showBusy();
                            break;
                    }
                    // Resend the last command for the control that was in use
                    switch (progressId) {
                        case R.id.speed_slider:
                            cancelHomeAway();
                            mFanControllHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mFanController.setFanSpeed(
                                            mFanSliderController.getFanSpeed(progressToSend),
                                            mStatusCallback
                                    );
                                }
                            });
                            break;
                        case R.id.timer_slider:
                            cancelHomeAway();
                            mFanControllHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The timer resend reads the dial's current value, the same
                                    // source as the first send, not progressToSend.
                                    mFanController.setTimer(
                                            mTimerDial.getValue(),
                                            mStatusCallback
                                    );
                                }
                            });
                            break;
                        case R.id.light_slider:
                            cancelHomeAway();
                            mFanControllHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The single light on a standard fan is driven through the
                                    // downlight intensity, the same call as its first send.
                                    mFanController.setDownlightIntensity(
                                            mFanSliderController.getLightIntensity(progressToSend),
                                            mStatusCallback
                                    );
                                }
                            });
                            break;
                        case R.id.uplight_slider:
                            cancelHomeAway();
                            mFanControllHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mFanController.setUplightIntensity(
                                            mFanSliderController.getLightIntensity(progressToSend),
                                            mStatusCallback
                                    );
                                }
                            });
                            break;
                        // Unlike the other sliders, the downlight resend does not cancel
                        // home/away, matching its first sends.
                        case R.id.downlight_slider:
                            mFanControllHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mFanController.setDownlightIntensity(
                                            mFanSliderController.getLightIntensity(progressToSend),
                                            mStatusCallback
                                    );
                                }
                            });
                            break;
                        case R.id.natural_breeze:
                            // mFromUser false means the toggle came from code; home/away is not
                            // cancelled and the posted block sends nothing.
                            if (mFromUser) {
                                cancelHomeAway();
                            }
                            mFanControllHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mFromUser) {
                                        if (mToggled) {
                                            mFanController.turnNaturalBreezeOn(mStatusCallback);
                                        } else {
                                            mFanController.setFanSpeed(FanSpeed.OFF, mStatusCallback);
                                        }
                                    }
                                }
                            });
                            break;
                        case R.id.home_shield:
                            // The resend repeats whichever home/away state the user last chose:
                            // enter home/away, or set the downlight to 0 to leave it.
                            mFanControllHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mFromUser) {
                                        if (mToggled) {
                                            mFanController.setHomeAway(mStatusCallback);
                                        } else {
                                            mFanController.setDownlightIntensity((byte) 0, mStatusCallback);
                                        }
                                    }
                                }
                            });
                            break;
                        case R.id.reverse:
                            mFanControllHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The tag was already set when the click was handled, so
                                    // this resends the direction just requested rather than
                                    // toggling again.
                                    if ((Boolean) mReverseBtn.getTag()) {
                                        mFanController.setDirectionReverse(mStatusCallback);
                                    } else {
                                        mFanController.setDirectionForward(mStatusCallback);
                                    }
                                }
                            });
                            break;
                    }
                } else {
                    // Retries are used up: stop polling, drop the busy dialog and post the return
                    // to the list on the UI thread.
                    stopTimerTask();
                    closeBusy();
                    // After onDetach the listener is null, so no navigation is attempted.
                    if (mListener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Several queued errors may post this block; the flag lets only
                                // the first one navigate.
                                if (!isConnectionErrorBackPressed) {
                                    Log.i(LOG_TAG, "going back to list");
                                    closeBusy();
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
     * Factory that puts the address into the arguments bundle, which onCreate reads back.
     */
    public static DCFanControlFragment newInstance(String bluetoothAddress) {
        DCFanControlFragment fragment = new DCFanControlFragment();
        Bundle args = new Bundle();
        args.putString(ARG_BLUETOOTH_ADDRESS, bluetoothAddress);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment; use
     * newInstance to supply the address.
     */
    public DCFanControlFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments the address stays null and is passed as null to FanController and Fan.
        if (getArguments() != null) {
            mBluetoothAddress = getArguments().getString(ARG_BLUETOOTH_ADDRESS);
        }

        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
        mFanSliderController = new DCFanSliderController();
        mFanDao = new FanDAO(getActivity());
        mFanControllHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dc_fan_control, container, false);

        mFanSpeedDial = (DialView) view.findViewById(R.id.speed_dial);
        // The dial text comes from the slider controller's formatting of the speed position, not
        // from the raw number.
        mFanSpeedDial.setTextFormatter(new DialView.TextFormatter() {
            @Override
            public String getText(float progress) {
                return mFanSliderController.getFanDialText((int) progress);
            }
        });

        mFanSpeedSlider = (Slider) view.findViewById(R.id.speed_slider);
        mFanSpeedSlider.setOnSliderChangeListener(new Slider.OnSliderChangeListener() {
            @Override
            public void onProgressChanged(Slider slider, int progress, boolean fromUser) {
                // Only user drags move the dial here; updateFanUI sets slider and dial together
                // for status updates.
                if (fromUser) {
                    mFanSpeedDial.setValue(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(Slider slider) {
                // Polling stops while the finger is down, so a status reply cannot move the thumb
                // mid-drag.
                stopTimerTask();
            }

            @Override
            public void onStopTrackingTouch(final Slider slider, boolean fromUser) {
                // On a user release: record the control, leave home/away, show busy, store the
                // value for retries, then post the speed command.
                if (fromUser) {
                    progressId = mFanSpeedSlider.getId();
                    cancelHomeAway();
                    final int progress = slider.getProgress();
                    slider.setProgress(progress);
                    Log.d(LOG_TAG, "mFanSpeedSlider:onStopTrackingTouch SHOW BUSY");
                    showBusy();
                    progressToSend = progress;
                    mFanControllHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mFanController.setFanSpeed(
                                    mFanSliderController.getFanSpeed(progress),
                                    mStatusCallback
                            );
                        }
                    });
                } else {
                    // A release not made by the user restarts polling at once, with no delay.
                    startTimerTask(0, mPeriod);
                }
            }
        });

        mTimerDial = (DialView) view.findViewById(R.id.timer_dial);
        mTimerDial.setTextFormatter(new DialView.TextFormatter() {
            @Override
            public String getText(float progress) {
                // Minutes are shown as hours and zero-padded minutes, for example 125 gives 2 and
                // 5 and shows "2:05", 60 shows "1:00" and 0 shows "0:00".
                int totalMinutes = (int) progress;
                int hours = totalMinutes / 60;
                int minutes = totalMinutes % 60;
                StringBuilder builder = new StringBuilder();
                builder.append(hours);
                builder.append(":");
                if (minutes < 10) {
                    builder.append("0");
                }
                builder.append(minutes);
                return builder.toString();
            }
        });

        mTimerSlider = (Slider) view.findViewById(R.id.timer_slider);
        mTimerSlider.setOnSliderChangeListener(new Slider.OnSliderChangeListener() {
            @Override
            public void onProgressChanged(Slider slider, int progress, boolean fromUser) {
                // The timer dial follows every change, user or not, because onStopTrackingTouch
                // sends the dial's value.
                mTimerDial.setValue(progress);
            }

            @Override
            public void onStartTrackingTouch(Slider slider) {
                stopTimerTask();
            }

            @Override
            public void onStopTrackingTouch(Slider slider, boolean fromUser) {
                if (fromUser) {
                    progressId = mTimerSlider.getId();
                    cancelHomeAway();
                    Log.d(LOG_TAG, "mTimerSlider:onStopTrackingTouch SHOW BUSY");
                    showBusy();
                    // Sends mTimerDial.getValue(), which onProgressChanged kept equal to the
                    // slider's progress.
                    mFanControllHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mFanController.setTimer(
                                    mTimerDial.getValue(),
                                    mStatusCallback
                            );

                        }
                    });
                } else {
                    startTimerTask(0, mPeriod);
                }
            }
        });

        mLightContainer = (LinearLayout) view.findViewById(R.id.light_container);
        mLightDial = (DialView) view.findViewById(R.id.light_dial);
        mLightSlider = (Slider) view.findViewById(R.id.light_slider);
        mLightSlider.setOnSliderChangeListener(new Slider.OnSliderChangeListener() {
            @Override
            public void onProgressChanged(Slider slider, int progress, boolean fromUser) {
                // Runs on every progress change with no fromUser check. When the fan is dimmable
                // it sends the intensity live as the slider moves.
                mLightDial.setValue(progress);
                if (mFanSliderController.getDimmable()) {
                    progressId = mLightSlider.getId();
                    // Marks the live drag, so updateFanUI will not overwrite this slider and the
                    // success and error paths skip polling and retries.
                    isProgressChanged = true;
                    cancelHomeAway();
                    // Snaps the raw progress through the controller and shows the snapped value.
                    // The rounding to 360 applies only to the value sent: a snapped value of 355
                    // shows 355 but sends 360, while 349 is sent as is.
                    progress = mFanSliderController.getLightSliderValueFromProgress(slider.getProgress());
                    slider.setProgress(progress);
                    if (progress >= 350) progress = 360;
                    Log.d(LOG_TAG, "mLightSlider:onStopTrackingTouch SHOW BUSY");
                    progressToSend = progress;
                    mFanControllHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mFanController.setDownlightIntensity(
                                    mFanSliderController.getLightIntensity(progressToSend),
                                    mStatusCallback
                            );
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
                if (fromUser) {
                    progressId = mLightSlider.getId();
                    // Clearing the flag makes this final send count for retries and lets a
                    // successful reply restart polling.
                    isProgressChanged = false;
                    cancelHomeAway();
                    int progress = mFanSliderController.getLightSliderValueFromProgress(slider.getProgress());
                    slider.setProgress(progress);
                    if (progress >= 350) progress = 360;
                    Log.d(LOG_TAG, "mLightSlider:onStopTrackingTouch SHOW BUSY");
                    showBusy();
                    progressToSend = progress;
                    mFanControllHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mFanController.setDownlightIntensity(
                                    mFanSliderController.getLightIntensity(progressToSend),
                                    mStatusCallback
                            );
                        }
                    });
                } else {
                    startTimerTask(0, mPeriod);
                }
            }
        });

        mUplightContainer = (LinearLayout) view.findViewById(R.id.uplight_container);
        mUplightDial = (DialView) view.findViewById(R.id.uplight_dial);
        mUplightSlider = (Slider) view.findViewById(R.id.uplight_slider);
        mUplightSlider.setOnSliderChangeListener(new Slider.OnSliderChangeListener() {
            @Override
            public void onProgressChanged(Slider slider, int progress, boolean fromUser) {
                mUplightDial.setValue(progress);
                if (mFanSliderController.getDimmable()) {
                    progressId = mUplightSlider.getId();
                    isProgressChanged = true;
                    cancelHomeAway();
                    // Same snapping and rounding to 360 as the light slider, but the value goes to
                    // the uplight intensity.
                    progress = mFanSliderController.getLightSliderValueFromProgress(slider.getProgress());
                    slider.setProgress(progress);
                    if (progress >= 350) progress = 360;
                    Log.d(LOG_TAG, "mUplightSlider:onStopTrackingTouch SHOW BUSY");
                    progressToSend = progress;
                    mFanControllHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mFanController.setUplightIntensity(
                                    mFanSliderController.getLightIntensity(progressToSend),
                                    mStatusCallback
                            );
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
                if (fromUser) {
                    progressId = mUplightSlider.getId();
                    // As for the light slider, the final send on release runs with the flag
                    // cleared so it is retried on failure.
                    isProgressChanged = false;
                    cancelHomeAway();
                    int progress = mFanSliderController.getLightSliderValueFromProgress(slider.getProgress());
                    slider.setProgress(progress);
                    if (progress >= 350) progress = 360;
                    Log.d(LOG_TAG, "mUplightSlider:onStopTrackingTouch SHOW BUSY");
                    showBusy();
                    progressToSend = progress;
                    mFanControllHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mFanController.setUplightIntensity(
                                    mFanSliderController.getLightIntensity(progressToSend),
                                    mStatusCallback
                            );
                        }
                    });
                } else {
                    startTimerTask(0, mPeriod);
                }
            }
        });

        mDownlightContainer = (LinearLayout) view.findViewById(R.id.downlight_container);
        mDownlightDial = (DialView) view.findViewById(R.id.downlight_dial);
        mDownlightSlider = (Slider) view.findViewById(R.id.downlight_slider);
        mDownlightSlider.setOnSliderChangeListener(new Slider.OnSliderChangeListener() {
            @Override
            public void onProgressChanged(Slider slider, int progress, boolean fromUser) {
                mDownlightDial.setValue(progress);
                if (mFanSliderController.getDimmable()) {
                    // Unlike the light and uplight sliders, this neither cancels home/away nor
                    // writes the snapped value back to the thumb; only the sent value is snapped
                    // and rounded.
                    progress = mFanSliderController.getLightSliderValueFromProgress(slider.getProgress());
                    if (progress >= 350) progress = 360;
                    Log.d(LOG_TAG, "mDownlightSlider:onStopTrackingTouch SHOW BUSY");
                    progressId = mDownlightSlider.getId();
                    isProgressChanged = true;
                    progressToSend = progress;
                    mFanControllHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mFanController.setDownlightIntensity(
                                    mFanSliderController.getLightIntensity(progressToSend),
                                    mStatusCallback
                            );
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
                if (fromUser) {
                    // The thumb stays where it was released, and the snapped and rounded value is
                    // what gets sent and retried.
                    int progress = mFanSliderController.getLightSliderValueFromProgress(slider.getProgress());
                    if (progress >= 350) progress = 360;
                    Log.d(LOG_TAG, "mDownlightSlider:onStopTrackingTouch SHOW BUSY");
                    showBusy();
                    progressId = mDownlightSlider.getId();
                    isProgressChanged = false;
                    progressToSend = progress;
                    mFanControllHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mFanController.setDownlightIntensity(
                                    mFanSliderController.getLightIntensity(progressToSend),
                                    mStatusCallback
                            );
                        }
                    });
                } else {
                    startTimerTask(0, mPeriod);
                }
            }
        });

        // One controller per created view, bound to the address; every posted command and poll
        // goes through it.
        mFanController = new FanController(getActivity(), mBluetoothAddress);

        mBackBtn = (ImageButton) view.findViewById(R.id.back);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes any busy dialog first so it does not outlive the screen.
                closeBusy();
                if (mListener != null) {
                    mListener.onControlBackPressed();
                }
            }
        });

        mReverseBtn = (ImageButtonToggle) view.findViewById(R.id.reverse);
        // The reverse tag starts from a Fan built from the address alone. It holds the direction
        // the button last asked for, and must be a Boolean before a retry casts it.
        Fan temp = new Fan(mBluetoothAddress);
        Log.d(LOG_TAG, "onCreateView: initial fan direction = " + temp.getFanDirection());
        if (temp.getFanDirection() > 0) {
            mReverseBtn.setTag(true);
        } else {
            mReverseBtn.setTag(false);
        }
        mReverseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops polling before the click so a poll reply cannot redraw the button between
                // the click and the send.
                stopTimerTask();
                Log.d(LOG_TAG, "mReverseBtn:clicked SHOW BUSY");
                showBusy();
                progressId = mReverseBtn.getId();
                mFanControllHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The direction the fan last reported decides the new one. The tag is
                        // set before the send, so a retry after a failure reads the direction just
                        // requested.
                        if (mFan.getFanDirection() > 0) {
                            mReverseBtn.setTag(false);
                            mFanController.setDirectionForward(mStatusCallback);
                        } else {
                            mReverseBtn.setTag(true);
                            mFanController.setDirectionReverse(mStatusCallback);
                        }
                    }
                });
            }
        });

        mBreezeBtn = (ImageButtonToggle) view.findViewById(R.id.natural_breeze);
        mBreezeBtn.setOnImageButtonToggledListener(new ImageButtonToggle.OnImageButtonToggledListener() {
            @Override
            public void onButtonToggled(final ImageButtonToggle button, final boolean toggled, final boolean fromUser) {
                // progressId and mFromUser are set before posting, so a connection error that
                // arrives early still resends for this button.
                progressId = mBreezeBtn.getId();
                mFromUser = fromUser;
                if (fromUser) {
                    cancelHomeAway();
                }
                mFanControllHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A toggle made by code, as from updateFanUI calling toggleOn or
                        // toggleOff, sends nothing and does not show busy.
                        if (fromUser) {
                            stopTimerTask();
                            Log.d(LOG_TAG, "mBreezeBtn:toggled SHOW BUSY");
                            showBusy();
                            mToggled = toggled;
                            if (toggled) {
                                mFanController.turnNaturalBreezeOn(mStatusCallback);
                            } else {
                                mFanController.setFanSpeed(FanSpeed.OFF, mStatusCallback);
                            }
                        }
                    }
                });
            }
        });

        mHomeAwayBtn = (ImageButtonToggle) view.findViewById(R.id.home_shield);
        mHomeAwayBtn.setOnImageButtonToggledListener(new ImageButtonToggle.OnImageButtonToggledListener() {
            @Override
            public void onButtonToggled(final ImageButtonToggle button, final boolean toggled, final boolean fromUser) {
                // Unlike breeze, mFromUser is set only inside the posted block, and home/away is
                // never cancelled from here.
                progressId = mHomeAwayBtn.getId();
                mFanControllHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mFromUser = fromUser;
                        if (fromUser) {
                            stopTimerTask();
                            Log.d(LOG_TAG, "mHomeAwayBtn:toggled SHOW BUSY");
                            showBusy();
                            mToggled = toggled;
                            if (toggled) {
                                mFanController.setHomeAway(mStatusCallback);
                            } else {
                                // Turning home/away off sets the downlight intensity to 0, the
                                // same value cancelHomeAway sends.
                                mFanController.setDownlightIntensity((byte) 0, mStatusCallback);
                            }
                        }
                    }
                });
            }
        });

        mFavoritesBtn = (ImageButton) view.findViewById(R.id.favorites);
        mFavoritesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the last status in mFan to the favorites screen, tagged with this
                // fragment's name as its source.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, FavoritesFragment.newInstance(
                                        mBluetoothAddress,
                                        mFan.getUplightIntensity(),
                                        mFan.getDownlightIntensity(),
                                        mFan.getMinutesRemaining(),
                                        mFan.getFanSpeed(),
                                        mFan.getFanType(),
                                        "DCFanControl"
                                )
                        ).commit();
            }
        });

        // Fan built from the DAO, so onResume has values to draw before the first status reply
        // arrives.
        mFan = new Fan(mBluetoothAddress, mFanDao);
        return view;
    }

    /**
     * Records the fan type, which enables the edit menu, and hands the fan to the controller with
     * no callback before redrawing.
     */
    public void updateView(Fan fan) {
        mFan = fan;
        mFanType = mFan.getFanType();

        mFanController.updateFan(fan, null);
        updateFanUI(fan);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The busy dialog stays up until the first status reply closes it; polling starts at once
        // with no delay.
        showBusy();
        startTimerTask(0, mPeriod);
        updateView(mFan);
    }

    @Override
    public void onPause() {
        super.onPause();
        stopTimerTask();
        // The final request uses the disconnect-only mode, and progressId 0 keeps its reply from
        // restarting polling.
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
        inflater.inflate(R.menu.menu_fancontrol, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Edit does nothing until a fan type is known from updateView. The method returns true for
        // every item.
        if (mFanType != null) {
            if (item.getItemId() == R.id.edit_fan) {
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, DCFanSetupFragment.newInstance(
                                mFanType,
                                mBluetoothAddress,
                                "DCFanControl"
                        ))
                        .commit();

            }
        }
        return true;
    }

    private void updateFanUI(Fan fan) {
        // Reversibility is forced on here, so the reverse button is always visible and the
        // controller is always told the fan reverses.
        fan.setIsReversable(true);
        mReverseBtn.setVisibility(fan.isReversable() ? View.VISIBLE : View.GONE);
        mFanSliderController.setDimmable(fan.isDimmable());
        mFanSliderController.setReversable(fan.isReversable());
        boolean isDCStandard = fan.getFanType().equals(FanType.DC_STANDARD);
        // Premium fans show the uplight and downlight pair, standard fans show the single light,
        // and any other type hides both.
        int uplightContainerVisibility = fan.getFanType().equals(FanType.DC_PREMIUM) ? View.VISIBLE : View.GONE;
        int lightContainerVisibility = fan.getFanType().equals(FanType.DC_STANDARD) ? View.VISIBLE : View.GONE;
        boolean hasLight = fan.hasLight();

        mUplightContainer.setVisibility(uplightContainerVisibility);
        mUplightDial.setVisibility(uplightContainerVisibility);
        mDownlightContainer.setVisibility(uplightContainerVisibility);
        mDownlightDial.setVisibility(uplightContainerVisibility);
        mLightContainer.setVisibility(lightContainerVisibility);
        mLightDial.setVisibility(lightContainerVisibility);

        // The else branch covers premium and any other non-standard type, which all use the
        // uplight and downlight controls.
        if (isDCStandard) {
            if (hasLight) {
                mLightSlider.enable();
                int lightIntensity = mFanSliderController.getLightSliderValueFromIntensity(fan.getDownlightIntensity());
                // Skipped only while this slider is the one being dragged live; otherwise the
                // fan's reported intensity wins.
                if (progressId != mLightSlider.getId() || !isProgressChanged) {
                    mLightSlider.setProgress(lightIntensity);
                    mLightDial.setValue(mFanSliderController.getLightDialValueFromIntensity(fan.getDownlightIntensity()));
                }
            } else {
                mLightDial.disable();
                mLightSlider.disable();
            }
        } else {
            if (hasLight) {
                mUplightSlider.enable();
                mDownlightSlider.enable();
                int uplightIntensity = mFanSliderController.getLightSliderValueFromIntensity(fan.getUplightIntensity());
                // Same rule as the light slider: a live drag on the uplight slider keeps its thumb
                // and dial until the touch ends.
                if (progressId != mUplightSlider.getId() || !isProgressChanged) {
                    mUplightSlider.setProgress(uplightIntensity);
                    mUplightDial.setValue(mFanSliderController.getLightDialValueFromIntensity(fan.getUplightIntensity()));
                }
                int downlightIntensity = mFanSliderController.getLightSliderValueFromIntensity(fan.getDownlightIntensity());
                if (progressId != mDownlightSlider.getId() || !isProgressChanged) {
                    mDownlightSlider.setProgress(downlightIntensity);
                    mDownlightDial.setValue(mFanSliderController.getLightDialValueFromIntensity(fan.getDownlightIntensity()));
                }
            } else {
                mUplightSlider.disable();
                mUplightDial.disable();
                mDownlightSlider.disable();
                mDownlightDial.disable();
            }
        }
        FanSpeed fanSpeed = fan.getFanSpeed();
        // Slider and dial get the same mapped position, so a status reply moves both.
        mFanSpeedSlider.setProgress(mFanSliderController.getSpeedSliderValue(fanSpeed));
        mFanSpeedDial.setValue(mFanSliderController.getSpeedSliderValue(fanSpeed));
        // The timer is shown in raw minutes remaining, the unit the timer dial formatter expects.
        mTimerSlider.setProgress(fan.getMinutesRemaining());
        mTimerDial.setValue(fan.getMinutesRemaining());

        // A positive direction uses the second image, the same rule that sets the reverse tag to
        // true.
        if (fan.getFanDirection() > 0) {
            mReverseBtn.setImageResource(R.drawable.fan_reverse_2);
        } else {
            mReverseBtn.setImageResource(R.drawable.fan_reverse_1);
        }

        // In breeze mode the speed dial hides its number and the slider uses a breeze thumb;
        // toggleOn and toggleOff reach the listener with fromUser false.
        if (fan.getFanSpeed() == FanSpeed.NATURAL_BREEZE) {
            mBreezeBtn.toggleOn();
            mFanSpeedSlider.setClosedThumb(R.drawable.breeze_slider_thumb_closed);
            mFanSpeedDial.hideValue();
        } else {
            mFanSpeedSlider.setClosedThumb(R.drawable.fan_slider_thumb_closed);
            mBreezeBtn.toggleOff();
        }

        // A downlight intensity of 101 marks home/away mode
        if (fan.getDownlightIntensity() == FanCommand.HOME_AWAY) {
            // Home/away swaps the thumb of whichever downlight control this fan type shows.
            mHomeAwayBtn.toggleOn();
            if (isDCStandard) {
                mLightSlider.setClosedThumb(R.drawable.home_shield_light_thumb_closed);
            } else {
                mDownlightSlider.setClosedThumb(R.drawable.home_shield_downlight_thumb_closed);
            }
        } else {
            mHomeAwayBtn.toggleOff();
            if (isDCStandard) {
                mLightSlider.setClosedThumb(R.drawable.light_slider_thumb_closed);
            } else {
                mDownlightSlider.setClosedThumb(R.drawable.downlight_slider_thumb_closed);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener, and a mismatch fails at attach time
            // with a clearer message.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a late connection error cannot navigate a detached fragment.
        mListener = null;
    }

    /**
     * Acts only when home/away is on: it resets the downlight dial, turns the button off and sends
     * a downlight of 0 directly rather than through the handler. Callers then post their own
     * command.
     */
    public void cancelHomeAway() {
        Log.d(LOG_TAG, "cancelHomeAway:");
        if (mHomeAwayBtn.isToggled()) {
            Log.d(LOG_TAG, "cancelHomeAway, taking action...");
            mDownlightDial.setValue(0);
            mHomeAwayBtn.toggleOff();
            mFanController.setDownlightIntensity((byte) 0, mStatusCallback);
        } else {
            Log.d(LOG_TAG, "cancelHomeAway, nothing to do");
        }
    }

    /**
     * Keeps at most one busy dialog; a second call only logs.
     */
    public void showBusy() {
        if (mBusyDialog == null) {
            mBusyDialog = DialogUtil.showBusyDialog(getActivity());
        } else {
            Log.d(LOG_TAG, "showBusy: There's already a busy dialog showing");
        }
    }

    /**
     * Nulling the field lets the next showBusy create a fresh dialog; calling this with no dialog
     * does nothing.
     */
    public void closeBusy() {
        if (mBusyDialog != null) {
            Log.i(LOG_TAG, "dismissing busy dialog");
            mBusyDialog.dismiss();
            mBusyDialog = null;
        }
    }

    public interface OnFragmentInteractionListener {
        void onControlBackPressed();
    }

    /**
     * Cancels any previous Timer first, so at most one poller runs; a cancelled Timer cannot be
     * reused, so each start creates a new one.
     */
    private void startTimerTask(long delay, long period) {
        stopTimerTask();
        timer = new Timer();

        // Periodically poll the fan for its current status
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread and marks the request as a poll, then hands the
                // status request to the main-looper handler.
                progressId = 0;
                mFanControllHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mFanController.getFanStatus(mFan, mStatusCallback, FanConnection.NEITHER);
                    }
                });
            }
        };
        // Fixed-delay schedule: first run after delay milliseconds, then every period
        // milliseconds.
        timer.schedule(timerTask, delay, period);
    }

    private void stopTimerTask() {
        if (timer != null) {
            // The field is not cleared, and cancelling an already-cancelled Timer has no effect,
            // so repeated stops are harmless.
            timer.cancel();
        }
    }
}
