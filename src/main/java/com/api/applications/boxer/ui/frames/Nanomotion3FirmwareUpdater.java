package com.api.applications.boxer.ui.frames;

import javax.swing.filechooser.FileFilter;

/**
 * An encapsulation of functionality for updating the firmware on the
 * Nanomotion 3 component of IN Cell Analyzer ICs.
 */
public class Nanomotion3FirmwareUpdater extends BaseFirmwareUpdater {

    /**
     * Constructor.
     * 
     * @param productName
     *            product name, such as "IN Cell Analyzer 6000"
     */
    public Nanomotion3FirmwareUpdater(final String productName) {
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
        return "Nanomotion";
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
        // Expected update time in seconds, four times that of the IO board updater.
        return 120;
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
        return "/usr/local/softWoRx/Nano3Update/";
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
        // directory. With N3Box_1.hex the command ends "; ./update.py N3Box_1.hex". m_FirmwareFile
        // must be set first, or getName() throws NullPointerException.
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
        // Every listed product accepts only files matching N3Box*.hex. For example, N3Box_7.hex
        // passes and BlinkIO_7.hex does not.
        if (m_ProductName.equals("IN Cell Analyzer 2000")
            || m_ProductName.equals("IN Cell Analyzer 2200")
            || m_ProductName.equals("IN Cell Analyzer 2500")
            || m_ProductName.equals("Cell DIVE")
            || m_ProductName.equals("IN Cell Analyzer 6000")
            || m_ProductName.equals("IN Cell Analyzer 6500")) {
            filter = new FirmwareFileFilter("N3Box.*\\.hex$", "N3Box*.hex");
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
        return "get_nano_fw_version.sh";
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
        return 5.;
    }

    /**
     * Main method for manual testing.
     * 
     * @param args
     *            optional product name
     */
    public static void main(final String[] args) {
        // With no argument, a default product name from the listed set is used, so the N3Box
        // filter applies.
        new Nanomotion3FirmwareUpdater(
            (args.length > 0) ? args[0]
                : "IN Cell Analyzer 2200")
            .setVisible(true);
    }

}
