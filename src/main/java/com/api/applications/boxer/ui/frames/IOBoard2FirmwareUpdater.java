package com.api.applications.boxer.ui.frames;

import javax.swing.filechooser.FileFilter;

/**
 * An encapsulation of functionality for updating the firmware on the IO Board 2
 * component in IN Cell Analyzer ICs.
 */
public class IOBoard2FirmwareUpdater extends BaseFirmwareUpdater {

    /**
     * Constructor.
     * 
     * @param productName
     *            product name, such as "IN Cell Analyzer 6000"
     */
    public IOBoard2FirmwareUpdater(final String productName) {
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
        return "IO Board";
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
        // This device needs a restart after the update.
        return true;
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
        // Expected update time in seconds.
        return 30;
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
        // Directory the update command changes into before running update.py.
        return "/usr/local/softWoRx/BlinkIOUpdate/";
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.api.applications.boxer.ui.frames.BaseFirmwareUpdater#_getFirmwareUpdateCommand
     * ()
     */
    // Build update script, ending with the path and name of the install script,
    // to which we will append the desired firmware update file name
    @Override
    protected String _getFirmwareUpdateCommand() {
        // Only the file name is used, not its full path, so the file must be in the destination
        // directory when this runs. With a file named BlinkIO_1.hex the command ends ";
        // ./update.py BlinkIO_1.hex". m_FirmwareFile must be set first, or getName() throws
        // NullPointerException.
        final String cmd = "cd " + _getFirmwareDestinationDir() + "; "
            + "./update.py " + m_FirmwareFile.getName();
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
        // True, so the confirmation text below is the response expected from this device.
        return true;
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
        return "Turn the power off and restart";
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.api.applications.boxer.ui.frames.BaseFirmwareUpdater#_getFirmwareFileFilter
     * ()
     */
    // Determine the filter based upon the product.
    @Override
    protected FileFilter _getFirmwareFileFilter() {
        FirmwareFileFilter filter = null;
        // The listed products accept only files matching BlinkIO_*.hex. Any other product name
        // accepts every .hex file. For example, BlinkIO_2.hex passes for a listed product, but
        // Nano.hex does not.
        if (m_ProductName.equals("IN Cell Analyzer 6000")
            || m_ProductName.equals("IN Cell Analyzer 6500")
            || m_ProductName.equals("IN Cell Analyzer 2200")
            || m_ProductName.equals("IN Cell Analyzer 2500")
            || m_ProductName.equals("Cell DIVE")) {
            filter = new FirmwareFileFilter("BlinkIO_.*\\.hex$",
                "BlinkIO*.hex");
        } else {
            filter = new FirmwareFileFilter(".*\\.hex$", "*.hex");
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
        return "get_ioboard_fw_version.sh";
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
        // Delay, in seconds, before the installed version is read back.
        return 1.;
    }

    /**
     * Main method for manual testing.
     * 
     * @param args
     *            optional product name
     */
    public static void main(final String[] args) {
        // With no argument, a default product name from the listed set is used, so the BlinkIO
        // filter applies.
        new IOBoard2FirmwareUpdater(
            (args.length > 0) ? args[0]
                : "IN Cell Analyzer 2200")
            .setVisible(true);
    }

}
