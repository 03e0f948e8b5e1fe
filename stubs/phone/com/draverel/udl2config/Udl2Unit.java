/*
 * Unlike a unit on a real radio link, each reply reaches the app's callback at once: it arrives on
 * the thread that delivered the request's write, right after that write's confirmation.
 */
package com.draverel.udl2config;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in for a uDL2 data logger with its uDLBT1 radio and the radio's VincII bridge: a device
 * on the far side of Robolectric's Bluetooth shadows. It advertises, accepts the GATT link, serves
 * the Nordic UART service and answers each MBP frame written to RX on TX from its own state.
 */
class Udl2Unit {
    private static final String TAG = "Udl2Unit";
    private static final int FLASH_BASE = 134250496;
    /**
     * Replies are cut into 20-byte pieces whatever the link's MTU, since nothing here negotiates
     * one; 20 is the payload that BLE's default 23-byte ATT MTU leaves.
     */
    private static final int MTU_PAYLOAD = 20;

    final String name;
    final BluetoothDevice device;

    // uDL2 application and bootloader
    int appVersion;
    int bootVersion = 102;
    final int serialNumber;
    byte boardType = 0;
    byte udlType = 1;
    boolean inBootloader = false;
    final byte[] eeprom = new byte[4096];
    final byte[] flash = new byte[228864 + 512];
    int storageUsed = 3145728;
    int storageTotal = 16777216;
    int clearPercent = -1;
    int faults = 0x12;
    final MBP_STRUCTS.T_FAULT_HISTORY faultHistory = new MBP_STRUCTS.T_FAULT_HISTORY();
    float batteryVolts = 3.92f;
    float batteryTemperature = 23.5f;
    boolean charging = true;
    private int rtcSeconds;
    private long rtcSetAt;
    final MBP_STRUCTS.T_GPS_INFO gps = new MBP_STRUCTS.T_GPS_INFO();

    // uDLBT1 and VincII
    int ninaVersion;
    int ninaBootVersion = 100;
    int vincVersion;
    /** The version the VincII runs after an image write: its image has no header to read it from. */
    int vincImageVersion = 100;
    boolean vincInBootloader = false;
    private int vincBytesWritten;
    int baudRate = 1000000;
    /** The next refusals requests of refusedCommand, on any node, are answered with ack 0 and not carried out. */
    byte refusedCommand = -1;
    int refusals = 0;

    // the link
    private final Handler mAdvertiser = new Handler(Looper.getMainLooper());
    private volatile boolean mLinked = false;
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mAppCallback;
    private BluetoothGattCharacteristic mTx;
    private BluetoothGattDescriptor mCccd;
    private final T_MBP_PACKET rxFrame = new T_MBP_PACKET(2053);
    private boolean escaped = false;

    private Udl2Unit(int serial, int appVersion, int ninaVersion, int vincVersion) {
        this.serialNumber = serial;
        this.appVersion = appVersion;
        this.ninaVersion = ninaVersion;
        this.vincVersion = vincVersion;
        name = String.format(Locale.ENGLISH, "%s-%06d", MBP_STRUCTS.PROGRAMMERTYPE_NAMES[0], serial);
        System.arraycopy(new MBP_STRUCTS.T_PARAM_PARAMETERS().compose().array(), 0, eeprom, 0, MBP_STRUCTS.T_PARAM_PARAMETERS.SIZE);
        MBP_STRUCTS.T_PARAM_MFGDATA mfg = new MBP_STRUCTS.T_PARAM_MFGDATA();
        mfg.optionFlags = 0x40000000;
        mfg.calDate = (int) (System.currentTimeMillis() / 1000) - 86400 * 200;
        mfg.calTemperature = 2150;
        System.arraycopy(mfg.compose().array(), 0, eeprom, 2048, MBP_STRUCTS.T_PARAM_MFGDATA.SIZE);
        rtcSeconds = (int) (System.currentTimeMillis() / 1000) - 95;
        rtcSetAt = System.currentTimeMillis();
        faultHistory.entries.add(new MBP_STRUCTS.T_FAULT_HISTORY.Entry(rtcSeconds - 7200, 0x02));
        faultHistory.entries.add(new MBP_STRUCTS.T_FAULT_HISTORY.Entry(rtcSeconds - 600, 0x12));
        gps.latitude = 455017000;
        gps.longitude = -735673000;
        gps.altitude = 3500;
        gps.solValid = gps.hpodValid = 1;
        gps.satsInFix = 8;
        gps.satsTracked = 11;
        for (int i = 0; i < 11; i++) {
            gps.svid[i] = (byte) (2 * i + 3);
            gps.snr[i] = (byte) (30 + 2 * i);
        }
        Arrays.fill(flash, (byte) 0xFF);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(String.format(Locale.ENGLISH, "D0:0D:00:%02X:%02X:%02X",
                (serial >> 16) & 0xFF, (serial >> 8) & 0xFF, serial & 0xFF));
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(this::onNewGattConnection);
        mAdvertiser.post(this::advertise);
    }

