/*
 * Holds one fan's displayed state and settings, keyed by Bluetooth address, and tells observers
 * when core state changes. The state setters (address, name, speed, lights, timer, type) and both
 * consume methods notify observers. Flags such as favorite, colour, notification id and learn
 * status change without notifying. consume merges state from a live Fan reading or from another
 * FanVo, and populateFromDB uses it to load saved values.
 */
package com.lorbevia.fansync.vos;

import android.content.Context;

import com.lorbevia.fansync.daos.FanDAO;
import com.lorbevia.fansync.models.Fan;
import com.lorbevia.fansync.models.FanCommand;
import com.lorbevia.fansync.models.FanSpeed;
import com.lorbevia.fansync.models.FanType;
import com.lorbevia.fansync.widgets.Consumer;

public class FanVo extends Observable<FanVo> implements Consumer<FanVo> {
    private String mName;
    /**
     * -1 marks a fan that has never been updated; isUpdated counts only positive times as updated.
     */
    private long mLastUpdateTime = -1;
    private boolean mIsFavorite;
    /**
     * -1 until a colour is set.
     */
    private int mBackgroundColor = -1;
    private FanType mFanType;
    private String mBluetoothAddress;
    private FanSpeed mFanSpeed;
    private byte mUplightIntensity;
    private int mDownLightIntensity;
    private int mMinutesRemaining;
    private FanCommand.DCLearnStatus mDCLearnStatus;
    /**
     * -1 until a notification is posted for this fan.
     */
    private int mNotificationId = -1;
    private boolean mHasDimmable;
    private boolean mIsReversable;
    private boolean mStatusUpdateInProgress;
    private boolean mIsSetup;
    private boolean mMarkedForRemoval;

    /**
     * Stamps the current time, so a fan built from a reading counts as updated; the name stays
     * null and the flags stay false.
     */
    public FanVo(Fan fan) {
        mFanType = fan.getFanType();
        mBluetoothAddress = fan.getBluetoothAddress();
        mFanSpeed = fan.getFanSpeed();
        mUplightIntensity = (byte) fan.getUplightIntensity();
        mDownLightIntensity = fan.getDownlightIntensity();
        mMinutesRemaining = fan.getMinutesRemaining();
        mLastUpdateTime = System.currentTimeMillis();

    }

    /**
     * Leaves the update time at -1, so isUpdated is false until state arrives.
     */
    public FanVo(String bluetoothAddress) {
        mBluetoothAddress = bluetoothAddress;
    }

    /**
     * Changes without notifying observers; consume(Fan) clears it and consume(FanVo) copies it.
     */
    public void setStatusUpdateInProgress(boolean updateInProgress) {
        mStatusUpdateInProgress = updateInProgress;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        mBackgroundColor = backgroundColor;
    }

    public boolean isStatusUpdateInProgress() {
        return mStatusUpdateInProgress;
    }

    /**
     * Returns false when nothing is stored for this address. Only the fields that consume copies
     * come across, so favorite, colour, setup and similar flags keep their current values.
     */
    public boolean populateFromDB(Context context) {
        FanDAO dao = new FanDAO(context);
        FanVo fav = dao.getFanVo(mBluetoothAddress);

        if (fav != null) {
            consume(fav);
            return true;
        }

        return false;
    }

    public boolean isFavorite() {
        return mIsFavorite;
    }

    public void setIsFavorite(boolean isFavorite) {
        mIsFavorite = isFavorite;
    }

    public boolean isSetup() {
        return mIsSetup;
    }

    public void markForRemoval() {
        mMarkedForRemoval = true;
    }

    public boolean isMarkedForRemoval() {
        return mMarkedForRemoval;
    }

    public void setIsSetup(boolean isSetup) {
        mIsSetup = isSetup;
    }

    public boolean isUpdated() {
        return mLastUpdateTime > 0;
    }

    public void setLastUpdateTime(long lastUpdatedInMils) {
        mLastUpdateTime = lastUpdatedInMils;
    }

    public long getLastUpdateTime() {
        return mLastUpdateTime;
    }

    public String getBluetoothAddress() {
        return mBluetoothAddress;
    }

    public void setBluetoothAddress(String bluetoothAddress) {
        mBluetoothAddress = bluetoothAddress;
        notifyObservers(this);
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
        notifyObservers(this);
    }

    public FanSpeed getFanSpeed() {
        return mFanSpeed;
    }

