/*
 * Exchanges checksummed, byte-stuffed packets over the Bluetooth link held by BTService with three
 * addressed targets (16, 17 and 18, where address 16 answers on protocol 1 or protocol 0). It uses
 * them to read status, parameters and manufacturing data, write parameters, clear storage and
 * faults, and push firmware images. Outgoing requests are built by Encapsulate in txBuffer, framed
 * by Transmit and handed to BTService. Incoming bytes pass through RxProcess into rxBuffer and
 * then DispatchPacket, which writes the static MBP_STRUCTS.udl2Status and sets the reply flags
 * that MessageWait polls. Each request clears those flags before it is sent, so a send followed by
 * a wait is the required order. Longer operations run as tasks on one daemon Timer, so they
 * execute one after another rather than overlapping.
 */
package com.draverel.udl2config;

import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds the per-link protocol state (frame parser, reply flags, work queue). Device readings go to
 * the static udl2Status, so every instance shares them.
 */
final class Mbp {

    private static final String TAG = "Mbp";
    private final BTService mBTService;

    /**
     * RxProcess stops appending once the raw length reaches 2052 bytes, one below the size passed
     * here. The frame still carries its two CRC bytes until removeCrc runs.
     */
    private final T_MBP_PACKET rxBuffer = new T_MBP_PACKET(2053);
    private final T_MBP_PACKET txBuffer = new T_MBP_PACKET(4108);

    /**
     * Collects the payloads of read replies (codes -126, -123 and -120), which DispatchPacket
     * appends at the current position. Read rewinds it and compares its position with the
     * requested size, and ReadParamData and ReadMfgData parse from it. It is little-endian because
     * the constructor sets that order.
     */
    private final ByteBuffer dataBuffer = ByteBuffer.allocate(2048);

    /**
     * Filled by loadFwHeader. The udl2 pair is chosen through udl2FwBuffer and udl2FwHeader
     * according to the board type last reported by the device.
     */
    private ByteBuffer udl2G1FwBuffer, udl2G3FwBuffer, vincBuffer;
    private MBP_STRUCTS.T_FIRMWARE_HEADER udl2G1FwHeader, udl2G3FwHeader;

    /**
     * When true, Udl2UpdateFirmware skips the reboot and bootloader-lock steps. It is set after a
     * successful lock or when the initial read finds only the bootloader answering. It is cleared
     * by reset, by a failed lock and by the final reboot after a write.
     */
    boolean udl2InBootMode = false;

    /**
     * rawValue is used only to print the error number in log messages.
     */
    enum MbpError {
        Success(0), Timeout(1), Disconnected(2), CrcError(3), SizeMismatch(4), Eeprom(5), ParameterVersion(6);
        public int rawValue;

        MbpError(int i) {
            this.rawValue = i;
        }
    }

    /**
     * FlagSearch drops bytes until the next 0x7E. GetData stores bytes. GetEscData turns the byte
     * after a 0x7D back into its real value.
     */
    private enum RxStates {
        FlagSearch(0), GetData(1), GetEscData(2);
        public int rawValue;

        RxStates(int i) {
            this.rawValue = i;
        }
    }

    /**
     * DispatchPacket accepts a reply only if its address equals this value, so a late reply from a
     * different target cannot satisfy the current wait.
     */
    private byte lastTxAddress = 16;
    /**
     * Set together with msgReceived by DispatchPacket. Both are cleared before each send, and
     * MessageWait needs both to be true before it looks at lastRxMsgCode.
     */
    private boolean lastRxValid = false;

    /**
     * Running FCS16 over the unstuffed bytes of the frame being received. It is reset at every
     * flag byte, so each frame is checked on its own.
     */
    private short rxBufferCrc = FCS16.FCS16_INIT;

    private RxStates rxState = RxStates.FlagSearch;

    static boolean updatingFw = false;
    private boolean msgReceived = false;
    /**
     * Message type of the last accepted reply. Transmit sets it to 0xFF (-1 as a byte) before
     * sending, so a stale code cannot match a new wait.
     */
    private byte lastRxMsgCode = -1;
    /**
     * First payload byte of the last accepted reply. Write and Read count a reply whose code
     * matches but whose byte is 0 as a failure.
     */
    private byte ack = 0;

    /**
     * Timer runs all scheduled tasks on one background thread in sequence, so a queued task waits
     * until a running firmware update returns. Being a daemon thread, it does not keep the process
     * alive.
     */
    private Timer mMbpQueue = new Timer(true);

    Mbp(BTService btService) {
        mBTService = btService;

        ((Buffer) dataBuffer).position(0);
        ((Buffer) dataBuffer).mark();

        // All multi-byte fields that the parameter and manufacturing structures parse out of this
        // buffer are read little-endian.
        dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Board type 0 selects the G1 image and any other value selects G3. Until loadFwHeader has
     * run, both fields are null.
     */
    private MBP_STRUCTS.T_FIRMWARE_HEADER udl2FwHeader() {
        return (MBP_STRUCTS.udl2Status.boardType == 0) ? udl2G1FwHeader : udl2G3FwHeader;
    }

    private ByteBuffer udl2FwBuffer() {
        return (MBP_STRUCTS.udl2Status.boardType == 0) ? udl2G1FwBuffer : udl2G3FwBuffer;
    }

    /**
     * Expected value of the header signature for the selected board. Udl2UpdateFirmware compares
     * both sides as unsigned values.
     */
    private int UDL2_FIRMWARE_SIGNATURE_KEY() {
        return (MBP_STRUCTS.udl2Status.boardType == 0) ? -262054523 : -245277307;
    }

    /**
     * Upper bound on the header's application length. Udl2UpdateFirmware rejects larger images
     * before contacting the device.
     */
    private int UDL2_FIRMWARE_APP_MAXSIZE() {
        return (MBP_STRUCTS.udl2Status.boardType == 0) ? 97792 : 228864;
    }

    private int UDL2_FIRMWARE_FLASH_END() {
        return (MBP_STRUCTS.udl2Status.boardType == 0) ? 134348799 : 134479871;
    }

    /**
     * VincUpdateFirmware rejects a ROM whose byte count exceeds this bound for the current board
     * type.
     */
    private int VINC_FIRMWARE_APP_MAXSIZE() {
        return (MBP_STRUCTS.udl2Status.boardType == 0) ? 131071 : 262143;
    }

    /**
     * Registers every action string in MBP_STRUCTS.MbpActionStrings, so one receiver sees each
     * broadcast this class sends.
     */
    static IntentFilter MakeMbpUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        for (String s : MBP_STRUCTS.MbpActionStrings) {
            intentFilter.addAction(s);
        }
        return intentFilter;
    }

    /**
     * Version is taken from the bundled image header for the detected board, so it needs
     * loadFwHeader first and a board type from an earlier ping.
     */
    int UDL2_FIRMWARE_CURRENT() {
        return udl2FwHeader().version;
    }

    /**
     * Versions are hundredths, as the "%.02f" formatting of version / 100 shows: 102 is displayed
     * as 1.02.
     */
    int UDLBT1_FIRMWARE_CURRENT() {
        return 102;
    }

    int VINC_FIRMWARE_CURRENT() {
        return 100;
    }

    /**
     * Must run before any firmware or version check, because UDL2_FIRMWARE_CURRENT and
     * Udl2UpdateFirmware read the headers and buffers set here.
     */
    void loadFwHeader(AssetManager assets) {
        udl2G1FwBuffer = OpenFwFile(assets, "udl2_g1_112.bin");
        udl2G3FwBuffer = OpenFwFile(assets, "udl2_g3_112.bin");

        udl2G1FwHeader = new MBP_STRUCTS.T_FIRMWARE_HEADER(udl2G1FwBuffer);
        udl2G3FwHeader = new MBP_STRUCTS.T_FIRMWARE_HEADER(udl2G3FwBuffer);

        vincBuffer = OpenFwFile(assets, "vincII_100.rom");
    }

    /**
     * True only when the bundled version is strictly newer. For example, bundled 112 against a
     * device reporting 111 gives true, while 112 or above gives false.
     */
    boolean Udl2NeedsUpdate() {
        final int fwCurrent = UDL2_FIRMWARE_CURRENT();

        return (fwCurrent > MBP_STRUCTS.udl2Status.appVersion);
    }

    /**
     * Only programmer type 0 can report a needed update. For any other type this returns false,
     * whatever version the device reported.
     */
    boolean UdlBt1NeedsUpdate() {
        if (BTService.programmerType == 0) {
            final int fwCurrent = UDLBT1_FIRMWARE_CURRENT();

            return (fwCurrent > MBP_STRUCTS.udl2Status.ninaAppVersion);
        }
        return false;
    }

    boolean VincNeedsUpdate() {
        if (BTService.programmerType == 0) {
            final int fwCurrent = VINC_FIRMWARE_CURRENT();

            return (fwCurrent > MBP_STRUCTS.udl2Status.vincAppVersion);
        }
        return false;
    }

