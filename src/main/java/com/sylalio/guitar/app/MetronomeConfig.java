/*
 * Fixed value tables read by index elsewhere, so reordering an entry changes what each such index
 * means.
 */
package com.sylalio.guitar.app;

/**
 * 节拍器的可选值
 */
public class MetronomeConfig {

    /** 音符时值：全音符、二分、四分、八分、十六分 */
    public static final int[] noteValues = {1, 2, 4, 8, 16};

    /** 每小节拍数；下标 1..3 = 2, 3, 4 拍，下标 5 = 6 拍（预设 2/4、3/4、4/4、6/8 用到） */
    public static final int[] beatCounts = {1, 2, 3, 4, 5, 6, 7, 8};

    private MetronomeConfig() {
    }
}
