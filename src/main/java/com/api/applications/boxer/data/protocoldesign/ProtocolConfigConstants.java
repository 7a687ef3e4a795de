/*
 * Holds shared constant values for protocol design: file-type extensions and suffixes, reserved
 * names, folder-style and origin keywords, and the column layout of the channel info table. It
 * also holds acquisition-mode keywords and a set of enums that pair each option with its display
 * text. ProtocolConfig uses ORIGINATED_FROM_MINISCAN and PREVIEW_PROTOCOL as keys into its
 * protocol registry and XAQP_SUFFIX to filter repository files. The enums expose their text
 * through value() or text(), and some add helpers that list or parse those texts.
 */
package com.api.applications.boxer.data.protocoldesign;

import java.util.ArrayList;

public class ProtocolConfigConstants {

    //protocol file types
    public static final String XAQP     = "xaqp";
    public static final String XDCE     = "xdce";
    public static final String XANP     = "xanp";
    public static final String XPLT     = "xplt";
    public static final String XATT     = "xatt";

    /**
     * Each suffix prepends a dot to the bare type, so XAQP_SUFFIX is ".xaqp"; ProtocolConfig
     * matches repository file names against it case-sensitively.
     */
    public static final String XPLT_SUFFIX = "." + XPLT;
    public static final String XAQP_SUFFIX = "." + XAQP;

    /**
     * Filled with its two entries by the static block below when the class loads.
     */
    public static final ArrayList<String> RESERVED_NAMES = new ArrayList<String>();
    static {
        RESERVED_NAMES.add("__MiniScan__");
        RESERVED_NAMES.add("<Preview");
    }


    public static final String MICROSCOPY_TYPE = "Fluorescence";
    public static final String IMAGE_FORMAT = "TIFF";

    public static final String IMGSTACK_FOLDER_NAME = "IMGSTACK";
    public static final String DATE_TIME_STACK_DESTINATION_FOLDER = "";
    public static final String UNIQUE_ID_STACK_DESTINATION_FOLDER = "";
    public static final String SCRAP_STACK_DESTINATION_FOLDER = "scratch";      //scrap folder in parent.

    public static final String FOLDER_STYLE_DATETIME = "DATETIME";
    public static final String FOLDER_STYLE_UNIQUE   = "UNIQUE";
    public static final String FOLDER_STYLE_SCRATCH  = "SCRATCH";

    /**
     * Origin keywords; MINSCAN and the PREVIEW value below also serve as registry keys in
     * ProtocolConfig, whose current-protocol getters check those entries before the plain current
     * protocol.
     */
    public static final String ORIGINATED_FROM_ROBOTICS  = "ROBOTICS";
    public static final String ORIGINATED_FROM_APPLICATION  = "APPLICATION";
    public static final String ORIGINATED_FROM_MINISCAN  = "MINSCAN";
    public static final String PREVIEW_PROTOCOL  = "PREVIEW";

    /**
     * The column indexes below run from 0 to 10, one per column, so this count of 11 has to change
     * together with them whenever a column is added or removed.
     */
    public static final  int COLUMN_COUNT_OF_CHANNEL_INFO_TABLE = 11;
    public static final int CHANNEL_INFO_TABLE_COL_INDEX_EXFILTER = 0;
    public static final int CHANNEL_INFO_TABLE_COL_INDEX_EMFILTER = 1;
    public static final int CHANNEL_INFO_TABLE_COL_INDEX_IMAGE = 2;
    public static final int CHANNEL_INFO_TABLE_COL_INDEX_OPEN_APERTURE = 3;
    public static final int CHANNEL_INFO_TABLE_COL_INDEX_EXPOSURE_TIME = 4;
    public static final int CHANNEL_INFO_TABLE_COL_INDEX_LASER_POWER = 5;
    public static final int CHANNEL_INFO_TABLE_COL_INDEX_APERTURE = 6;
    public static final int CHANNEL_INFO_TABLE_COL_INDEX_Z_SLICES = 7;
    public static final int CHANNEL_INFO_TABLE_COL_INDEX_Z_STEP = 8;
    public static final int CHANNEL_INFO_TABLE_COL_INDEX_Z_SECTION = 9;
    public static final int CHANNEL_INFO_TABLE_COL_INDEX_Z_OFFSET = 10;

    public static final double  DEFAULT_TEMPERATURE = 37.0;

    /**
     * Each constant carries the display text returned by value(); for example, PLATE gives "Well
     * Plate".
     */
    public enum SampleHolderType { PLATE("Well Plate"), SLIDE("Slide Holder");

        private final String value;

        SampleHolderType(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    };

    /**
     * Unit options with their short labels; for example, SEC gives "sec".
     */
    public enum TimeUnit { MS("ms"), SEC("sec"), MIN("min");

