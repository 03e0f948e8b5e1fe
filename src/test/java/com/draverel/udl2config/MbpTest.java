/*
 * Exercises the MBP receive path and the structures behind it. A status reply built with
 * Udl2Unit.frame reaches BTService through the UART broadcast in two pieces: a damaged copy must
 * change nothing and the good one must fill MBP_STRUCTS.udl2Status. The parameter block must
 * survive compose and parse with its FCS in place. A .cfg file composed from one uDL2Status must
 * load into another, while damaged copies leave paramData untouched.
 */
package com.draverel.udl2config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** Issue 3: MBP framing and decoding, the parameter block and the .cfg file. */
@RunWith(RobolectricTestRunner.class)
public class MbpTest {

    /** Hands bytes to BTService as the UART link does, in two pieces cut at cut. */
    private static void receive(BTService service, byte[] bytes, int cut) {
        // The two pieces are [0, cut) and [cut, end), each run through the main looper before the
        // next, so BTService has to keep a partial frame between deliveries.
        for (byte[] piece : new byte[][]{Arrays.copyOf(bytes, cut), Arrays.copyOfRange(bytes, cut, bytes.length)}) {
            LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent(UARTProfile.BROADCAST_DATA_RECEIVED)
                    .putExtra(UARTProfile.EXTRA_DATA, piece));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void statusReplyFrameIsUnescapedAndDecodedAndBadFcsIsDropped() {
        // udl2Status is static, so it is reset here; values left by earlier tests would hide the
        // zero checks after the bad frame.
        MBP_STRUCTS.udl2Status = new uDL2Status();
        BTService service = Robolectric.buildService(BTService.class).create().get();
        try {
            receiveStatusFrames(service);
        } finally {
            service.onDestroy(); // its receiver would stay in the process-wide LocalBroadcastManager
        }
    }

    private static void receiveStatusFrames(BTService service) {
        // ack, appVersion 126, bootVersion 125, serial 0x7D7E12, paramVersion, used 0x7E7E, total, board, type
        ByteBuffer status = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian fields totalling 1+4+4+4+1+4+4+1+1 = 24 bytes in a 64-byte buffer; the
        // serial and used values hold 0x7D and 0x7E bytes, so escaping is exercised.
        status.put((byte) 1).putInt(126).putInt(125).putInt(0x7D7E12).put((byte) 0).putInt(0x7E7E)
                .putInt(16777216).put((byte) 1).put((byte) 2);

        byte[] good = Udl2Unit.frame((byte) 16, (byte) 1, (byte) -127, status);
        byte[] bad = good.clone();
        bad[3] ^= 1; // the message type spoilt on the way: the FCS no longer matches
        // Cut at 5 so the bad frame also arrives in pieces; since its FCS fails, nothing is
        // decoded and the fields keep the zeros from the reset.
        receive(service, bad, 5);
        assertEquals(0, MBP_STRUCTS.udl2Status.appVersion);
        assertEquals(0, MBP_STRUCTS.udl2Status.serialNumber);

        assertEquals(0x7D, good[5]); // the cut falls between an escape and the byte it escapes
        receive(service, good, 6);
        // Every field matching what was written shows the escape was undone across the cut and the
        // little-endian decode lines up.
        uDL2Status s = MBP_STRUCTS.udl2Status;
        assertEquals(126, s.appVersion);
        assertEquals(125, s.bootVersion);
        assertEquals(0x7D7E12, s.serialNumber);
        assertEquals(0x7E7E, s.storageUsedBytes);
        assertEquals(16777216, s.storageTotalBytes);
        assertEquals(1, s.boardType);
        assertEquals(2, s.udlType);
    }

    @Test
    public void parameterBlockSurvivesComposeAndParseAndCompareSeesChanges() {
        // The values reach into the block: a flag word, a negative offset, a small float, the
        // fourth retry entry and notes index 103.
        MBP_STRUCTS.T_PARAM_PARAMETERS p = new MBP_STRUCTS.T_PARAM_PARAMETERS();
        p.configFlags = 0x20005;
        p.samplingCyclePeriod = 12345;
        p.samplingOffsetOn = -7;
        p.couponArea = 2.5e-4f;
        p.overCurrentRetryTimerDurSecs[3] = 7200;
        p.minimumEHPEWaitTimeSec = 90;
        p.notes[0] = 'A';
        p.notes[103] = 'z';

        ByteBuffer block = p.compose();
        // compose returns exactly SIZE bytes, and fcs16_Verify is called with the position set at
        // SIZE.
        assertEquals(MBP_STRUCTS.T_PARAM_PARAMETERS.SIZE, block.limit());
        ((Buffer) block).position(MBP_STRUCTS.T_PARAM_PARAMETERS.SIZE);
        assertTrue(FCS16.fcs16_Verify(block));
        ((Buffer) block).position(0);
        // Parsed from position 0, after the reset above; compareTo gives 0 when every field
        // matches.
        MBP_STRUCTS.T_PARAM_PARAMETERS q = new MBP_STRUCTS.T_PARAM_PARAMETERS(block);
        assertEquals(0, p.compareTo(q));
        assertEquals(12345, q.samplingCyclePeriod);
        assertEquals(-7, q.samplingOffsetOn);
        assertEquals(2.5e-4f, q.couponArea, 0);
        assertEquals(7200, q.overCurrentRetryTimerDurSecs[3]);
        assertEquals(90, q.minimumEHPEWaitTimeSec);
        assertEquals('z', q.notes[103]);

        // One changed field makes compareTo non-zero, and a null argument also compares unequal.
        q.batteryLowThreshold++;
        assertNotEquals(0, p.compareTo(q));
        assertNotEquals(0, p.compareTo(null));
    }

    @Test
    public void cfgFileRoundTripsAndDamagedFilesChangeNothing() {
        uDL2Status saved = new uDL2Status();
        saved.paramData = new MBP_STRUCTS.T_PARAM_PARAMETERS();
        saved.paramData.samplingCyclePeriod = 4242;
        saved.paramData.notes[0] = 'N';
        byte[] file = saved.composeConfigData();

        uDL2Status status = new uDL2Status();
        MBP_STRUCTS.T_PARAM_PARAMETERS before = status.paramData;
        // Three damaged copies: byte 0 flipped, byte 20 flipped, and the file one byte short.
        byte[] badKey = file.clone();
        badKey[0] ^= 1;
        byte[] badFcs = file.clone();
        badFcs[20] ^= 1;
        for (byte[] damaged : new byte[][]{badKey, badFcs, Arrays.copyOf(file, file.length - 1)}) {
            assertEquals(uDL2Status.LoadConfigDataErrors.ParsingError, status.loadConfigData(damaged));
            // assertSame shows that a failed load keeps the very same paramData object, so no
            // partly loaded block is left behind.
            assertSame(before, status.paramData);
        }

        assertEquals(uDL2Status.LoadConfigDataErrors.Success, status.loadConfigData(file));
        assertEquals(0, status.paramData.compareTo(saved.paramData));
        assertEquals(4242, status.paramData.samplingCyclePeriod);
        // A successful load leaves originalParamData null.
        assertNull(status.originalParamData);
    }
}
