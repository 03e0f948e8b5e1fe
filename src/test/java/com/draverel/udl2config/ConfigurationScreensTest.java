/*
 * Opens the Measurements, Sample Timing and Notes screens from the configuration list and drives
 * their switches, spinners, number pickers and text dialog through the helpers imported from
 * ConfigurationTest. Each edit is checked against the shared parameter block that params()
 * returns, often right away and without leaving the screen. Each test starts from its own
 * AppDriver().connect(), ends by going back, and checks that the screen's list row turns yellow.
 * The spinner property is set once before the class runs and cleared after it.
 */
package com.draverel.udl2config;

import static com.draverel.udl2config.ConfigurationTest.back;
import static com.draverel.udl2config.ConfigurationTest.click;
import static com.draverel.udl2config.ConfigurationTest.enter;
import static com.draverel.udl2config.ConfigurationTest.fillDialog;
import static com.draverel.udl2config.ConfigurationTest.openRow;
import static com.draverel.udl2config.ConfigurationTest.params;
import static com.draverel.udl2config.ConfigurationTest.row;
import static com.draverel.udl2config.ConfigurationTest.yellow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The configuration sub-screens Measurements, Sample Timing and Notes (GUIDE jobs 7 to 9), opened
 * from the configuration list and edited through their own controls.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationScreensTest {
    // Robolectric's own spinner calls the listener on every setSelection, which Measurements
    // answers with setSelection again; the real spinner reports only a changed selection.
    @BeforeClass
    public static void realSpinners() {
        // A JVM-wide system property, so it must be set before any screen creates its spinners.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @AfterClass
    public static void fakeSpinners() {
        // Cleared so test classes run later get Robolectric's default spinner behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /**
     * Reads the live configFlags, so a tap on a screen shows up here at once.
     */
    static boolean flag(int bit) {
        return MBP_STRUCTS.IsFlagSet(params().configFlags, bit);
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both give false.
     */
    static boolean shown(Fragment screen, int id) {
        return screen.getView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void select(AppDriver app, Fragment screen, int spinnerId, int pos) {
        ((Spinner) screen.getView().findViewById(spinnerId)).setSelection(pos);
        // Idling lets the selection listener and any posted work finish before the caller asserts.
        app.idle();
    }

    /** Turns a picker to value as a user's scroll does (the change is reported to its listener). */
    static void pick(AppDriver app, Fragment screen, int pickerId, int value) {
        // The public setValue does not report to the listener, so the internal setter is called by
        // reflection with notify set to true.
        NumberPicker picker = screen.getView().findViewById(pickerId);
        ReflectionHelpers.callInstanceMethod(NumberPicker.class, picker, "setValueInternal",
                ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
        app.idle();
    }

    /**
     * Reads back what the screen left in the picker after clamping, e.g. 1 after picking 0
     * seconds.
     */
    static int value(Fragment screen, int pickerId) {
        return ((NumberPicker) screen.getView().findViewById(pickerId)).getValue();
    }

    @Test
    public void measurementsFlagsRangeUnitsCouponAreaAndRetryDelays() {
        AppDriver app = new AppDriver().connect();
        Measurements m = (Measurements) openRow(app, ConfigurationTest.MEASUREMENTS);
        // By default channel 1 DC sampling is on (BIT0) and its invert option is shown; one tap
        // clears both.
        assertTrue(flag(DeviceSpecs.BIT0_VALUE) && shown(m, R.id.ch1DcInvertView));
        click(m, R.id.ch1DcSamplingSwitch);
        assertFalse(flag(DeviceSpecs.BIT0_VALUE) || shown(m, R.id.ch1DcInvertView));
        click(m, R.id.tempSamplingSwitch);
        click(m, R.id.tempSamplingFahrenheitButton);
        // The temperature switch sets BIT4 and the Fahrenheit button sets BIT5.
        assertTrue(flag(DeviceSpecs.BIT4_VALUE) && flag(DeviceSpecs.BIT5_VALUE) && shown(m, R.id.tempSamplingView));

        // Two ranges (no option flag 268435456): 0 medium (BIT11), 1 high (neither bit).
        Spinner range = m.getView().findViewById(R.id.inputRangeSpinner);
        assertEquals(2, range.getCount());
        // Neither range bit is set yet, so position 1, high, is selected.
        assertEquals(1, range.getSelectedItemPosition());
        select(app, m, R.id.inputRangeSpinner, 0);
        assertTrue(flag(DeviceSpecs.BIT11_VALUE) && !flag(DeviceSpecs.BIT15_VALUE));

        // Amps per area shows the coupon area, entered in the chosen unit and kept in m2.
        assertFalse(shown(m, R.id.couponAreaView));
        click(m, R.id.currentUnitsAmpsPerAreaButton);
        assertTrue(flag(DeviceSpecs.BIT10_VALUE) && shown(m, R.id.couponAreaView));
        // Entries for units 0 to 3, all near 1 m² or below; e.g. 2500 in unit 1 gives 0.25 m², so
        // unit 1 is cm², and 1550 in unit 3 divided by 39.37008² gives about 1 m², so unit 3 is
        // square inches.
        String[] entries = {"0.5", "2500", "5000000", "1550"};
        float[] squareMetres = {0.5f, 0.25f, 5f, 1550 / (39.37008f * 39.37008f)};
        for (int unit = 0; unit < 4; unit++) {
            select(app, m, R.id.couponAreaSpinner, unit);
            enter(app, m, R.id.couponAreaEditText, entries[unit]);
            assertEquals(squareMetres[unit], params().couponArea, 1e-6);
        }
        select(app, m, R.id.couponAreaSpinner, 1);
        // The stored area, close to 1 m² from the last entry, is shown again converted to cm².
        assertEquals("10000.0", ConfigurationTest.text(m.getView(), R.id.couponAreaEditText));

        // Retry delays: shown once retries are on, each clamped to 0..65535.
        assertFalse(shown(m, R.id.overcurrentOptionsView));
        click(m, R.id.overcurrentRetriesSwitch);
        assertTrue(flag(DeviceSpecs.BIT18_VALUE) && shown(m, R.id.overcurrentOptionsView));
        click(m, R.id.overcurrentOptionsBtn);
        // The dialog's four fields in order: 70000 is held to 65535 (compared as a short) and -3
        // to 0.
        fillDialog(app, "5", "70000", "-3", "120");
        assertArrayEquals(new short[]{5, (short) 65535, 0, 120}, params().overCurrentRetryTimerDurSecs);

        back(app);
        // The unit's option flag 268435456 offers three ranges: 0 low (BIT15), 1 medium, 2 high.
        MBP_STRUCTS.udl2Status.mfgData.optionFlags |= 268435456;
        m = (Measurements) openRow(app, ConfigurationTest.MEASUREMENTS);
        range = m.getView().findViewById(R.id.inputRangeSpinner);
        assertEquals(3, range.getCount());
        // BIT11 is still set from choosing medium above, so medium is now position 1 of three.
        assertEquals(1, range.getSelectedItemPosition());
        select(app, m, R.id.inputRangeSpinner, 0);
        assertTrue(flag(DeviceSpecs.BIT15_VALUE) && !flag(DeviceSpecs.BIT11_VALUE));
        select(app, m, R.id.inputRangeSpinner, 2);
        assertFalse(flag(DeviceSpecs.BIT15_VALUE) || flag(DeviceSpecs.BIT11_VALUE));
        back(app);
        // The row is yellow because the edited parameters no longer match those read.
        assertTrue(yellow(app, row(app, ConfigurationTest.MEASUREMENTS)));
    }

    @Test
    public void sampleTimingPickersClampsDelaysAndTimeDisplay() {
        AppDriver app = new AppDriver().connect();
        SampleTiming t = (SampleTiming) openRow(app, ConfigurationTest.TIMING);

        // Sampling stays within 1 s .. 12 h.
        pick(app, t, R.id.samplingSecs, 0);
        // Picking 0 seconds would give a 0 ms cycle, so it is held at 1000 ms and the picker
        // returns to 1.
        assertEquals(1000, params().samplingCyclePeriod);
        assertEquals(1, value(t, R.id.samplingSecs));
        pick(app, t, R.id.samplingHours, 12);
        assertEquals(12 * 3600 * 1000, params().samplingCyclePeriod);
        // 12 h plus the 1 s would pass the 12 h cap, so the seconds drop to 0 (43,200,000 ms).
        assertEquals(0, value(t, R.id.samplingSecs));

        // The off duration stays a second below the cycle; the cycle is at most 28 days; a zero
        // cycle zeroes the duration.
        pick(app, t, R.id.disconnectCycleMins, 1);
        assertEquals(60000, params().instantOffCyclePeriod);
        pick(app, t, R.id.disconnectDurationMins, 1);
        // A 1 minute duration would equal the 60000 ms cycle, so it is held at 59000 ms and its
        // seconds picker shows 59.
        assertEquals(59000, params().instantOffCycleDuration);
        assertEquals(59, value(t, R.id.disconnectDurationSecs));
        pick(app, t, R.id.disconnectCycleDays, 28);
        // 28 days is 2,419,200,000 ms, past Integer.MAX_VALUE, so the int field is read unsigned
        // and the expected value is built in long.
        assertEquals(28 * 86400 * 1000L, MBP_STRUCTS.unsigned(params().instantOffCyclePeriod));
        pick(app, t, R.id.disconnectCycleDays, 0);
        assertEquals(0, params().instantOffCyclePeriod);
        assertEquals(0, params().instantOffCycleDuration);

        // The holdoff stays within 10 s .. 28 days.
        pick(app, t, R.id.disconnectHoldoffSecs, 5);
        // 5 s is below the 10 s minimum.
        assertEquals(10000, params().instantOffDelay);
        pick(app, t, R.id.disconnectHoldoffDays, 28);
        assertEquals(28 * 86400 * 1000L, MBP_STRUCTS.unsigned(params().instantOffDelay));

        // The sampling delays stay within 0 .. 1000 ms.
        enter(app, t, R.id.onOffSamplingDelay, "2500");
        enter(app, t, R.id.offOnSamplingDelay, "-5");
        // The on-off field feeds samplingOffsetOff and the off-on field feeds samplingOffsetOn;
        // 2500 is held to 1000 and -5 to 0.
        assertEquals(1000, params().samplingOffsetOff);
        assertEquals(0, params().samplingOffsetOn);

        // Time display on (0x100), local (0x200) or UTC.
        assertFalse(shown(t, R.id.timeDisplayView));
        click(t, R.id.timeDisplaySwitch);
        assertTrue(flag(0x100) && shown(t, R.id.timeDisplayView));
        click(t, R.id.timeDisplayLocalButton);
        // The local button sets 0x200, and UTC clears it again.
        assertTrue(flag(0x200));
        click(t, R.id.timeDisplayUTCButton);
        assertFalse(flag(0x200));

        back(app);
        assertTrue(yellow(app, row(app, ConfigurationTest.TIMING)));
    }

    @Test
    public void notesKeep104BytesWithLineBreaksAsSpaces() {
        AppDriver app = new AppDriver().connect();
        Notes notes = (Notes) openRow(app, ConfigurationTest.NOTES);
        StringBuilder accents = new StringBuilder();
        // Each é takes 2 bytes in UTF-8, so the 50 add 100 bytes to the 18 of the first part.
        for (int i = 0; i < 50; i++) accents.append('\u00e9');
        // 68 characters, 118 bytes: the field takes them, the stored notes keep 104 bytes.
        ((EditText) notes.getView().findViewById(R.id.notesEditText)).setText("Line one\r\nline two" + accents);
        // Leaving the screen is what stores the notes.
        back(app);

        byte[] stored = params().notes;
        // 104 bytes of text and a zero terminator at index 104.
        assertEquals(105, stored.length);
        assertEquals(0, stored[104]);
        // CR LF becomes two spaces, so 18 bytes remain, and 104 − 18 = 86 bytes is exactly 43 é,
        // so the cut falls between characters.
        String expected = "Line one  line two" + accents.substring(0, 43);
        assertArrayEquals(expected.getBytes(StandardCharsets.UTF_8), Arrays.copyOf(stored, 104));
        assertTrue(yellow(app, row(app, ConfigurationTest.NOTES)));

        notes = (Notes) openRow(app, ConfigurationTest.NOTES);
        // Reopening decodes the stored bytes, so the field shows the trimmed text.
        assertEquals(expected, ConfigurationTest.text(notes.getView(), R.id.notesEditText));
    }
}
