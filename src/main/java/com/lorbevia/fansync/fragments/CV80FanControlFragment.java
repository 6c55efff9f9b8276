/*
 * Shows the control screen for one fan of type CV80, identified by a Bluetooth address passed in
 * as an argument, and turns taps, long presses and menu choices into commands on an
 * IFanController. Every command follows the same path: it shows a busy dialog, posts the
 * controller call to a main-looper handler, and waits for the shared StatusCallback. That callback
 * stores the returned Fan and dismisses the dialog, or on a connection error returns to the list
 * through the host activity. onAttach supplies the listener, onCreate reads the address and builds
 * the DAO and handler, and onCreateView builds the controller and Fan and asks for the initial
 * state. onPause posts a final disconnect-only status request.
 */
package com.lorbevia.fansync.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

public class CV80FanControlFragment extends Fragment {
    /**
     * Static handler on the main looper, used only to post the return to the list after a
     * connection error. The listener call therefore runs on the main thread whichever thread
     * delivers the error.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());
    
    // the fragment initialization parameters
    public static final String ARG_BLUETOOTH_ADDRESS = "fansync.bluetooth.address";

    private static final String LOG_TAG = "FanControl";

    /**
     * Read from the arguments in onCreate and stays null if no arguments were set. It keys every
     * DAO query, the FanController, the Fan model and the setup fragment opened from the menu.
     */
    private String mBluetoothAddress;

    /**
     * Set in onAttach and cleared in onDetach. Each use checks for null because a status callback
     * or a posted runnable can run after the fragment has detached.
     */
    private OnFragmentInteractionListener mListener;

    private GestureDetector mUplightGestureDetector;
    private GestureDetector mDownlightGestureDetector;
    private ProgressDialog mBusyDialog;
    private FanSliderController mFanSliderController;
    /**
     * Static and recreated in every onCreate, so the latest instance replaces it for all
     * instances. Posting through it delays each controller call until the current click or touch
     * handler has returned and its busy dialog is showing.
     */
    private static Handler mFanControllHandler;
    private IFanController mFanController;
    private Fan mFan;
    private FanDAO mFanDao;
    private FanType mFanType;
    /**
     * Shared by both light buttons. Either detector's onLongPress sets it, and the next ACTION_UP
     * seen by either touch listener clears it and sends the stop-dimming command for that button.
     */
    private boolean mLongPressDetected = false;
    private Button mLearnBtn;
    private Button mFanSpeed1;
    private Button mFanSpeed2;
    private Button mFanSpeed3;
    private Button mFanSpeed4;
    private Button mFanSpeed5;
    private Button mFanSpeed6;
    private Button mFanSpeedOff;
    private ImageButton mUplightOnOff;
    private ImageButton mDownlightOnOff;
    private ImageButton mFanDirection;
    private ImageButton mBackBtn;