        private final String value;

        TimeUnit(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    };

    public enum DICIntensityModulation {
        DISABLED("Disable"), STANDARD("Standard"), SCALED("Enhanced");

        private final String value;

        DICIntensityModulation(String value) {
            this.value = value;
        }

        public String text() {
            return value;
        }

        /**
         * Returns a fresh array of the display texts in declaration order, so SCALED appears as
         * "Enhanced" at index 2.
         */
        public static String[] DICIntensityModulationOptions() {
            return new String[]{DISABLED.text(), STANDARD.text(), SCALED.text()};
        }

        ;
    }

    ;

    public enum NoiseFiltering {
        AUTOMATIC("Automatic"), HIGH("High"), MEDIUM("Medium"), LOW("Low");

        private final String value;

        NoiseFiltering(String value) {
            this.value = value;
        }

        public String text() {
            return value;
        }

        /**
         * Returns a new array of the four texts in declaration order, with AUTOMATIC first.
         */
        public static String[] nameList() {
            return new String[]{AUTOMATIC.text(), HIGH.text(), MEDIUM.text(), LOW.text()};
        }
    }

    public enum AcquisitionModeDirection {
        HORIZONTAL_RASTER("Horizontal"),
        HORIZONTAL_SNAKE("Horizontal Snake"),
        VERTICAL_RASTER("Vertical"),
        VERTICAL_SNAKE("Vertical Snake");

        private final String value;

        AcquisitionModeDirection(final String value) {
            this.value = value;
        }

        public String text() {
            return value;
        }

        /**
         * Compares the text with each display text ignoring case, so "horizontal snake" yields
         * HORIZONTAL_SNAKE. Text that matches nothing yields null, and a null argument throws
         * NullPointerException because equalsIgnoreCase is called on it.
         */
        public static AcquisitionModeDirection parse(final String text) {
            AcquisitionModeDirection result = null;

            if (text.equalsIgnoreCase(HORIZONTAL_RASTER.text())) {
                result = HORIZONTAL_RASTER;
            } else
            if (text.equalsIgnoreCase(VERTICAL_RASTER.text())) {
                result = VERTICAL_RASTER;
            }  else
            if (text.equalsIgnoreCase(HORIZONTAL_SNAKE.text())) {
                result = HORIZONTAL_SNAKE;
            }  else
            if (text.equalsIgnoreCase(VERTICAL_SNAKE.text())) {
                result = VERTICAL_SNAKE;
            }

            return result;
        }
    }

    /**
     * Each method pairs a display text, read through value(), with a lower-case key, read through
     * key().
     */
    public enum DeconvolutionMethods {
        RATIO("Ratio (conservative)", "ratio"),
        ERATIO("Enhanced Ratio (aggressive)", "eratio"),
        ADDITIVE("Additive", "additive"),
        EADDITIVE("Enhanced Additive", "eadditive");

        private final String value;
        private final String key;

        DeconvolutionMethods(String text, String id) {
            this.value = text;
            this.key = id;
        }

        public String value() {
            return value;
        }

        public String key() {
            return key;
        }

        /**
         * Lists the display texts of RATIO and ERATIO only, in that order; the two additive
         * methods are not in this array.
         */
        public static  String[] methods() {
            return  new String[]{RATIO.value(), ERATIO.value()};
        }
    }

    ;


    public static final String ACQUISITIONMODE_MODE_FORMATION = "formation";
    public static final String ACQUISITIONMODE_MODE_FORMATION_CIRCULAR = "formation_circular";
    public static final String ACQUISITIONMODE_MODE_USERDEFINED = "user_defined";
    public static final String ACQUISITIONMODE_MODE_RANDOM = "random";
    public static final String ACQUISITIONMODE_MODE_CUSTOM = "custom";
    public static final String ACQUISITIONMODE_MODE_POINTLIST = "pointlist";
    public static final String ACQUISITIONMODE_MODE_CENTER = "center";
    public static final String ACQUISITIONMODE_MODE_EDGE = "edge";

    public static final String LINEARTYPE_DEFAULT = "7";


    public static final String DEVICEMANAGER_NEW = "new";
    public static final String DEVICEMANAGER_EDIT = "edit";


    public static final String FOCUS_FIRST_CHANNEL = "first";
    public static final String FOCUS_EVERY_CHANNEL = "every";


    public static final String REPORT_TYPE_SYSTEM = "system";
    public static final String REPORT_TYPE_CUSTOM = "custom";

    public static final String REPORT_NEW_NAME = "#NewReport";

    public static final int DEFAULT_EDGE_CONFOCAL_WIDTH_MARKER =  -1;   // default value for indeterminate Confocal width.
}
