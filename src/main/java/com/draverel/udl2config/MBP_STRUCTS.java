package com.draverel.udl2config;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The device status, the structures read from and written to the uDL2 (all little-endian, each
 * parsed and laid out in one place), the app broadcasts and small byte helpers.
 */
final class MBP_STRUCTS {
    private static final String TAG = "MBP_STRUCTS";

    static uDL2Status udl2Status = new uDL2Status();

    /**
     * Device-name prefixes, indexed by BTService.programmerType.
     */
    static final String[] PROGRAMMERTYPE_NAMES = {"uDLBT1"};

    static final String[] MbpActionStrings = {
            "com.draverel.mbp.ACTION_MBP_NEW_VALUES",
            "com.draverel.mbp.ACTION_MBP_ERROR",
            "com.draverel.mbp.ACTION_MBP_UDL_NOT_RESPONDING",
            "com.draverel.mbp.ACTION_MBP_SAVE",
            "com.draverel.mbp.ACTION_MBP_FW_WRITE"
    };

    static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);

    private MBP_STRUCTS() {
    }

    /**
     * The 316-byte parameter block at EEPROM 0. Offsets: 0 paramVersion byte (0), 1 configFlags int,
     * 5 samplingCyclePeriod int (ms), 9 instantOffCyclePeriod int (ms), 13 instantOffCycleDuration
     * int (ms), 17 instantOffDelay int (ms), 21 samplingOffsetOff short (ms), 23 samplingOffsetOn
     * short (ms), 25 couponArea float (m2), 29 overCurrentRetryTimerDurSecs short[4],
     * 37 minimumEHPE int (m), 41 minimumEHPEWaitTimeSec int, 45 batteryLowThreshold short (mV),
     * 47 notes byte[105] (NUL-ended), 152 reserved byte[162], 314 FCS16.
     */
    static class T_PARAM_PARAMETERS {
        static final int SIZE = 316;
        byte paramVersion;
        int configFlags;
        int samplingCyclePeriod;
        int instantOffCyclePeriod;
        int instantOffCycleDuration;
        int instantOffDelay;
        short samplingOffsetOff;
        short samplingOffsetOn;
        float couponArea;
        short[] overCurrentRetryTimerDurSecs = new short[4];
        int minimumEHPE;
        int minimumEHPEWaitTimeSec;
        short batteryLowThreshold;
        byte[] notes = new byte[105];
        byte[] reserved = new byte[162];

        /**
         * Factory defaults.
         */
        T_PARAM_PARAMETERS() {
            configFlags = DeviceSpecs.BIT0_VALUE | DeviceSpecs.BIT2_VALUE;
            samplingCyclePeriod = 1000;
            instantOffDelay = 10000;
            couponArea = 0.001f;
            overCurrentRetryTimerDurSecs = new short[]{10, 60, 600, 3600};
            minimumEHPE = 10;
            minimumEHPEWaitTimeSec = 60;
            batteryLowThreshold = 3300;
        }

        T_PARAM_PARAMETERS(T_PARAM_PARAMETERS other) {
            this(other.compose());
        }

        /**
         * Parses SIZE bytes from the buffer's position.
         */
        T_PARAM_PARAMETERS(ByteBuffer b) {
            b.order(ByteOrder.LITTLE_ENDIAN);
            paramVersion = b.get();
            configFlags = b.getInt();
            samplingCyclePeriod = b.getInt();
            instantOffCyclePeriod = b.getInt();
            instantOffCycleDuration = b.getInt();
            instantOffDelay = b.getInt();
            samplingOffsetOff = b.getShort();
            samplingOffsetOn = b.getShort();
            couponArea = b.getFloat();
            for (int i = 0; i < overCurrentRetryTimerDurSecs.length; i++) {
                overCurrentRetryTimerDurSecs[i] = b.getShort();
            }
            minimumEHPE = b.getInt();
            minimumEHPEWaitTimeSec = b.getInt();
            batteryLowThreshold = b.getShort();
            b.get(notes);
            b.get(reserved);
        }

        /**
         * The block as stored in the uDL2, FCS16 included, at position 0.
         */
        ByteBuffer compose() {
            final ByteBuffer b = ByteBuffer.allocate(SIZE).order(ByteOrder.LITTLE_ENDIAN);
            b.put(paramVersion).putInt(configFlags).putInt(samplingCyclePeriod).putInt(instantOffCyclePeriod)
                    .putInt(instantOffCycleDuration).putInt(instantOffDelay).putShort(samplingOffsetOff)
                    .putShort(samplingOffsetOn).putFloat(couponArea);
            for (short s : overCurrentRetryTimerDurSecs) {
                b.putShort(s);
            }
            b.putInt(minimumEHPE).putInt(minimumEHPEWaitTimeSec).putShort(batteryLowThreshold).put(notes).put(reserved);
            return appendFcs(b);
        }

        /**
         * 0 only when every byte of both blocks matches; nonzero against null.
         */
        int compareTo(T_PARAM_PARAMETERS other) {
            return (other == null) ? 1 : compose().compareTo(other.compose());
        }
    }

    /**
     * The 237-byte manufacturing block at EEPROM 2048. Offsets: 0 paramVersion byte (0),
     * 1 optionFlags int, 5 calDate int (UTC seconds), 9 calTemperature short (0.01 degC),
     * 11 reserved byte[224], 235 FCS16.
     */
    static class T_PARAM_MFGDATA {
        static final int SIZE = 237;
        byte paramVersion;
        int optionFlags;
        int calDate;
        short calTemperature;
        byte[] reserved = new byte[224];

        T_PARAM_MFGDATA() {
        }

        /**
         * Parses SIZE bytes from the buffer's position.
         */
        T_PARAM_MFGDATA(ByteBuffer b) {
            b.order(ByteOrder.LITTLE_ENDIAN);
            paramVersion = b.get();
            optionFlags = b.getInt();
            calDate = b.getInt();
            calTemperature = b.getShort();
            b.get(reserved);
        }

        /**
         * The block as stored in the uDL2, FCS16 included, at position 0.
         */
        ByteBuffer compose() {
            final ByteBuffer b = ByteBuffer.allocate(SIZE).order(ByteOrder.LITTLE_ENDIAN);
            b.put(paramVersion).putInt(optionFlags).putInt(calDate).putShort(calTemperature).put(reserved);
            return appendFcs(b);
        }
    }

    /**
     * The first 512 bytes of a uDL2 firmware image. Offsets: 0 signature int, 4 version int
     * (hundredths), 8 length int (bytes after the header), 12 checksum int (32-bit sum of the
     * little-endian words after the header), 16..507 zero, 508 headerChecksum int (sum of bytes
     * 0..507). An image shorter than 512 bytes leaves every field 0.
     */
    static class T_FIRMWARE_HEADER {
        int signature;
        int version;
        int length;
        int checksum;
        int headerChecksum;

        T_FIRMWARE_HEADER(ByteBuffer image) {
            final ByteBuffer b = image.duplicate().order(ByteOrder.LITTLE_ENDIAN);
            if (b.limit() < 512) {
                return;
            }
            signature = b.getInt(0);
            version = b.getInt(4);
            length = b.getInt(8);
            checksum = b.getInt(12);
            headerChecksum = b.getInt(508);
        }
    }

    /**
     * Fault history of reply 15, after its int faults: 8-byte entries of int time (RTC seconds,
     * UTC) and int faults (the fault bits logged then), up to the end of the payload.
     */
    static class T_FAULT_HISTORY {
        static class Entry {
            final int time;
            final int faults;

            Entry(int time, int faults) {
                this.time = time;
                this.faults = faults;
            }
        }

        final List<Entry> entries = new ArrayList<>();

        void parse(ByteBuffer b) {
            entries.clear();
            while (b.remaining() >= 8) {
                entries.add(new Entry(b.getInt(), b.getInt()));
            }
        }

        void compose(ByteBuffer b) {
            for (Entry entry : entries) {
                b.putInt(entry.time).putInt(entry.faults);
            }
        }
    }

    /**
     * GPS record of reply 13 (16/1) and of reply 3 (17/1), after the ack. Offsets: 0 latitude int
     * (1e-7 deg), 4 longitude int (1e-7 deg), 8 altitude int (cm), 12 solValid byte, 13 hpodValid
     * byte, 14 utcYear short, 16 utcMonth, 17 utcDay, 18 utcHours, 19 utcMinutes, 20 utcSeconds
     * (bytes), 21 timeMarkSeconds int (0 when the time is not valid), 25 satsInFix byte,
     * 26 satsTracked byte, 27 svid byte[12], 39 snr byte[12] (dB-Hz); 51 bytes.
     */
    static class T_GPS_INFO {
        int latitude;
        int longitude;
        int altitude;
        byte solValid;
        byte hpodValid;
        short utcYear;
        byte utcMonth;
        byte utcDay;
        byte utcHours;
        byte utcMinutes;
        byte utcSeconds;
        int timeMarkSeconds;
        byte satsInFix;
        byte satsTracked;
        final byte[] svid = new byte[12];
        final byte[] snr = new byte[12];

        void parse(ByteBuffer b) {
            latitude = b.getInt();
            longitude = b.getInt();
            altitude = b.getInt();
            solValid = b.get();
            hpodValid = b.get();
            utcYear = b.getShort();
            utcMonth = b.get();
            utcDay = b.get();
            utcHours = b.get();
            utcMinutes = b.get();
            utcSeconds = b.get();
            timeMarkSeconds = b.getInt();
            satsInFix = b.get();
            satsTracked = b.get();
            b.get(svid);
            b.get(snr);
        }

        void compose(ByteBuffer b) {
            b.putInt(latitude).putInt(longitude).putInt(altitude).put(solValid).put(hpodValid).putShort(utcYear)
                    .put(utcMonth).put(utcDay).put(utcHours).put(utcMinutes).put(utcSeconds).putInt(timeMarkSeconds)
                    .put(satsInFix).put(satsTracked).put(svid).put(snr);
        }
    }

    /**
     * Appends the complemented FCS16 of the bytes before the position, low byte first, and
     * rewinds.
     */
    private static ByteBuffer appendFcs(ByteBuffer b) {
        final short fcs = FCS16.fcs16_Add(b);
        b.put((byte) FCS16.LOWBYTE(fcs)).put((byte) FCS16.HIGHBYTE(fcs));
        ((Buffer) b).position(0);
        return b;
    }

    private static void send(Context context, Intent intent) {
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    static void SendBroadcast(Context context, String action) {
        send(context, new Intent(action));
    }

    static void SendBroadcast(Context context, String action, String message) {
        send(context, new Intent(action).putExtra("com.draverel.EXTRA_MESSAGE", message));
    }

    static void SendBroadcast(Context context, String action, Mbp.MbpError error) {
        send(context, new Intent(action).putExtra("error", error.rawValue));
    }

    static void SendError(Context context, String message) {
        SendError(context, null, message, true);
    }

    static void SendError(Context context, String title, String message) {
        SendError(context, title, message, true);
    }

    static void SendError(Context context, String title, String message, boolean disconnect) {
        Log.e(TAG, "SendError: " + title + ": " + message);
        send(context, new Intent("com.draverel.mbp.ACTION_MBP_ERROR")
                .putExtra("com.draverel.EXTRA_TITLE", title)
                .putExtra("com.draverel.EXTRA_MESSAGE", message)
                .putExtra("com.draverel.EXTRA_DISCONNECT", disconnect));
    }

    static boolean IsFlagSet(int flags, int flag) {
        return (flags & flag) != 0;
    }

    static int MngFlag(int flags, int flag, boolean set) {
        return set ? (flags | flag) : (flags & ~flag);
    }

    static long unsigned(int value) {
        return value & 0xFFFFFFFFL;
    }

    static int unsigned(short value) {
        return value & 0xFFFF;
    }

    static int unsigned(byte value) {
        return value & 0xFF;
    }

    /**
     * Little-endian bytes of value.
     */
    static byte[] intToBytes(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    /**
     * A copy of size bytes from offset (positions ignored), at position 0, or null when the range
     * is not within the buffer's limit.
     */
    static ByteBuffer subByteBufferOf(ByteBuffer buffer, int offset, int size) {
        if (offset < 0 || size < 0 || offset + size > buffer.limit()) {
            return null;
        }
        final ByteBuffer src = buffer.duplicate();
        ((Buffer) src).limit(offset + size);
        ((Buffer) src).position(offset);
        final ByteBuffer out = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        out.put(src);
        ((Buffer) out).position(0);
        return out;
    }

    /**
     * The text before the first NUL.
     */
    static String toString(byte[] bytes) {
        int n = 0;
        while (n < bytes.length && bytes[n] != 0) {
            n++;
        }
        return new String(bytes, 0, n);
    }

    static String toString(byte value) {
        return Integer.toString(value & 0xFF);
    }

    /**
     * The bytes up to the limit as hex pairs.
     */
    static String toHexString(ByteBuffer buffer) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < buffer.limit(); i++) {
            sb.append(String.format(Locale.ENGLISH, "%02X ", buffer.get(i)));
        }
        return sb.toString().trim();
    }

    /**
     * The bytes as unsigned decimals separated by spaces.
     */
    static String toDecString(byte[] bytes) {
        final StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(b & 0xFF).append(' ');
        }
        return sb.toString().trim();
    }

    static String temperatureString(float celsius) {
        return String.format(Locale.ENGLISH, "%.01f \u00B0C", celsius);
    }

    /**
     * A copy of src cut or zero-padded to length bytes.
     */
    static byte[] paddedArray(byte[] src, int length) {
        return Arrays.copyOf(src, length);
    }

    static void hideKeyboardFrom(Context context, View view) {
        if (view == null) {
            return;
        }
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
