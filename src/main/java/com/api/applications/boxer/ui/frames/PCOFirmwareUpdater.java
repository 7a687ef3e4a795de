package com.api.applications.boxer.ui.frames;

import javax.swing.filechooser.FileFilter;

/**
 * An encapsulation of functionality for updating the firmware on the sCMOS
 * camera component of IN Cell Analyzer ICs.
 */
public class PCOFirmwareUpdater extends BaseFirmwareUpdater {

    /**
     * Constructor.
     * 
     * @param productName
     *            product name, such as "IN Cell Analyzer 6000"
     */
    public PCOFirmwareUpdater(final String productName) {
        // The product name picks the file filter in _getFirmwareFileFilter, compared by exact,
        // case-sensitive equals.
        super(productName);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.api.applications.boxer.ui.frames.BaseFirmwareUpdater#_getDescriptor()
     */
    @Override
    protected String _getDescriptor() {
        return "sCMOS Camera";
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.api.applications.boxer.ui.frames.BaseFirmwareUpdater#_isRestartNeeded
     * ()
     */
    @Override
    protected boolean _isRestartNeeded() {
        // Unlike the IO board and Nanomotion updaters, no restart is needed afterwards.
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.api.applications.boxer.ui.frames.BaseFirmwareUpdater#_expectedDuration_secs
     * ()
     */
    @Override
    protected int _expectedDuration_secs() {
        // Expected update time in seconds, that is, ten minutes, the longest of these updaters.
        return 600;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.api.applications.boxer.ui.frames.BaseFirmwareUpdater#_getFirmwareDestinationDir
     * ()
     */
    @Override
    protected String _getFirmwareDestinationDir() {
        // Directory the update command changes into before running pco_programmer.
        return "/usr/local/softWoRx/pco_update/";
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.api.applications.boxer.ui.frames.BaseFirmwareUpdater#_getFirmwareUpdateCommand
     * ()
     */
    // Run the programmer on the chosen firmware file, with a trailing argument of 1
    @Override
    protected String _getFirmwareUpdateCommand() {
        // Only the file name is passed, followed by a fixed second argument of 1. With 001_a.ppg
        // the command ends "; ./pco_programmer 001_a.ppg 1". m_FirmwareFile must be set first, or
        // getName() throws NullPointerException.
        final String cmd = "cd " + _getFirmwareDestinationDir() + "; "
            + "./pco_programmer " + m_FirmwareFile.getName() + " 1";
        return cmd;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.api.applications.boxer.ui.frames.BaseFirmwareUpdater#isUpdateConfirmationResponseKnown
     * ()
     */
    @Override
    protected boolean _isUpdateConfirmationResponseKnown() {
        // False: no known confirmation response is expected from this device.
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.api.applications.boxer.ui.frames.BaseFirmwareUpdater#_getFirmwareUpdateConfirmation
     * ()
     */
    @Override
    protected String _getFirmwareUpdateConfirmation() {
        return "THIS STRING NEEDS TO BE DETERMINED";
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.api.applications.boxer.ui.frames.BaseFirmwareUpdater#_getFirmwareRetrievalDelayTime_secs
     * ()
     */
    @Override
    protected double _getFirmwareRetrievalDelayTime_secs() {
        // Delay, in seconds, before the installed version is read back. The int literal widens to
        // 2.0.
        return 2;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.api.applications.boxer.ui.frames.BaseFirmwareUpdater#_getFirmwareFileFilter
     * ()
     */
    // Find the firmware files that are allowable for the product
    @Override
    protected FileFilter _getFirmwareFileFilter() {
        FirmwareFileFilter filter = null;
        // The first listed product needs files starting with 002. The other listed products share
        // the 001 prefix. Any unlisted name accepts every .ppg file.
        if (m_ProductName.equals("IN Cell Analyzer 6000")) {
            filter = new FirmwareFileFilter("002.*\\.ppg$", "002*.ppg");
        } else if (m_ProductName.equals("IN Cell Analyzer 6500")) {
            filter = new FirmwareFileFilter("001.*\\.ppg$", "001*.ppg");
        } else if (m_ProductName.equals("IN Cell Analyzer 2200")) {
            filter = new FirmwareFileFilter("001.*\\.ppg$", "001*.ppg");
        } else if (m_ProductName.equals("IN Cell Analyzer 2500")) {
            filter = new FirmwareFileFilter("001.*\\.ppg$", "001*.ppg");
        } else if (m_ProductName.equals("Cell DIVE")) {
            filter = new FirmwareFileFilter("001.*\\.ppg$", "001*.ppg");
        } else {
            filter = new FirmwareFileFilter(".*\\.ppg$", "*.ppg");
        }
        return filter;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.api.applications.boxer.ui.frames.BaseFirmwareUpdater#_getCurrentlyInstalledFirmwareCommand
     * ()
     */
    @Override
    protected String _getCurrentlyInstalledFirmwareCommand() {
        // Script run to read the firmware version currently installed.
        return "get_camera_fw_version.sh";
    }

    /**
     * Main method for manual testing.
     * 
     * @param args
     *            optional product name
     */
    public static void main(final String[] args) {
        // With no argument, a default product name is used, so the 001 filter applies.
        new PCOFirmwareUpdater(
            (args.length > 0) ? args[0]
                : "IN Cell Analyzer 2200")
            .setVisible(true);
    }
}