    /**
     * Advertises every 100 ms while no link is up: each running scan gets the result on the main
     * thread. (ShadowBluetoothLeScanner.addScanResult reaches no scan started with an empty filter
     * list, which BTService uses.)
     */
    private void advertise() {
        if (!mLinked) {
            final ScanResult result = new ScanResult(device, null, -60, SystemClock.elapsedRealtimeNanos());
            for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        mAdvertiser.postDelayed(this::advertise, 100);
    }

    /**
     * Puts a unit in range, advertising as "uDLBT1-" and its serial (also the uDL2's serial), with
     * the given uDL2 application, uDLBT1 and VincII firmware versions (hundredths).
     */
    static Udl2Unit install(int serial, int appVersion, int ninaVersion, int vincVersion) {
        Log.i(TAG, "install " + serial + ", uDL2 " + appVersion + ", uDLBT1 " + ninaVersion + ", VincII " + vincVersion);
        return new Udl2Unit(serial, appVersion, ninaVersion, vincVersion);
    }

    /** The radio link is lost (unit out of range or powered off). */
    void dropLink() {
        for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        }
    }

    private void onNewGattConnection(BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(BleManager.UART_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(BleManager.UART_RX_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(BleManager.UART_TX_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(BleManager.CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        tx.addDescriptor(cccd);
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(tx);
        final BluetoothGattCallback app = shadowGatt.getGattCallback();
        synchronized (this) {
            mGatt = gatt;
            mAppCallback = app;
            mTx = tx;
            mCccd = cccd;
            rxFrame.resetRaw();
        }
        // The unit's side of the link: every client write reaches it after the client is told
        // that the write went through.
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                mLinked = newState == BluetoothProfile.STATE_CONNECTED;
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                final byte[] data = c.getValue();
                app.onCharacteristicWrite(g, c, status);
                if (c == rx) receive(data);
            }
        });
        // The link comes up a moment later, as a radio's would.
        mAdvertiser.post(() -> shadowGatt.notifyConnection(device.getAddress()));
    }

    /** Unframes the bytes written to RX: 0x7E flags, 0x7D escapes; a frame with a good FCS16 is answered. */
    private synchronized void receive(byte[] data) {
        for (byte b : data) {
            if (b == 0x7E) {
                if (rxFrame.getRawLength() >= 5 && FCS16.fcs16_Verify(rxFrame.getRawBuffer())) {
                    rxFrame.removeCrc();
                    final ByteBuffer request = rxFrame.getPayload();
                    request.flip();
                    request.order(ByteOrder.LITTLE_ENDIAN);
                    answer(rxFrame.getAddress(), rxFrame.getProtocolType(), rxFrame.getMessageType(), request);
                }
                rxFrame.resetRaw();
                escaped = false;
            } else if (b == 0x7D) {
                escaped = true;
            } else if (rxFrame.getRawLength() < 2052) {
                rxFrame.appendPayload(escaped ? (byte) (b ^ 0x20) : b);
                escaped = false;
            }
        }
    }

    private void answer(byte address, byte protocol, byte command, ByteBuffer request) {
        Log.d(TAG, String.format(Locale.ENGLISH, "request %d/%d command %d, %d bytes", address, protocol, command, request.remaining()));
        final ByteBuffer reply = ByteBuffer.allocate(2048).order(ByteOrder.LITTLE_ENDIAN);
        reply.put((byte) 1);
        final boolean ack;
        if (command == refusedCommand && refusals > 0) {
            refusals--;
            ack = false;
        } else if (address == 16 && protocol == 1 && !inBootloader) ack = application(command, request, reply);
        else if (address == 16 && protocol == 0 && inBootloader) ack = bootloader(command, request, reply);
        else if (address == 17 && protocol == 1) ack = uDLBT1(command, request, reply);
        else if (address == 18 && protocol == 1 && !vincInBootloader) ack = vincII(command, request, reply);
        else return; // nobody there to answer
        if (!ack) {
            reply.clear();
            reply.put((byte) 0);
        }
        notifyReply(address, protocol, (byte) (command + 128), reply);
    }

    private boolean application(byte command, ByteBuffer request, ByteBuffer reply) {
        switch (command) {
            case 0: // ping
            case 1: // status
                reply.putInt(appVersion).putInt(bootVersion).putInt(serialNumber).put(eeprom[0])
                        .putInt(storageUsed).putInt(storageTotal);
                if (appVersion >= 111) reply.put(boardType).put(udlType);
                return true;
            case 2: { // EEPROM read
                final int address = request.getInt(), size = request.getInt();
                if (address < 0 || size < 0 || address + size > eeprom.length) return false;
                reply.put(eeprom, address, size);
                return true;
            }
            case 3: { // EEPROM write
                final int address = request.getInt(), size = request.getInt();
                if (address < 0 || size < 0 || address + size > eeprom.length || size > request.remaining()) return false;
                request.get(eeprom, address, size);
                return true;
            }
            case 10: // reboot: the application starts again at once
                return true;
            case 13:
                gpsRecord(reply);
                return true;
            case 14:
                reply.putFloat(batteryVolts).putFloat(batteryTemperature);
                if (appVersion >= 101) reply.put((byte) (charging ? 1 : 0));
                return true;
            case 15:
                reply.putInt(faults);
                faultHistory.compose(reply);
                return true;
            case 21:
                rtcSeconds = request.getInt();
                rtcSetAt = System.currentTimeMillis();
                return true;
            case 22: {
                final long elapsed = System.currentTimeMillis() - rtcSetAt;
                reply.putInt(rtcSeconds + (int) (elapsed / 1000)).putInt(gps.solValid != 0 ? (int) (elapsed / 1000) : 0)
                        .putShort((short) (elapsed % 1000)).put(gps.solValid);
                return true;
            }
            case 23:
                clearPercent = 0;
                return true;
            case 24: // storage clear status: each poll of a running clear moves it on by a quarter
                // Progress depends only on how often status is polled, not on time: after command
                // 23, polls give 25, 50, 75 and then 100, so the fourth poll reports not busy and
                // empties storage.
                if (clearPercent >= 0) clearPercent += 25;
                final boolean busy = clearPercent >= 0 && clearPercent < 100;
                reply.put((byte) (busy ? 1 : 0)).put((byte) Math.max(clearPercent, 0)).put((byte) 0);
                if (clearPercent >= 100) {
                    storageUsed = 0;
                    clearPercent = -1;
                }
                return true;
            case 29:
                faults = 0;
                faultHistory.entries.clear();
                return true;
            default:
                return false;
        }
    }

    private boolean bootloader(byte command, ByteBuffer request, ByteBuffer reply) {
        switch (command) {
            case 0:
            case 1:
                reply.putShort((short) bootVersion);
                if (bootVersion >= 102) reply.put(boardType).put(udlType);
                return true;
            case 11: // lock
                return true;
            case 4: { // erase
                final int offset = request.getInt() - FLASH_BASE, size = request.getInt();
                if (offset < 0 || size < 0 || offset + size > flash.length) return false;
                Arrays.fill(flash, offset, offset + size, (byte) 0xFF);
                return true;
            }
            case 6: { // write flash
                final int offset = request.getInt() - FLASH_BASE, size = request.getInt();
                if (offset < 0 || size < 0 || offset + size > flash.length || size > request.remaining()) return false;
                request.get(flash, offset, size);
                return true;
            }
            case 12: { // application status
                final MBP_STRUCTS.T_FIRMWARE_HEADER header = new MBP_STRUCTS.T_FIRMWARE_HEADER(ByteBuffer.wrap(flash));
                final int sum = imageSum(header);
                reply.put((byte) (sum == header.checksum ? 1 : 0)).putInt(header.version).putInt(sum);
                return true;
            }
            case 10: { // reboot into the application written, when it is whole
                final MBP_STRUCTS.T_FIRMWARE_HEADER header = new MBP_STRUCTS.T_FIRMWARE_HEADER(ByteBuffer.wrap(flash));
                if (imageSum(header) == header.checksum) {
                    appVersion = header.version;
                    inBootloader = false;
                }
                return true;
            }
            default:
                return false;
        }
    }

    /** The 32-bit sum of the little-endian words after the header, or ~checksum when the length does not fit. */
    private int imageSum(MBP_STRUCTS.T_FIRMWARE_HEADER header) {
        if (header.length < 0 || header.length > flash.length - 512) return ~header.checksum;
        final ByteBuffer image = ByteBuffer.wrap(flash).order(ByteOrder.LITTLE_ENDIAN);
        int sum = 0;
        for (int i = 512; i < 512 + header.length; i += 4) sum += image.getInt(i);
        return sum;
    }

    private boolean uDLBT1(byte command, ByteBuffer request, ByteBuffer reply) {
        switch (command) {
            case 0:
                reply.put((byte) ninaVersion).putInt(serialNumber).put((byte) (vincInBootloader ? 1 : 0)).put((byte) ninaBootVersion);
                return true;
            case 1: // VincII into its bootloader
                vincInBootloader = true;
                vincBytesWritten = 0;
                return true;
            case 2: // VincII image block: int block (128 bytes each), int size, byte 1, data
                // The block number and the byte after the size are read past and not checked, and
                // the data bytes are only counted, never kept, so any non-empty image is accepted
                // and the bridge then reports vincImageVersion.
                request.getInt();
                final int size = request.getInt();
                request.get();
                if (!vincInBootloader || size > request.remaining()) return false;
                vincBytesWritten += size;
                return true;
            case 4: // VincII image done: it starts the new image
                if (!vincInBootloader || vincBytesWritten == 0) return false;
                vincVersion = vincImageVersion;
                vincInBootloader = false;
                return true;
            default:
                return false;
        }
    }

    private boolean vincII(byte command, ByteBuffer request, ByteBuffer reply) {
        switch (command) {
            case 0:
                reply.put((byte) vincVersion).put(udlType).putInt(baudRate);
                return true;
            case 1:
                // Only the stored value changes, whatever it is; the link's speed is not affected.
                baudRate = request.getInt();
                return true;
            case 2: // the uDL2 restarts in its bootloader
                // Takes effect at once, with no restart in between: the next request to address 16
                // is answered by bootloader only when it uses protocol 0.
                inBootloader = true;
                return true;
            default:
                return false;
        }
    }

    /** The live fix, its time now. */
    private void gpsRecord(ByteBuffer reply) {
        final Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        gps.utcYear = (short) utc.get(Calendar.YEAR);
        gps.utcMonth = (byte) (utc.get(Calendar.MONTH) + 1);
        gps.utcDay = (byte) utc.get(Calendar.DAY_OF_MONTH);
        gps.utcHours = (byte) utc.get(Calendar.HOUR_OF_DAY);
        gps.utcMinutes = (byte) utc.get(Calendar.MINUTE);
        gps.utcSeconds = (byte) utc.get(Calendar.SECOND);
        gps.timeMarkSeconds = gps.solValid != 0 ? (int) (utc.getTimeInMillis() / 1000) : 0;
        gps.compose(reply);
    }

    /** An escaped MBP frame between flags, its FCS16 low byte first, as the unit sends it. */
    static byte[] frame(byte address, byte protocol, byte code, ByteBuffer reply) {
        final T_MBP_PACKET packet = new T_MBP_PACKET(2053);
        packet.reset();
        packet.setAddress(address);
        packet.setProtocolType(protocol);
        packet.setMessageType(code);
        packet.setPayload(reply);
        final short fcs = FCS16.fcs16_Add(packet.getRawBuffer());
        packet.appendPayload((byte) FCS16.LOWBYTE(fcs));
        packet.appendPayload((byte) FCS16.HIGHBYTE(fcs));
        final ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x7E);
        for (int i = 0; i < packet.getRawLength(); i++) {
            final byte b = packet.getRawBuffer().get(i);
            if (b == 0x7E || b == 0x7D) {
                frame.write(0x7D);
                frame.write(b ^ 0x20);
            } else {
                frame.write(b);
            }
        }
        frame.write(0x7E);
        return frame.toByteArray();
    }

    /** Frames the reply as Mbp's RxProcess reads it and notifies it on TX in MTU-sized pieces. */
    private void notifyReply(byte address, byte protocol, byte code, ByteBuffer reply) {
        final byte[] bytes = frame(address, protocol, code, reply);
        if (!Arrays.equals(mCccd.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            Log.w(TAG, "TX notifications are off, reply dropped");
            return;
        }
        for (int i = 0; i < bytes.length; i += MTU_PAYLOAD) {
            final byte[] piece = Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + MTU_PAYLOAD));
            mTx.setValue(piece);
            mAppCallback.onCharacteristicChanged(mGatt, mTx, piece);
        }
    }
}
