/*
 * Shows four stage-jog buttons in a cross. Each button carries a direction (dx, dy) in fields;
 * _move turns it into a target from the camera position and field size and runs the stage move in
 * a SwingWorker. _updateButtons computes one enabled state from the panel's enabled flag, the UI
 * lock and the moving flag. lockUI, unlockUI, setEnabled and the worker's done all go through
 * _updateButtons, so these flags can change in any order.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.robotics.RoboticsServerSocketManager;
import com.api.framework.util.Debug;
import com.api.framework.util.SimpleImageIcon;
import com.api.icsconnector.ICSController;
import com.api.icsconnector.hardware.ICCamera;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

/**
 * Four arrow buttons that move the stage by one field of view up, down, left or right. Up and
 * left go towards smaller Y and X. The buttons are disabled while the user interface is locked,
 * while a move is going on, and when the control is disabled.
 */
public class PlateDirectionalControl
	extends JPanel
{
	private final JButton m_UpButton;
	private final JButton m_DownButton;
	private final JButton m_LeftButton;
	private final JButton m_RightButton;

	/**
	 * m_Locked comes from lockUI and unlockUI, and m_Moving from _move and done. Either flag on
	 * its own keeps the buttons disabled.
	 */
	private boolean m_Locked = false;
	private boolean m_Moving = false;

	public PlateDirectionalControl()
	{
		setLayout(new GridBagLayout());
		setOpaque(false);
		// dx and dy count whole fields. Up is (0, -1): one field towards smaller Y.
		m_UpButton = _makeButton("/images/play_up.png", "Move the stage up by one field", 0, -1);
		m_DownButton = _makeButton("/images/play_down.png", "Move the stage down by one field", 0, 1);
		m_LeftButton = _makeButton("/images/play_left.png", "Move the stage left by one field", -1, 0);
		m_RightButton = _makeButton("/images/play_right.png", "Move the stage right by one field", 1, 0);
		Insets none = new Insets(0, 0, 0, 0);
		// A 3x3 grid with up at (1,0), left at (0,1), right at (2,1) and down at (1,2). The centre
		// cell stays empty.
		add(m_UpButton, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, none, 0, 0));
		add(m_LeftButton, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, none, 0, 0));
		add(m_RightButton, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, none, 0, 0));
		add(m_DownButton, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, none, 0, 0));
	}

	private JButton _makeButton(String image, String tip, final int dx, final int dy)
	{
		ImageIcon icon = SimpleImageIcon.loadImageIcon(image);
		JButton button = new JButton(icon);
		button.setToolTipText(tip);
		button.setMargin(new Insets(0, 0, 0, 0));
		button.setFocusable(false);
		button.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				_move(dx, dy);
			}
		});
		return button;
	}

	/**
	 * Moves the stage by dx fields in X and dy fields in Y, in the background. Ignored while a
	 * scan runs or the robotics server is active.
	 */
	private void _move(final int dx, final int dy)
	{
		final ScanManager scanManager = ScanManager.getSharedInstance();
		// Returns without a message during a scan or while robotics is active. The buttons stay
		// enabled in that case.
		if (scanManager.isScanInProcess() || RoboticsServerSocketManager.isActive()) {
			return;
		}
		final ICCamera camera = ICScanner.getSharedInstance().getCamera();
		// The target is the current position plus whole fields. For example, X 1000 with a field
		// size of 250 and dx 1 gives 1250; dy 0 leaves Y unchanged.
		final double x = camera.getCameraPositionX_cc() + dx * camera.getFieldSizeX_um();
		final double y = camera.getCameraPositionY_cc() + dy * camera.getFieldSizeY_um();
		// Disables the buttons before the worker starts, so a second press cannot queue a move
		// computed from a stale position.
		m_Moving = true;
		_updateButtons();
		new SwingWorker<Void, Void>()
		{
			@Override
			protected Void doInBackground() throws Exception
			{
				scanManager.getICCommands().moveXYTo(x, y, scanManager.getCurrentLens());
				// Records the target as the camera position locally, then asks the controller to
				// query the actual position.
				camera.setCameraPosition_cc(x, y);
				ICSController.getSharedInstance().queryCameraPosition();
				return null;
			}

			@Override
			protected void done()
			{
				// get() rethrows any exception from doInBackground, so a failed move is logged
				// here.
				try {
					get();
				} catch (Exception ex) {
					Debug.warn(PlateDirectionalControl.this, "Stage move failed: " + ex.getMessage());
				}
				// Cleared after a failure too, so the buttons are not left disabled.
				m_Moving = false;
				_updateButtons();
			}
		}.execute();
	}

	private void _updateButtons()
	{
		// All three conditions must allow it. For example, unlockUI during a move keeps the
		// buttons off until done runs.
		boolean enabled = isEnabled() && !m_Locked && !m_Moving;
		m_UpButton.setEnabled(enabled);
		m_DownButton.setEnabled(enabled);
		m_LeftButton.setEnabled(enabled);
		m_RightButton.setEnabled(enabled);
	}

	public void lockUI()
	{
		m_Locked = true;
		_updateButtons();
	}

	public void unlockUI()
	{
		m_Locked = false;
		_updateButtons();
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		// JComponent.setEnabled does not reach child components, so the buttons are updated here.
		super.setEnabled(enabled);
		_updateButtons();
	}
}
