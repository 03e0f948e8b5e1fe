package com.draverel.udl2config;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * What is known of the connected uDL2, its uDLBT1 and VincII: Mbp fills it from replies and the
 * screens show and edit it. Device values start at zero; the app's prompt settings survive
 * clearData.
 */
class uDL2Status {
    private static final String TAG = "uDL2Status";

    enum LoadConfigDataErrors {
        Success, ParsingError, NoParamXlData
    }

    // uDL2 application and bootloader
    int appVersion;
    int bootVersion;
    int serialNumber;
    byte paramVersion;
    int storageUsedBytes;
    int storageTotalBytes;
    byte boardType;
    byte udlType;
    byte appValid;
    int appChecksum;
    float batteryVolts;
    float batteryTemperature;
    boolean batteryCharging;
    int faults;
    MBP_STRUCTS.T_FAULT_HISTORY faultHistory;
    int rtcTime;
    int _1ppsCount;
    short _1ppsMsCount;
    boolean rtcTimeLock;
    byte storageClearBusy;
    byte storageClearPercent;
    byte storageClearFailure;
    MBP_STRUCTS.T_GPS_INFO gpsInfo;
    /**
     * The parameters as edited, and as last read from the unit (null before a read).
     */
    MBP_STRUCTS.T_PARAM_PARAMETERS paramData;
    MBP_STRUCTS.T_PARAM_PARAMETERS originalParamData;
    MBP_STRUCTS.T_PARAM_MFGDATA mfgData;

    // uDLBT1 and VincII
    byte ninaAppVersion;
    int ninaSerialNumber;
    byte vincInBootloader;
    byte ninaBootVersion;
    byte vincAppVersion;
    byte vincUdlType;
    int vincUdlBaudrate;

    // Application settings
    boolean promptUdl2FwUpdate = true;
    boolean promptUdlbt1FwUpdate = true;

    uDL2Status() {
        clearData();
    }

    /**
     * Forgets every device value, keeping the prompt settings.
     */
    void clearData() {
        appVersion = bootVersion = serialNumber = storageUsedBytes = storageTotalBytes = appChecksum = 0;
        paramVersion = boardType = udlType = appValid = 0;
        batteryVolts = batteryTemperature = 0;
        batteryCharging = rtcTimeLock = false;
        faults = rtcTime = _1ppsCount = 0;
        _1ppsMsCount = 0;
        storageClearBusy = storageClearPercent = storageClearFailure = 0;
        ninaAppVersion = vincInBootloader = ninaBootVersion = vincAppVersion = vincUdlType = 0;
        ninaSerialNumber = vincUdlBaudrate = 0;
        faultHistory = new MBP_STRUCTS.T_FAULT_HISTORY();
        gpsInfo = new MBP_STRUCTS.T_GPS_INFO();
        paramData = new MBP_STRUCTS.T_PARAM_PARAMETERS(ByteBuffer.allocate(MBP_STRUCTS.T_PARAM_PARAMETERS.SIZE));
        originalParamData = null;
        mfgData = new MBP_STRUCTS.T_PARAM_MFGDATA();
    }

    /**
     * A .cfg file: int MAGIC_KEY_FOR_FILES, int VERSION_KEY_FOR_FILES, then the parameter block
     * with its FCS16.
     */
    byte[] composeConfigData() {
        final ByteBuffer b = ByteBuffer.allocate(8 + MBP_STRUCTS.T_PARAM_PARAMETERS.SIZE).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(Configurations.MAGIC_KEY_FOR_FILES).putInt(Configurations.VERSION_KEY_FOR_FILES).put(paramData.compose());
        return b.array();
    }

    /**
     * Replaces paramData from a .cfg file; a wrong size, key, block FCS or block version changes
     * nothing.
     */
    LoadConfigDataErrors loadConfigData(byte[] data) {
        final ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        if (data.length != 8 + MBP_STRUCTS.T_PARAM_PARAMETERS.SIZE
                || b.getInt() != Configurations.MAGIC_KEY_FOR_FILES || b.getInt() != Configurations.VERSION_KEY_FOR_FILES) {
            Log.e(TAG, "Not a uDL2 configuration file");
            return LoadConfigDataErrors.ParsingError;
        }
        final ByteBuffer block = MBP_STRUCTS.subByteBufferOf(b, 8, MBP_STRUCTS.T_PARAM_PARAMETERS.SIZE);
        ((Buffer) block).position(MBP_STRUCTS.T_PARAM_PARAMETERS.SIZE);
        if (!FCS16.fcs16_Verify(block)) {
            Log.e(TAG, "CRC error in configuration file");
            return LoadConfigDataErrors.ParsingError;
        }
        ((Buffer) block).position(0);
        final MBP_STRUCTS.T_PARAM_PARAMETERS param = new MBP_STRUCTS.T_PARAM_PARAMETERS(block);
        if (param.paramVersion != 0) {
            Log.e(TAG, "Parameter version mismatch, 0 != " + param.paramVersion);
            return LoadConfigDataErrors.ParsingError;
        }
        paramData = param;
        return LoadConfigDataErrors.Success;
    }
}
