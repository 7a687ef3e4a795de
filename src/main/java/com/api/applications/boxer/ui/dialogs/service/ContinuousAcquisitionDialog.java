/*
 * Provides a single shared dialog that takes camera snapshots in a loop on a background thread,
 * with a 0 to 100 slider that trades speed for exposure. Static fields hold the scanner, config,
 * exposure range and slider, so the static getSharedInstance can re-read the camera exposure and
 * move the slider each time the dialog is fetched. Starting goes through _startAcquisition, which
 * checks that the instrument is idle and the stage is in range, then launches AutoSnapshotThread
 * and waits for it to begin; stopping only sets the thread's flag. Other windows drive the dialog
 * through START and FINISH request events, which switch it into and out of a fixed exposure taken
 * from the current wavelength. Starting and stopping broadcast CONTINUOUS_ACQUISITION_IN_PROGRESS
 * and flip the button caption, and the slider and button handlers read that caption to decide
 * whether acquisition is running.
 */
package com.api.applications.boxer.ui.dialogs.service;

import com.api.applications.boxer.config.BoxerApplicationConfigInfo;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.protocoldesign.CameraRoiSettings;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.events.OthMainFrameRequestListener;
import com.api.applications.boxer.robotics.RoboticsServerSocketManager;
import com.api.applications.boxer.ui.datareview.renderers.ProtocolByChannelRenderer;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.ChannelSetupInfo;
import com.api.icsconnector.exception.CameraOutsideScanableAreaException;
import com.api.icsconnector.hardware.ICScanner;
import com.api.iwl.util.GuiUtil;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ContinuousAcquisitionDialog extends JDialog implements OthMainFrameRequestListener {
    private BoxerAppWindow m_MainFrame = null;
    private static BoxerApplicationConfigInfo m_AppInfo = null;
    private static ContinuousAcquisitionDialog s_Instance = null;
    private static ICScanner m_ICScanner = null;
    /**
     * Exposure in seconds last sent to the scanner, and the range the slider maps onto; the
     * constructor and each getSharedInstance call overwrite these defaults from the camera and the
     * application config.
     */
    private static double m_ExpTime = 0.1;
    private static double m_ExpTimeMin = 1e-2;
    private static double m_ExpTimeMax = 2.0;
    /**
     * Time in ms of the last slider change; starting at -1 makes the first change count as long
     * after the previous one, so it gets the full stop and restart handling.
     */
    private static long m_PreviousSliderAdjTime = -1;
    private final int m_DialogWidth = 300;
    private final int m_DialogHeight = 210;
    private static JSlider m_RateSlider = null;
    /**
     * Pause in ms computed by _findDelayTime from the slider; it is 0 whenever a fixed exposure is
     * set.
     */
    private long m_DelayTime = 0;
    public static final int MAX_DELAY_TIME_IN_MSECS = 2000;
    private static JButton m_CloseButton = null;
    private static JButton m_StartButton = null;
    private JCheckBox m_DisplayImageCenterPositionCheckBox = null;
    private JCheckBox m_LiquidHandlingBrightfieldCheckBox = null;
    private AutoSnapshotThread m_AutoSnapshotThread = null;
    /**
     * Exposure in seconds imposed by a CONTINUOUS_ACQUISITION_START request; any value not above
     * zero (0 at first, -1 after FINISH) lets the slider decide the exposure.
     */
    private double m_FixedExposure = 0;

    /**
     * The start button's caption doubles as the running or stopped state and is compared with
     * equals in several handlers, so these strings must stay distinct and be the only captions the
     * button is given.
     */
    public static final String START_BUTTON_TEXT = "Start Acquisition";
    public static final String STOP_BUTTON_TEXT = "Stop Acquisition ";
    public static final String CLOSE_BUTTON_TEXT = "Close";

    /**
     * Creates the dialog on first use, then on every call re-reads the camera exposure and config
     * range and moves the slider to match; if the slider value changes, its change listener runs
     * and sends the slider-derived exposure to the scanner.
     */
    public static synchronized ContinuousAcquisitionDialog getSharedInstance(BoxerAppWindow mainFrame) {
        if (s_Instance == null) {
            s_Instance = new ContinuousAcquisitionDialog(mainFrame);
        }
        _resetRateSlider(true);
        return s_Instance;
    }

    /**
     * Returns false when the dialog has never been created; otherwise true only while the snapshot
     * thread is alive.
     */
    public static boolean isContinuousAcquisitionMode() {
        return ((s_Instance != null) && (s_Instance.isContinuousAcquisition()));
    }

    private ContinuousAcquisitionDialog(BoxerAppWindow mainFrame) {
        super(mainFrame);
        m_MainFrame = mainFrame;
        m_ICScanner = ICScanner.getSharedInstance();
        m_AppInfo = BoxerConfigEngine.getSharedInstance().getAppConfig();
        m_ExpTime = m_ICScanner.getCamera().getExposure_sec();
        m_ExpTimeMin = Math.min(m_AppInfo.getMinExposureTime_secs() , m_AppInfo.getMinBrightfieldExposureTime_secs());
        m_ExpTimeMax = m_AppInfo.getMaxExposureTime_secs();
        // Keeps the span max - min from being negative, because both slider mappings scale by it.
        if (m_ExpTimeMax < m_ExpTimeMin) m_ExpTimeMax = m_ExpTimeMin + 1e-4;
        setTitle("Continuous Acquisition");
        GuiUtil.centerWindow(this, m_DialogWidth, m_DialogHeight);
        setResizable(false);
        Container content = getContentPane();

        JPanel mainPanel = new JPanel();
        mainPanel.setBorder(GuiUtil.etchedBorder);
        mainPanel.setLayout(new BorderLayout());
        content.add(mainPanel, BorderLayout.CENTER);

        JPanel instrumentPanel = new JPanel();
        instrumentPanel.setLayout(new GridBagLayout());
        instrumentPanel.setBorder(new EmptyBorder(20, 0, 0, 0));
        mainPanel.add(instrumentPanel, BorderLayout.CENTER);

        m_DisplayImageCenterPositionCheckBox = new JCheckBox("Show Image Center Position");
        // Cross-hairs are shown only when the box is ticked and the main frame is in service
        // display mode; in every other case they are turned off.
        m_DisplayImageCenterPositionCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ProtocolByChannelRenderer renderer = BoxerAppWindow.getProtocolByChannelRenderer();
                if (m_DisplayImageCenterPositionCheckBox.isSelected()) {
                    if (m_MainFrame.getCurrentDisplayMode() == BoxerAppWindow.DISPLAY_MODE_SERVICE) {
                        renderer.getFocusedImagePanel().displayCrossHair(true);
                    } else {
                        renderer.getFocusedImagePanel().displayCrossHair(false);
                    }
                } else {
                    renderer.getFocusedImagePanel().displayCrossHair(false);
                }
            }
        });
        m_DisplayImageCenterPositionCheckBox.setToolTipText("Display cross-hairs over the central location within the image.");
        m_LiquidHandlingBrightfieldCheckBox = new JCheckBox("Liquid Handling Brightfield");
        m_LiquidHandlingBrightfieldCheckBox.setSelected(true);
        m_LiquidHandlingBrightfieldCheckBox.setToolTipText("Use brightfield, trans-illumination or fluorescence epi-illumination.");

        // Slider 0 ("Fast") maps to the minimum exposure and 100 ("Slow") to the maximum;
        // _resetRateSlider below replaces the initial value 2.
        m_RateSlider = new JSlider(SwingConstants.HORIZONTAL, 0, 100, 2);
        m_RateSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(final ChangeEvent e) {
                boolean isAcquisitionRunning = false;
                // A change less than 200 ms after the previous one only updates the exposure.
                // After a longer pause, if the caption shows acquisition running, the handler
                // stops the loop, waits, applies the new exposure and starts it again.
                long elapsedTime = System.currentTimeMillis() - m_PreviousSliderAdjTime;
                if ((m_StartButton != null) && (elapsedTime > 200)) {
                    if (m_StartButton.getText().equals(STOP_BUTTON_TEXT)) {
                        isAcquisitionRunning = true;
                        _stopAcquisition();
                        try {
                            // Waits one period at the old exposure, because m_ExpTime is not yet
                            // updated (0.1 s gives 100 ms); the calling thread is blocked for that
                            // time.
                            int sleepTime = (int)(1000 * m_ExpTime);
                            Thread.sleep(sleepTime);
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                        }
                    }
                    _findExpTime();
                    // The caption is set back to the start text first, because _startAcquisition
                    // only starts when the button shows START_BUTTON_TEXT.
                    if (isAcquisitionRunning == true) {
                        EventNotifier.notifyOthMainFrameRequestListeners(
                                OthMainFrameRequestEvent.CONTINUOUS_ACQUISITION_IN_PROGRESS,
                                new Boolean(false), null);
                        m_StartButton.setText(START_BUTTON_TEXT);
                        _startAcquisition();
                    }
                } else {
                    _findExpTime();
                }
                m_PreviousSliderAdjTime = System.currentTimeMillis();
            }
        });

        m_RateSlider.setMajorTickSpacing(10);
        m_RateSlider.setMinorTickSpacing(5);
        m_RateSlider.setPaintTicks(true);
        m_RateSlider.setPaintLabels(true);
        m_RateSlider.setBorder(BorderFactory.createEmptyBorder (5, 2, 5, 2));
        Dimension dm = new Dimension(200, 60);
        m_RateSlider.setMaximumSize(dm);
        m_RateSlider.setMinimumSize(dm);
        m_RateSlider.setPreferredSize(dm);

        Hashtable labelTable = new Hashtable();
        labelTable.put(new Integer(0), new JLabel("Fast"));
        labelTable.put(new Integer(100), new JLabel("Slow"));
        m_RateSlider.setLabelTable( labelTable );
        m_RateSlider.setToolTipText("Adjust the exposure time. The initial value is set to the current exposure time.");

        // Places the slider from the exposure read above without reloading it; if the value
        // differs from 2, the listener added above fires and sets the scanner exposure.
        _resetRateSlider(false);

        int gridy = 0;
        instrumentPanel.add(m_DisplayImageCenterPositionCheckBox, new GridBagConstraints(0, gridy, 2, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
        ++gridy;
        instrumentPanel.add(m_LiquidHandlingBrightfieldCheckBox, new GridBagConstraints(0, gridy, 2, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
        ++gridy;
        instrumentPanel.add(new JLabel(" "), new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
        ++gridy;
        instrumentPanel.add(new JLabel("Rate: ", SwingConstants.RIGHT), new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
        instrumentPanel.add(m_RateSlider, new GridBagConstraints(1, gridy, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));

        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new BorderLayout());
        bottomPanel.add(new JSeparator(SwingConstants.HORIZONTAL), BorderLayout.NORTH);
        mainPanel.add(bottomPanel, BorderLayout.SOUTH);

        m_CloseButton = new JButton(CLOSE_BUTTON_TEXT);
        m_CloseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // Only signals the snapshot thread to stop; dispose does not wait for the thread
                // to end.
                _stopAcquisition();
                dispose();
            }
        });

        m_StartButton = new JButton(START_BUTTON_TEXT);
        m_StartButton.setToolTipText("Start acquiring images in a continuous loop. Adjust the exposure time by moving the rate slider.");

        // The caption decides the action: the start text starts a run, and any other text stops
        // it.
        m_StartButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (m_StartButton != null) {
                    if (m_StartButton.getText().equals(START_BUTTON_TEXT)) {
                        _startAcquisition();
                    } else {
                        _stopAcquisition();
                    }
                } else {
                    Debug.info(this, "Start button is null.");
                }
            }
        });

        // Closing from the title bar also stops acquisition, as the Close button does.
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                _stopAcquisition();
            }
        });

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(m_StartButton);
        buttonPanel.add(m_CloseButton);
        bottomPanel.add(buttonPanel, BorderLayout.CENTER);

        // Applies the slider-derived exposure directly, because setting the slider above fires no
        // change event when its value was already 2.
        _findExpTime();
        // Registers this dialog for the START and FINISH requests handled in
        // evtOthMainFrameRequest.
        EventNotifier.addOthMainFrameRequestEventListener(this);
    }

    /**
     * Follows the thread rather than the caption, so after a stop it stays true until the thread's
     * current snapshot call returns.
     */
    public boolean isContinuousAcquisition() {
        if (m_AutoSnapshotThread != null) {
            return(m_AutoSnapshotThread.isAlive());
        } else {
            return(false);
        }
    }

    public boolean shouldShowImageCenterPosition() {
        return m_DisplayImageCenterPositionCheckBox.isSelected();
    }

    /**
     * Example: with the slider at 25, (int)(2000 * 25 / 100.0) gives 500 ms.
     */
    private void _findDelayTime() {
        if (m_FixedExposure > 0) {
            m_DelayTime = 0;
        } else {
            m_DelayTime = (int)(MAX_DELAY_TIME_IN_MSECS * m_RateSlider.getValue()/100.0);
        }
    }

    /**
     * Maps the slider linearly onto the exposure range unless a fixed exposure is set, then sends
     * the result to the scanner. Example with min 0.01 and max 2.0: slider 50 gives 1.99 * 0.5 +
     * 0.01 = 1.005 s.
     */
    private void _findExpTime() {
        if (m_FixedExposure > 0) {
            m_ExpTime = m_FixedExposure;
        } else {
            double fraction = m_RateSlider.getValue();
            m_ExpTime = (m_ExpTimeMax - m_ExpTimeMin)*(fraction/100) + m_ExpTimeMin;
        }
        Debug.info(this, String.format("Setting the exposure time to %.6f secs", m_ExpTime));
        m_ICScanner.setExposureTime_sec(m_ExpTime);
    }

    /**
     * With updateExposureTime true, reloads the camera exposure and config range first. Example
     * with exposure 0.1, min 0.01 and max 2.0: 100 * 0.09 / 1.99 = 4.52 is truncated to 4, which
     * _findExpTime maps back to about 0.0896 s.
     */
    private static void _resetRateSlider(boolean updateExposureTime) {
        if (updateExposureTime) {
            m_ExpTime = m_ICScanner.getCamera().getExposure_sec();
            m_ExpTimeMin = Math.min(m_AppInfo.getMinExposureTime_secs() , m_AppInfo.getMinBrightfieldExposureTime_secs());
            m_ExpTimeMax = m_AppInfo.getMaxExposureTime_secs();
            if (m_ExpTimeMax < m_ExpTimeMin) m_ExpTimeMax = m_ExpTimeMin + 1e-4;
        }
        // inverse of the mapping used in _findExpTime
        int value = (int)(100*(m_ExpTime - m_ExpTimeMin)/(m_ExpTimeMax - m_ExpTimeMin));
        // An exposure outside the configured range is pinned to the nearer end of the slider.
        if (value < 0) value = 0;
        if (value > 100) value = 100;
        m_RateSlider.setValue(value);
    }

    /**
     * Each missing collaborator makes the method log a warning and return; a start goes ahead only
     * when the caption shows the start text.
     */
    private void _startAcquisition() {
        if (m_StartButton == null) {
            Debug.warn(this, "Start button is null.");
            return;
        }
        if (m_MainFrame == null) {
            Debug.warn(this, "Main frame is null.");
            return;
        }
        if (m_MainFrame.getScanManager() == null) {
            Debug.warn(this, "Main frame scan manager is null.");
            return;
        }
        if (m_ICScanner == null) {
            Debug.warn(this, "Main frame scan manager is null.");
            return;
        }

        if (m_StartButton.getText().equals(START_BUTTON_TEXT)) {
            // A scan in progress or an active robotics connection blocks the start;
            // _stopAcquisition then restores the start caption and broadcasts false.
            if (m_MainFrame.getScanManager().isScanInProcess() || RoboticsServerSocketManager.isActive()) {
                m_MainFrame.displayStatus("The instrument is busy. Unable to start continuous acquisition.");
                m_MainFrame.displayWarningMessage( "Instrument Busy", "Unable to start continuous acquisition.");
                _stopAcquisition();
            } else {
                if (m_ICScanner.isStageInScannableArea()) {
                    // Any earlier thread is only told to stop, not waited for, before the new one
                    // is created.
                    if (m_AutoSnapshotThread != null) {
                        m_AutoSnapshotThread.stopAcquisition();
                    }
                    ICScanner scanner = ICScanner.getSharedInstance();
                    // The channel captures the filters, laser power, camera exposure, shutter rows
                    // and confocal mode as they are at this moment, and the thread uses these same
                    // settings for its whole run.
                    ChannelSetupInfo channel = new ChannelSetupInfo(scanner.getCurrentEmissionFilter().getFilterName(),
                            scanner.getCurrentExcitationFilter().getFilterName(),
                            scanner.getCamera().getExposure_sec());
                    channel.setLaserPower_frac(scanner.getCurrentExcitationFilter().getLaserPower());
                    channel.setAperture_rows(scanner.getCamera().getShutterRows());
                    channel.setEdgeConfocalMode(scanner.getCamera().getEdgeConfocalMode());
                    CameraRoiSettings iroi = scanner.getCamera().getRoiValue();
                    int binning = scanner.getBinning();
                    Debug.info(this, "Starting continuous acquisition....");
                    m_AutoSnapshotThread = new AutoSnapshotThread(channel, iroi, binning);
                    m_AutoSnapshotThread.start();
                    // Polls every 50 ms, blocking the caller, until run() has set m_IsStarted or
                    // the thread has ended.
                    while (!m_AutoSnapshotThread.m_IsStarted && m_AutoSnapshotThread.isAlive()) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException ie) {
                        }
                    }
                    // Broadcasts true and switches the caption, so the next button press or slider
                    // restart takes the stop path.
                    EventNotifier.notifyOthMainFrameRequestListeners(
                            OthMainFrameRequestEvent.CONTINUOUS_ACQUISITION_IN_PROGRESS,
                            new Boolean(true), null);
                    m_StartButton.setText(STOP_BUTTON_TEXT);
                    m_StartButton.setToolTipText("Stop acquisition. Adjust the exposure time by moving the rate slider.");
                } else {
                    // _stopAcquisition afterwards restores the start caption and broadcasts false.
                    m_MainFrame.displayStatus("Move the plate to a scannable area before using continuous acquisition.",
                            "The plate is not within the scannable area.");
                    JOptionPane.showMessageDialog(this,
                            "Move the plate to a scannable area before using continuous acquisition.",
                            "The plate/slide is outside of the scannable area.",
                            JOptionPane.ERROR_MESSAGE);
                    _stopAcquisition();
                }
            }
        } else {
            Debug.warn(this, "Unexpected software state.");
        }
    }

    /**
     * Signals the thread and returns at once. It can be called with no thread running, and it
     * still broadcasts false and restores the start caption when the button exists.
     */
    private void _stopAcquisition() {
        if (m_AutoSnapshotThread != null) {
            m_AutoSnapshotThread.stopAcquisition();
        }
        if (m_StartButton != null) {
            EventNotifier.notifyOthMainFrameRequestListeners(
                    OthMainFrameRequestEvent.CONTINUOUS_ACQUISITION_IN_PROGRESS,
                    new Boolean(false), null);
            m_StartButton.setText(START_BUTTON_TEXT);
            m_StartButton.setToolTipText("Start acquiring images in a continuous loop. Adjust the exposure time by moving the rate slider.");
        } else {
            Debug.warn(this, "Stop button is in an unexpected state.");
        }
    }

    /**
     * A positive value fixes the exposure and sets the delay to 0; zero or a negative value hands
     * both back to the slider.
     */
    private void _setFixedExposure(double exposureTime_secs) {
        m_FixedExposure = exposureTime_secs;
        _findExpTime();
        _findDelayTime();
    }


    /**
     * START fixes the exposure to the current wavelength's value and then starts, so the slider no
     * longer drives it. FINISH stops first, then returns control to the slider, which sends its
     * own exposure to the scanner again.
     */
    public void evtOthMainFrameRequest(OthMainFrameRequestEvent evt) {
        if (evt.getId() == OthMainFrameRequestEvent.CONTINUOUS_ACQUISITION_START) {
            _setFixedExposure(NonProtocolModel.getInstance().getCurrentWavelength().getExposure_sec());
            _startAcquisition();
        } else if (evt.getId() == OthMainFrameRequestEvent.CONTINUOUS_ACQUISITION_FINISH) {
            _stopAcquisition();
            _setFixedExposure(-1) ;
        }
    }

    /**
     * Takes snapshots back to back until stopAcquisition sets m_ShouldStop. The first call passes
     * true as its last argument and each later call passes false. The brightfield checkbox is read
     * before every call, so toggling it affects the next snapshot.
     */
    private class AutoSnapshotThread extends Thread {

        /**
         * Volatile because the dialog side writes it and this thread's loop reads it; m_IsStarted
         * is volatile for the same reason, since _startAcquisition polls it.
         */
        private volatile boolean m_ShouldStop = false;
        private ChannelSetupInfo m_Channel = null;
        private int m_Binning = 1;
        private CameraRoiSettings m_Roi;
        private volatile boolean m_IsStarted = false;

        public AutoSnapshotThread(ChannelSetupInfo channel, CameraRoiSettings roi, int binning) {
            setName("AcquisitionSnapshotThread");
            m_Channel = channel;
            m_Binning = binning;
            // Sets the focus offset to zero on the channel that _startAcquisition built for this
            // run.
            m_Channel.setFocusOffset_um(0.0);
            m_Roi = roi;
        }

        public void run() {
            // Set before the first snapshot, so _startAcquisition stops waiting as soon as the
            // thread runs instead of after the first image.
            m_IsStarted = true;
            try {
                m_MainFrame.getScanManager().justPsSnapShot(m_Channel, m_Roi, m_Binning, m_Binning, m_LiquidHandlingBrightfieldCheckBox.isSelected(), true);
            } catch (CameraOutsideScanableAreaException ce) {
                // do nothing.
            } catch (Exception e) {
                // Any other failure on the first snapshot restores the start caption, broadcasts
                // false and ends the thread without entering the loop; an out-of-area exception on
                // that snapshot goes on to the loop instead.
                EventNotifier.notifyOthMainFrameRequestListeners(
                        OthMainFrameRequestEvent.CONTINUOUS_ACQUISITION_IN_PROGRESS,
                        new Boolean(false), null);
                m_StartButton.setText(START_BUTTON_TEXT);
                m_StartButton.setToolTipText("Start acquiring images in a continuous loop. Adjust the exposure time by moving the rate slider.");
                Debug.warn(this, "Unable to acquire a snapshot. ", e);
                m_IsStarted = false;
                return;
            }
            while (!m_ShouldStop) {
                try {
                    // Out-of-area exceptions are skipped and the loop tries again; any other
                    // exception restores the idle caption, broadcasts false and leaves the loop.
                    m_MainFrame.getScanManager().justPsSnapShot(m_Channel, m_Roi, m_Binning, m_Binning, m_LiquidHandlingBrightfieldCheckBox.isSelected(), false);
                } catch(CameraOutsideScanableAreaException ce) {
                    // keep going.
                } catch (Exception e) {
                    EventNotifier.notifyOthMainFrameRequestListeners(
                            OthMainFrameRequestEvent.CONTINUOUS_ACQUISITION_IN_PROGRESS,
                            new Boolean(false), null);
                    m_StartButton.setText(START_BUTTON_TEXT);
                    m_StartButton.setToolTipText("Start acquiring images in a continuous loop. Adjust the exposure time by moving the rate slider.");
                    Debug.warn(this, "Unable to acquire a snapshot. ", e);
                    break;
                }
                if (m_ShouldStop == true) break;
            }
            // Cleared when the loop ends, whether by a stop request or by a failure.
            m_IsStarted = false;
        }

        /**
         * Only sets the flag; a snapshot already in progress finishes before the thread ends.
         */
        public void stopAcquisition() {
            m_ShouldStop = true;
            Debug.info(this, "Stopping continuous acquisition.");
        }
    }
}
