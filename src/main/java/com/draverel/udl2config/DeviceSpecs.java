/*
 * Named single-bit masks, each the int with only bit n set, so BIT10_VALUE is 1024 and BIT18_VALUE
 * is 262144; the private constructor stops instantiation, so the values are used statically.
 */
package com.draverel.udl2config;

/**
 * Bit values of the uDL2 configuration flags.
 */
final class DeviceSpecs {
    private static final String TAG = "DeviceSpecs";

    static final int BIT0_VALUE = 1;
    static final int BIT1_VALUE = 1 << 1;
    static final int BIT2_VALUE = 1 << 2;
    static final int BIT3_VALUE = 1 << 3;
    static final int BIT4_VALUE = 1 << 4;
    static final int BIT5_VALUE = 1 << 5;
    static final int BIT10_VALUE = 1 << 10;
    static final int BIT11_VALUE = 1 << 11;
    static final int BIT12_VALUE = 1 << 12;
    static final int BIT13_VALUE = 1 << 13;
    static final int BIT15_VALUE = 1 << 15;
    static final int BIT18_VALUE = 1 << 18;

    private DeviceSpecs() {
    }
}
