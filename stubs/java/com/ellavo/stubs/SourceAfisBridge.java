package com.ellavo.stubs;

import com.machinezoo.fingerprintio.TemplateFormat;
import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintImage;
import com.machinezoo.sourceafis.FingerprintImageOptions;
import com.machinezoo.sourceafis.FingerprintMatcher;
import com.machinezoo.sourceafis.FingerprintTemplate;

/**
 * Part of the stand-in for the vendor's libfpcore (stubs/native/fpcore.c), which calls it through
 * JNI: SourceAFIS finds the minutiae of a finger image and scores two sets of minutiae. Both
 * sides speak ISO/IEC 19794-2:2005 minutiae records.
 */
public final class SourceAfisBridge {
    private SourceAfisBridge() {
    }

    /** The minutiae of a grey image (one byte a pixel, 500 dpi) as an ISO 19794-2:2005 record. */
    public static byte[] extract(byte[] pixels, int width, int height) {
        FingerprintImage image = new FingerprintImage(width, height, pixels, new FingerprintImageOptions().dpi(500));
        return FingerprintCompatibility.exportTemplates(TemplateFormat.ISO_19794_2_2005, new FingerprintTemplate(image));
    }

    /** The similarity of two ISO 19794-2:2005 records, clamped to 0..100. */
    public static int score(byte[] probe, byte[] candidate) {
        FingerprintMatcher matcher = new FingerprintMatcher(FingerprintCompatibility.importTemplate(probe));
        double similarity = matcher.match(FingerprintCompatibility.importTemplate(candidate));
        return (int) Math.max(0, Math.min(100, Math.round(similarity)));
    }
}
