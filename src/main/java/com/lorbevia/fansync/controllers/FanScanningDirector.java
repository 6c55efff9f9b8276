/*
 * Finds fans over Bluetooth LE, records them with FanDAO and FavDAO, and reports each step to
 * registered Observers through a Publisher. A single object is reached through getInstance. Scans,
 * whole-list status queries and single-fan status queries are posted to one background
 * HandlerThread, so they run one at a time in the order posted. A status query checks mIsScanning
 * before each attempt and retries while a scan is running, and it waits on mIsLocked before it
 * starts. Other methods stop, pause or resume the scanner, open control or setup fragments, blink
 * a fan's light to locate it, and send walk-away or safe-exit commands.
 */
package com.lorbevia.fansync.controllers;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.lorbevia.fansync.R;
import com.lorbevia.fansync.controllers.fan.FanConnection;
import com.lorbevia.fansync.daos.FanDAO;
import com.lorbevia.fansync.daos.FavDAO;
import com.lorbevia.fansync.fragments.ACFanControlFragment;
import com.lorbevia.fansync.fragments.ACFanSetupFragment;
import com.lorbevia.fansync.fragments.CV80FanControlFragment;
import com.lorbevia.fansync.fragments.CV80FanSetupFragment;
import com.lorbevia.fansync.fragments.DCFanControlFragment;
import com.lorbevia.fansync.fragments.DCFanSetupFragment;
import com.lorbevia.fansync.models.Fan;
import com.lorbevia.fansync.models.FanCommand;
import com.lorbevia.fansync.models.FanType;
import com.lorbevia.fansync.models.FanWriteCommand;
import com.lorbevia.fansync.vos.FanVo;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Facilitates finding and controlling fans.
 */
public class FanScanningDirector implements Observable<FanScanningDirector.Observer> {

	private static final String LOG_TAG = FanScanningDirector.class.getSimpleName();

	/**
	 * Passed as maxScanTime to BleScanner.startScan on each run of the scan loop; BleScanner
	 * decides when the scan ends and calls back.
	 */
	private static final long SCAN_TIMEOUT_TIME = 5000;
	/**
	 * Limit on status attempts per address. The counter starts at 1 and the loop runs while it is
	 * at most 12, with a 500 ms sleep after each failed attempt but the last. That gives up to 12
	 * tries and about 11 × 500 = 5500 ms of sleeping before an address is given up.
	 */
	private static final int MAX_RERETRIEVESTATUS_COUNT = 12;
	private FanDAO mFanDao;
	private BleScanner mBleScanner;
	/**
	 * Holds the addresses found in the current scan. add returns false for a repeat, so each
	 * address is handled once per scan. Being copy-on-write, the status loop iterates over a
	 * snapshot while scan results keep arriving.
	 */
	private Set<String> mScanResultSet = new CopyOnWriteArraySet<String>();
	/**
	 * Set by pauseScanningImmediate and cleared by resumeScan. While it is true, mScanCallback
	 * drops every result.
	 */
	private volatile boolean mIsPaused = false;
	/**
	 * Set true when the scan loop starts and false when the scan finishes or stopScanningImmediate
	 * runs. Status attempts are skipped while it is true.
	 */
	private volatile boolean mIsScanning = false;
	/**
	 * True while a status runnable holds the connection loop. The other status runnable polls it
	 * every 200 ms before starting.
	 */
	private boolean mIsLocked = false;
    /**
     * Stored by stopScanning while a scan runs. It is invoked at most once when the scan finishes
     * and then cleared by removeCallbacks.
     */
    private BleScanner.ScanFinishedCallback mScanFinished;
	private Context mContext;/* Needed for connecting to db. */
	private String mBluetoothAddress;
	/**
	 * Reply from the latest GET_FAN_STATUS command. It is reset to null before each attempt, so a
	 * null after the send means no reply arrived.
	 */
	private Fan mTempFan = null;
	private FragmentActivity mActivity;
	private Publisher<Observer> mPublisher = new Publisher<>();
	/**
	 * Set when retrieveFanStatus begins. It is cleared when mRetrieveFanStatusRunnable ends or
	 * fails, or when the request is dropped because a scan is still running.
	 */
	public boolean mIsRetrieveFanStatus = false;
	private boolean mIsEditFan;
	/**
	 * Kept as a field because the anonymous reply callbacks set it to MAX_RERETRIEVESTATUS_COUNT
	 * to end the retry loop. A local variable could not be assigned from inside them.
	 */
	private int retrieveStatusCount;
	/**
	 * Posts to the background looper created in the constructor. It is used for the scan loop and
	 * both status runnables.
	 */
	private Handler mScanHandler;
	private Handler mMainThreadHandler;

	/**
	 * General callback interface for reporting back the status of commands that were
	 * sent to the Fans.
	 */
	public interface Observer {
		/**
		 * Published when each scan starts, and again by mRetrieveStatusRunnable just before its
		 * batch of success results.
		 */
		void onStatusPreFinsished();
		/**
		 * Called when a scan is initialized.
		 */
		void onScanStarted();

