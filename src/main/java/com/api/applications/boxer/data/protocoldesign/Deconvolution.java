/*
 * Holds an acquisition protocol's deconvolution settings: method, cycle count, camera intensity
 * offset, noise filtering choice and four on/off processing steps. A new instance starts from
 * fixed defaults set by _init, and the copy constructor duplicates another instance for a given
 * protocol. Each setter writes only when the value differs and then records a change code, mostly
 * under the "Image Processing" category. Equality and hashing cover all eight settings and nothing
 * from ProtocolMember.
 */
package com.api.applications.boxer.data.protocoldesign;

/**
 * Deconvolution settings of a protocol
 *
 */
public class Deconvolution extends ProtocolMember implements IProtocolParameter {
    private String method;
    private int number_cycles;
    private boolean normalize_intensity;
    private double camera_intensity_offset;
    private boolean correct_bleaching;
    private boolean replace_zlines;
    private boolean smooth_zlines;
    private String noise_filtering;  // String constants from ProtocolConfigConstants.NoiseFiltering

    public Deconvolution(AcquisitionProtocol protocol) {
        super(protocol);
        // Defaults are applied here because the fields would otherwise hold Java zero values and a
        // null method and noise filter.
        _init();
    }

    public Deconvolution(Deconvolution deconvolution, AcquisitionProtocol protocol) {
        super(deconvolution, protocol);


        // A source without a method is treated as RATIO, so the copy always has a non-null method.
        if (deconvolution.method == null) {
            deconvolution.method = ProtocolConfigConstants.DeconvolutionMethods.RATIO.value();
        }

        // Strings are immutable, so new String only makes a distinct object with equal content;
        // equals and hashCode give the same results as sharing it.
        this.method = new String(deconvolution.method);
        this.number_cycles = deconvolution.number_cycles;
        this.normalize_intensity = deconvolution.normalize_intensity;
        this.camera_intensity_offset = deconvolution.camera_intensity_offset;
        this.correct_bleaching = deconvolution.correct_bleaching;
        this.replace_zlines = deconvolution.replace_zlines;
        this.smooth_zlines = deconvolution.smooth_zlines;
        // noise_filtering stays null in the copy when the source had none, unlike method, which
        // falls back to RATIO.
        this.noise_filtering = deconvolution.noise_filtering != null ? new String(deconvolution.noise_filtering) : null;

    }

    private void _init() {
        this.method = ProtocolConfigConstants.DeconvolutionMethods.RATIO.value();
        // New protocols start with 5 cycles, the RATIO method, the first name in NoiseFiltering's
        // list and all four boolean steps switched on.
        this.number_cycles = 5;
        this.camera_intensity_offset = 100; // default of 100 is nonzero
        this.noise_filtering = ProtocolConfigConstants.NoiseFiltering.nameList()[0];
        this.normalize_intensity = true;
        this.correct_bleaching = true;
        this.replace_zlines = true;
        this.smooth_zlines = true;
    }

    public boolean isCorrect_bleaching() {
        return correct_bleaching;
    }

    /**
     * @param correct_bleaching the correct_bleaching to set
     */
    public void setCorrect_bleaching(boolean correct_bleaching) {
        if (this.correct_bleaching != correct_bleaching) {
            this.correct_bleaching = correct_bleaching;
            super.addChangeCode("correct_bleaching", "Image Processing");
        }
    }

    /**
     * @return the replaceZlines
     */
    public boolean isReplace_zlines() {
        return replace_zlines;
    }

    /**
     * @param replaceZlines the replaceZlines to set
     */
    public void setReplace_zlines(boolean replaceZlines) {
        if (this.replace_zlines != replaceZlines) {
            this.replace_zlines = replaceZlines;
            super.addChangeCode("replace_zlines");
        }
    }

    /**
     * @return the smooth_zlines
     */
    public boolean isSmooth_zlines() {
        return smooth_zlines;
    }

    /**
     * @param smooth_zlines the smooth_zlines to set
     */
    public void setSmooth_zlines(boolean smooth_zlines) {
        if (this.smooth_zlines != smooth_zlines) {
            this.smooth_zlines = smooth_zlines;
            super.addChangeCode("smooth_zlines", "Image Processing");
        }
    }

    /**
     * @return the noise_filtering
     */
    public String getNoise_filtering() {
        return noise_filtering;
    }