    /**
     * Reads the asset in pieces of up to 2040 bytes and concatenates them into one little-endian
     * buffer whose capacity and limit equal the total length. If opening fails, the list stays
     * empty and a zero-length buffer is returned, which Udl2UpdateFirmware rejects as shorter than
     * 512 bytes. After the copies the position is left at the end, so callers use limit, capacity
     * or absolute gets.
     */
    private ByteBuffer OpenFwFile(AssetManager assetManager, String fileName) {
        final ArrayList<ByteBuffer> firmwareArray = new ArrayList<>();

        try {
            int bytesRead = 0;

            InputStream firmwareStream = assetManager.open(fileName);

            do {
                try {
                    byte[] firmwareBytes = new byte[2040];
                    // read returns -1 at end of stream, which ends the loop through the bytesRead
                    // > 0 test.
                    bytesRead = firmwareStream.read(firmwareBytes);
                    if (bytesRead > 0) {
                        // Each piece is trimmed to the bytes actually read, so the summed limits
                        // below equal the file length.
                        final ByteBuffer firmwareBuffer = ByteBuffer.wrap(Arrays.copyOfRange(firmwareBytes, 0, bytesRead));
                        firmwareBuffer.order(ByteOrder.LITTLE_ENDIAN);
                        firmwareArray.add(firmwareBuffer);
                    }
                } catch (IOException ioExt) {
                    ioExt.printStackTrace();
                }
            } while (bytesRead > 0);
            firmwareStream.close();
        } catch (IOException ioExt) {
            ioExt.printStackTrace();
        }

        // The pieces may be of any size, as a read may return fewer bytes than asked.
        int firmwareLength = 0;
        for (ByteBuffer fwBuffer : firmwareArray) {
            firmwareLength += fwBuffer.limit();
        }

        Log.i(TAG, "firmwareLength = " + firmwareLength);

        // Sized to the exact sum, so the puts below fill it completely without overflow.
        final ByteBuffer firmwareBuffer = ByteBuffer.allocate(firmwareLength);
        firmwareBuffer.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) firmwareBuffer).position(0);
        ((Buffer) firmwareBuffer).limit(firmwareLength);

        for (ByteBuffer fwBuffer : firmwareArray
                ) {
            firmwareBuffer.put(fwBuffer);
        }

        return firmwareBuffer;
    }

    /**
     * Runs on the caller's thread rather than the Timer, and hands the work to the DFU service
     * only when an update is needed or forced.
     */
    void Udlbt1UpdateFirmware(boolean force) {
        String message = String.format(Locale.ENGLISH, "Checking uDLBT1 Part %d Firmware File", 1);
        BusyScreen.update(message, 30);
        if (UdlBt1NeedsUpdate() || force) {
            mBTService.dfuService.UpdateFirmware(force, mBTService.getApplicationContext());
        }
    }

    /**
     * Queued task that first validates the bundled image and returns with an error broadcast at
     * the first failed check. The checks are: at least 512 bytes, signature, header byte sum,
     * total size equal to header length plus 512, length within the board limit, and application
     * word sum. It then returns quietly unless an update is needed or forced. Otherwise it moves
     * the device into its bootloader, erases, writes the whole file, asks for validity, reboots
     * and schedules a new initial read.
     */
    void Udl2UpdateFirmware(boolean force) {
        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                BusyScreen.update("Checking uDL2 Firmware file", 30);

                final int firmwareLength = udl2FwBuffer().limit();
                Log.d(TAG, "firmwareLength = " + firmwareLength);

                // 512 bytes is the header size, so anything shorter cannot hold a header.
                if (MBP_STRUCTS.unsigned(firmwareLength) < 512L) {
                    Log.e(TAG, "Bad firmware image!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Bad firmware image!");
                    return;
                }

                if (MBP_STRUCTS.unsigned(udl2FwHeader().signature) != MBP_STRUCTS.unsigned(UDL2_FIRMWARE_SIGNATURE_KEY())) {
                    Log.e(TAG, "Bad signature in firmware image!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Bad signature in firmware image!");
                    return;
                }

                ((Buffer) udl2FwBuffer()).position(0);

                // Each byte is masked to 0..255, so the sum of 508 bytes is at most 129540 and
                // cannot overflow an int before the unsigned compare.
                int checksum = 0;
                for (int i = 0; i < 508; i++) { // 512-byte header minus the trailing header checksum field
                    checksum += udl2FwBuffer().get(i) & 0xFF;
                }

                if (MBP_STRUCTS.unsigned(checksum) != MBP_STRUCTS.unsigned(udl2FwHeader().headerChecksum)) {
                    Log.e(TAG, "Bad header checksum in firmware image!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Bad header checksum in G1 firmware image!");
                    return;
                }

                // For example, a header length of 100000 requires a file of exactly 100512 bytes.
                if (MBP_STRUCTS.unsigned(firmwareLength) != MBP_STRUCTS.unsigned(udl2FwHeader().length + 512)) {
                    Log.e(TAG, "Incorrect firmware image size!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Incorrect firmware image size!");
                    return;
                }

                if (MBP_STRUCTS.unsigned(udl2FwHeader().length) > MBP_STRUCTS.unsigned(UDL2_FIRMWARE_APP_MAXSIZE())) {
                    Log.e(TAG, "Firmware image too large to fit!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Firmware image too large to fit!");
                    return;
                }

                // Sums the application area as little-endian 32-bit words, using the order set in
                // OpenFwFile, and keeps the total modulo 2^32 by masking after each add. For
                // example, words 0xFFFFFFFF and 0x00000002 sum to 0x00000001.
                long appChecksum = 0;

                for (int i = 512; i < udl2FwHeader().length + 512; i += 4) {
                    appChecksum += udl2FwBuffer().getInt(i) & 0xFFFFFFFFL;
                    appChecksum = appChecksum & 0xFFFFFFFFL;
                }

                if (MBP_STRUCTS.unsigned(udl2FwHeader().checksum) != appChecksum) {
                    Log.e(TAG, "Checksum error in firmware image!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Checksum error in G2 firmware image");
                    return;
                }

                // All image checks above run even when no update is needed, so a bad bundled image
                // is reported before this early return.
                if (!Udl2NeedsUpdate() && !force) {
                    return;
                }

                // Reboot path through address 18: ping, send command 1 with a 4-byte rate value,
                // ping again so the logged vincUdlBaudrate is fresh, then send command 2.
                // SendWaitGeneric and SendWaitGenericBuffer return true on failure, hence the
                // early returns.
                if (!udl2InBootMode) {
                    if (SendWaitGeneric((byte) 0, (byte) 18, (byte) 1)) {
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to reboot the uDL2");
                        return;
                    }

                    Log.i(TAG, String.format("Before setting baud rate, Vinc App = %d, uDLType = %d baud rate = %d", MBP_STRUCTS.udl2Status.vincAppVersion, MBP_STRUCTS.udl2Status.udlType, MBP_STRUCTS.udl2Status.vincUdlBaudrate));
                    ByteBuffer baudPayload = ByteBuffer.allocate(4);
                    baudPayload.order(ByteOrder.LITTLE_ENDIAN);
                    baudPayload.putInt(0x000E1000);
                    if (SendWaitGenericBuffer((byte) 1, baudPayload, (byte) 18, (byte) 1)) {
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to reboot the uDL2");
                        return;
                    }

                    if (SendWaitGeneric((byte) 0, (byte) 18, (byte) 1)) {
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to reboot the uDL2");
                        return;
                    }

                    Log.i(TAG, String.format("After setting baud rate, Vinc App = %d, uDLType = %d baud rate = %d", MBP_STRUCTS.udl2Status.vincAppVersion, MBP_STRUCTS.udl2Status.udlType, MBP_STRUCTS.udl2Status.vincUdlBaudrate));

                    if (SendWaitGeneric((byte) 2, (byte) 18, (byte) 1)) {
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to reboot the uDL2");
                        return;
                    }

                    // Set before the lock loop and cleared again on each failure path, so a later
                    // attempt repeats the reboot sequence.
                    udl2InBootMode = true;
                    // Lock uDL2 bootloader
                    int retries = 0;

                    // Sends command 11 to the bootloader (address 16, protocol 0) and waits 250 ms
                    // for -117, which is 11 + 128 as a byte. Timeouts are retried until the 60th
                    // attempt (retries 0 to 59), about 15 seconds in all. Any other error, such as
                    // Disconnected, fails at once.
                    while (true) {
                        if (SendGeneric((byte) 11, (byte) 16, (byte) 0) != MbpError.Success) {
                            udl2InBootMode = false;
                            MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Failed to lock uDL2 bootloader! Verify uDL2 is powered.");
                            return;
                        }

                        MbpError mbpError = MessageWait((byte) -117, 250);
                        if (mbpError == MbpError.Success) {
                            break;
                        } else if (mbpError != MbpError.Timeout || retries == 59) {
                            udl2InBootMode = false;
                            MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Failed to lock uDL2 bootloader! Verify uDL2 is powered.");
                            return;
                        }

                        retries++;
                    }
                }

                // Bootloader ping. Its reply refreshes bootVersion and, from boot version 102 on,
                // the board type that selects the image.
                if (SendWaitGeneric((byte) 0, (byte) 16, (byte) 0)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Failed to ping uDL2 bootloader! Verify uDL2 is powered.");
                    return;
                }

                // Example: a header version of 112 is formatted as "1.12".
                String newFwVersion = String.format(Locale.ENGLISH, "%.02f", udl2FwHeader().version / 100.0f);
                Log.i(TAG, String.format(Locale.ENGLISH, "New firmware version= %s, checksum= 0x%08X", newFwVersion, udl2FwHeader().checksum));

                BusyScreen.update("Sending uDL2 Firmware v" + newFwVersion, 60, 0.0f);

                // Length of the whole file, 512-byte header included, so the header is erased and
                // written along with the application.
                final int fwLen = udl2FwBuffer().limit();

                // Up to 5 erase attempts, each waiting 5 seconds for -124 (4 + 128). The error is
                // reported only after the fifth failure.
                int tries = 0;
                while (tries < 5) {
                    SendEraseFlash(134250496, fwLen, (byte) 16, (byte) 0);
                    if (MessageWait((byte) -124, 5000) != MbpError.Success) {
                        Log.e(TAG, "Unable to erase the flash for firmware");
                        if (tries == 4) {
                            Log.e(TAG, "No more retries, returning..");
                            MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to erase the flash for firmware");
                            return;
                        }
                    } else {
                        break;
                    }
                    ++tries;
                }

                final Calendar wfStart = Calendar.getInstance();

                // A failed write is only logged here. The command-12 query below then decides,
                // through the appValid value in its -116 reply, whether the process goes on.
                if (Write(134250496, fwLen, udl2FwBuffer(), (byte) 6, (byte) 16, (byte) 0, true) != MbpError.Success) {
                    final long duration = (Calendar.getInstance().getTimeInMillis() - wfStart.getTimeInMillis()) / 1000;
                    Log.e(TAG, String.format(Locale.ENGLISH, "FW Write flash failed after %02d:%02d:%02d", duration / 3600, (duration / 60) % 60, duration % 60));
                }

                BusyScreen.update("Sending uDL2 Firmware v" + newFwVersion, 15, 1.0f);

                if (SendWaitGeneric((byte) 12, (byte) 16, (byte) 0)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Failed to ping uDL2 bootloader! Verify uDL2 is powered.");
                    return;
                }

                // appValid is set from the -116 reply to command 12. A zero value aborts while the
                // device stays in boot mode, so a retry skips the reboot steps.
                if (MBP_STRUCTS.udl2Status.appValid == 0) {
                    Log.d(TAG, String.format(Locale.ENGLISH, "uDL2 indicates application area is invalid (Dev Check=0x%08X Firm Check=0x%08X", MBP_STRUCTS.udl2Status.appChecksum, udl2FwHeader().checksum));
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "uDL2 application area is invalid. Retry update process!");
                    return;
                }

                if (SendWaitGeneric((byte) 10, (byte) 16, (byte) 0)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to reboot the uDL2!");
                    return;
                } else {
                    udl2InBootMode = false;

                    BusyScreen.update("Rebooting and loading new firmware", 5);
                    // Waits 4 seconds plus up to 30 seconds in proportion to storage use. For
                    // example, half-full storage gives (15 + 4) * 1000 = 19000 ms, and empty
                    // storage gives 4000 ms.
                    SystemClock.sleep(((int) ((MBP_STRUCTS.udl2Status.storageUsedBytes / (float) MBP_STRUCTS.udl2Status.storageTotalBytes) * 30) + 4) * 1000);

                    // A fresh task is scheduled because a TimerTask cannot be scheduled twice. It
                    // starts after this task returns, since the Timer has one thread.
                    mMbpQueue.schedule(getInitialReadTask(), 1000);
                }
            }
        };
        mMbpQueue.schedule(task, 0);
    }

    /**
     * Queued task that checks the ROM size, puts the address-17 target into its bootloader with
     * command 1, and confirms this through the vincInBootloader value in a fresh ping reply. It
     * then writes the ROM in 512-byte chunks, sends command 4, pings address 18 and schedules a
     * new initial read. The part number is one past DfuService.totalParts, so the progress text
     * continues the DFU part count.
     */
    void VincUpdateFirmware() {
        final TimerTask vincTask = new TimerTask() {
            @Override
            public void run() {
                final int part = DfuService.totalParts + 1;
                String message = String.format(Locale.ENGLISH,
                        "Checking uDLBT1 Part %d Firmware File", part);
                BusyScreen.update(message, 5);

                // Capacity equals the file length, because OpenFwFile allocates exactly the
                // concatenated size.
                int firmWareSize = vincBuffer.capacity();

                if (firmWareSize > VINC_FIRMWARE_APP_MAXSIZE()) {
                    Log.e(TAG, "Firmware image too large to fit!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Firmware image too large to fit!");
                    return;
                }

                if (SendWaitGeneric((byte) 0, (byte) 17, (byte) 1)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to contact the uDLBT1 (1).");
                    return;
                }

                Log.i(TAG, "Putting VincII into bootloader mode");

                if (SendWaitGeneric((byte) 1, (byte) 17, (byte) 1)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to contact the uDLBT1 (2).");
                    return;
                }

                if (SendWaitGeneric((byte) 0, (byte) 17, (byte) 1)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to contact the uDLBT1 (3).");
                    return;
                }

                // vincInBootloader comes from the -128 reply at address 17, so it reflects the
                // ping just before this check.
                if (MBP_STRUCTS.udl2Status.vincInBootloader == 0) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to contact the uDLBT1 (4).");
                    return;
                }

                String newFwVersion = String.format(Locale.ENGLISH, "%.02f", VINC_FIRMWARE_CURRENT() / 100.0f);
                message = String.format(Locale.ENGLISH, "Updating uDLBT1 Firmware part %d/%d",
                        part, part);
                BusyScreen.update(message, 5, 0.0f);
                Log.i(TAG, String.format(Locale.ENGLISH, "New firmware version= %s", newFwVersion));

                final int fwLen = vincBuffer.capacity();

                final Calendar wfStart = Calendar.getInstance();

                // Command 2 selects SendWriteVinc and 512-byte chunks in Write, and starts at
                // address 0. Each chunk's address is sent divided by 128, so the chunk at offset
                // 1536 is sent as 12.
                if (Write(0, fwLen, vincBuffer, (byte) 2, (byte) 17, (byte) 1, true) != MbpError.Success) {
                    final long duration = (Calendar.getInstance().getTimeInMillis() - wfStart.getTimeInMillis()) / 1000;
                    Log.e(TAG, String.format(Locale.ENGLISH, "FW Write flash failed after %02d:%02d:%02d", duration / 3600, (duration / 60) % 60, duration % 60));
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to update the uDLBT1 firmware.");
                    return;
                }

                message = String.format(Locale.ENGLISH, "Updating uDLBT1 Firmware part %d/%d",
                        part, part);
                BusyScreen.update(message, 5, 1.0f);

                if (SendWaitGeneric((byte) 4, (byte) 17, (byte) 1)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to contact the uDLBT1 (5).");
                    return;
                }

                if (SendWaitGeneric((byte) 0, (byte) 18, (byte) 1)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to contact the uDLBT1 (6).");
                    return;
                }

                mMbpQueue.schedule(getInitialReadTask(), 1000);
            }
        };

        mMbpQueue.schedule(vincTask, 0);
    }

    /**
     * Consumes every available byte. The parser state, the partial frame and the running CRC all
     * persist between calls, so a frame split across several reads is put back together. It
     * returns Success whatever it finds, and frames with bad CRCs are only logged.
     */
    MbpError RxProcess(ByteArrayInputStream buffer) {
        byte b;
        while (buffer.available() > 0) {
            b = (byte) buffer.read();

            // 0x7E frames a packet
            if (b == 126) {
                // A flag both ends the current frame and starts the next. Frames under 5 bytes,
                // including the empty gap between back-to-back flags, are dropped without a log. A
                // frame must pass both the running CRC and a full-buffer verify before it is
                // dispatched.
                if (rxBuffer.getRawLength() >= 5) {
                    if (rxBufferCrc == FCS16.FCS16_GOOD && FCS16.fcs16_Verify(rxBuffer.getRawBuffer())) {
                        rxBuffer.removeCrc();
                        if (DispatchPacket() != MbpError.Success) {
                            Log.e(TAG, "Dispatch packet error");
                        }
                    } else {
                        Log.e(TAG, "CRC Check failed");
                    }
                }
                rxBufferCrc = FCS16.FCS16_INIT;
                rxState = RxStates.GetData;
                rxBuffer.resetRaw();
                continue;
            }

            switch (rxState) {
                // Reached only after an oversize frame. Bytes are ignored until a flag restarts
                // reception.
                case FlagSearch:
                    Log.d(TAG, "Searching for flag...");
                    break;
                case GetData:
                    // 0x7D escapes the next byte
                    if (b == 125) {
                        rxState = RxStates.GetEscData;
                        break;
                    }
                    // Frames longer than 2052 unstuffed bytes are abandoned, so rxBuffer never
                    // grows past that size.
                    if (rxBuffer.getRawLength() < 2052) {
                        rxBuffer.appendPayload(b);
                        rxBufferCrc = FCS16.fcs16_AddByte(rxBufferCrc, b);
                    } else {
                        Log.d(TAG, "MBP maximum packet size exceeded");
                        rxState = RxStates.FlagSearch;
                    }
                    break;
                case GetEscData:
                    if (rxBuffer.getRawLength() < 2052) {
                        // Reverses the sender's stuffing. For example, 0x5E after an escape
                        // becomes 0x7E and 0x5D becomes 0x7D, and the restored byte goes into the
                        // CRC.
                        b = (byte) (b ^ 0x20);
                        rxBuffer.appendPayload(b);
                        rxBufferCrc = FCS16.fcs16_AddByte(rxBufferCrc, b);
                        rxState = RxStates.GetData;
                    } else {
                        Log.d(TAG, "MBP maximum packet size exceeded");
                        rxState = RxStates.FlagSearch;
                    }
                    break;
                default:
                    rxState = RxStates.FlagSearch;
                    Log.d(TAG, "Unknown RxState = " + rxState.rawValue);
                    break;
            }
        }

        return MbpError.Success;
    }

    /**
     * Clears lastRxValid and the message code before sending, so only a reply that arrives
     * afterwards can satisfy MessageWait. It records the destination address for DispatchPacket's
     * filter. The frame is 0x7E, then the stuffed bytes, then 0x7E, handed to BTService in pieces
     * of about 2047 bytes. An escape byte and its partner may land in different pieces, which the
     * receiver's persistent state handles.
     */
    private MbpError Transmit() {
        ByteArrayOutputStream txBuff = new ByteArrayOutputStream();

        lastRxValid = false;
        lastRxMsgCode = (byte) 0xFF;

        lastTxAddress = txBuffer.getAddress();

        txBuff.write(126);

        final ByteBuffer rawBuffer = MBP_STRUCTS.subByteBufferOf(txBuffer.getRawBuffer(), 0, txBuffer.getRawLength());
        // If the sub-buffer cannot be built, nothing is sent and Timeout is returned.
        if (rawBuffer == null) {
            return MbpError.Timeout;
        }
        byte[] bufferBytes = rawBuffer.array();

        // Escape flag and escape bytes, sending in chunks that fit the link
        for (byte b : bufferBytes) {
            // 0x7E and 0x7D inside the data are sent as 0x7D followed by the byte XOR 0x20, so a
            // flag value never appears between the frame's two flags.
            if (b == 126 || b == 125) {
                txBuff.write(125);
                if (txBuff.size() >= 2047) {
                    mBTService.sendMessage(ByteBuffer.wrap(txBuff.toByteArray()));
                    txBuff.reset();
                }
                txBuff.write(b ^ 0x20);
            } else {
                txBuff.write(b);
            }
            if (txBuff.size() >= 2047) {
                mBTService.sendMessage(ByteBuffer.wrap(txBuff.toByteArray()));
                txBuff.reset();
            }
        }
        txBuff.write(126);

        mBTService.sendMessage(ByteBuffer.wrap(txBuff.toByteArray()));

        return MbpError.Success;
    }

    /**
     * Every request helper calls this before Encapsulate. It clears both reply flags and ack, and
     * it also discards any partial frame in rxBuffer.
     */
    private void ResetLastRxValid() {
        rxBuffer.reset();
        lastRxValid = false;
        msgReceived = false;
        ack = 0;
    }

    /**
     * Writes protocol, address and message type into txBuffer, then the payload if one is given.
     * It computes FCS16 over the result and appends it low byte first. The receiver's running CRC
     * over data plus these two bytes then ends at the FCS16_GOOD value that RxProcess checks.
     */
    private MbpError Encapsulate(byte address, byte protocol, byte message, ByteBuffer payload) {
        txBuffer.reset();

        txBuffer.setProtocolType(protocol);
        txBuffer.setAddress(address);
        txBuffer.setMessageType(message);

        if (payload != null) {
            txBuffer.setPayload(payload);
        }

        short packetChecksum = FCS16.fcs16_Add(txBuffer.getRawBuffer());

        txBuffer.appendPayload((byte) (FCS16.LOWBYTE(packetChecksum)));
        txBuffer.appendPayload((byte) (FCS16.HIGHBYTE(packetChecksum)));

        return Transmit();
    }

    /**
     * Polls about once per millisecond until the deadline. It returns Success only when an
     * accepted reply carries the expected code. A reply with a different code ends the wait early
     * as Timeout, and a dropped link returns Disconnected. ack is not checked here; callers that
     * need it test it themselves. Example: SendWaitGeneric(14) waits for (byte) (14 + 128) = -114.
     */
    MbpError MessageWait(byte expectedResp, int timeoutMillis) {
        Calendar timeOut = Calendar.getInstance();
        timeOut.add(Calendar.MILLISECOND, timeoutMillis);

        boolean timedout = true;
        Calendar currentTime = Calendar.getInstance();

        while (currentTime.before(timeOut)) {
            if (lastRxValid && msgReceived) {
                if (lastRxMsgCode == expectedResp) {
                    timedout = false;
                    // Elapsed time is the timeout minus what was left before the deadline.
                    Log.d(TAG, "Received expected response " + Integer.toHexString(expectedResp & 0xFF) + " in " + (timeoutMillis - (timeOut.getTimeInMillis() - currentTime.getTimeInMillis())) + "ms");
                    break;
                }
                Log.w(TAG, "lastRxMsgCode = " + lastRxMsgCode + ", expectedResp = " + expectedResp);
                break;
            }

            if (mBTService.isConnected()) {
                currentTime = Calendar.getInstance();
                SystemClock.sleep(1);
            } else {
                return MbpError.Disconnected;
            }
        }
        if (timedout) {
            Log.w(TAG, "Failed to receive expected response " + Integer.toHexString(expectedResp & 0xFF) + " in " + timeoutMillis + " ms");
        }
        return timedout ? MbpError.Timeout : MbpError.Success;
    }

    /**
     * With an MTU of at least 25, it picks the multiple of 128 up to newSize whose remainder
     * modulo the MTU is largest while staying below MTU - 3, starting from 128. Example with MTU
     * 247 and 1024: the remainders are 128, 9, 137, 18, 146, 27, 155 and 36, so 896 is chosen. For
     * smaller MTUs, newSize is returned unchanged.
     */
    private int optimizeWriteSize(final int newSize) {
        if (BTService.BT_MTU >= 25) {
            int previousPacket = 128;
            int previousOptimal = 128;

            for (int i = 128; i <= newSize; i += 128) {
                int currentOptimal = i % (BTService.BT_MTU);

                Log.d(TAG, "Packet Remainder of " + currentOptimal);

                if (currentOptimal > previousOptimal && currentOptimal < BTService.BT_MTU - 3) {
                    previousOptimal = currentOptimal;
                    previousPacket = i;

                    Log.d(TAG, "New optimal packet = " + previousPacket);
                }
            }

            return previousPacket;
        } else {
            return newSize;
        }
    }

    /**
     * Defaults to address 16, protocol 1. WriteParamData uses this overload with command 3.
     */
    private MbpError Write(int fwBaseAddress, int payloadSize, ByteBuffer payload, byte command, boolean check) {
        return Write(fwBaseAddress, payloadSize, payload, command, (byte) 16, (byte) 1, check);
    }

    /**
     * Copies payloadSize bytes into a zero-filled buffer rounded up to a multiple of 4 (237
     * becomes 240, 316 stays 316). It sends chunks with the command's request helper and waits 5
     * seconds for the reply code command | 0x80 with a nonzero ack. On success it advances the
     * address and offset; otherwise it counts a retry and resends the same chunk. Five counted
     * failures in total, not in a row, end the write with Timeout.
     */
    private MbpError Write(int fwBaseAddress, int payloadSize, ByteBuffer payload, byte command, byte address, byte protocol, boolean check) {
        final AtomicInteger retries = new AtomicInteger();
        final ByteBuffer flashBuffer;

        // Pad the buffer to a multiple of 4 bytes
        if ((payloadSize & 3) > 0) {
            int size = (payloadSize & 0x7FFFFFFC) + 4;
            flashBuffer = ByteBuffer.allocate(size);
        } else {
            flashBuffer = ByteBuffer.allocate(payloadSize);
        }

        flashBuffer.put(MBP_STRUCTS.subByteBufferOf(payload, 0, payloadSize));

        Log.i(TAG, String.format(Locale.ENGLISH, "Write %dB @ %d", payloadSize, fwBaseAddress));
        final Calendar wfStart = Calendar.getInstance();

        int remaining = payloadSize;
        int offset = 0;

        while (remaining > 0 && retries.get() < 5)
        {
            if ((remaining & 3) > 0) {
                // Only the first pass changes anything, rounding up to the padded length: 237
                // becomes 240, so the zero padding is sent too.
                remaining = (remaining & 0x7FFFFFFC) + 4;
            }

            final int maxFwTxSize;
            // Command 2 (the address-17 ROM) uses chunks of up to 512 bytes. All other commands
            // use up to 1024.
            switch (command) {
                case 2:
                    maxFwTxSize = 0x200;
                    break;
                default:
                    maxFwTxSize = 0x400;
                    break;
            }

            // A tail shorter than the maximum is sent whole. Otherwise the size comes from
            // optimizeWriteSize: with MTU 247, firmware chunks are 896 bytes until fewer than 1024
            // remain.
            final int fwTxSize = maxFwTxSize > remaining ? remaining : optimizeWriteSize(maxFwTxSize);
            final ByteBuffer bufferChunk = MBP_STRUCTS.subByteBufferOf(flashBuffer, offset, fwTxSize);
            // Copied into a final local so the lambdas below capture this chunk's address.
            // fwBaseAddress itself changes after each success.
            final int fwTxAddress = fwBaseAddress;

            final Runnable sendRunnable;
            switch (command) {
                case 2:
                    sendRunnable = () -> {
                        if (SendWriteVinc(fwTxAddress, bufferChunk, address, protocol) != MbpError.Success) {
                            retries.getAndIncrement();
                        }
                    };
                    break;
                case 3:
                    sendRunnable = () -> {
                        if (SendWriteEEPROM(fwTxAddress, bufferChunk, address, protocol) != MbpError.Success) {
                            retries.getAndIncrement();
                        }
                    };
                    break;
                case 9:
                    sendRunnable = () -> {
                        if (SendWriteDataFlash(fwTxAddress, bufferChunk, address, protocol) != MbpError.Success) {
                            retries.getAndIncrement();
                        }
                    };
                    break;
                default:
                    sendRunnable = () -> {
                        if (SendWriteFlash(fwTxAddress, bufferChunk, address, protocol) != MbpError.Success) {
                            retries.getAndIncrement();
                        }
                    };
                    break;
            }

            final Calendar currentTime = Calendar.getInstance();
            final long duration = (currentTime.getTimeInMillis() - wfStart.getTimeInMillis()) / 1000;

            // Fraction done, from 0 to 1. Because remaining starts rounded up, it can exceed
            // payloadSize (240 against 237), which gives a negative value that is clamped to 0.
            // The % 100 leaves values below 100 unchanged.
            float percent = (1 - (remaining) / (float) (payloadSize)) % 100.0f;
            if (percent < 0) {
                percent = 0;
            }

            String strPercent = String.format(Locale.ENGLISH,
                    "\tWriting flash address: 0x%08X, %f%%, %02d:%02d:%02d.%03d",
                    fwBaseAddress,
                    (percent * 100),
                    duration / 3600, (duration / 60) % 60, duration % 60,
                    (currentTime.getTimeInMillis() - wfStart.getTimeInMillis()) % 1000);

            Log.i(TAG, strPercent);

            if (check) {
                BusyScreen.update(30, percent);
            }

            // Checked before each chunk, so a dropped link ends the write at once instead of using
            // up the retries.
            if (!mBTService.isConnected()) {
                mBTService.connectTrials = BTService.CONNECT_TRIALS_INVALID;
                Log.i(TAG, "Failed to reconnect, returning....");
                return MbpError.Disconnected;
            }

            sendRunnable.run();

            // Example: command 6 expects 0x86 (-122), which DispatchPacket accepts with only the
            // ack byte read.
            if (MessageWait((byte) (command | 0x80), 5000) == MbpError.Success && ack != 0) {
                fwBaseAddress += fwTxSize;
                remaining -= fwTxSize;
                offset += fwTxSize;
            } else {
                retries.getAndIncrement();
            }

        }
        if (retries.get() >= 5) {
            return MbpError.Timeout;
        }
        return MbpError.Success;
    }

    /**
     * Defaults to address 16, protocol 1. ReadParamData and ReadMfgData use this overload with
     * command 2.
     */
    private MbpError Read(int fwBaseAddress, int payloadSize, byte command) {
        return Read(fwBaseAddress, payloadSize, command, (byte) 16, (byte) 1);
    }

    /**
     * Requests up to 256 bytes at a time. DispatchPacket appends each reply payload to dataBuffer,
     * so after a complete read its position equals payloadSize. Example: 316 bytes takes requests
     * of 256 and 60, and 237 takes one. It returns SizeMismatch if the collected length differs,
     * Eeprom if two failures occurred, and Success otherwise.
     */
    private MbpError Read(int fwBaseAddress, int payloadSize, byte command, byte address, byte protocol) {
        ((Buffer) dataBuffer).position(0);
        Log.i(TAG, String.format("Read %dB @ 0x%08X", payloadSize, fwBaseAddress));

        int retries = 0;
        while (dataBuffer.position() < payloadSize && retries < 2) {
            ((Buffer) dataBuffer).position(0);

            int fwBaseTmpAddr = fwBaseAddress;
            int remaining = payloadSize;

            while (remaining > 0 && retries < 2) {
                int fwRxSize = (256 > remaining ? remaining : 256);

                MbpError mbpError = MbpError.Timeout;
                // The reply codes are the command plus 128: 5 gives -123, 2 gives -126, and 8
                // gives -120, which waits only 500 ms. An unknown command leaves Timeout, which
                // counts as a retry.
                switch (command) {
                    case 5:
                        if ((mbpError = SendReadFlash(fwBaseTmpAddr, fwRxSize, address, protocol)) == MbpError.Success) {
                            mbpError = MessageWait((byte) -123, 5000);
                        }
                        break;
                    case 2:
                        if ((mbpError = SendReadEEPROM(fwBaseTmpAddr, fwRxSize, address, protocol)) == MbpError.Success) {
                            mbpError = MessageWait((byte) -126, 5000);
                        }
                        break;
                    case 8:
                        if ((mbpError = SendReadDataFlash(fwBaseTmpAddr, fwRxSize, address, protocol)) == MbpError.Success) {
                            mbpError = MessageWait((byte) -120, 500);
                        }
                        break;
                    default:
                        Log.e(TAG, String.format("Unknown command 0x%02X", command));
                        break;
                }
                if (mbpError == MbpError.Success && ack != 0) {
                    fwBaseTmpAddr += fwRxSize;
                    remaining -= fwRxSize;
                } else {
                    // A failure discards everything collected so far by rewinding dataBuffer, and
                    // the request is retried at the same address.
                    retries++;
                    ((Buffer) dataBuffer).position(0);
                }
            }

            // More data than requested, which can happen when a reply carries extra bytes, counts
            // against the same two-retry limit.
            if (dataBuffer.position() > payloadSize) {
                ++retries;
            }
        }

        if (dataBuffer.position() != payloadSize) {
            Log.e(TAG, String.format("Size mismatch, %d != %d", dataBuffer.position(), payloadSize));
            return MbpError.SizeMismatch;
        } else if (retries >= 2) {
            Log.e(TAG, String.format("Unable to read command 0x%02X from uDL2", command));
            return MbpError.Eeprom;
        }

        return MbpError.Success;
    }

    /**
     * Eight-byte request: the start address, then the byte count, each encoded by intToBytes.
     * Erase and the read requests share this layout.
     */
    private MbpError SendReadFlash(int fwBaseAddress, int size, byte address, byte protocol) {
        final ByteBuffer payload = ByteBuffer.allocate(8);
        payload.order(ByteOrder.LITTLE_ENDIAN);
        payload.put(MBP_STRUCTS.intToBytes(fwBaseAddress));
        payload.put(MBP_STRUCTS.intToBytes(size));

        ResetLastRxValid();

        return Encapsulate(address, protocol, (byte) 5, payload);
    }

    private MbpError SendEraseFlash(int fwBaseAddress, int size, byte address, byte protocol) {
        final ByteBuffer payload = ByteBuffer.allocate(8);
        payload.order(ByteOrder.LITTLE_ENDIAN);
        payload.put(MBP_STRUCTS.intToBytes(fwBaseAddress));
        payload.put(MBP_STRUCTS.intToBytes(size));

        ResetLastRxValid();

        return Encapsulate(address, protocol, (byte) 4, payload);
    }

    /**
     * Rejects chunks over 2040 bytes. The request is the address, the chunk length and the data,
     * sent as command 6 with reply code -122. The chunk is rewound first so the whole chunk is
     * copied.
     */
    private MbpError SendWriteFlash(int fwBaseAddress, ByteBuffer flashBuffer, byte address, byte protocol) {
        if (flashBuffer.limit() > 2040) {
            return MbpError.SizeMismatch;
        }

        final ByteBuffer payload = ByteBuffer.allocate(8 + flashBuffer.limit());
        payload.put(MBP_STRUCTS.intToBytes(fwBaseAddress));
        payload.put(MBP_STRUCTS.intToBytes(flashBuffer.limit()));

        ((Buffer) flashBuffer).position(0);
        payload.put(flashBuffer);

        ResetLastRxValid();

        return Encapsulate(address, protocol, (byte) 6, payload);
    }

    /**
     * Same layout as SendWriteFlash, but the address is divided by 128 and an extra 0x01 byte
     * follows the length, making a 9-byte header.
     */
    private MbpError SendWriteVinc(int fwBaseAddress, ByteBuffer flashBuffer, byte address, byte protocol) {
        if (flashBuffer.limit() > 2040) {
            return MbpError.SizeMismatch;
        }

        final ByteBuffer payload = ByteBuffer.allocate(9 + flashBuffer.limit());
        payload.put(MBP_STRUCTS.intToBytes(fwBaseAddress / 128));
        payload.put(MBP_STRUCTS.intToBytes(flashBuffer.limit()));
        payload.put((byte) 0x01);

        ((Buffer) flashBuffer).position(0);
        payload.put(flashBuffer);

        ResetLastRxValid();

        return Encapsulate(address, protocol, (byte) 2, payload);
    }

    private MbpError SendReadEEPROM(int fwBaseAddress, int size, byte address, byte protocol) {
        final ByteBuffer payload = ByteBuffer.allocate(8);
        payload.order(ByteOrder.LITTLE_ENDIAN);
        payload.put(MBP_STRUCTS.intToBytes(fwBaseAddress));
        payload.put(MBP_STRUCTS.intToBytes(size));

        ResetLastRxValid();

        return Encapsulate(address, protocol, (byte) 2, payload);
    }

    private MbpError SendWriteEEPROM(int fwBaseAddress, ByteBuffer flashBuffer, byte address, byte protocol) {
        if (flashBuffer.limit() > 2040) {
            return MbpError.SizeMismatch;
        }

        // Size and length field come from the chunk's capacity, not its limit. SendWriteDataFlash
        // below does the same.
        final ByteBuffer payload = ByteBuffer.allocate(8 + flashBuffer.capacity());
        payload.put(MBP_STRUCTS.intToBytes(fwBaseAddress));
        payload.put(MBP_STRUCTS.intToBytes(flashBuffer.capacity()));

        ((Buffer) flashBuffer).position(0);
        payload.put(flashBuffer);

        ResetLastRxValid();

        return Encapsulate(address, protocol, (byte) 3, payload);
    }

    private MbpError SendReadDataFlash(int fwBaseAddress, int payloadSize, byte address, byte protocol) {
        final ByteBuffer payload = ByteBuffer.allocate(8);
        payload.order(ByteOrder.LITTLE_ENDIAN);
        payload.put(MBP_STRUCTS.intToBytes(fwBaseAddress));
        payload.put(MBP_STRUCTS.intToBytes(payloadSize));

        ResetLastRxValid();

        return Encapsulate(address, protocol, (byte) 8, payload);
    }

    private MbpError SendWriteDataFlash(int fwBaseAddress, ByteBuffer flashBuffer, byte address, byte protocol) {
        if (flashBuffer.limit() > 2040) {
            return MbpError.SizeMismatch;
        }

        ByteBuffer payload = ByteBuffer.allocate(8 + flashBuffer.capacity());
        payload.put(MBP_STRUCTS.intToBytes(fwBaseAddress));
        payload.put(MBP_STRUCTS.intToBytes(flashBuffer.capacity()));

        ((Buffer) flashBuffer).position(0);
        payload.put(flashBuffer);

        ResetLastRxValid();

        return Encapsulate(address, protocol, (byte) 9, payload);
    }

    /**
     * Package-visible send to address 16, protocol 1, with no wait. Callers must call MessageWait
     * themselves.
     */
    MbpError SendGeneric(byte command) {
        return SendGeneric(command, (byte) 16, (byte) 1);
    }

    private MbpError SendGeneric(byte command, byte address, byte protocol) {
        ResetLastRxValid();

        return Encapsulate(address, protocol, command, null);
    }

    private MbpError SendGenericBuffer(byte command, ByteBuffer payload, byte address, byte protocol) {
        ResetLastRxValid();

        // The limit is tested against the payload's position, which is 4 after the putInt used by
        // callers.
        if (payload.position() > 2048) {
            return MbpError.SizeMismatch;
        }

        return Encapsulate(address, protocol, command, payload);
    }

    /**
     * Called by RxProcess after the CRC bytes are removed. Replies are accepted only when the
     * address equals lastTxAddress and the address and protocol match one of the four branches.
     * Anything else is dropped without setting the flags, so the pending wait times out. In every
     * branch the first payload byte is the ack. Addresses 16 and 18 always broadcast new values,
     * while address 17 broadcasts only on reboot.
     */
    private MbpError DispatchPacket() {
        Log.d(TAG, "Dispatching packet: ln=" + rxBuffer.getRawLength() + ", addr=0x" + Integer.toHexString(rxBuffer.getAddress()) +
                ", prt=0x" + Integer.toHexString(rxBuffer.getProtocolType()) + ", msgType=0x" + Integer.toHexString(rxBuffer.getMessageType() & 0xFF));
        final ByteBuffer payload = rxBuffer.getPayload();
        ((Buffer) payload).flip();
        payload.order(ByteOrder.LITTLE_ENDIAN);

        if (rxBuffer.getAddress() == 16 && rxBuffer.getAddress() == lastTxAddress && rxBuffer.getProtocolType() == 1) {
            // uDL2 application
            lastRxMsgCode = rxBuffer.getMessageType();
            ack = payload.get();

            switch (lastRxMsgCode) {
                case -128:
                case -127:
                    // Reply to ping (0) or command 1. Firmware before 111 does not send the two
                    // type bytes, so the type defaults to board 0 (the G1 image) and udlType 1.
                    // For example, appVersion 110 selects G1.
                    MBP_STRUCTS.udl2Status.appVersion = payload.getInt();
                    MBP_STRUCTS.udl2Status.bootVersion = payload.getInt();
                    MBP_STRUCTS.udl2Status.serialNumber = payload.getInt();
                    MBP_STRUCTS.udl2Status.paramVersion = payload.get();
                    MBP_STRUCTS.udl2Status.storageUsedBytes = payload.getInt();
                    MBP_STRUCTS.udl2Status.storageTotalBytes = payload.getInt();

                    if (MBP_STRUCTS.udl2Status.appVersion < 111) {
                        MBP_STRUCTS.udl2Status.boardType = 0;
                        MBP_STRUCTS.udl2Status.udlType = 1;
                    } else {
                        MBP_STRUCTS.udl2Status.boardType = payload.get();
                        MBP_STRUCTS.udl2Status.udlType = payload.get();
                    }

                    break;
                case -126:
                case -123:
                case -120:
                    // Appended at dataBuffer's current position, which Read rewinds before
                    // starting and after failures.
                    dataBuffer.put(payload);
                    break;
                // Replies that carry only the ack byte, such as -125 for an EEPROM write and -107
                // for the RTC set.
                case -125:
                case -124:
                case -122:
                case -121:
                case -119:
                case -117:
                case -112:
                case -107:
                case -105:
                case -103:
                case -102:
                case -101:
                case -100:
                case -99:
                    break;
                // Reply to command 10 (10 + 128 = 138, or -118 as a byte) is reported as a reboot.
                case -118:
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_NEW_VALUES", "com.draverel.mbp.MBP_REBOOTED");
                    break;
                // Reply to command 12. Udl2UpdateFirmware checks appValid after it to decide
                // whether the written image is usable.
                case -116:
                    MBP_STRUCTS.udl2Status.appValid = payload.get();
                    MBP_STRUCTS.udl2Status.appVersion = payload.getInt();
                    MBP_STRUCTS.udl2Status.appChecksum = payload.getInt();
                    break;
                case -115:
                    MBP_STRUCTS.udl2Status.gpsInfo.parse(payload);
                    break;
                case -114:
                    MBP_STRUCTS.udl2Status.batteryVolts = payload.getFloat();
                    MBP_STRUCTS.udl2Status.batteryTemperature = payload.getFloat();
                    // Firmware before 101 sends no charging byte, so charging is reported as true.
                    MBP_STRUCTS.udl2Status.batteryCharging = true;
                    if (MBP_STRUCTS.udl2Status.appVersion >= 101) {
                        MBP_STRUCTS.udl2Status.batteryCharging = payload.get() != 0;
                    }
                    break;
                case -113:
                    MBP_STRUCTS.udl2Status.faults = payload.getInt();
                    MBP_STRUCTS.udl2Status.faultHistory.parse(payload);
                    break;
                case -106:
                    MBP_STRUCTS.udl2Status.rtcTime = payload.getInt();
                    MBP_STRUCTS.udl2Status._1ppsCount = payload.getInt();
                    MBP_STRUCTS.udl2Status._1ppsMsCount = payload.getShort();
                    MBP_STRUCTS.udl2Status.rtcTimeLock = (payload.get() != 0);
                    break;
                case -104:
                    // Reply to command 24. ClearStorage polls this until storageClearBusy is 0.
                    MBP_STRUCTS.udl2Status.storageClearBusy = payload.get();
                    MBP_STRUCTS.udl2Status.storageClearPercent = payload.get();
                    MBP_STRUCTS.udl2Status.storageClearFailure = payload.get();

                    break;
                default:
                    Log.d(TAG, String.format("No dispatch response to command 0x%02x", rxBuffer.getMessageType()));
                    break;
            }

            MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_NEW_VALUES", MbpError.Success);

            lastRxValid = true;
            msgReceived = true;
        } else if (rxBuffer.getAddress() == 16 && rxBuffer.getAddress() == lastTxAddress && rxBuffer.getProtocolType() == 0) {
            // uDL2 bootloader
            lastRxMsgCode = rxBuffer.getMessageType();
            ack = payload.get();

            switch (lastRxMsgCode) {
                case -128:
                case -127:
                    // Bootloader replies carry a 2-byte boot version. Only from 102 on do they
                    // include the board and type bytes.
                    MBP_STRUCTS.udl2Status.bootVersion = payload.getShort();

                    if (MBP_STRUCTS.udl2Status.bootVersion >= 102) {
                        MBP_STRUCTS.udl2Status.boardType = payload.get();
                        MBP_STRUCTS.udl2Status.udlType = payload.get();
                    } else {
                        MBP_STRUCTS.udl2Status.boardType = 0;
                        MBP_STRUCTS.udl2Status.udlType = 1;
                    }
                    break;
                case -126:
                case -123:
                case -120:
                    dataBuffer.put(payload);
                    break;
                case -125:
                case -124:
                case -122:
                case -121:
                case -119:
                case -118:
                case -117:
                    break;
                case -116:
                    MBP_STRUCTS.udl2Status.appValid = payload.get();
                    MBP_STRUCTS.udl2Status.appVersion = payload.getInt();
                    MBP_STRUCTS.udl2Status.appChecksum = payload.getInt();
                    break;
                default:
                    Log.d(TAG, String.format("No dispatch response to command 0x%02x", rxBuffer.getMessageType()));
                    break;
            }

            MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_NEW_VALUES", MbpError.Success);

            lastRxValid = true;
            msgReceived = true;
        } else if (rxBuffer.getAddress() == 17 && rxBuffer.getAddress() == lastTxAddress && rxBuffer.getProtocolType() == 1) {
            // uDLBT1 (NINA)
            lastRxMsgCode = rxBuffer.getMessageType();
            ack = payload.get();

            switch (lastRxMsgCode) {
                case -128:
                    // The vincInBootloader value read here is what VincUpdateFirmware checks after
                    // sending command 1 to this address.
                    MBP_STRUCTS.udl2Status.ninaAppVersion = payload.get();
                    MBP_STRUCTS.udl2Status.ninaSerialNumber = payload.getInt();
                    MBP_STRUCTS.udl2Status.vincInBootloader = payload.get();
                    MBP_STRUCTS.udl2Status.ninaBootVersion = payload.get();
                    break;
                case -127:
                case -126:
                case -124:
                case -122:
                    break;
                case -125:
                    MBP_STRUCTS.udl2Status.gpsInfo.parse(payload);
                    break;
                case -123:
                    BusyScreen.update("Rebooting...", 60);
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_NEW_VALUES", "com.draverel.mbp.MBP_REBOOTED");
                    break;
                default:
                    Log.d(TAG, String.format("No dispatch response to command 0x%02x", rxBuffer.getMessageType()));
                    break;
            }

            lastRxValid = true;
            msgReceived = true;
        } else if (rxBuffer.getAddress() == 18 && rxBuffer.getAddress() == lastTxAddress && rxBuffer.getProtocolType() == 1) {
            // VincII
            lastRxMsgCode = rxBuffer.getMessageType();
            ack = payload.get();

            // Only the ping reply (-128) carries fields. Replies to the rate command and command 2
            // set only ack and the flags.
            if (rxBuffer.getMessageType() == -128) {
                MBP_STRUCTS.udl2Status.vincAppVersion = payload.get();
                MBP_STRUCTS.udl2Status.vincUdlType = payload.get();
                MBP_STRUCTS.udl2Status.vincUdlBaudrate = payload.getInt();
            }

            MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_NEW_VALUES", MbpError.Success);

            lastRxValid = true;
            msgReceived = true;
        }

        return MbpError.Success;
    }

    /**
     * Queues one request-and-wait on the Timer and reports failure with the command number in hex.
     */
    void SendWaitGenericTask(byte command) {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (SendWaitGeneric(command)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), String.format(Locale.ENGLISH, "Unable to send command 0x%02X", command));
                }
            }
        };
        mMbpQueue.schedule(task, 0);
    }

    private boolean SendWaitGeneric(byte command) {
        return SendWaitGeneric(command, (byte) 16, (byte) 1);
    }

    /**
     * Returns true when no expected response was received after all retries.
     */
    boolean SendWaitGeneric(byte command, byte address, byte protocol) {
        byte expectedResp = (byte) (command + 128);
        Log.d(TAG, String.format("SendWaitGeneric 0x%02x", command));

        MbpError ret;

        for (int retries = 0; retries < 3; retries++) {
            ret = SendGeneric(command, address, protocol);
            if (ret != MbpError.Success) {
                Log.e(TAG, String.format("Error with SendGenericBuffer, ret = %d", ret.rawValue));
            }

            ret = MessageWait(expectedResp, 5000);

            if (ret == MbpError.Success) {
                return false;
            }

            Log.e(TAG, String.format("Error with MessageWait, ret = %d", ret.rawValue));
        }

        Log.e(TAG, "No response from SendWaitGeneric");
        return true;
    }

    /**
     * Same retry scheme as SendWaitGeneric. The same payload buffer is passed again on each try.
     */
    private boolean SendWaitGenericBuffer(byte command, ByteBuffer payload, byte address, byte protocol) {
        byte expectedResp = (byte) (command + 128);
        Log.d(TAG, String.format("SendWaitGenericBuffer 0x%02x", command));

        MbpError ret;

        for (int retries = 0; retries < 3; retries++) {
            ret = SendGenericBuffer(command, payload, address, protocol);
            if (ret != MbpError.Success) {
                Log.e(TAG, String.format("Error with SendGenericBuffer, ret = %d", ret.rawValue));
            }

            ret = MessageWait(expectedResp, 5000);

            if (ret == MbpError.Success) {
                return false;
            }

            Log.e(TAG, String.format("Error with MessageWait, ret = %d", ret.rawValue));
        }

        Log.e(TAG, "No response from SendWaitGenericBuffer");
        return true;
    }

    /**
     * Empties the local fault history, sends command 29, then command 15, whose -113 reply reloads
     * faults and history. Each failure is reported, but the faults-cleared broadcast is sent
     * either way.
     */
    void ClearFaults() {
        Log.i(TAG, "ClearFaults Start");
        final TimerTask clearFaultsTask = new TimerTask() {
            @Override
            public void run() {
                MBP_STRUCTS.udl2Status.faultHistory = new MBP_STRUCTS.T_FAULT_HISTORY();

                if (SendWaitGeneric((byte) 29)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to Clear Faults on the uDL2");
                }

                if (SendWaitGeneric((byte) 15)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to Get Faults on the uDL2");
                }

                Log.i(TAG, "ClearFaults End");

                MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_NEW_VALUES", "com.draverel.mbp.MBP_FAULTS_CLEARED");
            }
        };

        mMbpQueue.schedule(clearFaultsTask, 0);
    }

    /**
     * Builds the buffer from the current paramData first, then pings with command 1 so the -127
     * reply refreshes appVersion. A parameter version other than 0 aborts. Older device firmware
     * only raises a warning and the write goes ahead. It writes 316 bytes at EEPROM address 0 with
     * command 3 and no progress bar.
     */
    private MbpError WriteParamData() {
        final ByteBuffer paramBuffer = MBP_STRUCTS.udl2Status.paramData.compose();

        SendGeneric((byte) 1);

        if (MessageWait((byte) -127, 5000) != MbpError.Success) {
            return MbpError.Timeout;
        }

        if (MBP_STRUCTS.udl2Status.paramData.paramVersion != 0) {
            Log.d(TAG, "Target param data version is not compatible with this version of uDL2Config");
            MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Target param data version is not compatible with this version of uDL2-Config");
            return MbpError.ParameterVersion;
        } else if (MBP_STRUCTS.udl2Status.appVersion < UDL2_FIRMWARE_CURRENT()) {
            Log.d(TAG, "Target uDL2 firmware version is not current, update before saving parameters");
            MBP_STRUCTS.SendError(mBTService.getApplicationContext(),
                    "Obsolete Firmware",
                    "The connected uDL2 is running an obsolete firmware version. " +
                            "Some features may be unavailable until the firmware is updated in the unit. " +
                            "To update the firmware, exit the uDL2 configuration application and run the uDL2 Firmware Update application. " +
                            "Refer to the uDL2 user manual for further information.",
                    false);
        }

        return Write(0, 316, paramBuffer, (byte) 3, false);
    }

    void StartWriteParamData() {
        Log.i(TAG, "StartWriteParamData started");
        final TimerTask writeConfigTask = new TimerTask() {
            @Override
            public void run() {
                Log.i(TAG, "Write Config Data");

                // Tried twice; only a second failure reports the error.
                if (WriteParamData() != MbpError.Success) {
                    if (WriteParamData() != MbpError.Success) {
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to write  Config Data to the uDL2");
                        return;
                    }
                }

                // Sent only after one of the two attempts succeeds.
                MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_NEW_VALUES", "com.draverel.mbp.MBP_WRITE_PARAMS");
            }
        };

        mMbpQueue.schedule(writeConfigTask, 0);
    }

    /**
     * Queued task that reads config data (tried twice), then battery (14), faults (15), RTC (22),
     * GPS (13) and manufacturing data. The first failure after config reports and stops the rest,
     * so the final broadcast means every step answered.
     */
    void StartReadParamData() {
        Log.i(TAG, "StartReadParamData started");
        final TimerTask readConfigTask = new TimerTask() {
            @Override
            public void run() {
                BusyScreen.update("Reading Config Data", 60);
                Log.i(TAG, "Read Config Data");

                if (ReadParamData() != MbpError.Success) {
                    if (ReadParamData() != MbpError.Success) {
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get Config Data from the uDL2");
                        return;
                    }
                }

                Log.i(TAG, "Battery Info");
                if (SendWaitGeneric((byte) 14)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get Battery Info from the uDL2");
                    return;
                }

                Log.i(TAG, "Faults Info");
                if (SendWaitGeneric((byte) 15)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get Faults Info from the uDL2");
                    return;
                }

                Log.i(TAG, "RTC Info");

                if (SendWaitGeneric((byte) 22)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get RTC Info from the uDL2");
                    return;
                }

                Log.i(TAG, "Gps Info");
                if (SendWaitGeneric((byte) 13)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get GPS Info from the uDL2");
                    return;
                }

                Log.i(TAG, "Mfg Data");
                if (ReadMfgData() != MbpError.Success) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get MFG Data from the uDL2");
                    return;
                }

                Log.i(TAG, "StartReadParamData finished");
                MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_NEW_VALUES", "com.draverel.mbp.MBP_READ_PARAMS");
            }
        };

        mMbpQueue.schedule(readConfigTask, 0);
    }

    /**
     * Reads 316 bytes from EEPROM address 0, checks their FCS16, and parses from offset 0 after
     * rewinding. Only version 0 is accepted. Besides paramData, a second instance built with the
     * copy constructor is stored as originalParamData.
     */
    private MbpError ReadParamData() {
        MbpError ret = Read(0, 316, (byte) 2);

        if (ret != MbpError.Success) {
            return ret;
        } else if (!FCS16.fcs16_Verify(dataBuffer)) {
            Log.d(TAG, "CRC error in parameter data");
            return MbpError.CrcError;
        }

        ((Buffer) dataBuffer).position(0);
        final MBP_STRUCTS.T_PARAM_PARAMETERS param = new MBP_STRUCTS.T_PARAM_PARAMETERS(dataBuffer);

        if (param.paramVersion != 0) {
            Log.d(TAG, "Parameter version mismatch, 0 != " + param.paramVersion);
            return MbpError.ParameterVersion;
        }

        MBP_STRUCTS.udl2Status.paramData = param;
        MBP_STRUCTS.udl2Status.originalParamData = new MBP_STRUCTS.T_PARAM_PARAMETERS(param);

        return MbpError.Success;
    }

    /**
     * Same steps as ReadParamData, for 237 bytes at EEPROM address 2048. The result is stored only
     * in mfgData.
     */
    private MbpError ReadMfgData() {
        MbpError ret = Read(2048, 237, (byte) 2);

        if (ret != MbpError.Success) {
            return ret;
        } else if (!FCS16.fcs16_Verify(dataBuffer)) {
            Log.d(TAG, "CRC error in parameter data");
            return MbpError.CrcError;
        }

        ((Buffer) dataBuffer).position(0);
        final MBP_STRUCTS.T_PARAM_MFGDATA param = new MBP_STRUCTS.T_PARAM_MFGDATA(dataBuffer);

        if (param.paramVersion != 0) {
            Log.d(TAG, "Parameter version mismatch, 0 != " + param.paramVersion);
            return MbpError.ParameterVersion;
        }

        MBP_STRUCTS.udl2Status.mfgData = param;

        return MbpError.Success;
    }

    /**
     * Sends the current UTC time as whole seconds since 1970, in a little-endian 32-bit int, with
     * command 21. The flags are cleared explicitly because Encapsulate does not clear them. The
     * wait for -107 is made once, with no retry, and its result is ignored.
     */
    void SendSetRtc() {
        final TimerTask setRtcTask = new TimerTask() {
            @Override
            public void run() {
                ByteBuffer payload = ByteBuffer.allocate(4);
                payload.order(ByteOrder.LITTLE_ENDIAN);
                payload.putInt((int) (Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000));
                ResetLastRxValid();

                if (Encapsulate((byte) 16, (byte) 1, (byte) 21, payload) != MbpError.Success) {
                    return;
                }

                MessageWait((byte) -107, 5000);
            }
        };

        mMbpQueue.schedule(setRtcTask, 0);
    }

    /**
     * Queued refresh: ping, GPS (13), battery (14) and RTC (22). Any failure reports the same
     * disconnect message and stops. The busy screen is stopped only on success.
     */
    void ReadDetailedStatus() {
        final TimerTask detailedReadTask = new TimerTask() {
            @Override
            public void run() {
                if (SendWaitGeneric((byte) 0)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "The specified device has disconnect from us.");
                    return;
                }

                if (SendWaitGeneric((byte) 13)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "The specified device has disconnect from us.");
                    return;
                }

                if (SendWaitGeneric((byte) 14)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "The specified device has disconnect from us.");
                    return;
                }

                if (SendWaitGeneric((byte) 22)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "The specified device has disconnect from us.");
                    return;
                }

                MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_NEW_VALUES", "com.draverel.mbp.MBP_NEW_READINGS");
                BusyScreen.stop();
            }
        };

        mMbpQueue.schedule(detailedReadTask, 0);
    }

    /**
     * Starts clearing with command 23, then polls command 24 roughly every 100 ms plus the round
     * trip, updating progress from storageClearPercent until storageClearBusy reads 0. A failed
     * poll aborts with an error. A final ping refreshes the storage figures before the broadcast.
     */
    void ClearStorage() {
        final TimerTask storageTask = new TimerTask() {
            @Override
            public void run() {
                if (SendWaitGeneric((byte) 23)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to start clearing uDL2 storage");
                    return;
                }

                BusyScreen.update("Clearing uDL2 storage", 5, 0.0f);

                do {
                    if (SendWaitGeneric((byte) 24)) {
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get uDL2 storage status");
                        return;
                    }

                    BusyScreen.update("Clearing uDL2 storage", 5, MBP_STRUCTS.udl2Status.storageClearPercent / 100.0f);

                    SystemClock.sleep(100);
                } while (MBP_STRUCTS.udl2Status.storageClearBusy != 0);

                BusyScreen.stop();

                if (MBP_STRUCTS.udl2Status.storageClearFailure != 0) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Error detected while clearing uDL2 data memory!");
                } else {
                    if (SendWaitGeneric((byte) 0)) {
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to ping uDL2");
                        return;
                    }

                    BusyScreen.stop();

                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_NEW_VALUES", "com.draverel.mbp.MBP_NEW_READINGS");
                }
            }
        };

        mMbpQueue.schedule(storageTask, 0);
    }

    /**
     * Builds a new task on each call, because one TimerTask instance cannot be scheduled twice.
     * The steps are: ping address 17, ping address 18 until it reports udlType 1, set the rate,
     * then ping address 16. If address 16 answers, the full status read follows. If not, the
     * bootloader path is tried.
     */
    private TimerTask getInitialReadTask() {
        return new TimerTask() {
            @Override
            public void run() {
                Log.i(TAG, "InitialRead() start");

                ByteBuffer baudPayload = ByteBuffer.allocate(4);
                baudPayload.order(ByteOrder.LITTLE_ENDIAN);

                // A device name starting with "Dfu" only triggers the update-needed broadcast. No
                // packets are sent.
                if (mBTService.mDeviceName.startsWith("Dfu")) {
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_NEW_VALUES", "com.draverel.mbp.MBP_PGMFW_UPDATE_NEEDED");
                    return;
                }

                BusyScreen.update("Contacting the uDLBT1", 50);

                if (SendWaitGeneric((byte) 0, (byte) 17, (byte) 1)) {
                    Log.e(TAG, "NINA Ping Failure!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to ping uDLBT1 (1).");
                    return;
                } else {
                    Log.i(TAG, "NINA Ping Success!");
                }

                // No answer from address 18 is reported as an update-needed broadcast rather than
                // as an error.
                if (SendWaitGeneric((byte) 0, (byte) 18, (byte) 1)) {
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_NEW_VALUES", "com.draverel.mbp.MBP_PGMFW_UPDATE_NEEDED");
                    return;
                }

                BusyScreen.update("Contacting the uDL2", 50);

                // Up to 21 pings (retries 0 to 20) spaced one second apart, waiting for
                // vincUdlType 1. A failed ping aborts at once, and the 21st mismatch reports that
                // no uDL2 is detected.
                for(int retries = 0; retries <= 20; retries++){
                    if (SendWaitGeneric((byte) 0, (byte) 18, (byte) 1)) {
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to ping uDLBT1. (2)");
                        return;
                    }
                    BusyScreen.update("Contacting the uDL2", 7);

                    if (MBP_STRUCTS.udl2Status.vincUdlType != 1) {
                        if (MBP_STRUCTS.udl2Status.vincUdlType == 1) {
                            MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "uDL2 Detected", "This is the uDL2 Config app, for the uDL2 please use the uDL2 Config app.");
                            return;
                        }

                        SystemClock.sleep(1000);

                        if(retries == 20){
                            MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "No uDL2 is detected by the uDLBT1.\n\nPlease ensure the uDL2 is properly connected to the uDLBT1 and is displaying \"USB\" on its screen.");
                            return;
                        }
                    }
                    else{
                        break;
                    }
                }

                ((Buffer) baudPayload).position(0);
                baudPayload.put(MBP_STRUCTS.intToBytes(1000000));
                // A failure here is reported but does not stop the sequence. The ping below
                // decides whether to continue.
                if (SendWaitGenericBuffer((byte) 1, baudPayload, (byte) 18, (byte) 1)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to ping uDLBT1 (3).");
                }

                if (SendWaitGeneric((byte) 0, (byte) 18, (byte) 1)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to ping uDLBT1 (4).");
                    return;
                } else {
                    Log.i(TAG, String.format("After setting baud rate, Vinc App = %d, uDLType = %d baud rate = %d", MBP_STRUCTS.udl2Status.vincAppVersion, MBP_STRUCTS.udl2Status.udlType, MBP_STRUCTS.udl2Status.vincUdlBaudrate));
                }

                BusyScreen.update("Contacting the uDL2", 50);

                // If address 16 does not answer as an application, the other rate value is sent.
                // If the reported rate then equals 921600 and the bootloader answers, the flag is
                // set and a forced update is queued, which skips the reboot and lock steps.
                if (SendWaitGeneric((byte) 0)) {
                    // Ping failed, maybe it's in boot mode?
                    Log.e(TAG, "uDL Ping Failure, likely in boot mode");

                    ((Buffer) baudPayload).position(0);
                    baudPayload.put(MBP_STRUCTS.intToBytes(0x000E1000));
                    if (SendWaitGenericBuffer((byte) 1, baudPayload, (byte) 18, (byte) 1)) {
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to ping uDLBT1 (5).");
                        return;
                    }

                    if (SendWaitGeneric((byte) 0, (byte) 18, (byte) 1)) {
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to ping uDLBT1 (6).");
                        return;
                    }

                    if (MBP_STRUCTS.udl2Status.vincUdlBaudrate == 921600) {
                        if (SendWaitGeneric((byte) 0, (byte) 16, (byte) 0)) {
                            MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to ping uDLBT1 (7).");
                            return;
                        }

                        udl2InBootMode = true;

                        // Queued behind this task on the same Timer, so it starts only after this
                        // run method returns.
                        Udl2UpdateFirmware(true);
                    } else {
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to ping uDL2");
                    }
                } else {
                    // Ping succeeded, do proper initial read
                    Log.i(TAG, "uDL Ping Success!");

                    // Reads config, manufacturing data, battery, faults, RTC and GPS in order. The
                    // first failure reports, stops the busy screen and returns. On success only
                    // the broadcast is sent.
                    if (mBTService.isConnected()) {
                        BusyScreen.update("Reading Config Data", 50);

                        if (ReadParamData() != MbpError.Success) {
                            MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get Config Data from the uDL2");
                            BusyScreen.stop();
                            return;
                        }

                        if (ReadMfgData() != MbpError.Success) {
                            MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get Mfg Data from the uDL2");
                            BusyScreen.stop();
                            return;
                        }

                        if (SendWaitGeneric((byte) 14)) {
                            MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get Battery Info from the uDL2");
                            BusyScreen.stop();
                            return;
                        }

                        if (SendWaitGeneric((byte) 15)) {
                            MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get Faults Info from the uDL2");
                            BusyScreen.stop();
                            return;
                        }

                        if (SendWaitGeneric((byte) 22)) {
                            MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get RTC Info from the uDL2");
                            BusyScreen.stop();
                            return;
                        }

                        if (SendWaitGeneric((byte) 13)) {
                            MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get GPS Info from the uDL2");
                            BusyScreen.stop();
                            return;
                        }

                        MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_NEW_VALUES", "com.draverel.mbp.MBP_INITIAL_READ");
                        Log.i(TAG, "InitialRead() stop");
                    } else {
                        BusyScreen.stop();
                    }
                }
            }
        };
    }

    /**
     * Delays the first read by one second.
     */
    void InitialReadTask() {
        Log.i(TAG, "InitialReadTask");
        mMbpQueue.schedule(getInitialReadTask(), 1000);
    }

    /**
     * Timer.cancel drops every scheduled task but lets a running one finish. A cancelled Timer
     * accepts no new tasks, so a new one replaces it.
     */
    void reset() {
        Log.d(TAG, "reset");
        udl2InBootMode = false;
        mMbpQueue.cancel();
        mMbpQueue.purge();
        mMbpQueue = new Timer(true);
    }
}
