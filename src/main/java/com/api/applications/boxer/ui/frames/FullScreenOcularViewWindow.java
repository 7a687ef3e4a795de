/*
 * Moves the main window's field viewer into a window of its own, either covering the screen or
 * 1024 by 768. A column of controls at the right holds the channel and its exposure, a stage
 * direction control, focus and live acquisition. The viewer component is moved, not copied:
 * showing takes it from its current parent and remembers that parent, and hiding stops live
 * acquisition and puts the viewer back in the main window's viewer card. A focus edit is sent to
 * NonProtocolModel, and the spinner is then set back to the Z the camera reports; a flag keeps
 * these programmatic settings from being taken as new moves. initializeState brings the channel
 * list, the Z range and step, and the live toggle in line with the instrument before the window is
 * shown.
 */
package com.api.applications.boxer.ui.frames;

import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.ui.components.userdefined.PlateDirectionalControl;
import com.api.applications.boxer.ui.datareview.renderers.ProtocolByChannelRenderer;
import com.api.applications.boxer.ui.dialogs.service.ContinuousAcquisitionDialog;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.hardware.ICSlide;
import com.api.icsconnector.managers.ScanManager;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsConfiguration;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Microscope mode: the live image of the Setup mode's field viewer over the whole screen, as if
 * looking through the eyepieces, with the controls needed while looking: the channel to view and
 * its exposure, the stage moves by one field, the focus (Z) and live acquisition on or off. The
 * field viewer is lent to this window while it is shown and given back to the main window when it
 * closes.
 */
public class FullScreenOcularViewWindow extends JDialog
{
	/**
	 * Told that the scanner is busy or available as live acquisition starts or stops from this
	 * window.
	 */
	private final BoxerAppWindow m_MainFrame;
	private final WavelengthChooserPanel m_WavelengthChooserPanel;
	private final PlateDirectionalControl m_DirectionalControl = new PlateDirectionalControl();
	/**
	 * Starts at 0 µm with a range of ±1e6 and a step of 1; initializeState replaces the range with
	 * the slide's Z bounds for the current lens and the step with the model's Z step.
	 */
	private final JSpinner m_ZSpinner = new JSpinner(new SpinnerNumberModel(0.0, -1.0e6, 1.0e6, 1.0));
	private final JToggleButton m_LiveButton = new JToggleButton("Live");
	/**
	 * Black panel that holds the borrowed field viewer at its centre while this window is shown.
	 */
	private final JPanel m_ViewerHolder = new JPanel(new BorderLayout());
	/**
	 * The container the viewer came from, kept so it can be put back on hiding; null until the
	 * first show.
	 */
	private Container m_ViewerHome = null;
	/**
	 * True while code rather than the user sets the spinner, so its change listener ignores those
	 * changes.
	 */
	private boolean m_UpdatingZ = false;