		/**
		 * Called when a scan has stopped be it the {@link #SCAN_TIMEOUT_TIME} has passed or
		 * the user stopped the scan.
		 */
		void onScanStopped();

		/**
		 * Called after a status retrieval has started.
		 */
		void onStatusRetrievalStarted(String bluetoothAddress);

		/**
		 * Called after a status retrieve has finished and unsuccessfully.
		 */
		void onStatusRetrievalFailure(String reason);

		/**
		 * Called after a status retrieval completes successfully.
		 */
		void onStatusRetrievalSuccess(FanVo vo);

		/**
		 * Called after a status retrieval completes successfully.
		 */
		void onFanStatusRetrievalSuccess(FanVo vo);

		/**
		 * Published when a scan finishes and after mRetrieveStatusRunnable has published its
		 * results.
		 */
		void onStatusRetrievalFinished();

		/**
		 * Called when a previously discovered fan is detected.
		 *
		 * @param vo The fan details.
		 */
		void onFanDetected(FanVo vo);

		/**
		 * Called when a favorite is detected.
		 *
		 * @param vo The fan details.
		 */
		void onFanFavDetected(FanVo vo);

		/**
		 * Called when a connection error happens while connecting to a fan.
		 *
		 * @param vo The fan details.
		 */
		void onFanConnectionError(FanVo vo);
	}

	/**
	 * Receives each address reported by BleScanner during a scan. Results that arrive when no scan
	 * is running, or while the scan is paused, are ignored.
	 */
	private ScanResultCallback mScanCallback = new ScanResultCallback() {
		@Override
		public void onScanResult(String deviceAddress) {
            Log.i(LOG_TAG, "FanScanningDirector:onScanResult mIsScanning = " + mIsScanning + ", mIsPaused = " + mIsPaused);
			if (mIsScanning && !mIsPaused) {
				if (mScanResultSet.add(deviceAddress)) {
					Log.i(LOG_TAG, "FanScanningDirector:onScanResult Found fan in range: " + deviceAddress);
					// Every favorite stored for this address is published as onFanFavDetected. A
					// failure is only logged, so the fan itself is still processed below.
					FavDAO favDao = new FavDAO(mContext);
					try {
						List<FanVo> favFans = favDao.getFor(deviceAddress);
						for (final FanVo vo : favFans) {
							mPublisher.publish(new Publisher.Distributor<Observer>() {
								@Override
								public void deliverTo(Observer observer) {
									Log.i(LOG_TAG, "onScanFinished: found favorite for fan: " + vo.getName());

									observer.onFanFavDetected(vo);
								}
							});
						}
					} catch (Exception ex) {
						Log.i(LOG_TAG, ex.getMessage());
					}

					// Built from the address alone, with type UNKNOWN. The stored type replaces it
					// below if the database has one.
					final Fan fan = new Fan(deviceAddress,FanType.UNKNOWN);
					final FanVo fanVo = new FanVo(fan);

					try {
						// An unknown address is inserted with the setup_fan text as its name and
						// false as the last flag. A known one gets its timestamp refreshed in both
						// tables and takes its stored name, and it is marked as set up.
						if (!mFanDao.fanExists(fan.getBluetoothAddress())) {
							mFanDao.insert(mContext.getText(R.string.setup_fan).toString(), fan.getBluetoothAddress(), fan.getFanType(), false);
							fanVo.setName(mContext.getText(R.string.setup_fan).toString());
							fanVo.setDCLearnStatus(fan.getDCLearnStatus());
						} else {
							favDao.updateTimestamp(fan.getBluetoothAddress(), System.currentTimeMillis());
							mFanDao.updateTimestamp(fan.getBluetoothAddress(), System.currentTimeMillis());
							fanVo.setName(mFanDao.getName(fan.getBluetoothAddress()));
							// Overwrites the type only when a stored type exists, so otherwise the
							// vo keeps UNKNOWN.
							if (mFanDao.getFanType(fan.getBluetoothAddress())!=null) {fanVo.setFanType(mFanDao.getFanType(fan.getBluetoothAddress()));}
							fanVo.setIsSetup(true);
							fanVo.setDCLearnStatus(fan.getDCLearnStatus());
						}
					} catch (Exception e) {
					}
						// Published even if the database step above threw, in which case the vo
						// carries only the fields filled in before the failure.
						mPublisher.publish(new Publisher.Distributor<Observer>() {
							@Override
							public void deliverTo(Observer observer) {
								Log.i(LOG_TAG, "mRetrieveStatusRunnable: broadcasting status retreival success for fan: " + fanVo.getName() + " type: " + fanVo.getFanType());

								observer.onStatusRetrievalSuccess(fanVo);
							}
						});
				}
			}
		}
	};

	/**
	 * Created and reused only inside the synchronized getInstance.
	 */
	private static FanScanningDirector SINGLETON;

