// Stand-in of the HMS scan kit's HmsScanAnalyzerOptions (served by no registry): how to decode.
package com.huawei.hms.ml.scan;

public class HmsScanAnalyzerOptions {
    /** A still photo: the decoder tries harder, as it has one image only. */
    public final boolean photoMode;

    private HmsScanAnalyzerOptions(boolean photoMode) {
        this.photoMode = photoMode;
    }

    public static class Creator {
        private boolean photoMode;

        /** Every code type that the decoder reads is always looked for. */
        public Creator setHmsScanTypes(int type, int... moreTypes) {
            // Both arguments are ignored here, unlike HMS, where they limit the code types
            // decoded.
            return this;
        }

        public Creator setPhotoMode(boolean photoMode) {
            this.photoMode = photoMode;
            return this;
        }

        public HmsScanAnalyzerOptions create() {
            return new HmsScanAnalyzerOptions(photoMode);
        }
    }
}
