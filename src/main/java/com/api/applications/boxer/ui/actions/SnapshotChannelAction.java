/*
 * Takes a snapshot image for one channel of the current protocol, either as a Swing action whose
 * event source supplies the channel index or through exec and execute. execute looks up the main
 * window, protocol editor and scan manager on first use. It picks channel settings: the scanner's
 * current filters in 2D mode for restricted users, or otherwise the protocol editor's channel. It
 * checks the setup through the main window, applies the protocol's binning, and snapshots with a
 * zero focus offset. When the check reports the plate outside the scannable area, it loads the
 * plate at the centre of well A01 and runs laser autofocus instead. actionPerformed wraps execute
 * between WORKING and COMPLETE events.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.LclWorkingEvent;
import com.api.applications.boxer.events.LclWorkingListener;
import com.api.applications.boxer.events.LocalEventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.ui.components.userdefined.IChannelSnapshotIndex;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.panels.IProtocolEditorWizardUI;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.ChannelSetupInfo;
import com.api.icsconnector.data.WellInfo;
import com.api.icsconnector.exception.CameraOutsideScanableAreaException;
import com.api.icsconnector.exception.FailedToGetDataBlockException;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class SnapshotChannelAction extends AbstractAction
//============================================================================
{
    /**
     * These three references are filled on the first execute call and reused by later calls on the
     * same instance.
     */
    private BoxerAppWindow          m_MainFrame = null;
    private IProtocolEditorWizardUI m_ProtocolEditor = null;

    private ScanManager             m_ScanManager = null;
    /**
     * When true, execute makes the protocol wavelength at the snapshot's channel index the current
     * one. exec always leaves it false.
     */
    private boolean                 m_ResetCurrentChannel = false;

    /**
     * Listeners get WORKING before and COMPLETE after each actionPerformed call; calls to exec or
     * execute alone send neither event.
     */
    public LocalEventNotifier<LclWorkingEvent<Void>, LclWorkingListener<Void>>    LocalWorkingEvents = new LocalEventNotifier<>(LclWorkingListener.class);

    /** Create an instance and get an image at a channel index. */
    //------------------------------------------------------------------------
    public static void  exec(int  channelIndex)
    {
        // Each call uses a new instance, so the shared objects are looked up again and no working
        // events are sent.
        new SnapshotChannelAction().execute(channelIndex);
    }

    /** Create an action that gets an image at a channel index. */
    //------------------------------------------------------------------------
    public SnapshotChannelAction()
    {
        super();
    }

    /** Create an action that optionally makes the snapshot channel's wavelength the current one. */
    //------------------------------------------------------------------------
    public SnapshotChannelAction(boolean  resetCurrentChannel)
    {
        m_ResetCurrentChannel = resetCurrentChannel;
    }

    /** Snapshot the ChannelSetupInfo at the channel index of the Protocol's ChannelSetupInfos. */
    //------------------------------------------------------------------------
    public void  execute(int  channelIndex)
    {
        if (m_MainFrame == null)
            m_MainFrame = BoxerAppWindow.getSharedInstance();
        if (m_ProtocolEditor == null)
            m_ProtocolEditor = BoxerAppWindow.getProtocolEditorWizardUI();
        if (m_ScanManager == null)
            m_ScanManager = ScanManager.getSharedInstance();

        // Only negative indices are rejected here, with a status message and no snapshot; no upper
        // bound is checked before the index is used.
        if (channelIndex < 0)
        {
            // Warn that the channel selection is invalid.
            EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST, "Invalid channel selection. Select a valid channel in the channel list.", null);
            return;
        }

        ChannelSetupInfo channelSetupInfo;
        // For restricted users, snapshot at the current filter settings and in 2D mode.
        if (BoxerAppWindow.getSharedInstance().getAccessState().isRestricted())
        {
            ICScanner scanner = ICScanner.getSharedInstance();

            channelSetupInfo = new ChannelSetupInfo(
                                scanner.getCurrentEmissionFilter().getFilterName(),
                                scanner.getCurrentExcitationFilter().getFilterName(),
                                scanner.getCamera().getExposure_sec());
            // The image mode is set by name, taken from the 2D entry of ImageModeConfig, so
            // restricted snapshots never use the protocol's mode.
            channelSetupInfo.setImageModeName(ImageModeConfig.getImageTypeNameByIndex(ImageModeConfig.IMAGE_TYPE_2D));
        } else
            channelSetupInfo = m_ProtocolEditor.getChannelSetupInfo(channelIndex);

        // The binning always comes from the current protocol's camera, even on the restricted
        // path, and is applied to both X and Y.
        int  binning = ProtocolConfig.getCurrentProtocol().getCamera().getBinningValue();
        StringBuilder strTxt = new StringBuilder();

        // isSnapShotSetupOK writes its reason into strTxt. This exact out-of-area text is treated
        // as a pass so that control reaches the plate-load branch; any change to that wording in
        // the check would turn it into an ordinary failure.
        if (!m_MainFrame.isSnapShotSetupOK(channelSetupInfo, strTxt) && !strTxt.toString().equals("The plate is not within the scannable area."))
        {
            // The error dialog is suppressed during the startup snapshot, so that failure leaves
            // no visible trace.
            if (!NonProtocolModel.getInstance().isStartupSnapshot())
                JOptionPane.showMessageDialog(m_MainFrame, (Object) strTxt.toString(), "Snapshot failed", JOptionPane.ERROR_MESSAGE);
        } else
        {
            if (m_ScanManager == null)
                m_ScanManager = ScanManager.getSharedInstance();

            m_ScanManager.getScanSetupInfo().setBinningX(binning);
            m_ScanManager.getScanSetupInfo().setBinningY(binning);

            try
            {
                // Change the cursor to wait cursor while we do stuff.
                EventNotifier.notifyOthCursorWaitListeners();

                // The focus offset is zeroed on a new ChannelSetupInfo built from the chosen
                // settings, not on channelSetupInfo itself.
                ChannelSetupInfo snapshotSetupInfo = new ChannelSetupInfo(channelSetupInfo);
                snapshotSetupInfo.setFocusOffset_um(0.0);

                if (m_ResetCurrentChannel)
                {
                    // Assumes the protocol's wavelength list uses the same indices as the channel
                    // list; an index beyond the list throws, and that exception is handled by the
                    // generic catch below.
                    Wavelength wavelengthUsed = ProtocolConfig.getCurrentProtocol().getWavelengths().get(channelIndex);
                    NonProtocolModel.getInstance().setCurrentWavelength(wavelengthUsed);
                }

                // The same message test as above picks the recovery path, which moves and focuses
                // but takes no snapshot.
                if (strTxt.toString().equals("The plate is not within the scannable area."))
                {
                    String  wellName;

                    wellName = "A01"; // a fixed well is used
                    WellInfo wellInfo = ProtocolConfig.getCurrentProtocol().getDevice().getWellMap().get(wellName);
                    // The return inside try still runs the finally block, so the cursor is reset
                    // even when well A01 is missing from the well map.
                    if (wellInfo == null)
                        return;

                    EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST, "Outside Scannable Area", "Attempting to acquire an image at the center of well " + wellName + " with laser auto-focus.");

                    double x = wellInfo.getCenterPositionX_um();
                    double y = wellInfo.getCenterPositionY_um();
                    // The well's centre gives X and Y in micrometres, and Z is the slide's minimum
                    // scan bound. Loading the plate at that point must come before laser
                    // autofocus.
                    double z = ICScanner.getSharedInstance().getSlide().getScanBoundMinZ_sc();
                    m_ScanManager.loadPlate(true, x, y, z);
                    m_ScanManager.performLaserAutoFocus(ProtocolConfig.getCurrentProtocol());
                } else
                {
                    m_ScanManager.psSnapShot(snapshotSetupInfo);
                }
            } catch (CameraOutsideScanableAreaException ex)
            {
                // Here an out-of-area error raised during the snapshot itself is only reported as
                // a status message, without recovery.
                EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST, "Snapshot failed", "The plate is not within the scannable area");
            } catch (FailedToGetDataBlockException ex)
            {
                // A data-block failure is only logged; the user gets no message and
                // recoverFromException is not called.
                Debug.warn(this, "Snapshot failed : " + ex.getMessage());
            } catch (Exception ex)
            {
                Debug.warn(this, "Snapshot failed", ex);
                EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST, "Snapshot failed", ex.getMessage());
                // Any other exception is logged, shown as a status message, and handed to the scan
                // manager's recovery.
                m_ScanManager.recoverFromException(ex);
            } finally
            {
                // Set the cursor back to the default cursor.
                EventNotifier.notifyOthCursorDefaultListeners();
            }
        }
    }

    /**
     * @param e Action Event that is the source
     */
    //------------------------------------------------------------------------
    public void actionPerformed(ActionEvent e)
    {
        // The assert only runs when assertions are enabled; otherwise a source of the wrong type
        // fails with a ClassCastException at the cast below.
        assert (e.getSource() instanceof IChannelSnapshotIndex);  //the following casting is grounded on this assumption

        // Notify LocalWorkingEvent that snapshot started here.
        LocalWorkingEvents.notifyListeners( new LclWorkingEvent<Void>(LclWorkingEvent.State.WORKING, null) );

        int channelIndex = ((IChannelSnapshotIndex) e.getSource()).getChannelIndex();

        // Take the snapshot.
        this.execute(channelIndex);

        // Notify LocalWorkingEvent that snapshot ended here.
        LocalWorkingEvents.notifyListeners( new LclWorkingEvent<Void>(LclWorkingEvent.State.COMPLETE, null) );
    }
}
