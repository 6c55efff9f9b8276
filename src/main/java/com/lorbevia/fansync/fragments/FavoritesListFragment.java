/*
 * Lists favorite fan configurations in a swipeable list, highlights each favorite whose stored
 * speed and light levels match what its fan last reported, and sends either the favorite's
 * settings or OFF when a row is tapped. onCreateView builds the row adapter and registers an
 * observer with the scanning director, and onResume starts a scan whose results arrive as observer
 * callbacks. Each callback is posted to a main-looper handler before it touches the adapter or
 * views. A tap shows a busy dialog whose field also blocks further taps until the connection
 * callback clears it. Connection callbacks then recolor the rows through updateListBackgrounds,
 * and onDestroy unregisters the observer.
 */
package com.lorbevia.fansync.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorbevia.fansync.FanSync;
import com.lorbevia.fansync.R;
import com.lorbevia.fansync.controllers.FanScanningDirector;
import com.lorbevia.fansync.controllers.IFanController;
import com.lorbevia.fansync.controllers.fan.FanConnection;
import com.lorbevia.fansync.daos.FavDAO;
import com.lorbevia.fansync.models.Fan;
import com.lorbevia.fansync.models.FanCommand;
import com.lorbevia.fansync.models.FanSpeed;
import com.lorbevia.fansync.models.FanType;
import com.lorbevia.fansync.utility.DialogUtil;
import com.lorbevia.fansync.vos.FanVo;
import com.lorbevia.fansync.widgets.SwipeAdapter;
import com.lorbevia.fansync.widgets.ViewGestureDetector;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class FavoritesListFragment extends Fragment {

	private static final String LOG_TAG = FavoritesListFragment.class.getSimpleName();
	/**
	 * Static and bound to the main looper, so every instance posts here and the adapter and views
	 * are only changed on the UI thread, whichever thread the director or connection calls back
	 * on.
	 */
	private static final Handler mHandler = new Handler(Looper.getMainLooper());
	private FanListSwipeAdapter mAdapter;
	private MenuItem mRefreshItem;
	private OnFragmentInteractionListener mListener;
	private LinearLayout mSpinner;
	private ListView mListView;
	private ImageView mBackground, mBackground2;
	private ProgressDialog mBusyDialog;
	/**
	 * Compared by fanMatchesFav against a favorite's stored values; while it is null, no favorite
	 * counts as matching.
	 */
	private FanVo mLastKnownFanState;
	private FavDAO mFavDAO;

	/**
	 * Static, so one instance is shared by all fragments; only its tracker is read, in
	 * onListItemClick.
	 */
	private static FanSync mFanSync = new FanSync();

	/**
	 * Set in onCreateView, so onResume, the refresh menu action and onDestroy all depend on the
	 * view having been created first.
	 */
	private FanScanningDirector mFanListController;

	public static FavoritesListFragment newInstance() {
		// The arguments bundle stays empty; nothing is read back from it.
		FavoritesListFragment fragment = new FavoritesListFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The host activity must implement this; onAttach enforces it with a cast.
	 */
	public static interface OnFragmentInteractionListener {
		public void onFanSelected(String id);
	}

	/**
	 * Recolors only the rows with this Bluetooth address. Each such row looks up its own favorite
	 * by name, so several favorites on one fan are judged separately. Example: a favorite stored
	 * as downlight 50, uplight 0, OFF is highlighted for a report of 50, 0, OFF and turns white
	 * for a report of 40, 0, OFF. Rows for other addresses keep their color.
	 */
	private void updateListBackgrounds(final String addr, FanSpeed fanSpeed, int downlightIntensity, int uplightIntensity)
	{
		// Cycle through fans in list, and highlight any that match current fans state
		for (FanVo v : mAdapter.getAllItems()) {
			if (v.getBluetoothAddress().equals(addr))
			{
				String name = v.getName();
				int d = mFavDAO.getDownlight(name);
				int u = mFavDAO.getUplight(name);
				FanSpeed f = mFavDAO.getFanSpeed(name);

				if ((d == downlightIntensity) && (u == uplightIntensity) && (f == fanSpeed))
				{
					// getResources needs an attached fragment, and a status report can arrive
					// after detach.
					if(isAdded()) //attached to activity
					{
						v.setBackgroundColor(getResources().getColor(R.color.splash_screen));
					}
				}
				else
				{
					if(isAdded()) //attached to activity
					{
						v.setBackgroundColor(Color.WHITE);
					}
				}
			}

		}

		// The color is only stored on the FanVo; updateHolder copies it onto the row when the list
		// redraws.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_fanlist, menu);
	}

	/**
	 * Any item returns true, so every menu selection is consumed here. The spinner shown for
	 * refresh is hidden again in onStatusRetrievalFinished.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			mRefreshItem = item;
			mSpinner.setVisibility(View.VISIBLE);
			mFanListController.startScanning();
		}
		return true;
	}

	/**
	 * Swaps the refresh item's action view for a rotating image. mRefreshItem is only set when
	 * refresh was selected, so it must be called after that and while attached to an activity.
	 */
	public void refresh() {
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ImageView iv = (ImageView) inflater.inflate(R.layout.refresh_actionview, null);

		Animation animRotate = AnimationUtils.loadAnimation(getActivity(), R.anim.refresh_animation);
		// Spins until completeRefresh clears the animation and removes the action view.
		animRotate.setRepeatCount(Animation.INFINITE);
		iv.startAnimation(animRotate);

		mRefreshItem.setActionView(iv);
	}

	public void completeRefresh() {
		if (mRefreshItem != null) {
			mRefreshItem.getActionView().clearAnimation();
			mRefreshItem.setActionView(null);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The DAO holds each favorite's stored speed, uplight, downlight and timer, looked up by
		// favorite name.
		mFavDAO = new FavDAO(getActivity());
		// Without this, onCreateOptionsMenu is not called and the refresh item never appears.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_fav_list, container, false);
		mSpinner  = (LinearLayout) view.findViewById(R.id.progress);
		mListView = (ListView) view.findViewById(R.id.listview);
		mBackground = (ImageView) view.findViewById(R.id.background);
		mBackground2 = (ImageView) view.findViewById(R.id.background2);
		mAdapter  = new FanListSwipeAdapter(getActivity(), R.layout.fav_list_item);
		mListView.setAdapter(mAdapter);

		// The observer registered here is removed in onDestroy.
		mFanListController = FanScanningDirector.getInstance(getActivity(), true);
		mFanListController.addObserver(mFanListObserver);

		return view;
	}

		@Override
		public void onResume() {
			super.onResume();
			// A scan starts every time the fragment resumes; the spinner stays up until the
			// director reports that status retrieval finished.
			mSpinner.setVisibility(View.VISIBLE);
			mFanListController.startScanning();
		}

		@Override
		public void onPause() {
			super.onPause();
			Log.d(LOG_TAG, "onPause:");

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
        // Single choice lets setItemChecked mark the row that a safe-exit command was sent to.
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		//long clicked on selects this
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {


				Fan fan;
				// Only the row's address is sent; the connection answers with the fan's full
				// status.
				final FanVo fanVo = mAdapter.getItem(position);

				String addr = fanVo.getBluetoothAddress();
				fan = new Fan(addr);
				FanConnection.getInstance(getActivity(), fan)

						.setSafeExit(new IFanController.StatusCallback() {

							@Override
							public void onStatusChanged(final Fan fan) {
								// The reply is applied on the main thread. add finds the existing
								// row by address (and by name for favorites), so this refreshes
								// that row instead of adding another.
								mHandler.post(new Runnable() {

									@Override
									public void run() {

										//update internal counts display as well as button checked
										fanVo.consume(fan);
										mAdapter.add(fanVo);
										mListView.setItemChecked(position, true);
										Log.d("ble", "safe exit sent");
									}
								});

							}

							@Override
							public void onConnectionError() {
								Toast.makeText(getActivity(), "Error sending command", Toast.LENGTH_LONG)
										.show();
							}
						});
				// Returning false leaves the long press unconsumed by this listener.
				return false;
			}
		});
	}

	/**
	 * A non-null mBusyDialog means a command is still pending, so the tap is ignored and false is
	 * returned. Otherwise an analytics event is sent and one command goes to the fan. Both
	 * callbacks dismiss the dialog and null the field, which re-enables taps; the success callback
	 * also recolors the rows from the returned status.
	 */
	public boolean onListItemClick(FanVo fanVo) {
		if (mBusyDialog == null) {
			mBusyDialog = DialogUtil.showBusyDialog(getActivity());
			FanSpeed fanSpeed = fanVo.getFanSpeed();
			byte uplight  = fanVo.getUplightIntensity();
			int downlight = fanVo.getDownlightIntensity();
			fanVo.getMinutesRemaining();
			Tracker t = mFanSync.tracker;
			t.setScreenName("FanList");
			t.send(new HitBuilders.EventBuilder()
					.setCategory("Fav List")
					.setAction("Select")
					.setLabel(fanVo.getName())
					.setValue(1)
					.build());

			// Turn off fan if it is on
			if ( fanVo.getBackgroundColor() != Color.WHITE) {
				// Whether the fan is on is inferred from the row highlight that
				// updateListBackgrounds set, not from a fresh status. A highlighted row sends OFF
				// with both lights at 0; the reply then no longer matches the stored favorite, so
				// the row turns white.
				FanConnection.getInstance(getActivity(), new Fan(fanVo.getBluetoothAddress()))
						.setTo(FanSpeed.OFF, 0, 0, new IFanController.StatusCallback() {
							@Override
							public void onStatusChanged(final Fan status) {
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										// The null check makes dismissal happen once and resets
										// the guard for the next tap.
										if (mBusyDialog != null) {
											mBusyDialog.dismiss();
											mBusyDialog = null;
										}
										updateListBackgrounds(status.getBluetoothAddress(), status.getFanSpeed(), status.getDownlightIntensity(), status.getUplightIntensity());
									}
								});
							}

							@Override
							public void onConnectionError() {
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										if (mBusyDialog != null) {
											mBusyDialog.dismiss();
											mBusyDialog = null;
										}
									}
								});
							}
						});
			} else {
				// Turn on fan with selected settings
				FanConnection.getInstance(getActivity(), new Fan(fanVo.getBluetoothAddress()))
						.setTo(fanSpeed, uplight, downlight, new IFanController.StatusCallback() {
							@Override
							public void onStatusChanged(final Fan status) {
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										if (mBusyDialog != null) {
											mBusyDialog.dismiss();
											mBusyDialog = null;
										}
										updateListBackgrounds(status.getBluetoothAddress(), status.getFanSpeed(), status.getDownlightIntensity(), status.getUplightIntensity());
									}
								});
							}

							@Override
							public void onConnectionError() {
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										if (mBusyDialog != null) {
											mBusyDialog.dismiss();
											mBusyDialog = null;
										}
									}
								});
							}
						});
			}
			return true;
		}
		return false;
	}

	/**
	 * Only logs the fan type, which may be null, and reports the press as handled.
	 */
	public boolean onListItemLongClick(FanVo fan, int position) {
		@SuppressWarnings("unused")
		String addr = fan.getBluetoothAddress();
		FanType f = fan.getFanType();

		Log.i(LOG_TAG, "Long Click, fan type: " + (f != null ? f.name() : null));

		return true;

		}

	/**
	 * Delegates to the scanning director with the row's type, Bluetooth address and host activity.
	 */
	private void controlFan(FanVo fan) {
		mFanListController.controlFan(fan.getFanType(), fan.getBluetoothAddress(), getActivity());
	}

	@SuppressWarnings("unused")
	private void editFan(FanVo fan) {
		mFanListController.editFan(fan.getFanType(), fan.getBluetoothAddress(), getActivity(), false);
	}

	@SuppressWarnings("unused")
	private void locateFan(FanVo fan) {
		mFanListController.locateFan(fan.getBluetoothAddress(), fan.getFanType());
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the listener fails here with a message naming the
			// activity.
			mListener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// After this the director no longer calls into this fragment's adapter or views.
		mFanListController.removeObserver(mFanListObserver);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.d(LOG_TAG, "onDetach:");
	}

	private FanScanningDirector.ObserverAdapter mFanListObserver = new FanScanningDirector.ObserverAdapter() {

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
		public void onFanFavDetected(final FanVo fanVo) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mAdapter.add(fanVo);
					mAdapter.notifyDataSetChanged();
					if (mAdapter.getCount() == 0) {
						mBackground.setVisibility(View.VISIBLE);
						mBackground2.setVisibility(View.VISIBLE);
					} else {
						mBackground.setVisibility(View.GONE);
						mBackground2.setVisibility(View.GONE);
					}
				}
			});
		}

		@Override
		public void onStatusRetrievalSuccess(final FanVo fanVo) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// A status report recolors every favorite row for that fan's address.
					updateListBackgrounds(fanVo.getBluetoothAddress(), fanVo.getFanSpeed(), fanVo.getDownlightIntensity(), fanVo.getUplightIntensity());
				}
			});
		}

		@Override
		public void onStatusPreFinsished() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
				}
			});
		}

		@Override
		public void onStatusRetrievalFinished() {

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Hides the spinner that onResume or the refresh action showed.
					mSpinner.setVisibility(View.GONE);
				}
			});
		}
	};

	/**
	 * Binds FanVo rows through recycled holders, forwards clicks and long clicks to the fragment,
	 * and merges incoming fans by Bluetooth address.
	 */
	private class FanListSwipeAdapter extends SwipeAdapter<FanVo> {

		private int mLayoutId;
		private FanVo lastKnownFanState;

		public FanListSwipeAdapter(Context c, int layoutId) {
			super(c, layoutId);
			mLayoutId = layoutId;
		}

		/**
		 * A new view is inflated, its children are looked up once and the holder is stored as the
		 * tag. A recycled view reuses the tagged holder and is only rebound. The position is set
		 * on both paths.
		 */
		@Override
		public SwipeAdapterHolder getHolder(int position, View cachedView,
				ViewGroup parent) {
			Holder holder;

			if (cachedView == null) {
				cachedView = getActivity().getLayoutInflater().inflate(
						mLayoutId, parent, false);
				holder = new Holder();
				holder.view = cachedView;
				populateHolder(holder, cachedView, position);
				cachedView.setTag(holder);
			} else {
				holder = (Holder) cachedView.getTag();
				holder.view = cachedView;
				updateHolder(holder, position);
			}
			holder.position = position;

			return holder;
		}

		/**
		 * True only when the favorite's stored downlight, uplight and speed all equal the last
		 * known state. Example: stored 30, 0, OFF against a last state of 30, 0, OFF gives true;
		 * any single difference gives false.
		 */
		private boolean fanMatchesFav(FanVo aSetupFan)
		{
			String name = aSetupFan.getName();
			int d = mFavDAO.getDownlight(name);
			int u = mFavDAO.getUplight(name);
			FanSpeed f = mFavDAO.getFanSpeed(name);
			mFavDAO.getTimer(name);

			if(mLastKnownFanState == null)
			{
				return false;
			}

			if ((d == mLastKnownFanState.getDownlightIntensity()) && (u == mLastKnownFanState.getUplightIntensity()) && (f == mLastKnownFanState.getFanSpeed()))
			{
				return true;
			}
			else
			{
				return false;
			}

		}

		/**
		 * Caches the row's child views, plus the view, position and gesture detector that
		 * SwipeAdapterHolder requires.
		 */
		public class Holder implements SwipeAdapterHolder {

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
			LinearLayout listItemContainer;
			ProgressBar fanStatusIndicator;

			int position;
			View view;
			ViewGestureDetector viewGestureDetector;

			@Override
			public View getView() {
				return view;
			}

			@Override
			public ViewGestureDetector getGestureDetector() {
				return viewGestureDetector;
			}

			@Override
			public void setGestureDetector(
					ViewGestureDetector viewGestureDetector) {
				this.viewGestureDetector = viewGestureDetector;

			}

			@Override
			public int getPosition() {
				return position;
			}
		}

		public void updateHolder(Holder holder, int position) {
			FanVo fanVo = getItem(position);

			FanType f = fanVo.getFanType();
			// The color comes from updateListBackgrounds, so rebinding keeps the highlight.
			holder.listItemContainer.setBackgroundColor(fanVo.getBackgroundColor());
			holder.fanStatusIndicator.setVisibility(fanVo.isStatusUpdateInProgress() ? View.VISIBLE : View.GONE);

			// Rows with a known type go through setupFanView; a null type gets the unknown-state
			// layout.
			if (f != null) {
				setupFanView(fanVo, holder, position);
			} else {
				setupHolderForUnknownFanState(fanVo, holder);
			}
		}

		/**
		 * Icons one to five map to speed, timer, light, uplight and downlight in that order.
		 */
		public void populateHolder(Holder holder, View cachedView, int position) {
			holder.listItemContainer = (LinearLayout) cachedView.findViewById(R.id.list_item);
			holder.name = (TextView) cachedView.findViewById(R.id.fan_name);
			holder.fanType = (TextView) cachedView.findViewById(R.id.fan_type);

			holder.fanSpeed = (ImageView) cachedView.findViewById(R.id.icon1);
			holder.timer = (ImageView) cachedView.findViewById(R.id.icon2);
			holder.light = (ImageView) cachedView.findViewById(R.id.icon3);
			holder.uplight = (ImageView) cachedView.findViewById(R.id.icon4);
			holder.downlight = (ImageView) cachedView.findViewById(R.id.icon5);
			holder.breeze = (ImageView) cachedView.findViewById(R.id.natural_breeze);
			holder.homeAway = (ImageView) cachedView.findViewById(R.id.home_shield);
			holder.safeExit = (ImageView) cachedView.findViewById(R.id.safe_exit);
			holder.fanStatusIndicator = (ProgressBar) cachedView.findViewById(R.id.fan_status_indicator);

			updateHolder(holder, position);

		}

		/**
		 * For non-AC fans, a downlight value equal to SAFE_EXIT or HOME_AWAY shows that mode's
		 * icon. The safe-exit icon is only ever switched on here, so callers hide it beforehand.
		 * Breeze shows for NATURAL_BREEZE unless the fan is a CV80.
		 */
		private void updateStatusIcons(FanVo fanVo, Holder holder)
		{
			boolean isAcUnit = (fanVo.getFanType() == FanType.AC_STANDARD || fanVo.getFanType() == FanType.AC_PREMIUM) ? true : false;
			boolean safeExit = (fanVo.getDownlightIntensity() == FanCommand.SAFE_EXIT) ? true : false;
			boolean homeAway = (fanVo.getDownlightIntensity() == FanCommand.HOME_AWAY) ? true : false;

			if (!isAcUnit && safeExit)
			{
				holder.safeExit.setVisibility(View.VISIBLE);
			}

			if (!isAcUnit && homeAway)
			{
				holder.homeAway.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.homeAway.setVisibility(View.GONE);
			}

			if (fanVo.getFanSpeed() == FanSpeed.NATURAL_BREEZE && fanVo.getFanType() != FanType.CV80)
			{
				holder.breeze.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.breeze.setVisibility(View.GONE);
			}
		}

		/**
		 * Leaves the timer icon alone, so a timer chosen earlier survives.
		 */
		private void hideIcons(Holder holder)
		{
			holder.safeExit.setVisibility(View.GONE);
			holder.homeAway.setVisibility(View.GONE);
			holder.uplight.setVisibility(View.GONE);
			holder.downlight.setVisibility(View.GONE);
			holder.light.setVisibility(View.GONE);
			holder.fanSpeed.setVisibility(View.GONE);
			holder.breeze.setVisibility(View.GONE);
		}

		/**
		 * The breeze choice made at the start is overwritten by the final updateStatusIcons or
		 * hideIcons step. Apart from the type label, the logic is the same as
		 * setupHolderForStandardFan.
		 */
		private void setupHolderForCV80(FanVo fanVo, Holder holder, int position)
		{
			boolean isAcUnit = (fanVo.getFanType() == FanType.AC_STANDARD || fanVo.getFanType() == FanType.AC_PREMIUM) ? true : false;

			if (fanVo.getFanType() == FanType.DC_STANDARD)
			{
				holder.breeze.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.breeze.setVisibility(View.GONE);
			}


			//set timer options depending on knowledge of last minutesRemaining

				//safe exit override, shows safe exit if switched on
			if (isAcUnit && fanVo.getMinutesRemaining() == 1) {
				holder.safeExit.setVisibility(View.VISIBLE);
			}
			else
			{
				// Unchecks the row whenever safe exit is not shown, so the single-choice mark
				// follows the safe-exit state.
				mListView.setItemChecked(position, false);
				holder.safeExit.setVisibility(View.GONE);
			}
			//only shows up light  on premium dc fans
			holder.uplight.setVisibility(View.GONE);

			//download and light both share an icon so only show one.


			holder.downlight.setVisibility(View.GONE);

			//no timer button icon, just load according to time remaining greater than 1 min
			if (isAcUnit && fanVo.getMinutesRemaining() > 1)
			{
				holder.timer.setVisibility(View.VISIBLE);
			}
			else {
				holder.timer.setVisibility(View.GONE);
			}

			//only display fan icon if it is switched on (like fan list)
			if (fanVo.getFanSpeed() != FanSpeed.OFF)
			{
				holder.fanSpeed.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.fanSpeed.setVisibility(View.GONE);
			}


			if (fanVo.getDownlightIntensity() > 0)
			{
				holder.light.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.light.setVisibility(View.GONE);
			}
			// The icons set above show only once the fan has reported status; before that,
			// hideIcons clears all except the timer.
			if (fanVo.isUpdated())
			{
				updateStatusIcons(fanVo, holder);
			}
			else
			{
				hideIcons(holder);
			}

			if (fanVo.isSetup()) {
				holder.name.setText(fanVo.getName());
			} else {
				holder.name.setText(getText(R.string.setup_fan));
			}
			holder.fanType.setText(getText(R.string.cv80_fan));
		}

		/**
		 * A remaining time of exactly 1 minute means safe exit, and more than 1 shows the timer;
		 * both apply only to AC fans.
		 */
		private void setupHolderForStandardFan(FanVo fanVo, Holder holder, int position) {

			boolean isAcUnit = (fanVo.getFanType() == FanType.AC_STANDARD || fanVo.getFanType() == FanType.AC_PREMIUM) ? true : false;

			if (fanVo.getFanType() == FanType.DC_STANDARD)
			{
				holder.breeze.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.breeze.setVisibility(View.GONE);
			}

			//safe exit override, shows safe exit if switched on
			if (isAcUnit && fanVo.getMinutesRemaining() == 1) {
				holder.safeExit.setVisibility(View.VISIBLE);
			}
			else
			{
				mListView.setItemChecked(position, false);
				holder.safeExit.setVisibility(View.GONE);
			}
			//only shows up light  on premium dc fans
			holder.uplight.setVisibility(View.GONE);

			//download and light both share an icon so only show one.


			holder.downlight.setVisibility(View.GONE);

			//no timer button icon, just load according to time remaining greater than 1 min
			if (isAcUnit && fanVo.getMinutesRemaining() > 1)
			{
				holder.timer.setVisibility(View.VISIBLE);
			}
			else {
				holder.timer.setVisibility(View.GONE);
			}

			//only display fan icon if it is switched on (like fan list)
			if (fanVo.getFanSpeed() != FanSpeed.OFF)
			{
				holder.fanSpeed.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.fanSpeed.setVisibility(View.GONE);
			}


			if (fanVo.getDownlightIntensity() > 0)
			{
				holder.light.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.light.setVisibility(View.GONE);
			}
			if (fanVo.isUpdated())
			{
				updateStatusIcons(fanVo, holder);
			}

			else
			{
				hideIcons(holder);
			}

			//set up configured fan status
			if (fanVo.isSetup()) {
				holder.name.setText(fanVo.getName());
			} else {
				holder.name.setText(getText(R.string.setup_fan));
			}

				holder.fanType.setText(getText(R.string.standard_fan));
		}



		/**
		 * Starts by hiding all eight icons and then turns some back on by type. DC fans show icons
		 * from the favorite's stored values in the DAO, while AC fans use the live FanVo values.
		 * Other types, apart from CV80, get the unknown-state layout. CV80 rows get only the reset
		 * icons and the name.
		 */
		private void setupFanView(FanVo fanVo, Holder holder, int position) {

			FanType f = fanVo.getFanType();
			boolean isAcUnit = (f == FanType.AC_PREMIUM || f == FanType.AC_STANDARD) ? true : false;
			boolean isCv80 = (f == FanType.CV80) ? true : false;
			boolean isDcUnit = (f == FanType.DC_PREMIUM || f == FanType.DC_STANDARD) ? true : false;
			boolean isPremium = (f == FanType.DC_PREMIUM || f == FanType.AC_PREMIUM) ? true : false;



			//hide all icons when redrawing fan view
			holder.breeze.setVisibility(View.GONE);
			holder.homeAway.setVisibility(View.GONE);
			holder.safeExit.setVisibility(View.GONE);
			holder.light.setVisibility(View.GONE);
			holder.timer.setVisibility(View.GONE);
			holder.fanSpeed.setVisibility(View.GONE);
			holder.downlight.setVisibility(View.GONE);
			holder.uplight.setVisibility(View.GONE);

			if (fanVo.isSetup()) {
				holder.name.setText(fanVo.getName());
			} else {
				holder.name.setText(getText(R.string.setup_fan));
			}

			if (isAcUnit)
			{
				if (isPremium)
				{
					holder.fanType.setText(getText(R.string.premium_ac_fan));
					holder.light.setVisibility(View.GONE);

				}
				else
				{
					holder.fanType.setText(getText(R.string.standard_fan));
					holder.uplight.setVisibility(View.GONE);
					holder.downlight.setVisibility(View.GONE);


				}

				holder.breeze.setVisibility(View.GONE);
			}
			else if (isDcUnit)
			{

				//
				// Restore Uplight, downlight, nat breeze icons on this fan
				//
				int up, down;
				FanSpeed fs;

				// Example: stored uplight 0, downlight 60 and NATURAL_BREEZE show the downlight
				// and breeze icons but no speed icon.
				up = mFavDAO.getUplight(fanVo.getName());
				down = mFavDAO.getDownlight(fanVo.getName());
				fs = mFavDAO.getFanSpeed(fanVo.getName());

				if (up > 0)
					holder.uplight.setVisibility(View.VISIBLE);

				if (down > 0)
					holder.downlight.setVisibility(View.VISIBLE);

				if (fs != FanSpeed.OFF) {
					if (fs == FanSpeed.NATURAL_BREEZE)
						holder.breeze.setVisibility(View.VISIBLE);
					else
						holder.fanSpeed.setVisibility(View.VISIBLE);
				}

			}
			else if (!isCv80)
			{
				setupHolderForUnknownFanState(fanVo, holder);
			}
			if (isAcUnit)
			{
				boolean safeExitActive = false;

				// One remaining minute means safe exit, which hides the timer and, further down,
				// the downlight. More than one shows the timer. Zero or less hides both and
				// unchecks the row.
				if (fanVo.getMinutesRemaining() == 1)
				{
					holder.safeExit.setVisibility(View.VISIBLE);
					holder.timer.setVisibility(View.GONE);
					safeExitActive = true;

				}
				else if (fanVo.getMinutesRemaining() > 1)
				{
					holder.safeExit.setVisibility(View.GONE);
					holder.timer.setVisibility(View.VISIBLE);
				}
				else
				{
					mListView.setItemChecked(position, false);
					holder.safeExit.setVisibility(View.GONE);
					holder.timer.setVisibility(View.GONE);
				}

				// For premium models this is refined below by the uplight intensity.
				holder.uplight.setVisibility(isPremium ? View.VISIBLE : View.GONE);

				if (safeExitActive)
				{
					holder.downlight.setVisibility(View.GONE);
				}
				else if (fanVo.getDownlightIntensity() > 0)
				{
					// Premium models show a lit downlight with the downlight icon, and standard
					// models with the general light icon.
					if (isPremium)
					{
						holder.downlight.setVisibility(View.VISIBLE);
						holder.light.setVisibility(View.GONE);
					}
					else //non-premium fan shows light icon, premium shows downlight icon
					{
						holder.downlight.setVisibility(View.GONE);
						holder.light.setVisibility(View.VISIBLE);

					}
				}
				else //light off: hide its icon
				{
					if (isPremium)
					{
						holder.downlight.setVisibility(View.GONE);
					}
					else
					{
						holder.light.setVisibility(View.GONE);
					}
				}

				if (fanVo.getFanSpeed() != FanSpeed.OFF)
				{
					holder.fanSpeed.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.fanSpeed.setVisibility(View.GONE);
				}

				if (isPremium)
				{
					if (fanVo.getUplightIntensity() > 0)
						holder.uplight.setVisibility(View.VISIBLE);
					else
						holder.uplight.setVisibility(View.GONE);
				}

				// updateStatusIcons only changes home-away and breeze for AC fans. hideIcons
				// instead clears all but the timer, including the icons set just above, until the
				// fan has reported status.
				if (fanVo.isUpdated())
				{
					updateStatusIcons(fanVo, holder);
				}
				else
				{
					hideIcons(holder);
				}

			}

		}

		/**
		 * Also replaces the name with the setup prompt. Any type not listed in the switch leaves
		 * the type text as it was.
		 */
		private void setupHolderForUnknownFanState(FanVo fanVo, Holder holder) {


			//hide all icons when redrawing fan view
			holder.breeze.setVisibility(View.GONE);
			holder.homeAway.setVisibility(View.GONE);
			holder.safeExit.setVisibility(View.GONE);
			holder.name.setText(getText(R.string.setup_fan));
			holder.light.setVisibility(View.GONE);
			holder.timer.setVisibility(View.GONE);
			holder.fanSpeed.setVisibility(View.GONE);
			holder.downlight.setVisibility(View.GONE);
			holder.uplight.setVisibility(View.GONE);
			if(fanVo.getFanType() != null) {
				switch(fanVo.getFanType()) {
				case AC_PREMIUM:
					holder.fanType.setText("AC Premium");
					break;
				case AC_STANDARD:
					holder.fanType.setText("AC Standard");
					break;
				case DC_PREMIUM:
					holder.fanType.setText("DC Premium");
					break;
				case DC_STANDARD:
					holder.fanType.setText("DC Standard");
					break;
				case CV80:
					holder.fanType.setText("CV80");
					break;
				default:
					break;
				}
			} else {
				holder.fanType.setText("");
			}

		}

		/**
		 * The timer is decided twice, and the later check (any remaining minutes) wins. Example: a
		 * DC premium with 5 minutes shows the timer, and an AC premium with 1 minute shows both
		 * safe exit and timer. The speed and light icons are set after hideIcons, so they survive
		 * it.
		 */
		private void setupHolderForPremiumFan(FanVo fanVo, Holder holder, int position) {
			FanType f = fanVo.getFanType();
			boolean isAcUnit = (f == FanType.AC_STANDARD || f == FanType.AC_PREMIUM) ? true : false;

			if (f == FanType.DC_PREMIUM)
			{
				holder.breeze.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.breeze.setVisibility(View.GONE);
			}

			//set timer options depending on knowledge of last minutesRemaining

				//safe exit override, shows safe exit if switched on
			if (isAcUnit && fanVo.getMinutesRemaining() == 1) {
				holder.safeExit.setVisibility(View.VISIBLE);
			}
			else
			{
				mListView.setItemChecked(position, false);
				holder.safeExit.setVisibility(View.GONE);
			}



			//no timer button icon, just load according to time remaining greater than 1 min
			if (isAcUnit && fanVo.getMinutesRemaining() > 1)
			{
				holder.timer.setVisibility(View.VISIBLE);
			}
			else {
				holder.timer.setVisibility(View.GONE);
			}

			if (fanVo.isUpdated())
			{
				updateStatusIcons(fanVo, holder);
			}
			else
			{
				hideIcons(holder);
			}

			//set up configured fan status
			if (fanVo.isSetup()) {
				holder.name.setText(fanVo.getName());
			} else {
				holder.name.setText(getText(R.string.setup_fan));
			}

			holder.light.setVisibility(View.GONE);
			if (f == FanType.AC_PREMIUM)
			{
				holder.fanType.setText(getText(R.string.premium_ac_fan));
			}
			else if (f == FanType.DC_PREMIUM)
			{
				holder.fanType.setText(getText(R.string.premium_dc_fan));

			}

			if (fanVo.getMinutesRemaining() > 0)
			{
				holder.timer.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.timer.setVisibility(View.GONE);
			}



			if (fanVo.isUpdated() && fanVo.getFanSpeed() != FanSpeed.OFF)
			{
				holder.fanSpeed.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.fanSpeed.setVisibility(View.GONE);
			}

			if (fanVo.getDownlightIntensity() > 0)
				holder.downlight.setVisibility(View.VISIBLE);
			else
				holder.downlight.setVisibility(View.GONE);

			if (fanVo.getUplightIntensity() > 0)
				holder.uplight.setVisibility(View.VISIBLE);
			else
				holder.uplight.setVisibility(View.GONE);
		}


		//item in list was single clicked on
		@Override
		public boolean onListItemClick(FanVo fanVo) {

			// Returns false while a previous command is still pending.
			return FavoritesListFragment.this.onListItemClick(fanVo);

		}


		//item in list was long clicked on
		@Override
		public boolean onListItemLongClick(FanVo fan, int position) {

			return FavoritesListFragment.this.onListItemLongClick(fan, position);
		}

		@Override
		public boolean onHiddenButtonClick(FanVo fanVo, int viewId) {
			// Only the delete button is handled. It removes the favorite from the DAO by name and
			// then drops its row.
			if (fanVo == null)
				return false;
			if (R.id.delete_fan == viewId) {
				Log.i(LOG_TAG, "deleting fan: " + fanVo.getName());
				mFavDAO.delete(fanVo.getName());
				mAdapter.removeItem(fanVo);
				mAdapter.notifyDataSetChanged();
				return true;
			}
			return false;
		}

		/**
		 * Marked entries remove their existing row and are never added; if that lookup or removal
		 * throws IllegalArgumentException, nothing changes. A non-favorite row merges with any fan
		 * of the same address. A favorite row merges only when the name also matches. Example:
		 * favorites "Low" and "Night" on one fan stay two rows, and an update named "Night"
		 * updates only the second. With no match the fan is appended. The list is not notified
		 * here.
		 */
		@Override
		public synchronized void add(FanVo fan) {
            //
            // remove fans marked for removal
            //
			if (fan.isMarkedForRemoval()) {
				try {
					removeItem(getItem(fan));
				} catch (IllegalArgumentException e) {
				}
				return;
			}
			boolean found = false;

			for (FanVo adapterFan : getAllItems()) {
				if (adapterFan.getBluetoothAddress().equals(fan.getBluetoothAddress())) {
					if (!adapterFan.isFavorite()) {
						adapterFan.consume(fan);
						found = true;
						break;
					} else {
						if (adapterFan.getName().equals(fan.getName())) {
							adapterFan.consume(fan);
							found = true;
							break;
						}
					}
				}
			}
			if (!found) {
				addItem(fan);
			}
		}

        //
        // Stores the last known fan state
        //
		public void setLastKnownFanState(FanVo fanVo) {

			// Stores into the fragment's field, which fanMatchesFav reads.
			mLastKnownFanState = fanVo;
		}



	}
}
