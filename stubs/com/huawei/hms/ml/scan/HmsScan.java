// Stand-in of the HMS scan kit's HmsScan (served by no registry): one code found in an image.
package com.huawei.hms.ml.scan;

public class HmsScan {
    /** Every code type that the decoder reads. */
    public static final int ALL_SCAN_TYPE = 0;

    private final String originalValue;

    public HmsScan(String originalValue) {
        this.originalValue = originalValue;
    }

    public String getOriginalValue() {
        return originalValue;
    }
}
