/*
 * Collects a name for the fan state the fragment was created with, saves it as a favorite, and
 * tells the host activity that setup is finished. newInstance packs the address, light levels,
 * timer, speed, type and caller tag into the argument bundle. onCreate unpacks them into fields
 * and opens a FavDAO, and onCreateView inflates the form and wires its buttons. Save checks the
 * name, reads the notification toggle, inserts one row and calls the listener, while cancel calls
 * the listener without saving. The listener is bound in onAttach and cleared in onDetach, so
 * clicks must arrive while the fragment is attached.
 */
package com.lorbevia.fansync.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorbevia.fansync.R;
import com.lorbevia.fansync.daos.FavDAO;
import com.lorbevia.fansync.models.FanSpeed;
import com.lorbevia.fansync.models.FanType;
import com.lorbevia.fansync.widgets.DualButtonToggle;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link FavoritesFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link FavoritesFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FavoritesFragment extends Fragment {

    /**
     * Bundle keys shared by newInstance and onCreate; a value put under one key must be read back
     * under the same key.
     */
    public static final String ARG_FAN_UPLIGHT = "fansync.fan_uplight";
    public static final String ARG_FAN_DOWNLIGHT = "fansync.fan_downlight";
    public static final String ARG_FAN_TIMER = "fansync.fan_timer";
    public static final String ARG_FAN_SPEED = "fansync.fan_speed";
    public static final String ARG_BLUETOOTH_ADDRESS = "fansync.bluetooth.address";
    public static final String ARG_LOADED_BY = "fansync.fragment.loaded_by";
    public static final String ARG_FAN_TYPE = "fansync.fan_type";

    private static final String LOG_TAG = "FavoritesFragment";

    private FavDAO mFavDao;

    private String mBluetoothAddress;
    /**
     * Handed back unchanged to the listener on both save and cancel, and logged on save.
     */
    private String mLoadedBy;

    /**
     * These stay at 0 when the fragment has no arguments; speed and type hold the enum byte codes
     * widened to int.
     */
    private int mUplight = 0;
    private int mDownlight = 0;
    private int mTimer = 0;
    private int mFanSpeed = 0;
    private int mFanType = 0;
    private EditText mFanNameView;

    private OnFragmentInteractionListener mListener;

    public FavoritesFragment() {
        // Required empty public constructor
    }

    /**
     * fanSpeed and fanType are stored as their byte codes, so FanSpeed.HIGH becomes 3 and
     * FanType.UNKNOWN becomes -1; passing null for either throws NullPointerException.
     */
    public static FavoritesFragment newInstance(
            String bluetoothAddress,
            int uplight,
            int downlight,
            int timer,
            FanSpeed fanSpeed,
            FanType fanType,
            String loadedBy
    ) {
        FavoritesFragment fragment = new FavoritesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_BLUETOOTH_ADDRESS, bluetoothAddress);
        args.putInt(ARG_FAN_UPLIGHT, uplight);
        args.putInt(ARG_FAN_DOWNLIGHT, downlight);
        args.putInt(ARG_FAN_TIMER, timer);
        args.putInt(ARG_FAN_SPEED, fanSpeed.getValue());
        args.putInt(ARG_FAN_TYPE, fanType.getValue());
        args.putString(ARG_LOADED_BY, loadedBy);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built with the empty constructor instead of
        // newInstance, and every field then keeps its default.
        if (getArguments() != null) {
            mBluetoothAddress = getArguments().getString(ARG_BLUETOOTH_ADDRESS);
            mUplight = getArguments().getInt(ARG_FAN_UPLIGHT, 0);
            mDownlight = getArguments().getInt(ARG_FAN_DOWNLIGHT, 0);
            mTimer = getArguments().getInt(ARG_FAN_TIMER, 0);
            mFanType = getArguments().getInt(ARG_FAN_TYPE, 0);
            mFanSpeed = getArguments().getInt(ARG_FAN_SPEED, 0);
            mLoadedBy = getArguments().getString(ARG_LOADED_BY);
        }

        // onAttach runs before onCreate, so getActivity() already returns the host here.
        mFavDao = new FavDAO(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_favorites, container, false);
        mFanNameView = (EditText)view.findViewById(R.id.favorites_name);

        setupSaveCancelButtons(view);

        return view;
    }

    /**
     * The inflated view is captured as final so the save handler can look up the name field, the
     * toggle and the window token in the same layout.
     */
    private void setupSaveCancelButtons(final View view) {
        Button cancelButton = (Button)view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel stores nothing and leaves the keyboard as it is.
                mListener.onFanSetupFinished(mBluetoothAddress, mLoadedBy);
            }
        });

        Button submitButton = (Button)view.findViewById(R.id.save);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String fanName = ((TextView)view.findViewById(R.id.favorites_name)).getText().toString();
                // isEmpty checks only the length, so a name made of spaces is accepted; an empty
                // name shows the error and stops with no insert and no callback.
                if (fanName.isEmpty()) {
                    ((EditText)view.findViewById(R.id.favorites_name)).setError(getString(R.string.name_required));
                    return;
                }

                // A right toggle sets showOnNotification to true.
                boolean showOnNotification = ((DualButtonToggle)view.findViewById(R.id.add_to_notif)).isRightToggled();

                // Saves the values captured when the fragment was created, not any later state of
                // the fan.
                mFavDao.insert(
                    fanName,
                    mBluetoothAddress,
                    mUplight,
                    mDownlight,
                    mTimer,
                    mFanSpeed,
                    mFanType,
                    showOnNotification
                );

                Log.i(LOG_TAG, "setup finished, loaded by: " + mLoadedBy);

                // mListener is null after onDetach, so a click handled then would throw
                // NullPointerException.
                mListener.onFanSetupFinished(mBluetoothAddress, mLoadedBy);

                // hide the keyboard
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Uses the name field's window token, and flag 0 requests no special hide
                // behavior.
                imm.hideSoftInputFromWindow(view.findViewById(R.id.favorites_name).getWindowToken(), 0);
            }
        });

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener; otherwise the cast fails and is
            // rethrown with the activity's name in the message.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference so the fragment holds none after detach.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to be told when the favorite setup is finished.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the address and the loadedBy value given to newInstance, on both save and
         * cancel.
         */
        public void onFanSetupFinished(String bluetoothAddress, String loadedBy);
    }

}
