/*
 * Holds the description of one cloud backup, either built for the current device before upload, or
 * read back from a Drive file's app properties. The four device fields go to and from Drive
 * through a string map. The whole item is passed between Android components as a Parcelable, with
 * null strings written as "" and a null date written as the current time.
 */
package com.valvodex.generic;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;

import com.google.api.services.drive.model.File;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class GenCloudBackupItem implements Parcelable {
    public Date backupDate = null;
    public String backupDevice = "";
    public String backupDeviceID = "";
    public String backupDeviceModel = "";
    public String backupDeviceName = "";
    public String backupSize = "";
    public String cloudRecordId = "";

    /**
     * Describes this device for a new backup. The date, size and record id stay at their defaults.
     */
    public GenCloudBackupItem() {
        backupDevice = Build.MANUFACTURER + " " + Build.DEVICE;
        backupDeviceID = GenAppSecurity.getDeviceId();
        String deviceName = Settings.System.getString(GenericApplication.getAppContext().getContentResolver(), "bluetooth_name" );

        // Tries several settings keys in turn for a user-visible name, falling back to the
        // manufacturer.
        if (deviceName == null)
            deviceName = Settings.Secure.getString(GenericApplication.getAppContext().getContentResolver(), "bluetooth_name" );

        if (deviceName == null)
            deviceName = Settings.Global.getString( GenericApplication.getAppContext().getContentResolver(), "device_name");

        if (deviceName == null)
            deviceName = Settings.System.getString( GenericApplication.getAppContext().getContentResolver(), "device_name");

        // the owner info is queried but not used as the device name
        if (deviceName == null)
            Settings.Secure.getString( GenericApplication.getAppContext().getContentResolver(), "lock_screen_owner_info");

        if (deviceName == null)
            deviceName = Build.MANUFACTURER;

        backupDeviceName = deviceName == null ? "" : deviceName;

        backupDeviceModel = Build.MODEL;
    }

    /**
     * Builds an item from a Drive file. A null file leaves every field at its default; a missing
     * creation time becomes the current time. Device fields can end up null when a property is
     * absent.
     */
    public GenCloudBackupItem(File cloudFile) {
        if (cloudFile == null)
            return;
        Map<String,String> fileMap = cloudFile.getAppProperties();
        backupDate = cloudFile.getCreatedTime() != null ? new Date(cloudFile.getCreatedTime().getValue()) : new Date();
        backupSize = GenAppUtils.getReadableFileSize(cloudFile.getSize());
        cloudRecordId = cloudFile.getId();
        if (fileMap != null) {
            backupDevice = fileMap.get("backupDevice");
            backupDeviceID = fileMap.get("backupDeviceID");
            backupDeviceModel = fileMap.get("backupDeviceModel");
            backupDeviceName = fileMap.get("backupDeviceName");
        }
    }

    /**
     * Null fields become "", so the map always holds all four keys.
     */
    public Map<String, String> fileProperties() {
        Map<String, String> fileMap = new HashMap<>();
        fileMap.put("backupDevice", backupDevice == null ? "" : backupDevice);
        fileMap.put("backupDeviceID",   backupDeviceID == null ? "" : backupDeviceID);
        fileMap.put("backupDeviceModel", backupDeviceModel == null ? "" : backupDeviceModel);
        fileMap.put("backupDeviceName", backupDeviceName == null ? "" : backupDeviceName);
        return fileMap;
    }

    public static final Parcelable.Creator<GenCloudBackupItem> CREATOR = new Parcelable.Creator<GenCloudBackupItem>() {
        public GenCloudBackupItem createFromParcel(Parcel source) {
            return new GenCloudBackupItem(source);
        }

        public GenCloudBackupItem[] newArray(int size) {
            return new GenCloudBackupItem[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other misreads every later field.
     */
    private GenCloudBackupItem(Parcel inputParcel) {
        backupDate = (Date)inputParcel.readSerializable();
        backupDevice = inputParcel.readString();
        backupDeviceID = inputParcel.readString();
        backupDeviceModel = inputParcel.readString();
        backupDeviceName = inputParcel.readString();
        backupSize = inputParcel.readString();
        cloudRecordId = inputParcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel outParcel, int inFlag) {
        // A null date is written as the current time, so a parcel round trip never gives a null
        // date.
        outParcel.writeSerializable(backupDate == null ? new Date() : backupDate);
        outParcel.writeString(backupDevice == null ? "" : backupDevice);
        outParcel.writeString(backupDeviceID == null ? "" : backupDeviceID);
        outParcel.writeString(backupDeviceModel == null ? "" : backupDeviceModel);
        outParcel.writeString(backupDeviceName == null ? "" : backupDeviceName);
        outParcel.writeString(backupSize == null ? "" : backupSize);
        outParcel.writeString(cloudRecordId == null ? "" : cloudRecordId);
    }
}