    /**
     * One callback instance is passed to every controller call. onStatusChanged replaces mFan with
     * the Fan the controller returns, so later light toggles read the latest intensities. It
     * dismisses whichever busy dialog mBusyDialog refers to at that moment, which is the one from
     * the most recent command.
     */
    private IFanController.StatusCallback mStatusCallback = new IFanController.StatusCallback() {
        @Override
        public void onStatusChanged(Fan fan) {
            mFan = fan;
            if(mBusyDialog != null) {
                mBusyDialog.dismiss();
            }
        }

        @Override
        public void onConnectionError() {
            if(mBusyDialog != null) {
                mBusyDialog.dismiss();
            }
            Log.i(LOG_TAG, "could not send command");

            // The dialog is dismissed at once, while the navigation back is posted to the main
            // looper and runs later.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i(LOG_TAG, "going back to list");
                    if (mListener != null) {
                        mListener.onControlBackPressed();
                    }
                }
            });
        }
    };


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment CV80FanControlFragment.
     */
    public static CV80FanControlFragment newInstance(String bluetoothAddress) {
        // The address goes into the argument bundle rather than a field, so it is still present
        // when the framework recreates the fragment and onCreate reads it again.
        CV80FanControlFragment fragment = new CV80FanControlFragment();
        Bundle args = new Bundle();
        args.putString(ARG_BLUETOOTH_ADDRESS, bluetoothAddress);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework re-creates fragments through this public no-argument constructor, so all setup
     * has to come from the arguments.
     */
    public CV80FanControlFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mBluetoothAddress = getArguments().getString(ARG_BLUETOOTH_ADDRESS);
        }
        // Without this call the framework would not call onCreateOptionsMenu, and the edit item
        // would never appear.
        setHasOptionsMenu(true);
        mFanSliderController = new FanSliderController();
        // getActivity() is already non-null here because onAttach runs before onCreate.
        mFanDao = new FanDAO(getActivity());
        mFanControllHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_fan_control_cv80, container, false);

        // The uplight flag decides two things: which of the two light rows is visible, and further
        // down, which downlight button id is wired up. With an uplight, both_lights shows and
        // button_downlight is used. Without one, one_light shows and button_downlight2 is used.
        boolean hasUplight = mFanDao.hasUplight(mBluetoothAddress);
        LinearLayout bothLights = (LinearLayout) view.findViewById(R.id.both_lights);
        LinearLayout oneLight = (LinearLayout) view.findViewById(R.id.one_light);
        if (hasUplight ) {
            bothLights.setVisibility(LinearLayout.VISIBLE);
            oneLight.setVisibility(LinearLayout.GONE);
        } else {
            bothLights.setVisibility(LinearLayout.GONE);
            oneLight.setVisibility(LinearLayout.VISIBLE);
        }

        // A new controller and Fan are built every time the view is created. updateFan asks for
        // the current state, and the callback then replaces mFan with the result.
        mFanController = new FanController(getActivity(), mBluetoothAddress);
        mFan = new Fan(mBluetoothAddress, mFanDao);
        mFanController.updateFan(mFan, mStatusCallback);

        mBackBtn = (ImageButton) view.findViewById(R.id.back);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mBusyDialog != null) {
                    Log.i(LOG_TAG, "dismissing busy dialog");
                    mBusyDialog.dismiss();
                }
                if (mListener != null) {
                    mListener.onControlBackPressed();
                }
            }
        });

        mFanDirection = (ImageButton) view.findViewById(R.id.button_fan_direction);
        mFanDirection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each command shows the busy dialog synchronously first, then posts the
                // controller call. The dialog stays up until the shared callback reports a status
                // or a connection error.
                mBusyDialog = DialogUtil.showBusyDialog(getActivity());
                mFanControllHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mFanController.toggleDirection(mStatusCallback);
                    }
                });
            }
        });

        mLearnBtn = (Button) view.findViewById(R.id.button_learn);
        mLearnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // promptCV80Learn is given two click listeners. The first sends setLearn(false)
                // and the second sends setLearn(true), each with its own busy dialog.
                DialogUtil.promptCV80Learn(getActivity(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mBusyDialog = DialogUtil.showBusyDialog(getActivity());
                        mFanControllHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mFanController.setLearn(false, mStatusCallback);
                            }
                        });
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mBusyDialog = DialogUtil.showBusyDialog(getActivity());
                        mFanControllHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mFanController.setLearn(true, mStatusCallback);
                            }
                        });
                    }
                });

            }
        });




        mUplightOnOff = (ImageButton) view.findViewById(R.id.button_uplight);
        // This detector drives the uplight button. onDown highlights it, a single tap toggles the
        // light, and a long press starts dimming. The touch listener below ignores the return
        // values of these callbacks.
        mUplightGestureDetector = new GestureDetector(getActivity(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                Log.i("btn", "down");
                mUplightOnOff.setBackground(getResources().getDrawable(R.drawable.lighter_blue_rectangle));
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {


            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                mUplightOnOff.setBackground(getResources().getDrawable(R.drawable.gray_rectangle_cv));

                Log.i("btn", "send command to toggle");
                mBusyDialog = DialogUtil.showBusyDialog(getActivity());
                mFanControllHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        // The intensity is read when the posted runnable runs, from the latest
                        // mFan. It follows the same on/off rule as the downlight. For example, an
                        // intensity of 75 left by dimming counts as on, so the runnable sends 32
                        // for a dimmable light or 0 otherwise. An intensity of 32 on a
                        // non-dimmable light counts as off and sends 100.
                        if (mFan.getUplightIntensity() == 0 || mFan.getUplightIntensity() == 32) {
                            //turn light on
                            if(mFanDao.isLightDimmable(mBluetoothAddress)) {
                                //50 dim intensity
                                mFanController.setUplightIntensity((byte) 50, mStatusCallback);
                            } else {
                                //100 intensity
                                mFanController.setUplightIntensity((byte) 100, mStatusCallback);
                            }
                        } else {
                            //turn light off
                            if(mFanDao.isLightDimmable(mBluetoothAddress)) {
                                mFanController.setUplightIntensity((byte) 32, mStatusCallback);
                            } else {
                                mFanController.setUplightIntensity((byte) 0, mStatusCallback);
                            }
                        }
                    }
                });
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // A long press only starts dimming here. The matching stop is sent by the touch
                // listener when the finger lifts, which is why mLongPressDetected is set.
                Log.i("btn", "send start dimming command");
                mBusyDialog = DialogUtil.showBusyDialog(getActivity());
                mFanControllHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mFanController.setUplightDimStatus(true, mStatusCallback);
                    }
                });
                mLongPressDetected = true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });

        // Every event goes to the detector before the ACTION_UP check, so a long press has already
        // set the flag when the release arrives. Returning true consumes every event on this
        // button.
        mUplightOnOff.setOnTouchListener(new View.OnTouchListener() {
            boolean isLongClick = false;
            long  downTime = System.currentTimeMillis();
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // GestureDetector does not report onSingleTapUp for a release that ends a long
                // press. A release after dimming therefore sends only the stop command and never
                // also toggles the light.
                mUplightGestureDetector.onTouchEvent(event);
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    // releasing after a long press ends dimming
                    if(mLongPressDetected) {
                        Log.i("btn", "send stop dimming command");
                        // The background is reset here because onSingleTapUp, the other place that
                        // restores it, does not run after a long press.
                        mUplightOnOff.setBackground(getResources().getDrawable(R.drawable.gray_rectangle_cv));
                        mLongPressDetected = false;
                        mBusyDialog = DialogUtil.showBusyDialog(getActivity());
                        mFanControllHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mFanController.setUplightDimStatus(false, mStatusCallback);
                            }
                        });
                    }
                }
                return true;
            }
        });


        mUplightOnOff.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Log.i("btn", "on long click");

                return false;
            }
        });


        // Mirrors the uplight detector but calls the downlight methods and reads the downlight
        // intensity. It relies on the same shared long-press flag.
        mDownlightGestureDetector = new GestureDetector(getActivity(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                Log.i("btn", "down");
                mDownlightOnOff.setBackground(getResources().getDrawable(R.drawable.lighter_blue_rectangle));
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {


            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Log.i("btn", "send command to toggle");
                // The highlight set in onDown is removed before the command is posted, so the
                // button looks released while the busy dialog is showing.
                mDownlightOnOff.setBackground(getResources().getDrawable(R.drawable.gray_rectangle_cv));
                mBusyDialog = DialogUtil.showBusyDialog(getActivity());
                mFanControllHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The downlight toggle treats intensity 0 or 32 as off and any other
                        // intensity, such as one left by dimming, as on.
                        if (mFan.getDownlightIntensity() == 0 || mFan.getDownlightIntensity() == 32) {
                            //turn light on
                            if(mFanDao.isLightDimmable(mBluetoothAddress)) {
                                //50 dim intensity
                                mFanController.setDownlightIntensity((byte) 50, mStatusCallback);
                            } else {
                                //100 intensity
                                mFanController.setDownlightIntensity((byte) 100, mStatusCallback);
                            }
                        } else {
                            //turn light off
                            if(mFanDao.isLightDimmable(mBluetoothAddress)) {
                                // A dimmable light is switched off by sending 32 and switched on
                                // by sending 50. A non-dimmable light uses 0 and 100. The check
                                // above relies on the two off values.
                                mFanController.setDownlightIntensity((byte) 32, mStatusCallback);
                            } else {
                                mFanController.setDownlightIntensity((byte) 0, mStatusCallback);
                            }
                        }
                    }
                });
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                Log.i("btn", "send start dimming command");
                mBusyDialog = DialogUtil.showBusyDialog(getActivity());
                mFanControllHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Starts continuous dimming of the downlight. The touch listener sends the
                        // stop command on release.
                        mFanController.setDownlightDimStatus(true, mStatusCallback);
                    }
                });
                mLongPressDetected = true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });

        // The detector above refers to the field mDownlightOnOff rather than a captured view.
        // Assigning the field here, before the touch listener is attached, is enough because
        // detector callbacks run only on later touches.
        if(hasUplight) {
            mDownlightOnOff = (ImageButton) view.findViewById(R.id.button_downlight);
        } else {
            mDownlightOnOff = (ImageButton) view.findViewById(R.id.button_downlight2);
        }
        mDownlightOnOff.setOnTouchListener(new View.OnTouchListener() {
            boolean isLongClick = false;
            long  downTime = System.currentTimeMillis();
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                mDownlightGestureDetector.onTouchEvent(event);
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    // releasing after a long press ends dimming
                    if(mLongPressDetected) {
                        Log.i("btn", "send stop dimming command");

                        mDownlightOnOff.setBackground(getResources().getDrawable(R.drawable.gray_rectangle_cv));
                        mBusyDialog = DialogUtil.showBusyDialog(getActivity());
                        mFanControllHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mFanController.setDownlightDimStatus(false, mStatusCallback);
                            }
                        });
                        // The flag is cleared after posting, unlike in the uplight listener. Both
                        // orders behave the same because the posted runnable cannot run until this
                        // handler returns.
                        mLongPressDetected = false;
                    }
                }
                return true;
            }
        });


        // INVISIBLE rather than GONE keeps the space of both light buttons in the layout when the
        // fan reports no light.
        if(!mFan.hasLight()) {
            mUplightOnOff.setVisibility(View.INVISIBLE);
            mDownlightOnOff.setVisibility(View.INVISIBLE);
        }

        // The off button and the six speed buttons share one pattern. Each posts setFanSpeed with
        // its own FanSpeed constant, and ZERO stands for off.
        mFanSpeedOff = (Button) view.findViewById(R.id.button_fan_off);
        mFanSpeedOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBusyDialog = DialogUtil.showBusyDialog(getActivity());
                mFanControllHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mFanController.setFanSpeed(FanSpeed.ZERO, mStatusCallback);
                    }
                });
            }
        });

        mFanSpeed1 = (Button) view.findViewById(R.id.button_speed_1);
        mFanSpeed1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBusyDialog = DialogUtil.showBusyDialog(getActivity());
                mFanControllHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mFanController.setFanSpeed(FanSpeed.ONE, mStatusCallback);
                    }
                });
            }
        });

        mFanSpeed2 = (Button) view.findViewById(R.id.button_speed_2);
        mFanSpeed2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBusyDialog = DialogUtil.showBusyDialog(getActivity());
                mFanControllHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mFanController.setFanSpeed(FanSpeed.TWO, mStatusCallback);
                    }
                });

            }
        });

        mFanSpeed3 = (Button) view.findViewById(R.id.button_speed_3);
        mFanSpeed3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBusyDialog = DialogUtil.showBusyDialog(getActivity());
                mFanControllHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mFanController.setFanSpeed(FanSpeed.THREE, mStatusCallback);
                    }
                });
            }
        });

        mFanSpeed4 = (Button) view.findViewById(R.id.button_speed_4);
        mFanSpeed4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBusyDialog = DialogUtil.showBusyDialog(getActivity());
                mFanControllHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mFanController.setFanSpeed(FanSpeed.FOUR, mStatusCallback);
                    }
                });
            }
        });

        mFanSpeed5 = (Button) view.findViewById(R.id.button_speed_5);
        mFanSpeed5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBusyDialog = DialogUtil.showBusyDialog(getActivity());
                mFanControllHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mFanController.setFanSpeed(FanSpeed.FIVE, mStatusCallback);
                    }
                });
            }
        });

        mFanSpeed6 = (Button) view.findViewById(R.id.button_speed_6);
        mFanSpeed6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBusyDialog = DialogUtil.showBusyDialog(getActivity());
                mFanControllHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mFanController.setFanSpeed(FanSpeed.SIX, mStatusCallback);
                    }
                });
            }
        });

        mFanSpeed3.post(new Runnable() {
            @Override
            public void run() {
            }
        });

        mFanSpeedOff.post(new Runnable() {
            @Override
            public void run() {

            }
        });


        // Posting to the row runs this after layout, when getWidth and getHeight return measured
        // sizes rather than zero. For example, a row 1000 px wide and 200 px tall gives every one
        // of the eight buttons 250 by 200 px. The new params carry no weight or margins and
        // replace the ones from the layout file.
        final LinearLayout l1 = (LinearLayout) view.findViewById(R.id.row1);
        l1.post(new Runnable() {
            @Override
            public void run() {
                int width = l1.getWidth()/4;
                int height = l1.getHeight();
                mFanSpeedOff.setLayoutParams(new LinearLayout.LayoutParams(width, height));

                mFanSpeed1.setLayoutParams(new LinearLayout.LayoutParams(width, height));
                mFanSpeed2.setLayoutParams(new LinearLayout.LayoutParams(width, height));
                mFanSpeed3.setLayoutParams(new LinearLayout.LayoutParams(width, height));
                mFanSpeed4.setLayoutParams(new LinearLayout.LayoutParams(width, height));
                mFanSpeed5.setLayoutParams(new LinearLayout.LayoutParams(width, height));
                mFanSpeed6.setLayoutParams(new LinearLayout.LayoutParams(width, height));
                mFanDirection.setLayoutParams(new LinearLayout.LayoutParams(width, height));
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        // mFanController was created in onCreateView, which has always run before the fragment can
        // be paused.
        super.onPause();
        // One last status request ends the connection that the speed, light and direction
        // commands leave open.
        mFanControllHandler.post(new Runnable() {
            @Override
            public void run() {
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
        // Choosing edit_fan replaces the container with the CV80 setup fragment and passes the
        // same address plus the tag string "FanControlCV80". The transaction is committed without
        // being added to the back stack.
        if(item.getItemId() == R.id.edit_fan) {
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, CV80FanSetupFragment.newInstance(
                    FanType.CV80, mBluetoothAddress, "FanControlCV80")).commit();
        }
        // Returns true for every item, so any selection ends here, including items that do
        // nothing.
        return true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement the listener. If it does not, the cast fails and is
        // rethrown with a message that names the activity.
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
        // Clearing the reference makes the back button and a late connection error skip navigation
        // once the fragment has left its activity.
        mListener = null;
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * The only callback to the host. It is called by the back button and, after posting, by a
         * connection error.
         */
        public void onControlBackPressed();
    }

}