	/**
	 * @param fullScreen when true the window covers the screen of the main window, without
	 * decorations; otherwise it is an ordinary window
	 */
	public FullScreenOcularViewWindow(BoxerAppWindow mainFrame, boolean fullScreen)
	{
		super(mainFrame, "Microscope Mode", false);
		m_MainFrame = mainFrame;
		m_WavelengthChooserPanel = new WavelengthChooserPanel();
		// Hiding keeps the window and its controls for the next time; the listener added at the
		// end sends every close through the overridden setVisible.
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		// Fixed here for the life of the window, since a window that is already displayable cannot
		// change its decorations.
		setUndecorated(fullScreen);

		m_ViewerHolder.setBackground(Color.black);

		m_ZSpinner.setToolTipText("Focus position (Z) in \u00B5m");
		m_ZSpinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e)
			{
				// Changes made here while showing the current position are not moves.
				if (!m_UpdatingZ)
				{
					// The typed Z is sent as a move, and _showCurrentZ then replaces it in the
					// spinner with the Z the camera reports right after the request.
					NonProtocolModel.getInstance().setZPosition_cc(((Number) m_ZSpinner.getValue()).doubleValue(), true);
					_showCurrentZ();
				}
			}
		});

		m_LiveButton.setToolTipText("Acquire images continuously with the current channel.");
		m_LiveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// The toggle's new state decides whether a start or a stop request is sent.
				_setLive(m_LiveButton.isSelected());
			}
		});
		JButton closeButton = new JButton("Close Microscope Mode");
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// Goes through the overridden setVisible, so live acquisition stops and the viewer
				// is returned.
				setVisible(false);
			}
		});

		JPanel controls = new JPanel(new GridBagLayout());
		controls.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// Each control takes the next GridBag row in a single column, stretched to the column's
		// width.
		int row = 0;
		controls.add(m_WavelengthChooserPanel, _constraints(row++));
		controls.add(new JLabel("Stage:"), _constraints(row++));
		controls.add(m_DirectionalControl, _constraints(row++));
		controls.add(new JLabel("Focus (\u00B5m):"), _constraints(row++));
		controls.add(m_ZSpinner, _constraints(row++));
		controls.add(m_LiveButton, _constraints(row++));
		// Only the close button's row has vertical weight, so it takes all spare height, and the
		// SOUTH anchor keeps the button at the bottom of the column.
		GridBagConstraints last = _constraints(row);
		last.weighty = 1.0;
		last.anchor = GridBagConstraints.SOUTH;
		controls.add(closeButton, last);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(m_ViewerHolder, BorderLayout.CENTER);
		getContentPane().add(controls, BorderLayout.EAST);

		if (fullScreen)
		{
			// Uses the bounds of the screen the main window is on, so on several monitors the
			// window covers that one.
			GraphicsConfiguration gc = mainFrame.getGraphicsConfiguration();
			setBounds(gc.getBounds());
		}
		else
		{
			setSize(1024, 768);
			setLocationRelativeTo(mainFrame);
		}

		// This listener runs before the dialog's own HIDE_ON_CLOSE handling; that later
		// setVisible(false) then finds the window already hidden and only hides it again.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e)
			{
				setVisible(false);
			}
		});
	}

	/**
	 * Column 0 of the given row, stretched across the full width (weightx 1) with no vertical
	 * weight, anchored at the top, with 4-pixel gaps above and below.
	 */
	private static GridBagConstraints _constraints(int row)
	{
		return new GridBagConstraints(0, row, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new Insets(4, 0, 4, 0), 0, 0);
	}

	public WavelengthChooserPanel getWavelengthChooserPanel()
	{
		return m_WavelengthChooserPanel;
	}

	/**
	 * Brings the controls up to date before the window is shown: the channels of the current
	 * protocol, and the focus range of the slide for the current objective.
	 */
	public void initializeState(ICSlide slide)
	{
		// The channels are reloaded first, so the exposure shown belongs to the current channel.
		m_WavelengthChooserPanel.refresh();
		ICLen lens = ScanManager.getSharedInstance().getCurrentLens();
		// the model's changes below fire the spinner's listener: they are no moves
		m_UpdatingZ = true;
		// Without a slide or a lens the previous range is kept; before any slide has been given,
		// that is ±1e6.
		if ((slide != null) && (lens != null))
		{
			SpinnerNumberModel model = (SpinnerNumberModel) m_ZSpinner.getModel();
			model.setMinimum(slide.getScanBoundMinZ_cc(lens));
			model.setMaximum(slide.getScanBoundMaxZ_cc(lens));
		}
		((SpinnerNumberModel) m_ZSpinner.getModel()).setStepSize(NonProtocolModel.getInstance().getZStep());
		// The camera's Z is clamped into the new range without being sent as a move: with bounds
		// 100 to 900 and the camera at 950, the spinner shows 900.
		_showCurrentZ();
		// The toggle follows the application's continuous acquisition state, so acquisition
		// already running shows as Live.
		m_LiveButton.setSelected(ContinuousAcquisitionDialog.isContinuousAcquisitionMode());
	}

	private void _showCurrentZ()
	{
		// Cleared in the finally block, so an exception while reading the camera still leaves the
		// listener able to react to the user.
		m_UpdatingZ = true;
		try
		{
			SpinnerNumberModel model = (SpinnerNumberModel) m_ZSpinner.getModel();
			double z = ICScanner.getSharedInstance().getCamera().getCameraPositionZ_cc();
			// SpinnerNumberModel.setValue does not check bounds itself, so the clamp is what keeps
			// the shown value inside the slide's range.
			z = Math.max(((Number) model.getMinimum()).doubleValue(), Math.min(((Number) model.getMaximum()).doubleValue(), z));
			m_ZSpinner.setValue(z);
		}
		finally
		{
			m_UpdatingZ = false;
		}
	}

	/**
	 * Live acquisition is started and stopped as the tool bar's buttons do it.
	 */
	private void _setLive(boolean live)
	{
		if (live)
		{
			// Busy is set before the start request goes out, and the main window is made available
			// again before the finish request.
			m_MainFrame.setScannerBusy();
			EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.CONTINUOUS_ACQUISITION_START, true, false);
		}
		else if (ContinuousAcquisitionDialog.isContinuousAcquisitionMode())
		{
			m_MainFrame.setScannerAvailable();
			EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.CONTINUOUS_ACQUISITION_FINISH, true, false);
		}
	}

	/**
	 * Showing borrows the field viewer from the main window; hiding stops live acquisition and
	 * gives the viewer back.
	 */
	@Override
	public void setVisible(boolean visible)
	{
		ProtocolByChannelRenderer viewer = BoxerAppWindow.getProtocolByChannelRenderer();
		// The parent test keeps a second show from overwriting m_ViewerHome with this window's own
		// holder, which would lose the way back.
		if (visible && viewer != null && viewer.getParent() != m_ViewerHolder)
		{
			m_ViewerHome = viewer.getParent();
			// Adding the viewer to another container takes it out of its old one, so the main
			// window's card stays empty while the viewer is borrowed.
			m_ViewerHolder.add(viewer, BorderLayout.CENTER);
			// the card layout of the main window may have hidden it
			viewer.setVisible(true);
			m_ViewerHolder.revalidate();
		}
		else if (!visible && isVisible())
		{
			// Unselected first, so the toggle is off the next time the window is shown; the stop
			// request goes out only if live acquisition was running.
			m_LiveButton.setSelected(false);
			_setLive(false);
			// The viewer is returned only if it is still in this window's holder; if something
			// else has taken it since, it stays where it is.
			if (viewer != null && m_ViewerHome != null && viewer.getParent() == m_ViewerHolder)
			{
				// The main window keeps the viewer in a card of its Setup mode panel.
				m_ViewerHome.add(viewer, BoxerAppWindow.TAG_PANEL_VIEWER);
				// CardLayout hides a card that is added to a container already holding others, so
				// without this show the Setup viewer would stay hidden.
				if (m_ViewerHome.getLayout() instanceof CardLayout)
				{
					((CardLayout) m_ViewerHome.getLayout()).show(m_ViewerHome, BoxerAppWindow.TAG_PANEL_VIEWER);
				}
				m_ViewerHome.revalidate();
			}
		}
		// Called last: on showing, the viewer is already in place when the window appears, and on
		// hiding, the isVisible test above still sees the window as shown.
		super.setVisible(visible);
	}

	/**
	 * The channel chooser of the microscope mode: the channels of the current protocol, and the
	 * exposure of the one chosen. The exposure belongs to the protocol, so it cannot be changed
	 * while the protocol is locked or by an analyst; the channel can always be chosen.
	 */
	public static class WavelengthChooserPanel extends JPanel
	{
		/**
		 * The items are the protocol's Wavelength objects themselves, so the exposure spinner
		 * edits them directly.
		 */
		private final JComboBox<Wavelength> m_ChannelComboBox = new JComboBox<Wavelength>();
		/**
		 * Seconds, starting at 0.1, within 0.0001 to 100, in steps of 0.01.
		 */
		private final JSpinner m_ExposureSpinner = new JSpinner(new SpinnerNumberModel(0.1, 0.0001, 100.0, 0.01));
		/**
		 * Together with m_RoleRestricted, decides whether the exposure spinner is enabled.
		 */
		private boolean m_Locked = false;
		private boolean m_RoleRestricted = false;
		/**
		 * True while refresh or _showExposure fill the controls, so the listeners do not treat
		 * those changes as the user's choices.
		 */
		private boolean m_Updating = false;

		public WavelengthChooserPanel()
		{
			setLayout(new GridBagLayout());
			setBorder(BorderFactory.createTitledBorder("Channel"));
			// A channel is shown by its filter pair, for example "DAPI | DAPI".
			m_ChannelComboBox.setRenderer(new DefaultListCellRenderer() {
				@Override
				public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
				{
					// Values that are not a Wavelength, such as null, are shown as they are.
					Object text = (value instanceof Wavelength) ? ((Wavelength) value).wavelengthPairAsStrings() : value;
					return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
				}
			});
			m_ChannelComboBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					Wavelength wavelength = (Wavelength) m_ChannelComboBox.getSelectedItem();
					// removeAllItems and addItem fire action events while refresh runs; the flag
					// keeps those events from changing the model's current channel.
					if (!m_Updating && wavelength != null)
					{
						// The user's choice becomes the application's current channel, and the
						// spinner then shows that channel's exposure.
						NonProtocolModel.getInstance().setCurrentWavelength(wavelength);
						_showExposure(wavelength);
					}
				}
			});
			m_ExposureSpinner.setToolTipText("Exposure time of the channel in seconds");
			m_ExposureSpinner.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e)
				{
					Wavelength wavelength = (Wavelength) m_ChannelComboBox.getSelectedItem();
					if (!m_Updating && wavelength != null)
					{
						// Written straight into the selected protocol Wavelength; no copy is made
						// here.
						wavelength.setExposure_sec(((Number) m_ExposureSpinner.getValue()).doubleValue());
					}
				}
			});
			add(m_ChannelComboBox, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
			add(new JLabel("Exposure (s):"), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
					GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
			add(m_ExposureSpinner, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
		}

		/**
		 * Lists the channels of the current protocol, with the current channel chosen.
		 */
		public void refresh()
		{
			m_Updating = true;
			try
			{
				// Rebuilt from the current protocol each time; with no protocol or no channels the
				// list stays empty.
				m_ChannelComboBox.removeAllItems();
				AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
				List<Wavelength> wavelengths = (protocol != null) ? protocol.getWavelengths() : null;
				if (wavelengths != null)
				{
					for (Wavelength wavelength : wavelengths)
					{
						m_ChannelComboBox.addItem(wavelength);
					}
				}
				Wavelength current = NonProtocolModel.getInstance().getCurrentWavelength();
				if (current != null)
				{
					// A non-editable combo selects only an item equal to the one given, so a
					// current channel that is not in the list leaves the first item selected.
					m_ChannelComboBox.setSelectedItem(current);
				}
			}
			finally
			{
				m_Updating = false;
			}
			// With an empty list the selected item is null and the spinner keeps its old value;
			// _showExposure sets its own flag, so this call is no move either.
			_showExposure((Wavelength) m_ChannelComboBox.getSelectedItem());
		}

		private void _showExposure(Wavelength wavelength)
		{
			if (wavelength == null)
			{
				return;
			}
			m_Updating = true;
			try
			{
				m_ExposureSpinner.setValue(wavelength.getExposure_sec());
			}
			finally
			{
				m_Updating = false;
			}
		}

		/**
		 * Analysts may view but not change the protocol, so they cannot change the exposure.
		 */
		public void setRolePermissions(String user, String role)
		{
			// Only the role matters: exactly "Analyst" restricts, and any other role, null
			// included, lifts the restriction.
			m_RoleRestricted = "Analyst".equals(role);
			_updateEnabled();
		}

		public void lockUI()
		{
			m_Locked = true;
			_updateEnabled();
		}

		public void unlockUI()
		{
			m_Locked = false;
			_updateEnabled();
		}

		private void _updateEnabled()
		{
			// Only the exposure follows lock and role; the channel combo is never disabled here.
			m_ExposureSpinner.setEnabled(!m_Locked && !m_RoleRestricted);
		}
	}
}