	/**
	 * Runs on the scan handler thread and starts one timed scan. The scanner's finished callback
	 * closes the scan.
	 */
	private Runnable mScanLoopRunnable = new Runnable() {
		@Override
		public void run() {
			Log.i(LOG_TAG, "mScanLoopRunnable: starting scan");
			mIsScanning = true;
			// Cleared before the scan so that every fan in range is reported again by this scan.
			mScanResultSet.clear();
			mPublisher.publish(new Publisher.Distributor<Observer>() {
				@Override
				public void deliverTo(Observer observer) {
					observer.onStatusPreFinsished();
				}
			});

			// On finish, mIsScanning is cleared first so that waiting status attempts may proceed.
			// A stored stopScanning callback then runs once, and onStatusRetrievalFinished and
			// onScanStopped are published in that order.
			startScanning(SCAN_TIMEOUT_TIME, new BleScanner.ScanFinishedCallback() {
				@Override
				public void onScanFinished() {
					Log.i(LOG_TAG, "onScanFinished: scan finished");
					mIsScanning = false;
					if (mScanFinished != null) {
						mScanFinished.onScanFinished();
						// Clearing the stored callback right after it runs keeps a later scan from
						// invoking it again.
						removeCallbacks();
					}
					mPublisher.publish(new Publisher.Distributor<Observer>() {
						@Override
						public void deliverTo(Observer observer) {
							observer.onStatusRetrievalFinished();
						}
					});


					mPublisher.publish(new Publisher.Distributor<Observer>() {
						@Override
						public void deliverTo(Observer observer) {
							observer.onScanStopped();
						}
					});
				}
			});
		}
	};
	/**
	 * Asks every address from the latest scan for GET_FAN_STATUS, plus GET_DC_STATUS for DC types.
	 * It then stores each reply in the database and publishes onStatusPreFinsished, one
	 * onStatusRetrievalSuccess per fan, and onStatusRetrievalFinished. An empty result set
	 * publishes only the first and last of these.
	 */
	private Runnable mRetrieveStatusRunnable = new Runnable() {
		@Override
		public void run() {
			// Polls every 200 ms until the lock lifts. An interruption is printed and polling goes
			// on.
			while (mIsLocked) {
				try {
					Log.d(LOG_TAG, "mRetrieveStatusRunnable Waiting for lock to lift");
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} // busy waiting
			Log.i(LOG_TAG, "mRetrieveStatusRunnable: status runnable starting");
			FanCommand command = new FanWriteCommand(FanCommand.CommandType.GET_FAN_STATUS);
			FavDAO favDao = new FavDAO(mContext);
			final List<Fan> statusList = new ArrayList<>();
			try {
				mIsLocked = true;
				Log.i(LOG_TAG, ">>>>>>>>>>>>>>>>>>mRetrieveStatusRunnable: SCAN RESULT SIZE = " + mScanResultSet.size() + ">>>>>>>>>>>>>>>>>>");
				// Each address gets up to MAX_RERETRIEVESTATUS_COUNT attempts. A reply ends its
				// loop early, and an address that never replies is left out of the results.
				for (final String address : mScanResultSet) {
					retrieveStatusCount = 1;
					while (retrieveStatusCount <= MAX_RERETRIEVESTATUS_COUNT) {
						Log.i(LOG_TAG, "retrieveStatusCount:" + retrieveStatusCount);
						// While a scan runs, no command is sent, but the attempt still counts. If
						// the scan outlasts all 12 attempts, the address gets no status.
						if (!mIsScanning) {
							FanConnection connection = FanConnection.getInstance(mContext, new Fan(address));
							Log.i(LOG_TAG, "mRetrieveStatusRunnable: [" + Thread.currentThread().getName() + "] retrieving status for: " + address);
							mPublisher.publish(new Publisher.Distributor<Observer>() {
								@Override
								public void deliverTo(Observer observer) {
									observer.onStatusRetrievalStarted(address);
								}
							});
							mTempFan = null;
							// The reply callback only stores the fan. The check for a reply
							// happens after the send returns and a 50 ms pause.
							connection.sendBlockingCommand(command, new IFanController.StatusCallback() {
								@Override
								public void onStatusChanged(Fan fan) {
									mTempFan = fan;
								}

								@Override
								public void onConnectionError() {
									Log.i(LOG_TAG, "mRetrieveStatusRunnable:onConnectionError: Error while trying to retrieve status for device: " + address);
									final FanVo vo = new FanVo(address);
									vo.populateFromDB(mContext);
									long timestamp = vo.getLastUpdateTime();
                                    // A connection error is reported only when the fan has a
                                    // stored last update time that is more than 20000 ms old. For
                                    // example, a fan last seen 25 s ago is reported, while one
                                    // seen 10 s ago, or one with no time (-1), is not.
                                    if (timestamp > -1 && System.currentTimeMillis() - timestamp > 20000) {
                                        mPublisher.publish(new Publisher.Distributor<Observer>() {
                                            @Override
                                            public void deliverTo(Observer observer) {
                                                observer.onFanConnectionError(vo);
                                            }
                                        });
                                    }
								}
							}, FanConnection.BOTH, 0);
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							mIsLocked = false;
							e.printStackTrace();
						}
							if (mTempFan != null) {
                                // A DC fan is added only after a GET_DC_STATUS reply supplies its
                                // learn status; otherwise the next attempt repeats both commands.
                                // Any other type is added as soon as its status arrives.
                                if (mTempFan.getFanType() == FanType.DC_STANDARD || mTempFan.getFanType() == FanType.DC_PREMIUM) {
                                    Log.i(LOG_TAG, "mRetrieveStatusRunnable: retreiving dc fan status");
                                    connection.sendBlockingCommand(new FanWriteCommand(FanCommand.CommandType.GET_DC_STATUS), new IFanController.StatusCallback() {
                                        @Override
                                        public void onStatusChanged(Fan fan) {
                                            Log.i(LOG_TAG, "mRetrieveStatusRunnable:onStatusChanged: found dc fan status");
                                            mTempFan.setDCLearnStatus(fan.getDCLearnStatus());
                                            statusList.add(mTempFan);
                                            // Setting the counter to the maximum makes the
                                            // increment below give 13. That ends the loop and
                                            // skips the 500 ms sleep.
                                            retrieveStatusCount = MAX_RERETRIEVESTATUS_COUNT;
                                        }

                                        @Override
                                        public void onConnectionError() {
                                            Log.i(LOG_TAG, "mRetrieveStatusRunnable:onConnectionError: connection error getting dc fan status");
                                        }
                                    }, FanConnection.BOTH, 0);

                                } else {
                                    Log.i(LOG_TAG, "mRetrieveStatusRunnable: retrieved status for: " + address + " fan type: " + mTempFan.getFanType().name());
                                    statusList.add(mTempFan);
                                    retrieveStatusCount = MAX_RERETRIEVESTATUS_COUNT;
                                }
							}
						} else {
							Log.i(LOG_TAG, "mRetrieveStatusRunnable: is still scanning");
						}
						retrieveStatusCount++;
						if(retrieveStatusCount<=MAX_RERETRIEVESTATUS_COUNT){
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			} catch (ConcurrentModificationException e) {
				// The fans collected before this exception are still stored and published below.
				mIsLocked = false;
				Log.e(LOG_TAG, "mRetrieveStatusRunnable: error");
			}

            final List<FanVo> vos = new ArrayList<>();

			// Stores each reply in the same way as the scan callback: it inserts new fans and
			// refreshes known ones. A failure on one fan drops only that fan and releases the
			// lock.
			for (Fan fan : statusList) {
				try {
					if (!mFanDao.fanExists(fan.getBluetoothAddress())) {
						mFanDao.insert(mContext.getText(R.string.setup_fan).toString(), fan.getBluetoothAddress(), fan.getFanType(), false);
						final FanVo vo = new FanVo(fan);
                        vo.setName(mContext.getText(R.string.setup_fan).toString());
						vo.setDCLearnStatus(fan.getDCLearnStatus());
						vos.add(vo);
					} else {
						final FanVo vo = new FanVo(fan);
						favDao.updateTimestamp(fan.getBluetoothAddress(), System.currentTimeMillis());
						mFanDao.updateTimestamp(fan.getBluetoothAddress(), System.currentTimeMillis());
						vo.setName(mFanDao.getName(fan.getBluetoothAddress()));
						vo.setIsSetup(true);
						vo.setDCLearnStatus(fan.getDCLearnStatus());
						vos.add(vo);
					}
				} catch (Exception e) {
					mIsLocked = false;
				}
			}
			mPublisher.publish(new Publisher.Distributor<Observer>() {
				@Override
				public void deliverTo(Observer observer) {
					observer.onStatusPreFinsished();
				}
			});

            for(final FanVo fanVo:vos){
                mPublisher.publish(new Publisher.Distributor<Observer>() {
                    @Override
                    public void deliverTo(Observer observer) {
                        Log.i(LOG_TAG, "mRetrieveStatusRunnable: broadcasting status retreival success for fan: " + fanVo.getName() + " type: " + fanVo.getFanType());

                        observer.onStatusRetrievalSuccess(fanVo);
                    }
                });
            }

			mPublisher.publish(new Publisher.Distributor<Observer>() {
				@Override
				public void deliverTo(Observer observer) {
					observer.onStatusRetrievalFinished();
				}
			});

			// Released only after all results are published, so a waiting runnable starts after
			// them.
			mIsLocked = false;
		}
	};
	/**
	 * Runs the same retry loop for the single address in mBluetoothAddress. It publishes no
	 * onStatusRetrievalStarted. If mIsEditFan is true, the result opens the setup screen through
	 * editFan; otherwise it is published as onFanStatusRetrievalSuccess.
	 */
	private Runnable mRetrieveFanStatusRunnable = new Runnable() {
		@Override
		public void run() {
			while (mIsLocked) {
				try {
					Log.d(LOG_TAG, "mRetrieveFanStatusRunnable Waiting for lock to lift");
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} // busy waiting
			Log.i(LOG_TAG, "mRetrieveFanStatusRunnable: status runnable starting");
			FanCommand command = new FanWriteCommand(FanCommand.CommandType.GET_FAN_STATUS);
			FavDAO favDao = new FavDAO(mContext);
			final List<Fan> statusList = new ArrayList<>();
			try {
				mIsLocked = true;
				// Set once, since only one address is queried.
				retrieveStatusCount = 1;
						while (retrieveStatusCount <= MAX_RERETRIEVESTATUS_COUNT) {
							Log.i(LOG_TAG, "retrieveStatusCount:" + retrieveStatusCount);
							if (!mIsScanning) {
								// mBluetoothAddress is read again on each attempt, so it must be
								// set before the runnable is posted.
								FanConnection connection = FanConnection.getInstance(mContext, new Fan(mBluetoothAddress));
								Log.i(LOG_TAG, "mRetrieveFanStatusRunnable: [" + Thread.currentThread().getName() + "] retrieving status for: " + mBluetoothAddress);
								mTempFan = null;
								connection.sendBlockingCommand(command, new IFanController.StatusCallback() {
									@Override
									public void onStatusChanged(Fan fan) {
										mTempFan = fan;
									}

									@Override
									public void onConnectionError() {
										Log.i(LOG_TAG, "mRetrieveFanStatusRunnable:onConnectionError: Error while trying to retrieve status for device: " + mBluetoothAddress);
										final FanVo vo = new FanVo(mBluetoothAddress);
										vo.populateFromDB(mContext);
										long timestamp = vo.getLastUpdateTime();
                                        if (timestamp > -1 && System.currentTimeMillis() - timestamp > 20000) {
                                            mPublisher.publish(new Publisher.Distributor<Observer>() {
                                                @Override
                                                public void deliverTo(Observer observer) {
                                                    observer.onFanConnectionError(vo);
                                                }
                                            });
                                        }
									}
								}, FanConnection.BOTH, 0);
								try {
									Thread.sleep(50);
								} catch (InterruptedException e) {
									mIsLocked = false;
									// An interrupted pause clears both flags, but the loop itself
									// continues.
									mIsRetrieveFanStatus = false;
									e.printStackTrace();
								}
								if (mTempFan != null) {
									if (mTempFan.getFanType() == FanType.DC_STANDARD || mTempFan.getFanType() == FanType.DC_PREMIUM) {
										Log.i(LOG_TAG, "mRetrieveFanStatusRunnable: retreiving dc fan status");
										connection.sendBlockingCommand(new FanWriteCommand(FanCommand.CommandType.GET_DC_STATUS), new IFanController.StatusCallback() {
											@Override
											public void onStatusChanged(Fan fan) {
												Log.i(LOG_TAG, "mRetrieveFanStatusRunnable:onStatusChanged: found dc fan status");
												mTempFan.setDCLearnStatus(fan.getDCLearnStatus());
												statusList.add(mTempFan);
												retrieveStatusCount = MAX_RERETRIEVESTATUS_COUNT;
											}

											@Override
											public void onConnectionError() {
												Log.i(LOG_TAG, "mRetrieveFanStatusRunnable:onConnectionError: connection error getting dc fan status");
											}
										}, FanConnection.BOTH, 0);

									} else {
										Log.i(LOG_TAG, "mRetrieveFanStatusRunnable: retrieved status for: " + mBluetoothAddress + " fan type: " + mTempFan.getFanType().name());
										statusList.add(mTempFan);
										retrieveStatusCount = MAX_RERETRIEVESTATUS_COUNT;
									}
								}
							} else {
								Log.i(LOG_TAG, "mRetrieveFanStatusRunnable: is still scanning");
							}
							retrieveStatusCount++;
							if (retrieveStatusCount <= MAX_RERETRIEVESTATUS_COUNT) {
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					} catch (ConcurrentModificationException e) {
						mIsLocked = false;
						mIsRetrieveFanStatus = false;
						Log.e(LOG_TAG, "mRetrieveFanStatusRunnable: error");
					}
			

		final List<FanVo> vos = new ArrayList<>();

		for (Fan fan : statusList) {
			try {
				if (!mFanDao.fanExists(fan.getBluetoothAddress())) {
					mFanDao.insert(mContext.getText(R.string.setup_fan).toString(), fan.getBluetoothAddress(), mTempFan.getFanType(), false);
					final FanVo vo = new FanVo(fan);
					vo.setName(mContext.getText(R.string.setup_fan).toString());
					vo.setDCLearnStatus(fan.getDCLearnStatus());
					vos.add(vo);
				} else {
					final FanVo vo = new FanVo(fan);
					favDao.updateTimestamp(fan.getBluetoothAddress(), System.currentTimeMillis());
					mFanDao.updateTimestamp(fan.getBluetoothAddress(), System.currentTimeMillis());
					vo.setName(mFanDao.getName(fan.getBluetoothAddress()));
					vo.setIsSetup(true);
					vo.setDCLearnStatus(fan.getDCLearnStatus());
					vos.add(vo);
				}
			} catch (Exception e) {
				mIsLocked = false;
				mIsRetrieveFanStatus = false;
			}
		}

		for (final FanVo fanVo : vos) {
			// Passing true as isRetrieveFanStatus stops editFan from starting another retrieval
			// for an UNKNOWN fan, so this path opens a setup fragment at once.
			if(mIsEditFan){
				editFan(fanVo.getFanType(), fanVo.getBluetoothAddress(), mActivity,true);
			}else {
				mPublisher.publish(new Publisher.Distributor<Observer>() {
					@Override
					public void deliverTo(Observer observer) {
						Log.i(LOG_TAG, "mRetrieveFanStatusRunnable: broadcasting status retreival success for fan: " + fanVo.getName() + " type: " + fanVo.getFanType());

						observer.onFanStatusRetrievalSuccess(fanVo);
					}

				});
			}
		}

		// If no status arrived, vos is empty, so nothing is published or opened and only the flags
		// are cleared.
		mIsLocked = false;
		mIsRetrieveFanStatus = false;
	}
};

	/**
	 * The first call builds the object, which always clears the results. Later calls replace the
	 * context and FanDAO, and they clear the results only when clearResultSet is true.
	 */
	public static synchronized FanScanningDirector getInstance(Context applicationContext, boolean clearResultSet) {
		if (SINGLETON == null) {
			SINGLETON = new FanScanningDirector(applicationContext);
		} else {
			SINGLETON.initialize(applicationContext, clearResultSet);
		}

		return SINGLETON;
	}

	private FanScanningDirector(Context applicationContext) {
		Log.i(LOG_TAG, "FanScanningDirector");
		// One background thread runs the scan loop and both status runnables, one after another.
		// It is not quit in this class.
		HandlerThread handlerThread = new HandlerThread("FanScanningDirector: Ble Scanning Thread");
		handlerThread.start();
		mScanHandler = new Handler(handlerThread.getLooper());
		mMainThreadHandler = new Handler(Looper.getMainLooper());

		initialize(applicationContext, true);
	}

	private void initialize(Context applicationContext, boolean clearResultSet) {
		Log.i(LOG_TAG, "FanScanningDirector:initialize newFanDAO, clearResultSet");
		mContext = applicationContext;
		mFanDao = new FanDAO(mContext);

		if (clearResultSet) {
			mScanResultSet.clear();
		}
	}

	@Override
	public void addObserver(Observer observer) {
		Log.i(LOG_TAG, "addObserver");

		mPublisher.subscribe(observer);
	}

	@Override
	public void removeObserver(Observer observer) {
		Log.i(LOG_TAG, "removeObserver");

		mPublisher.cancelSubscription(observer);
	}

	/**
	 * Drops the scanner reference, so the next scan creates a new BleScanner with the current
	 * context.
	 */
	public void initBle() {
		mBleScanner = null;
	}

	public void startScanning() {
		Log.i(LOG_TAG, "startScanning, mIsScanning = " + mIsScanning);
		// Ignored while a scan runs. Otherwise the scan loop is queued behind any work already on
		// the scan thread.
		if (!mIsScanning){
			mScanHandler.post(mScanLoopRunnable);
		}
	}
	public void retrieveStatus() {
		Log.i(LOG_TAG, "retrieveStatusing, mIsScanning = " + mIsScanning);
		// Ignored while a scan runs. If the runnable is queued behind a scan, its attempts wait
		// through the retry loop until the scan ends.
		if (!mIsScanning) {
			mScanHandler.post(mRetrieveStatusRunnable);
		}
	}

	public void retrieveFanStatus(final String bluetoothAddress, final FragmentActivity activity, final Boolean isEditFan) {
		// Does nothing if any argument is null. The scan is stopped first, and only in the stop
		// callback are the arguments stored and the runnable posted.
		if(bluetoothAddress!= null && activity!= null && isEditFan!= null) {
			mIsRetrieveFanStatus = true;
			stopScanningImmediate(new BleScanner.ScanFinishedCallback() {
				@Override
				public void onScanFinished() {
					Log.i(LOG_TAG, "retrieveFanStatusing, mIsScanning = " + mIsScanning);
					// If mIsScanning is still true when the stop callback runs, the request is
					// dropped and mIsRetrieveFanStatus is cleared.
					if (!mIsScanning) {
						// Stored in fields that the runnable reads later, so a second request made
						// before it runs replaces these values.
						mBluetoothAddress = bluetoothAddress;
						mActivity = activity;
						mIsEditFan = isEditFan;
						mScanHandler.post(mRetrieveFanStatusRunnable);
					}else{
						mIsRetrieveFanStatus = false;
					}
				}
			});
		}
	}

	private void startScanning(long maxScanTime, BleScanner.ScanFinishedCallback callback) {
		Log.i(LOG_TAG, "startScanning: maxScanTime = " + maxScanTime);

		// The scanner is created lazily with the context held at that moment. onScanStarted is
		// published after startScan returns.
		if (mBleScanner == null) {
			Log.i(LOG_TAG, "startScanning: creating new BleScanner");
			mBleScanner = new BleScanner(mContext);
		}

		mBleScanner.startScan(mScanCallback, maxScanTime, callback);
		mPublisher.publish(new Publisher.Distributor<Observer>() {
					@Override
					public void deliverTo(Observer observer) {
							observer.onScanStarted();
						}
					});
	}


    /**
     * If no scan is running, the callback runs at once. Otherwise it is stored, replaced by any
     * later call, and runs when the scan finishes.
     */
    public void stopScanning(BleScanner.ScanFinishedCallback scanFinishedCallback) {
        if(!mIsScanning) {
            scanFinishedCallback.onScanFinished();
        }else {
            mScanFinished = scanFinishedCallback;
        }
    }

    /**
     * Clears only the callback stored by stopScanning; handler callbacks are removed separately.
     */
    private void removeCallbacks() {
		mScanFinished = null;
    }

    public synchronized void stopScanningImmediate(BleScanner.ScanFinishedCallback callback) {
        Log.i(LOG_TAG, "stopScanningImmediate");
        // A callback stored by stopScanning is discarded here and never runs.
        removeCallbacks();
		if (mScanHandler != null) {
			// Removes queued runs of the scan loop and mRetrieveStatusRunnable that have not
			// started yet. A runnable already running, or a queued mRetrieveFanStatusRunnable, is
			// not affected.
			mScanHandler.removeCallbacks(mScanLoopRunnable);
			mScanHandler.removeCallbacks(mRetrieveStatusRunnable);
		}
        if (mBleScanner != null) {
            // With no scanner, the callback runs directly. mIsScanning is cleared only after this,
            // so a callback that runs synchronously can still see true.
            mBleScanner.stopBleScan(callback);
        }else{
			callback.onScanFinished();
		}
        mIsScanning = false;
    }

    public synchronized void pauseScanningImmediate(BleScanner.ScanPausedCallback callback) {
        Log.i(LOG_TAG, "pauseScanningImmediate");
        // During a scan this sets mIsPaused, so mScanCallback drops results. Otherwise the
        // callback runs at once and mIsPaused is left as it is.
        if(mIsScanning) {
            mIsPaused = true;
            mBleScanner.pauseBleScan(callback);
        }else{
            callback.onScanPaused();
        }
    }

    public synchronized void resumeScan(BleScanner.ScanResumedCallback callback) {
        Log.i(LOG_TAG, "resumeScan");

        // Clears mIsPaused only while a scan runs. Otherwise the callback runs at once and the
        // flag is left as it is.
        if(mIsScanning) {
            mIsPaused = false;
            mBleScanner.resumeBleScan(callback);
        }else{
            callback.onScanResumed();
        }
    }

    public void controlFan(final FanType fanType, final String bluetoothAddress, final FragmentActivity activity) {
		// Does nothing if any argument is null. The fragment swap is posted to the main thread.
		// CV80 gets its own screen, both DC types share one, and every other type, including
		// UNKNOWN, gets the AC control screen.
		if(fanType!= null && activity!= null && bluetoothAddress!= null) {
			mMainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
				if(fanType == FanType.CV80){
					activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, CV80FanControlFragment.newInstance(bluetoothAddress)).commit();
				}
				else if(fanType==FanType.DC_PREMIUM || fanType==FanType.DC_STANDARD){
					activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, DCFanControlFragment.newInstance(bluetoothAddress)).commit();
				} else {
					activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, ACFanControlFragment.newInstance(bluetoothAddress)).commit();
				}
			}
			});
		}
	}

