/*
 * Shows the fans reported by a FanScanningDirector in a swipeable list, and sends taps, long
 * presses and hidden-button presses back to that director. The director is fetched in
 * onCreateView, where an observer is registered. Its callbacks post to a main-looper handler to
 * clear, add, merge or remove rows and to hide the spinner. onResume and the refresh menu item
 * each start a scan. Each row's icons, texts and background come from the FanVo's type, light
 * intensities, timer minutes and speed. A tap first checks DC learn status, which may open a setup
 * fragment, show a dialog or request a status fetch, before the fan is controlled and an analytics
 * event is sent.
 */
package com.lorbevia.fansync.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorbevia.fansync.FanSync;
import com.lorbevia.fansync.R;
import com.lorbevia.fansync.controllers.FanScanningDirector;
import com.lorbevia.fansync.models.FanCommand;
import com.lorbevia.fansync.models.FanSpeed;
import com.lorbevia.fansync.models.FanType;
import com.lorbevia.fansync.utility.DialogUtil;
import com.lorbevia.fansync.vos.FanVo;
import com.lorbevia.fansync.widgets.SwipeAdapter;
import com.lorbevia.fansync.widgets.ViewGestureDetector;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class FanListFragment extends Fragment {

    private static final String LOG_TAG = FanListFragment.class.getSimpleName();
    /**
     * Assigned in onCreateView and used by every later callback, menu action and click handler, so
     * none of them may run before the view exists; the observer added to it is removed in
     * onDestroy.
     */
    private FanScanningDirector mFanListController;
    private FanListSwipeAdapter mAdapter;
    private ListView mListView;
    private LinearLayout mSpinner;
    private ImageView mBackground;
    private ImageView mBackground2;
    /**
     * Static, so every instance of this fragment shares one FanSync; here only its tracker field
     * is read, when a fan is selected.
     */
    private static FanSync mFanSync = new FanSync();

    /**
     * Bound to the main looper, so every runnable posted by the observer touches the adapter and
     * views on the UI thread, whatever thread the director calls back from.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Only created and acquired in onCreate when mDoScanTest is true.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * When true, onCreate takes a dim-screen wake lock and each finished status pass that found
     * fans starts another scan, looping until a pass finds none.
     */
    private volatile boolean mDoScanTest = false;
    /**
     * Counts the passes in the scan-test loop that found at least one fan; it is only logged.
     */
    private int scanCount = 0;
    /**
     * Set through setNotScanning before the view is created; onCreateView passes its negation to
     * getInstance, and the first onResume after it is set clears it again.
     */
    private boolean notScanning = false;

    /**
     * Remembered on the first refresh selection; completeRefresh does nothing while it is still
     * null.
     */
    private MenuItem mRefreshItem;

    /**
     * True for the whole of onListItemClick; the adapter's click handler skips forwarding a tap
     * while it is set.
     */
    private boolean isListItemClick = false;

    /**
     * The host activity, cast in onAttach; it receives the name of each fan selected for control.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Registered with the director in onCreateView; each callback that changes the list or views
     * does so inside a runnable posted to mHandler.
     */
    private FanScanningDirector.ObserverAdapter mFanListObserverAdapter = new FanScanningDirector.ObserverAdapter() {

        ProgressDialog mProgressDialog;

        @Override
        public void onScanStarted() {
            super.onScanStarted();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // when scan started, don't show dialog
                }
            });
        }

        @Override
        public void onScanStopped() {

            if (mAdapter.getCount() == 0) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }

        @Override
        public void onFanConnectionError(final FanVo fanVo) {
            Log.d(LOG_TAG, "onFanConnectionError:");
            // A null FanVo is ignored; otherwise the adapter's add either merges it into a
            // matching row, removes that row if it is marked for removal, or appends it.
            if (fanVo != null) {

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(LOG_TAG, "onFanConnectionError:add(fanVo) and notifyDataSetChanged");
                        mAdapter.add(fanVo);
                        mAdapter.notifyDataSetChanged();
                    }
                });

            }
        }

        @Override
        public void onStatusRetrievalSuccess(final FanVo fanVo) {
            Log.d(LOG_TAG, "onStatusRetrievalSuccess:");
            if (fanVo != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        // Hide the background images once a fan status has been retrieved
                        mBackground.setVisibility(View.GONE);
                        mBackground2.setVisibility(View.GONE);

                        Log.i(LOG_TAG, "onStatusRetrievalSuccess: Update adapter on thread: " + Thread.currentThread().getName());
                        mAdapter.add(fanVo);
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        }

        @Override
        public void onFanStatusRetrievalSuccess(final FanVo fanVo) {
            Log.d(LOG_TAG, "onFanStatusRetrievalSuccess:");
            // A status fetched for a tapped fan re-enters the click path with showRetrievingPrompt
            // true, so a learn status that is still null or UNKNOWN shows a dialog instead of
            // requesting yet another fetch.
            if (fanVo != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onListItemClick(fanVo, true);
                    }
                });
            }
        }

        @Override
        public void onStatusPreFinsished() {
            Log.d(LOG_TAG, "onStatusPreFinsished:");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Empties the list when the director signals this stage, so rows added
                    // afterwards by onStatusRetrievalSuccess start from an empty list rather than
                    // piling onto the old one.
                    mAdapter.clear();
                    mAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onStatusRetrievalFinished() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    // Hiding happens first; in scan-test mode the spinner is shown again only if
                    // another scan is started.
                    mSpinner.setVisibility(View.GONE);

                    // Test loop: a pass with zero rows ends the loop with a log line; any other
                    // count increments scanCount and starts the next scan.
                    if (mDoScanTest) {
                        if (mAdapter.getCount() == 0) {
                            Log.i("test", "found 0 entries on scan count: " + scanCount);
                        } else {
                            scanCount++;
                            Log.i("test", "scan count: " + scanCount);
                            mSpinner.setVisibility(View.VISIBLE);
                            mFanListController.startScanning();
                        }
                    }
                }
            });
        }
    };

    /**
     * Use this factory method to create a new instance
     * of this fragment.
     *
     * @return A new instance of fragment FanListFragment.
     */
    public static FanListFragment newInstance() {
        FanListFragment fragment = new FanListFragment();
        // The Bundle is empty; the fragment reads no arguments.
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public FanListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate:");

        // Without this, onCreateOptionsMenu is never called and the refresh item never appears.
        setHasOptionsMenu(true);

        // Only in scan-test mode: the wake lock keeps the screen dim but on while scans repeat.
        if (mDoScanTest) {
            Log.i(LOG_TAG, "FanListFragment:onCreate:mDoScanTest");
            PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
            mWakeLock.acquire();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreateView:");

        View view = inflater.inflate(R.layout.fragment_fan_list, container, false);
        mListView = (ListView) view.findViewById(R.id.listview);
        mBackground = (ImageView) view.findViewById(R.id.background);
        mBackground2 = (ImageView) view.findViewById(R.id.background2);

        // A new adapter is created on each view creation, so rows from an earlier view are not
        // carried over.
        mAdapter = new FanListSwipeAdapter(getActivity(), R.layout.fan_list_item);
        mSpinner = (LinearLayout) view.findViewById(R.id.progress);

        mListView.setAdapter(mAdapter);

        // getInstance gets false after setNotScanning(true) and true otherwise.
        if (notScanning) {
            mFanListController = FanScanningDirector.getInstance(getActivity(), false);
        } else {
            mFanListController = FanScanningDirector.getInstance(getActivity(), true);
        }

        // From here on, director events update this adapter until onDestroy removes the observer.
        mFanListController.addObserver(mFanListObserverAdapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume:");

        // Both branches show the spinner and start a scan; the first also clears notScanning, so a
        // later onCreateView passes true to getInstance again.
        if (notScanning) {
            mSpinner.setVisibility(View.VISIBLE);
            mFanListController.startScanning();
            notScanning = false;
        }
        else {
            mSpinner.setVisibility(View.VISIBLE);
            mFanListController.startScanning();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fanlist, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        // Other menu items are not handled, but true is still returned, so the selection counts as
        // consumed.
        if (itemId == R.id.refresh) {

            // Kept so refresh and completeRefresh can swap this item's action view.
            mRefreshItem = item;
            mSpinner.setVisibility(View.VISIBLE);
            mFanListController.startScanning();

        }
        return true;
    }

    public void refresh() {
        // Replaces the refresh item's action view with an image that rotates without end; it needs
        // mRefreshItem to have been set by a prior refresh selection.
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ImageView iv = (ImageView)inflater.inflate(R.layout.refresh_actionview, null);

        Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.refresh_animation);
        rotation.setRepeatCount(Animation.INFINITE);
        iv.startAnimation(rotation);
        mRefreshItem.setActionView(iv);
    }

    public void completeRefresh() {
        // Clearing the animation before removing the action view stops the endless rotation that
        // refresh started.
        if (mRefreshItem != null) {
            // Remove the animation.
            mRefreshItem.getActionView().clearAnimation();
            mRefreshItem.setActionView(null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Single choice mode is what makes the setItemChecked call in setupFanView uncheck a row.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setHapticFeedbackEnabled(true);
    }

    /**
     * This method is called when a fan is selected
     *
     * @param fanVo the selected fan
     * @param showRetrievingPrompt whether to prompt that the status is still being retrieved
     * @return always true
     */
    public boolean onListItemClick(final FanVo fanVo, Boolean showRetrievingPrompt) {

        Log.d(LOG_TAG, "onListItemClick:");

        isListItemClick = true;
        // Control is allowed only for a typed fan, and DC types also need LEARNED status. For
        // example, a DC_STANDARD fan with NOT_LEARNED status opens the setup fragment, while an
        // AC_STANDARD fan goes straight to control.
        boolean doControlFan = false;

        // A null type leaves doControlFan false, so the tap only sets and clears the guard flag.
        final FanType fanType = fanVo.getFanType();
        if (fanType != null) {
            doControlFan = true;

            if ((fanType == FanType.DC_PREMIUM || fanType == FanType.DC_STANDARD)
                    && (fanVo.getDCLearnStatus() != FanCommand.DCLearnStatus.LEARNED)) {

                doControlFan = false;
                if (fanVo.getDCLearnStatus() == FanCommand.DCLearnStatus.IN_PROCESS) {
                    // The fan is still learning: show a dialog that just dismisses itself and
                    // don't control the fan.
                    DialogUtil.promptDCLearnInProcess(getActivity(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }
                else if(fanVo.getDCLearnStatus() == FanCommand.DCLearnStatus.NOT_LEARNED) {

                    // The fan has not learned yet: the container is replaced with a DC setup
                    // fragment for this fan's type and address, with "FanList" as the third
                    // argument.
                    getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, DCFanSetupFragment.newInstance(fanVo.getFanType(), fanVo.getBluetoothAddress(), "FanList"))
                        .commit();

                } else if(fanVo.getDCLearnStatus() == null || fanVo.getDCLearnStatus() == FanCommand.DCLearnStatus.UNKNOWN) {

                    // True when called from onFanStatusRetrievalSuccess, false from an adapter
                    // tap. So a first tap asks for a status fetch, and only the re-entry after a
                    // fetch shows the still-retrieving dialog.
                    if (showRetrievingPrompt) {
                        DialogUtil.promptStillRetreivingStatus(getActivity(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                    }

                    else {
                        mFanListController.retrieveFanStatus(fanVo.getBluetoothAddress(), getActivity(), false);
                    }
                }
            }
        }

        if (doControlFan) {
            // A row whose name matches the setup_fan string goes to editFan instead of being
            // controlled.
            if (!fanVo.getName().equals(getText(R.string.setup_fan))) {
                mListener.onFanSelected(fanVo.getName());
                controlFan(fanVo);

                // The analytics label starts as the enum name and is replaced with a readable
                // label for the five known types; any other type keeps its name.
                String analytics_type = fanType.toString();
                if(fanType != null) {
                    switch(fanType) {
                        case DC_STANDARD:
                            analytics_type = "DC Standard";
                            break;
                        case DC_PREMIUM:
                            analytics_type = "DC Premium";
                            break;
                        case AC_STANDARD:
                            analytics_type = "AC Standard";
                            break;
                        case AC_PREMIUM:
                            analytics_type = "AC Premium";
                            break;
                        case CV80:
                            analytics_type = "CV80";
                            break;
                    }
                }

                // Each selection sends one event to the shared tracker: category Fan List, action
                // Select, the type label and value 1.
                Tracker t = mFanSync.tracker;
                t.setScreenName("FanList");
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Fan List")
                        .setAction("Select")
                        .setLabel(analytics_type)
                        .setValue(1)
                        .build());

            } else {
                editFan(fanVo);
            }
        }

        // The guard is cleared before returning; every path returns true.
        isListItemClick = false;
        return true;
    }

    public boolean onListItemLongClick(FanVo fanVo, int position) {
        // A long press sends a walk-away command only for a fan with a known type; the press is
        // consumed either way.
        String fanAddress = fanVo.getBluetoothAddress();

        final FanType fanType = fanVo.getFanType();
        Log.i(LOG_TAG, "onListItemLongClick: Long Click, fan type: " + (fanType != null ? fanType.name() : null));

        if (fanType != null) {
            mFanListController.sendWalkAwayCommand(fanVo.getFanType(), fanVo.getBluetoothAddress(), getActivity());
        }
        return true;
    }

    private void controlFan(FanVo fanVo) {
        Log.d(LOG_TAG, "controlFan:");
        // Delegates to the director with the fan's type, address and the host activity.
        mFanListController.controlFan(fanVo.getFanType(), fanVo.getBluetoothAddress(), getActivity());
    }

    private void editFan(FanVo fanVo) {
        Log.d(LOG_TAG, "editFan:");
        mFanListController.editFan(fanVo.getFanType(), fanVo.getBluetoothAddress(), getActivity(), false); // add new fan is false
    }

    private void locateFan(FanVo fanVo) {
        Log.d(LOG_TAG, "locateFan:");
        // Called only from the hidden locate button in the adapter.
        mFanListController.locateFan(fanVo.getBluetoothAddress(), fanVo.getFanType());

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails at attach time with a message
            // naming the interface, not later at the first selection.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the addObserver from onCreateView so the director stops calling into this
        // fragment.
        mFanListController.removeObserver(mFanListObserverAdapter);
    }

    /**
     * Must be called before onCreateView to change which getInstance flag is used; onResume starts
     * a scan either way.
     */
    public void setNotScanning(boolean notScanning) {
        this.notScanning = notScanning;
    }

    /**
     * Implemented by the host activity, which is told the name of each fan the user selects to
     * control.
     */
    public interface OnFragmentInteractionListener {
        void onFanSelected(String fanName);
    }

    /**
     * Swipe list adapter over FanVo rows; it builds and renders row views and turns taps, long
     * presses and hidden-button presses into calls on the fragment.
     */
    private class FanListSwipeAdapter extends SwipeAdapter<FanVo> {

        private int mLayoutId;

        public FanListSwipeAdapter(Context context, int layoutId) {
            super(context, layoutId);
            mLayoutId = layoutId;
        }

        @Override
        public SwipeAdapterHolder getHolder(int position, View row, ViewGroup parent) {

            Log.d(LOG_TAG, "getHolder:");

            Log.d(LOG_TAG, "getHolder: row is NULL, position = " + position);
            // A new row is inflated on every call, whatever row is passed in, and the holder is
            // filled and rendered before it is attached as the row's tag.
            row = getActivity().getLayoutInflater().inflate(mLayoutId, parent, false);

            Holder holder = new Holder();
            holder.view = row;
            holder.position = position;
            populateHolder(holder, row, position);
            row.setTag(holder);
            return holder;
        }

        /**
         * Caches one row's views together with its position and the gesture detector stored
         * through setGestureDetector.
         */
        public class Holder implements SwipeAdapterHolder {

            View view;
            LinearLayout listItemContainer;
            TextView name;
            TextView fanType;
            ImageView fanSpeed;
            ImageView timer;
            ImageView light;
            ImageView uplight;
            ImageView downlight;
            ImageView breeze;
            ImageView homeAway;
            ImageView safeExit;
            ProgressBar fanStatusIndicator;
            int position;
            ViewGestureDetector viewGestureDetector;

            @Override
            public View getView() {
                return this.view;
            }

            @Override
            public ViewGestureDetector getGestureDetector() {
                return viewGestureDetector;
            }

            @Override
            public void setGestureDetector(ViewGestureDetector detector) {
                viewGestureDetector = detector;
            }

            @Override
            public int getPosition() {
                return position;
            }

        }

        /**
         * Sets the row's spinner and background, then draws the icons. AC fans with
         * minutesRemaining equal to 1 and DC fans whose downlight intensity equals
         * FanCommand.SAFE_EXIT get the splash_screen color; every other case is white.
         */
        public void updateHolder(Holder holder, int position) {
            Log.d(LOG_TAG, "updateHolder:");

            FanVo fanVo = getItem(position);
            FanType type = fanVo.getFanType();

            // The row spinner stays visible while the FanVo reports a status update in progress.
            holder.fanStatusIndicator.setVisibility(fanVo.isStatusUpdateInProgress() ? View.VISIBLE : View.GONE);

            if (type != null) {

                if ((type == FanType.AC_STANDARD) ||
                        (type == FanType.AC_PREMIUM)) {

                    if (fanVo.getMinutesRemaining() == 1) {
                        Log.i(LOG_TAG, "setting background to blue");
                        holder.listItemContainer.setBackgroundColor(getResources().getColor(R.color.splash_screen));
                    } else {

                        holder.listItemContainer.setBackgroundColor(Color.WHITE);
                        Log.i(LOG_TAG, "setting background to white");
                    }
                }
                else if ((type == FanType.DC_STANDARD) ||
                        (type == FanType.DC_PREMIUM)) {
                    if (fanVo.getDownlightIntensity() == FanCommand.SAFE_EXIT) {
                        Log.i(LOG_TAG, "setting background to blue");
                        holder.listItemContainer.setBackgroundColor(getResources().getColor(R.color.splash_screen));
                    } else {
                        Log.i(LOG_TAG, "setting background to white");
                        holder.listItemContainer.setBackgroundColor(Color.WHITE);

                    }
                } else {
                    Log.i(LOG_TAG, "setting background to white");
                    holder.listItemContainer.setBackgroundColor(Color.WHITE);
                }

                setupFanView(fanVo, holder, position);

            } else {
                // A fan with no type gets only the placeholder layout, with a white-less default
                // background left as inflated.
                setupHolderForUnknownFanState(fanVo, holder);
            }

        }

        public void populateHolder(Holder holder, View row, int position) {
            Log.d(LOG_TAG, "populateHolder:");

            // The view lookups must happen before updateHolder, which dereferences every holder
            // field.
            holder.listItemContainer = (LinearLayout) row.findViewById(R.id.list_item);
            holder.name = (TextView) row.findViewById(R.id.fan_name);
            holder.fanType = (TextView) row.findViewById(R.id.fan_type);
            holder.fanSpeed = (ImageView) row.findViewById(R.id.icon1);
            holder.timer = (ImageView) row.findViewById(R.id.icon2);
            holder.light = (ImageView) row.findViewById(R.id.icon3);
            holder.uplight = (ImageView) row.findViewById(R.id.icon4);
            holder.downlight = (ImageView) row.findViewById(R.id.icon5);
            holder.breeze = (ImageView) row.findViewById(R.id.natural_breeze);
            holder.homeAway = (ImageView) row.findViewById(R.id.home_shield);
            holder.safeExit = (ImageView) row.findViewById(R.id.safe_exit);
            holder.fanStatusIndicator = (ProgressBar) row.findViewById(R.id.fan_status_indicator);

            updateHolder(holder, position);
        }


        /**
         * Adjusts the safe-exit, home-away and breeze icons from the downlight intensity and fan
         * speed. setupFanView calls it only for updated AC fans.
         */
        private void updateStatusIcons(FanVo fanVo, Holder holder) {
            Log.d(LOG_TAG, "updateStatusIcons:");

            boolean isAcDevice = fanVo.getFanType() == FanType.AC_STANDARD ||
                    fanVo.getFanType() == FanType.AC_PREMIUM;

            // A downlight intensity of 102 marks safe exit mode
            boolean isSafeExitMode = fanVo.getDownlightIntensity() == FanCommand.SAFE_EXIT;

            // A downlight intensity of 101 marks home/away mode
            boolean isHomeAwayMode = fanVo.getDownlightIntensity() == FanCommand.HOME_AWAY;

            // safeExit is only ever shown here, never hidden, so any earlier visibility is kept.
            if((!isAcDevice) && (isSafeExitMode)) {
                holder.safeExit.setVisibility(View.VISIBLE);
            }

            if((!isAcDevice) && (isHomeAwayMode)) {
                holder.homeAway.setVisibility(View.VISIBLE);
            } else {
                holder.homeAway.setVisibility(View.GONE);
            }

            // The breeze icon is shown for natural-breeze speed on any type but CV80.
            if(fanVo.getFanSpeed() == FanSpeed.NATURAL_BREEZE && fanVo.getFanType() != FanType.CV80) {
                holder.breeze.setVisibility(View.VISIBLE);
            } else {
                holder.breeze.setVisibility(View.GONE);
            }

        }

        /**
         * Hides every icon except the timer; the name and type texts are untouched.
         */
        private void hideIcons(Holder holder) {

            Log.d(LOG_TAG, "hideIcons:");

            holder.safeExit.setVisibility(View.GONE);
            holder.homeAway.setVisibility(View.GONE);
            holder.uplight.setVisibility(View.GONE);
            holder.downlight.setVisibility(View.GONE);
            holder.light.setVisibility(View.GONE);
            holder.fanSpeed.setVisibility(View.GONE);
            holder.breeze.setVisibility(View.GONE);
        }

        /**
         * Branches on the fan type. For example, an updated AC_PREMIUM fan with 5 minutes left,
         * downlight 40 and a speed other than OFF gets a gray name, the premium AC label, a
         * visible timer, downlight and fan icon, the light icon hidden, and then the
         * updateStatusIcons pass.
         */
        private void setupFanView(FanVo fanVo, Holder holder, int position) {
            Log.d(LOG_TAG, "setupFanView: fanVo address = " + fanVo.getBluetoothAddress());
            FanType type = fanVo.getFanType();
            boolean isAc = (type == FanType.AC_PREMIUM || type == FanType.AC_STANDARD);
            boolean isCv80 = (type == FanType.CV80);
            boolean isDc = (type == FanType.DC_PREMIUM || type == FanType.DC_STANDARD);
            boolean isPremium = (type == FanType.DC_PREMIUM || type == FanType.AC_PREMIUM);

            // The setup placeholder name is drawn in setup_fan_color so it stands apart from the
            // dark gray names of real fans.
            if (fanVo.getName().equals(getText(R.string.setup_fan))) {
                holder.name.setTextColor(getResources().getColor(R.color.setup_fan_color));
            } else {
                holder.name.setTextColor(Color.DKGRAY);
            }

            holder.name.setText(fanVo.getName());

            if (isAc) {
                if (isPremium) {
                    holder.fanType.setText(getText(R.string.premium_ac_fan));

                    // Show the correct icons for a premium AC fan
                    holder.light.setVisibility(View.GONE);

                    // The uplight icon is shown for any positive uplight intensity.
                    if (fanVo.getUplightIntensity() > 0) {
                        holder.uplight.setVisibility(View.VISIBLE);
                    } else {
                        holder.uplight.setVisibility(View.GONE);
                    }

                } else {
                    holder.fanType.setText(getText(R.string.standard_fan));

                    // Make sure the AC standard only shows the icons it should
                    holder.uplight.setVisibility(View.GONE);
                    holder.downlight.setVisibility(View.GONE);
                }

                // Handle special icons for AC fans
                holder.breeze.setVisibility(View.GONE);

                boolean isSafeExitMode = false;
                // For AC fans, a remaining time of exactly 1 is shown as safe exit mode: the timer
                // and light are hidden and, below, the downlight too. Two or more minutes shows
                // the timer. Zero or less unchecks the row and hides both.
                if (fanVo.getMinutesRemaining() == 1) {
                    holder.safeExit.setVisibility(View.VISIBLE);
                    holder.timer.setVisibility(View.GONE);
                    holder.light.setVisibility(View.GONE);
                    isSafeExitMode = true;
                } else if (fanVo.getMinutesRemaining() > 1) {
                    holder.safeExit.setVisibility(View.GONE);
                    holder.timer.setVisibility(View.VISIBLE);
                } else {
                    // Unchecks this position in the single-choice list when the AC fan has no
                    // timer running.
                    mListView.setItemChecked(position, false);
                    holder.safeExit.setVisibility(View.GONE);
                    holder.timer.setVisibility(View.GONE);
                }

                // AC fans light color: 0 = light off, anything else = light on
                if (isSafeExitMode) {
                    holder.downlight.setVisibility(View.GONE);
                } else if (fanVo.getDownlightIntensity() > 0) {
                    if (isPremium) {
                        holder.downlight.setVisibility(View.VISIBLE);
                        holder.light.setVisibility(View.GONE);
                    } else {
                        holder.downlight.setVisibility(View.GONE);
                        holder.light.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (isPremium) {
                        holder.downlight.setVisibility(View.GONE);
                    } else {
                        holder.light.setVisibility(View.GONE);
                    }
                }

                // If the fan is on then show a fan icon, otherwise hide it
                if (fanVo.getFanSpeed() != null && fanVo.getFanSpeed() != FanSpeed.OFF) {
                    holder.fanSpeed.setVisibility(View.VISIBLE);
                } else {
                    holder.fanSpeed.setVisibility(View.GONE);
                }

                // A fan not yet updated has all its icons hidden at the end, overriding everything
                // set above in this branch.
                if (fanVo.isUpdated()) {
                    updateStatusIcons(fanVo, holder);
                }
                // Special display state for fans waiting to be updated - hide the icons
                else {
                    hideIcons(holder);
                }
            } else if (isDc) {

                // Handle special icons for DC fans
                holder.safeExit.setVisibility(View.GONE);
                holder.uplight.setVisibility(View.GONE);
                holder.downlight.setVisibility(View.GONE);
                holder.breeze.setVisibility(View.GONE);
                holder.homeAway.setVisibility(View.GONE);
                holder.fanSpeed.setVisibility(View.GONE);
                holder.timer.setVisibility(View.GONE);

                if (isPremium) {
                    holder.fanType.setText(getText(R.string.premium_dc_fan));

                    // Show the correct icons for a premium DC fan
                    holder.light.setVisibility(View.GONE);

                    // For premium DC fans the uplight is shown for any positive intensity;
                    // otherwise it stays hidden.
                    if (fanVo.getUplightIntensity() > 0) {
                        holder.uplight.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.fanType.setText(getText(R.string.standard_dc_fan));
                }

                // DC fans light: 0 = light off, 102 = safe exit, 101 = home/away, anything else = light on
                if (fanVo.getDownlightIntensity() > 0) {
                    if (fanVo.getDownlightIntensity() == FanCommand.SAFE_EXIT) {
                        holder.safeExit.setVisibility(View.VISIBLE);
                    } else if (fanVo.getDownlightIntensity() == FanCommand.HOME_AWAY) {
                        holder.homeAway.setVisibility(View.VISIBLE);
                    } else {
                        holder.downlight.setVisibility(View.VISIBLE);
                    }
                }

                // A null speed is unequal to OFF and unequal to NATURAL_BREEZE, so it shows the
                // plain fan icon.
                if (fanVo.getFanSpeed() != FanSpeed.OFF) {
                    if (fanVo.getFanSpeed() == FanSpeed.NATURAL_BREEZE && fanVo.getFanType() != FanType.CV80) {
                        holder.breeze.setVisibility(View.VISIBLE);
                    } else {
                        holder.fanSpeed.setVisibility(View.VISIBLE);
                    }
                }

                // Any positive minute count shows the timer for DC fans.
                if (fanVo.getMinutesRemaining() > 0) {
                    holder.timer.setVisibility(View.VISIBLE);
                }

                // Special display state for fans waiting to be updated - hide the icons
                if (!fanVo.isUpdated()) {
                    // Runs last, so a DC fan not yet updated shows no icons even after the steps
                    // above.
                    hideIcons(holder);
                }
            } else if (isCv80) {
                // CV80 rows show no state icons at all, only the name and the CV80 type label.
                holder.safeExit.setVisibility(View.GONE);
                holder.uplight.setVisibility(View.GONE);
                holder.light.setVisibility(View.GONE);
                holder.downlight.setVisibility(View.GONE);
                holder.breeze.setVisibility(View.GONE);
                holder.homeAway.setVisibility(View.GONE);
                holder.fanSpeed.setVisibility(View.GONE);
                holder.timer.setVisibility(View.GONE);

                // A CV80 that is not set up shows the setup placeholder text instead of its stored
                // name.
                if(fanVo.isSetup()) {
                    holder.name.setText(fanVo.getName());
                } else {
                    holder.name.setText(getText(R.string.setup_fan));
                }

                holder.fanType.setText(getText(R.string.cv80_fan));
            } else {
                // Types outside the AC, DC and CV80 groups, such as UNKNOWN, fall back to the
                // placeholder layout.
                setupHolderForUnknownFanState(fanVo, holder);
            }
        }

        /**
         * Placeholder layout: every icon is hidden and the name is set to the setup text, whatever
         * the fan's stored name is.
         */
        private void setupHolderForUnknownFanState(FanVo fanVo, Holder holder) {
            Log.d(LOG_TAG, "setupHolderForUnknownFanState:");

            holder.breeze.setVisibility(View.GONE);
            holder.homeAway.setVisibility(View.GONE);
            holder.safeExit.setVisibility(View.GONE);

            holder.name.setText(getText(R.string.setup_fan));
            holder.light.setVisibility(View.GONE);
            holder.timer.setVisibility(View.GONE);
            holder.fanSpeed.setVisibility(View.GONE);
            holder.downlight.setVisibility(View.GONE);
            holder.uplight.setVisibility(View.GONE);

            // The type label uses fixed text for known types and is empty for UNKNOWN or null.
            if (fanVo.getFanType() != null) {
                switch (fanVo.getFanType()) {
                    case UNKNOWN:
                        holder.fanType.setText("");
                        break;
                    case AC_STANDARD:
                        holder.fanType.setText("AC Standard");
                        break;
                    case AC_PREMIUM:
                        holder.fanType.setText("AC Premium");
                        break;
                    case DC_STANDARD:
                        holder.fanType.setText("DC Standard");
                        break;
                    case DC_PREMIUM:
                        holder.fanType.setText("DC Premium");
                        break;
                    case CV80:
                        holder.fanType.setText("CV80");
                        break;
                }
            } else {
                holder.fanType.setText("");
            }
        }

        @Override
        public boolean onListItemClick(FanVo item) {
            Log.d(LOG_TAG, "onListItemClick:");
            // A tap is forwarded only when no click is being handled and the director's
            // mIsRetrieveFanStatus flag is false; taps during a status fetch are dropped but still
            // reported as handled.
            if (!isListItemClick && !mFanListController.mIsRetrieveFanStatus) {
                FanListFragment.this.onListItemClick(item, false);
            }
            return true;
        }

        @Override
        public boolean onListItemLongClick(FanVo item, int position) {
            Log.d(LOG_TAG, "onLIstItemLongClick:");
            // The return value is whatever the fragment's long-click handler gives, which is
            // always true.
            return FanListFragment.this.onListItemLongClick(item, position);
        }

        @Override
        public boolean onHiddenButtonClick(FanVo item, int resId) {

            Log.d(LOG_TAG, "onHiddenButtonClick:");

            // The locate and edit_fan buttons are handled; any other resource id returns false to
            // report it was not handled.
            if (R.id.locate == resId) {
                Log.i(LOG_TAG, "locating fan: " + item.getName());
                FanListFragment.this.locateFan(item);
                return true;
            } else if (R.id.edit_fan == resId) {
                Log.i(LOG_TAG, "editing fan: " + item.getName());
                FanListFragment.this.editFan(item);
                return true;
            }
            return false;
        }

        @Override
        public synchronized void add(FanVo fanVo) {
            Log.d(LOG_TAG, "add:");

            boolean markedForRemoval = fanVo.isMarkedForRemoval();

            // A fan marked for removal has its matching row removed; if there is no match, the
            // exception is swallowed and nothing changes.
            if (markedForRemoval) {
                Log.d(LOG_TAG, "RRRRRRRRRRRR add:fan is marked for removal");
                try {
                    FanVo currentFanVo = getItem(fanVo);
                    removeItem(currentFanVo);
                } catch (IllegalArgumentException e) {
                }
            } else {
                // A repeat report for a fan already listed is consumed into the existing entry, so
                // no duplicate row appears; a new fan is appended.
                try {
                    FanVo currentFanVo = getItem(fanVo);
                    currentFanVo.consume(fanVo);
                } catch (IllegalArgumentException e) {
                    addItem(fanVo);
                }
            }

        }
    }
}