    /**
     * @param noise_filtering the noise_filtering to set
     */
    public void setNoise_filtering(String noise_filtering) {
        // Null-safe change check: null to a value, a value to null (equals(null) is false) and
        // differing content each record a change; null to null does nothing.
        if ((this.noise_filtering == null && noise_filtering != null) ||
                (this.noise_filtering != null && !this.noise_filtering.equals(noise_filtering))) {
            this.noise_filtering = noise_filtering;
            super.addChangeCode("noise_filtering", "Image Processing");
        }
    }

    public String getMethod() {
        // A null method is replaced by RATIO on read, so callers never get null; this lazy write
        // records no change code.
        if (method == null) {
            method = ProtocolConfigConstants.DeconvolutionMethods.RATIO.value();
        }
        return method;
    }


    /**
     * @param method the method to set
     */
    public void setMethod(String method) {
        // A null argument, or a null stored value, sets RATIO and records a change, so
        // setMethod(null) never stores null.
        if (this.method == null || method == null) {
            this.method = ProtocolConfigConstants.DeconvolutionMethods.RATIO.value();
            super.addChangeCode("method", "Image Processing");
        } else if (!this.method.equals(method)) {
            this.method = method;
            super.addChangeCode("method", "Image Processing");
        }
    }

    public int getNumber_cycles() {
        return number_cycles;
    }

    /**
     * @param number_cycles the number_cycles to set
     */
    public void setNumber_cycles(int number_cycles) {
        // Example: setting 5 when the count is already 5 records nothing, while going from 5 to 7
        // stores 7 and records number_cycles.
        if (this.number_cycles != number_cycles) {
            this.number_cycles = number_cycles;
            super.addChangeCode("number_cycles", "Image Processing");
        }
    }

    public boolean isNormalize_intensity() {
        return normalize_intensity;
    }

    /**
     * @param normalize_intensity the normalize_intensity to set
     */
    public void setNormalize_intensity(boolean normalize_intensity) {
        if (this.normalize_intensity != normalize_intensity) {
            this.normalize_intensity = normalize_intensity;
            super.addChangeCode("normalize_intensity", "Image Processing");
        }
    }

    public double getCamera_intensity_offset() {
        return camera_intensity_offset;
    }

    /**
     * @param camera_intensity_offset the camera_intensity_offset to set
     */
    public void setCamera_intensity_offset(double camera_intensity_offset) {
        // The comparison is exact, with no tolerance: 100.0 to 100.0001 counts as a change.
        if (this.camera_intensity_offset != camera_intensity_offset) {
            this.camera_intensity_offset = camera_intensity_offset;
            super.addChangeCode("camera_intensity_offset", "Image Processing");
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(camera_intensity_offset);
        // Folds the offset's 64-bit pattern into an int by XOR of its high and low halves, the
        // same way Double.hashCode does.
        result = prime * result + (int) (temp ^ (temp >>> 32));
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (correct_bleaching ? 1231 : 1237);
        result = prime * result + ((method == null) ? 0 : method.hashCode());
        result = prime * result + ((noise_filtering == null) ? 0 : noise_filtering.hashCode());
        result = prime * result + (normalize_intensity ? 1231 : 1237);
        // The int cycle count is widened to double before hashing; equal counts still give equal
        // hashes, which agrees with the int comparison in equals.
        temp = Double.doubleToLongBits(number_cycles);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + (replace_zlines ? 1231 : 1237);
        result = prime * result + (smooth_zlines ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Deconvolution other = (Deconvolution) obj;
        if (camera_intensity_offset != other.camera_intensity_offset) {
            return false;
        }
        if (correct_bleaching != other.correct_bleaching) {
            return false;
        }
        if (method == null) {
            if (other.method != null) {
                return false;
            }
        } else if (!method.equals(other.method)) {
            return false;
        }
        if (noise_filtering == null) {
            if (other.noise_filtering != null) {
                return false;
            }
        } else if (!noise_filtering.equals(other.noise_filtering)) {
            return false;
        }
        if (normalize_intensity != other.normalize_intensity) {
            return false;
        }
        if (number_cycles != other.number_cycles) {
            return false;
        }
        if (replace_zlines != other.replace_zlines) {
            return false;
        }
        if (smooth_zlines != other.smooth_zlines) {
            return false;
        }
        return true;
    }


}
