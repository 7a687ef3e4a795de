/*
 * A modal dialog that adds a channel to the current protocol's wavelength list or edits an
 * existing one. ChannelEditPanel holds the inputs. Its EDITZSTACK property change and the OK
 * button both run _update, which reads the panel into a Wavelength, validates its exposure, places
 * a new channel in the list and renumbers every channel. _update then notifies the channel-list
 * listeners and hides the dialog.
 */
package com.api.applications.boxer.ui.dialogs;

import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.ui.panels.ChannelEditPanel;
import com.api.framework.applications.BaseApplication;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class ChannelEditDialog extends JDialog implements ActionListener, PropertyChangeListener
{
	ChannelEditPanel m_Panel = null;
	private JButton m_UpdateButton;
	private JButton m_CancelButton;
	private Wavelength m_InsertPoint;
	private Wavelength m_EditWavelength;

	/**
	 * A null editChannel means a new channel; insertPoint is the existing channel it goes in front
	 * of, or null to append.
	 */
	public ChannelEditDialog(Wavelength insertPoint, Wavelength editChannel)
	{
		m_InsertPoint = insertPoint;
		m_EditWavelength = editChannel;

		this.setIconImage(BaseApplication.getInstance().getApplicationIcon().getImage());

		this.setModal(true);
		this.getContentPane().setLayout(new BorderLayout());

		m_Panel = new ChannelEditPanel();
		m_Panel.setBorder(new TitledBorder(""));
		m_Panel.addPropertyChangeListener("EDITZSTACK", this);
		this.getContentPane().add(m_Panel, BorderLayout.CENTER);

		final JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridLayout(1, 0));
		buttonPanel.add(Box.createGlue());

		m_UpdateButton = new JButton("OK");
		m_UpdateButton.addActionListener(this);
		buttonPanel.add(m_UpdateButton);

		m_CancelButton = new JButton("Cancel");
		m_CancelButton.addActionListener(this);
		buttonPanel.add(m_CancelButton);

		this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		this.pack();
	}

	public void refresh(Wavelength channel)
	{
		m_Panel.updateGuiInfoFromChannel(channel);
	}

	/**
	 * A Z-stack edit commits the channel the same way OK does, hiding the dialog, and also makes
	 * it the current wavelength.
	 */
	public void propertyChange(PropertyChangeEvent evt)
	{
		Wavelength wavelength = _update();
		if (wavelength != null)
		{
			NonProtocolModel.getInstance().setCurrentWavelength(wavelength);
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == m_UpdateButton)
		{
			//hack to prevent event listener from turning off edge width after update
			NonProtocolModel.getInstance().s_DontResetEdgeWidth = true;
			// The flag is true only while this update and the notifications it sends run.
			_update();
			NonProtocolModel.getInstance().s_DontResetEdgeWidth = false;
		}
		else if (e.getSource() == m_CancelButton)
		{
			this.setVisible(false);
		}
	}

	/**
	 * Editing an existing channel adds nothing to the list. A new one is placed at insertPoint's
	 * position, so the insert point must already be in the list. Indices are then rewritten from
	 * 0, so channels A,B,C with a new one put in front of B become A,new,B,C numbered 0 to 3.
	 */
	protected Wavelength _update()
	{
		Wavelength wavelength = m_Panel.retrieveChannelInfoFromGui(m_EditWavelength);
		wavelength.validateExposure();
		ArrayList channels = ProtocolConfig.getCurrentProtocol().getWavelengths();

		if (m_EditWavelength == null)
		{
			if (m_InsertPoint != null)
			{
				channels.add(channels.indexOf(m_InsertPoint), wavelength);
			}
			else
			{
				channels.add(wavelength);
			}
		}

		int i = 0;
		for (Iterator iter = channels.iterator(); iter.hasNext();)
		{
			final Wavelength w = (Wavelength)iter.next();
			w.setIndex(i++);
		}

		EventNotifier.notifyPclChannelListListeners();
		this.setVisible(false);
		return wavelength;
	}

}
