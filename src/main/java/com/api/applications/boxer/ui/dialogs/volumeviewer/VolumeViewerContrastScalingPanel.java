/*
 * Lets the user edit the display-scaling range of one channel through two spinners and a toolbar.
 * Spinner edits go through stateChanged, which clamps each value against the other bound and
 * MAX_DIGITAL_VALUE before writing it to the model's DisplayScalingModel. updateAllFromModel pulls
 * both bounds back into the spinners and records which channel later edits apply to. The toolbar's
 * auto-contrast button recomputes the scaling, and its zoom buttons widen or narrow the UI range.
 * After each click it refreshes the spinners the same way.
 */
package com.api.applications.boxer.ui.dialogs.volumeviewer;

import com.api.applications.boxer.data.volumeviewer.VolumeViewerDataModel;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;
import com.api.framework.util.SimpleImageIcon;
import com.api.icsconnector.hardware.ICScanner;
import com.api.iwl.util.GuiUtil;
import com.api.tools.displayscaling.DisplayScalingModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A view class that manages the contrast-scaling toolbar buttons and the minimum/maximum spinners.
 *
 */
public class VolumeViewerContrastScalingPanel
    extends JPanel
    implements ChangeListener
{
  private static final long serialVersionUID = -7463135905736119598L;

  /**
   * Read once, when the class is initialized, from the shared scanner's camera; it is the upper
   * limit for both spinners and for every clamp below.
   */
  private static int MAX_DIGITAL_VALUE = ICScanner.getSharedInstance().getCamera().getMaxDigitalValue();

  /**
   * Built by the field initializer before the constructor body runs; its listeners read m_VvModel
   * and m_ChannelIndex only when clicked, so assigning them afterwards is fine.
   */
  private _DisplayScalingToolBar m_DisplayScalingToolBar = new _DisplayScalingToolBar();

  private VolumeViewerDataModel m_VvModel;
  private int m_ChannelIndex;  // Channel whose display scaling is edited by this panel
  private JLabel m_MinLabel;
  private JLabel m_MaxLabel;
  private BoxerNumberSpinner m_MinSpinner;
  private BoxerNumberSpinner m_MaxSpinner;

  /**
   * Each zoom step moves a UI bound by 1 - 0.8 = 0.2 of the chosen distance.
   */
  private static final float SCALE_FACTOR = 0.8f;


  public VolumeViewerContrastScalingPanel(final VolumeViewerDataModel aVvModel)
  {
    m_VvModel = aVvModel;
    // Channel 0 is edited until updateAllFromModel selects another.
    m_ChannelIndex = 0;

    _init();
  }

  /**
   * Perform manual binding/initialization
   */
  private void
  _init()
  {
    setLayout(new BorderLayout());

    Color bgColor = this.getBackground();
    setBackground(bgColor);

    // Setup display
    JPanel iconPanel = new JPanel();
    iconPanel.setBackground(bgColor);
    iconPanel.setLayout(new BorderLayout());
    iconPanel.add(m_DisplayScalingToolBar, BorderLayout.WEST);
    add(iconPanel, BorderLayout.NORTH);

    // min/max values
    m_MinLabel = new JLabel("Minimum:", SwingConstants.RIGHT);
    m_MaxLabel = new JLabel("Maximum:", SwingConstants.RIGHT);

    // Min/Max
    BoxerSpinnerNumberModel minModel = new BoxerSpinnerNumberModel(0, 0, MAX_DIGITAL_VALUE, 1);
    // Both spinners start at 0 within 0..MAX_DIGITAL_VALUE in steps of 1; their real values arrive
    // through updateAllFromModel.
    m_MinSpinner = new BoxerNumberSpinner(minModel);
    m_MinSpinner.enforceLimits(true);

    BoxerSpinnerNumberModel maxModel = new BoxerSpinnerNumberModel(0, 0, MAX_DIGITAL_VALUE, 1);
    m_MaxSpinner = new BoxerNumberSpinner(maxModel);
    m_MaxSpinner.enforceLimits(true);

    // Build display
    JPanel statusPanel = new JPanel();
    statusPanel.setBackground(bgColor);
    statusPanel.setLayout(new GridLayout(2, 2));
    statusPanel.setBorder(GuiUtil.etchedBorder);
    statusPanel.add(m_MinLabel);
    statusPanel.add(m_MinSpinner);
    statusPanel.add(m_MaxLabel);
    statusPanel.add(m_MaxSpinner);
    add(statusPanel, BorderLayout.CENTER);

    // Add spinner listeners
    m_MinSpinner.addChangeListener(this);
    // From here on, the setValue calls in updateAllFromModel and stateChanged can re-enter
    // stateChanged if the spinner reports those changes.
    m_MaxSpinner.addChangeListener(this);
  }

  public void release()
  {
    // Passes the release on to the toolbar and then drops this panel's reference to it.
    m_DisplayScalingToolBar.release();
    m_DisplayScalingToolBar = null;
  }

  /**
   * To be called when min/max data changes.
   */
  public void updateAllFromModel(int aChannelIndex)
  {
    // Stored so that later spinner events and toolbar clicks address this channel.
    m_ChannelIndex = aChannelIndex;
    if (m_MinSpinner != null)
    {
      // The model bound is a float and the cast truncates it, e.g. 12.7 shows as 12.
      m_MinSpinner.setValue((int) m_VvModel.getDisplayScalingModel().getDisplayMin(aChannelIndex));
    }

    if (m_MaxSpinner != null)
    {
      m_MaxSpinner.setValue((int) m_VvModel.getDisplayScalingModel().getDisplayMax(aChannelIndex));
    }
  }

  // @see javax.swing.event.ChangeListener
  @Override
  public void stateChanged(ChangeEvent aEvent)
  {
    DisplayScalingModel displayScalingModel = m_VvModel.getDisplayScalingModel();
    if (aEvent.getSource() == m_MinSpinner)
    {
      // Check min value
      int spinnerMin = (Integer) m_MinSpinner.getValue();
      // Keeps min strictly below the current max, e.g. with max 1000 a spinner value of 1200
      // becomes 999.
      int newMin = (int) Math.min(spinnerMin,
          displayScalingModel.getDisplayMax(m_ChannelIndex) - 1);
      int oldMin = (int) displayScalingModel.getDisplayMin(m_ChannelIndex);
      // An out-of-range value is first corrected in the spinner only. The model is written on a
      // later event, once the spinner already holds a valid value.
      if (spinnerMin != newMin)
      {
        m_MinSpinner.setValue(newMin);
      }
      else if (oldMin != newMin)
      {
        displayScalingModel.setDisplayMin(m_ChannelIndex, newMin, true);
      }
    }
    else if (aEvent.getSource() == m_MaxSpinner)
    {
      // Check max Value
      int spinnerMax = (Integer) m_MaxSpinner.getValue();
      // Keeps max at least min + 1 and then caps it at MAX_DIGITAL_VALUE, e.g. with min 500 a
      // spinner value of 300 becomes 501.
      int newMax = (int) Math.max(spinnerMax, displayScalingModel.getDisplayMin(m_ChannelIndex) + 1);
      newMax = Math.min(newMax, MAX_DIGITAL_VALUE);
      int oldMax = (int) displayScalingModel.getDisplayMax(m_ChannelIndex);
      if (spinnerMax != newMax)
      {
        m_MaxSpinner.setValue(newMax);
      }
      else if (oldMax != newMax)
      {
        displayScalingModel.setDisplayMax(m_ChannelIndex, newMax, true);
      }
    }
  }

  /**
   * Toolbar with the auto-contrast and zoom buttons.
   *
   *
   */
  private class _DisplayScalingToolBar
      extends JToolBar
  {
    private ImageIcon m_AutoContrastIcon_on;
    private JButton m_AutoContrastButton;
    /**
     * Must be set before _buildToolBar and _addListeners run; the field initializer runs before
     * the constructor body, so it is.
     */
    private boolean m_DisplayAutoScaleControl = true;
    private AbstractButton m_ZoomInButton;
    private AbstractButton m_ZoomOutButton;

    public _DisplayScalingToolBar()
    {
      // Loaded before _buildToolBar, which puts this icon on the auto-contrast button.
      m_AutoContrastIcon_on = SimpleImageIcon.loadImageIcon("/images/auto_contrast_on.png");

      // Create the new panels
      _buildToolBar();

      // Add listeners
      _addListeners();
    }

    public void release()
    {

    }

    /*
     * Build the tool bars and assign their initial states.
     */
    private void _buildToolBar()
    {
      // Configure the toolbar itself.
      setFloatable(false);
      setRollover(true);

      setBorder(GuiUtil.emptyBorder);

      // Auto Display Scaling
      _addSpace(4);
      // When false, no auto-contrast button or trailing space is added, and _addListeners skips it
      // too.
      if (m_DisplayAutoScaleControl)
      {
        m_AutoContrastButton = new JButton(m_AutoContrastIcon_on);
        m_AutoContrastButton.setToolTipText("Auto Contrast");
        m_AutoContrastButton.setPreferredSize(new Dimension(22, 22));
        add(m_AutoContrastButton);

        // Space between buttons
        _addSpace(6);
      }


      // Zoom In
      m_ZoomInButton = new JButton(SimpleImageIcon.loadImageIcon("/images/zoom_in20.png"));
      m_ZoomInButton.setPreferredSize(new Dimension(22, 22));
      m_ZoomInButton.setToolTipText("Zoom In on the current, active range");
      add(m_ZoomInButton);

      // Space between buttons
      _addSpace(6);

      // Zoom Out
      m_ZoomOutButton = new JButton(SimpleImageIcon.loadImageIcon("/images/zoom_out20.png"));
      m_ZoomOutButton.setPreferredSize(new Dimension(22, 22));
      m_ZoomOutButton.setToolTipText("Zoom Out from the current, active range");
      add(m_ZoomOutButton);
    }

    /*
     * Hook up listeners to the newly created stuff.
     */
    private void _addListeners()
    {
      if (m_DisplayAutoScaleControl)
      {
        m_AutoContrastButton.addActionListener(new ActionListener()
        {
          @Override
          public void actionPerformed(ActionEvent e)
          {
            // Auto-scaling is resumed for the channel and then recomputed, and only after that are
            // the spinners reloaded from the result.
            m_VvModel.resumeAutoScale(m_ChannelIndex);
            m_VvModel.autoScale(m_ChannelIndex);
            updateAllFromModel(m_ChannelIndex);
          }
        });
      }

      m_ZoomInButton.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          // Zoom in on the active range
          DisplayScalingModel displayScalingModel = m_VvModel.getDisplayScalingModel();

          float uiMin = displayScalingModel.getUiMin(m_ChannelIndex);
          float uiMax = displayScalingModel.getUiMax(m_ChannelIndex);
          float displayMin = displayScalingModel.getDisplayMin(m_ChannelIndex);
          float displayMax = displayScalingModel.getDisplayMax(m_ChannelIndex);
          // Moves the UI min 20% of the way toward the display min but never past it, e.g. uiMin
          // 0, displayMin 1000 gives 200.
          float newDisplayMin = Math.min(displayMin, uiMin + (1 - SCALE_FACTOR) * (displayMin - uiMin));
          // Mirrors the min step, e.g. uiMax 4000, displayMax 3000 gives 3800, so the UI range
          // narrows from 0..4000 to 200..3800.
          float newDisplayMax = Math.max(displayMax, uiMax - (1 - SCALE_FACTOR) * (uiMax - displayMax));

          // Only the UI range changes here; the display bounds are passed on to the model as they
          // stand.
          displayScalingModel.setUIMinMax(m_ChannelIndex, newDisplayMin, newDisplayMax);

          // Reloads the spinners in case the model changed the display bounds.
          updateAllFromModel(m_ChannelIndex);
        }
      });

      m_ZoomOutButton.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          // Zoom out from the active range
          DisplayScalingModel displayScalingModel = m_VvModel.getDisplayScalingModel();

          float uiMin = displayScalingModel.getUiMin(m_ChannelIndex);
          float uiMax = displayScalingModel.getUiMax(m_ChannelIndex);
          float displayMin = displayScalingModel.getDisplayMin(m_ChannelIndex);
          float displayMax = displayScalingModel.getDisplayMax(m_ChannelIndex);
          // The outward step is limited by both the distance to 0 and the current UI width, e.g.
          // displayMin 1000 with a UI range of 200..3800 gives 1000.
          float maxMinDelta = Math.min(displayMin, uiMax - uiMin);
          // The same limit toward the top, e.g. with MAX_DIGITAL_VALUE 4095 and displayMax 3000
          // this gives 1095.
          float maxMaxDelta = Math.min(MAX_DIGITAL_VALUE - displayMax, uiMax - uiMin);
          // Following those numbers, 200 - 0.2 * 1000 = 0. The max with 0 keeps the result
          // non-negative.
          float newDisplayMin = Math.max(0, uiMin - (1 - SCALE_FACTOR) * maxMinDelta);
          // Following those numbers, 3800 + 0.2 * 1095 = 4019. The result stays within
          // MAX_DIGITAL_VALUE.
          float newDisplayMax = Math.min(MAX_DIGITAL_VALUE, uiMax + (1 - SCALE_FACTOR) * maxMaxDelta);
          displayScalingModel.setUIMinMax(m_ChannelIndex, newDisplayMin, newDisplayMax);

          updateAllFromModel(m_ChannelIndex);
        }
      });

    }

    /*
     * Adds a separator of the given width.
     */
    private void _addSpace(int aWidth)
    {
      // The separator is aWidth pixels wide and 2 pixels high.
      addSeparator(new Dimension(aWidth, 2));
    }
  }
}