	public void editFan(final FanType fanType, final String bluetoothAddress, final FragmentActivity activity, final Boolean isRetrieveFanStatus) {
		// Stops scanning first and chooses the setup fragment in the stop callback. For an UNKNOWN
		// type with isRetrieveFanStatus false, it first fetches the fan's status with isEditFan
		// true. That fetch calls back here with true and opens the setup screen for the type it
		// found.
		if(fanType!= null && activity!= null && bluetoothAddress!= null && isRetrieveFanStatus!= null) {
			stopScanningImmediate(new BleScanner.ScanFinishedCallback() {
				@Override
				public void onScanFinished() {
					if (fanType == FanType.DC_PREMIUM || fanType == FanType.DC_STANDARD) {
						activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, DCFanSetupFragment.newInstance(fanType, bluetoothAddress, "FanList")).commit();
					} else if (fanType == FanType.CV80) {
						activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, CV80FanSetupFragment.newInstance(fanType, bluetoothAddress, "FanList")).commit();
					} else {
						if(fanType==FanType.UNKNOWN && !isRetrieveFanStatus){
							retrieveFanStatus(bluetoothAddress,activity, true);
						}else {
							activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, ACFanSetupFragment.newInstance(fanType, bluetoothAddress, "FanList")).commit();
						}
					}
				}
			});
		}
	}

	public void locateFan(final String bluetoothAddress, final FanType fanType) {
		// A null or empty address does nothing. DC types get one non-blocking
		// PIN_CODE_VERIFICATION command marked by locateFan. Every other type gets the blocking
		// downlight sequence below, and all replies are ignored.
		if(bluetoothAddress!= null && !bluetoothAddress.isEmpty()) {
			FanConnection connection = FanConnection.getInstance(mContext, new Fan(bluetoothAddress));
			if (fanType == FanType.DC_PREMIUM || fanType == FanType.DC_STANDARD) {

				final FanCommand command = new FanWriteCommand(FanCommand.CommandType.PIN_CODE_VERIFICATION);
				command.locateFan();

				connection.sendCommand(command, new IFanController.StatusCallback() {
					@Override
					public void onStatusChanged(Fan fan) {
					}

					@Override
					public void onConnectionError() {
					}
				});
			} else {
				final IFanController.StatusCallback statusCallback = new IFanController.StatusCallback() {
					@Override
					public void onStatusChanged(Fan fan) {
					}

					@Override
					public void onConnectionError() {
					}
				};

				// Blinks the downlight so the user can spot the fan
				final FanCommand command = new FanWriteCommand(FanCommand.CommandType.CONTROL_FAN_STATUS);
				Log.d("LLLLLLLLLLLLLLLLLLLLLL", "turnLightOff with CONNTECTONLY");
				command.setDownlight(0);
				// The same command object is reused with the downlight alternating between 0 and
				// 100 six times. The first send uses CONNECTONLY, the middle four use NEITHER and
				// the last uses DISCONNECTONLY, with 500 passed on every send except the last.
				connection.sendBlockingCommand(command, statusCallback, FanConnection.CONNECTONLY, 500);
				Log.d("LLLLLLLLLLLLLLLLLLLLLL", "turnLightOn with NEITHER");
				command.setDownlight(100);
				connection.sendBlockingCommand(command, statusCallback, FanConnection.NEITHER, 500);
				Log.d("LLLLLLLLLLLLLLLLLLLLLL", "turnLightOff with NEITHER");
				command.setDownlight(0);
				connection.sendBlockingCommand(command, statusCallback, FanConnection.NEITHER, 500);
				Log.d("LLLLLLLLLLLLLLLLLLLLLL", "turnLightOn with NEITHER");
				command.setDownlight(100);
				connection.sendBlockingCommand(command, statusCallback, FanConnection.NEITHER, 500);
				Log.d("LLLLLLLLLLLLLLLLLLLLLL", "turnLightOff with NEITHER");
				command.setDownlight(0);
				connection.sendBlockingCommand(command, statusCallback, FanConnection.NEITHER, 500);
				Log.d("LLLLLLLLLLLLLLLLLLLLLL", "turnLightOn with DISCONNECTIONLY");
				command.setDownlight(100);
				connection.sendBlockingCommand(command, statusCallback, FanConnection.DISCONNECTONLY, 0);
			}
		}
	}

	public void sendWalkAwayCommand(final FanType fanType, final String bluetoothAddress, final FragmentActivity activity) {
		// Does nothing if any argument is null. AC_PREMIUM and AC_STANDARD use setWalkAway; every
		// other type, including DC, CV80 and UNKNOWN, uses setSafeExit.
		if(fanType!= null && activity!= null && bluetoothAddress!= null) {
			FanConnection connection = FanConnection.getInstance(activity, new Fan(bluetoothAddress, fanType));
			boolean isAcFan = (fanType == FanType.AC_PREMIUM || fanType == FanType.AC_STANDARD);
			if (isAcFan) {
				Log.i(LOG_TAG, "sending walk away command");
				connection.setWalkAway(new IFanController.StatusCallback() {
					@Override
					public void onStatusChanged(final Fan fan) {
						Log.i(LOG_TAG, "walk away command success");
						mPublisher.publish(new Publisher.Distributor<Observer>() {
							@Override
							public void deliverTo(Observer observer) {
								observer.onStatusRetrievalSuccess(new FanVo(fan));
							}
						});
					}

					@Override
					public void onConnectionError() {
						Log.i(LOG_TAG, "walk away command connection error");
						mPublisher.publish(new Publisher.Distributor<Observer>() {
							@Override
							public void deliverTo(Observer observer) {
								// The vo is null here, so an observer's onFanConnectionError must
								// accept null.
								observer.onFanConnectionError(null);
							}
						});
					}
				});
			} else {
				connection.setSafeExit(new IFanController.StatusCallback() {
					@Override
					public void onStatusChanged(final Fan fan) {
						mPublisher.publish(new Publisher.Distributor<Observer>() {
							@Override
							public void deliverTo(Observer observer) {
								observer.onStatusRetrievalSuccess(new FanVo(fan));
							}
						});
					}

					@Override
					public void onConnectionError() {
						mPublisher.publish(new Publisher.Distributor<Observer>() {
							@Override
							public void deliverTo(Observer observer) {
								observer.onFanConnectionError(null);
							}
						});
					}
				});
			}
		}
	}

	/**
	 * Gives empty defaults for every callback except onStatusPreFinsished, which each subclass
	 * must still implement.
	 */
	public static abstract class ObserverAdapter implements Observer {
		@Override
		public void onScanStarted() {

		}

		@Override
		public void onScanStopped() {

		}

		@Override
		public void onStatusRetrievalStarted(String bluetoothAddress) {

		}

		@Override
		public void onStatusRetrievalFailure(String reason) {

		}

		@Override
		public void onStatusRetrievalSuccess(FanVo vo) {

		}

		@Override
		public void onFanStatusRetrievalSuccess(FanVo vo) {

		}

		@Override
		public void onStatusRetrievalFinished() {

		}


		@Override
		public void onFanDetected(FanVo vo) {

		}

		@Override
		public void onFanFavDetected(FanVo vo) {

		}

		@Override
		public void onFanConnectionError(FanVo vo) {

		}
	}

}