    public void setFanSpeed(FanSpeed fanSpeed) {
        mFanSpeed = fanSpeed;
        notifyObservers(this);
    }

    public void setDCLearnStatus(FanCommand.DCLearnStatus dcLearnStatus) {
        mDCLearnStatus = dcLearnStatus;
    }

    public FanCommand.DCLearnStatus getDCLearnStatus() {
        return mDCLearnStatus;
    }

    public byte getUplightIntensity() {
        return mUplightIntensity;
    }

    public void setUplightIntensity(byte uplightIntensity) {
        mUplightIntensity = uplightIntensity;
        notifyObservers(this);
    }

    public int getDownlightIntensity() {
        return mDownLightIntensity;
    }


    public void setDownLightIntensity(byte downLightIntensity) {
        mDownLightIntensity = downLightIntensity;
        notifyObservers(this);
    }

    public int getMinutesRemaining() {
        return mMinutesRemaining;
    }

    public void setMinutesRemaining(int timeRemaining) {
        mMinutesRemaining = timeRemaining;
        notifyObservers(this);
    }

    public void setFanType(FanType fanType) {
        mFanType = fanType;
        notifyObservers(this);
    }

    public void setNotificationId(int notificationId) {
        mNotificationId = notificationId;
    }

    public int getNotificationId() {
        return mNotificationId;
    }

    public boolean isReversable() {
        return mIsReversable;
    }

    public void setIsReversable(boolean isReversable) {
        mIsReversable = isReversable;
    }

    public boolean isDimmable() {
        return mHasDimmable;
    }

    public void setIsDimmable(boolean hasDimmable) {
        mHasDimmable = hasDimmable;
    }

    public FanType getFanType() {
        return mFanType;
    }

    @Override
    public String toString() {
        String string = mName;

        // With no name set, the result starts with "null"; the type is appended only when it is
        // known.
        if (mFanType != null) {
            string += " " + mFanType.name();
        }

        return string;
    }

    @Override
    public synchronized FanVo clone() {
        // The copy carries the address, core state, update time and status flag. It does not carry
        // favorite, colour, notification id, learn status, the dimmable and reversable flags, or
        // the setup and removal marks.
        FanVo fanVo = new FanVo(mBluetoothAddress);

        fanVo.setName(mName);
        fanVo.setFanType(mFanType);
        fanVo.setFanSpeed(mFanSpeed);
        fanVo.setUplightIntensity(mUplightIntensity);
        fanVo.setDownLightIntensity((byte) mDownLightIntensity);
        fanVo.setMinutesRemaining(mMinutesRemaining);
        fanVo.setStatusUpdateInProgress(mStatusUpdateInProgress);
        fanVo.setLastUpdateTime(mLastUpdateTime);

        return fanVo;
    }

    @Override
    public synchronized void consume(FanVo other) {
        // Overwrites everything from other, null values included, except the name, which is kept
        // when other has none. The update time is copied rather than restamped.
        mBluetoothAddress = other.getBluetoothAddress();

        if (other.getName() != null) {
            mName = other.getName();
        }

        mFanSpeed = other.getFanSpeed();
        mFanType = other.getFanType();
        mUplightIntensity = other.getUplightIntensity();
        mDownLightIntensity = other.getDownlightIntensity();
        mMinutesRemaining = other.getMinutesRemaining();
        mLastUpdateTime = other.getLastUpdateTime();
        mStatusUpdateInProgress = other.isStatusUpdateInProgress();

        notifyObservers(this);
    }

    /**
     * Unlike the FanVo overload, this stamps the current time and clears the in-progress flag,
     * marking a fresh reading.
     */
    public synchronized void consume(Fan fan) {
        mBluetoothAddress = fan.getBluetoothAddress();
        mFanSpeed = fan.getFanSpeed();
        mFanType = fan.getFanType();
        mUplightIntensity = (byte) fan.getUplightIntensity();
        mDownLightIntensity = fan.getDownlightIntensity();
        mMinutesRemaining = fan.getMinutesRemaining();
        mLastUpdateTime = System.currentTimeMillis();
        mStatusUpdateInProgress = false;

        notifyObservers(this);
    }

    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }

        if (this.getClass() != object.getClass()) {
            return false;
        }

        // Equality uses the Bluetooth address alone, matching hashCode, so two objects for the
        // same fan with different state count as equal in sets and maps.
        if (!mBluetoothAddress.equals(((FanVo) object).getBluetoothAddress())) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return mBluetoothAddress.hashCode();
    }
}
