/*
 * A dialog around the user-defined wavelength panel, with a Close button at the bottom; editor
 * calls go to the panel. Hiding it through setVisible(false) saves the editor first. The Close
 * button instead warns the user, erases the working panel, reloads the tree and disposes the
 * dialog. One shared instance is built on first request and reused.
 */
package com.api.applications.boxer.ui.frames.devicemanager;

import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.icsconnector.data.DefinedWavelengthBase;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Dialog for managing user-defined defined wavelengths
 */
@SuppressWarnings("synthetic-access")
public class UserDefinedWavelengthManagerDialog extends JDialog implements IUserDefinedWavelengthManagerUI
{
	private static final String s_Title = "User-Defined Channel Manager";

    private static IUserDefinedWavelengthManagerUI s_Instance = null;
    /**
	 * @param frame
	 * @return the s_Instance
	 */
	public static IUserDefinedWavelengthManagerUI getSharedInstance(BoxerAppWindow frame)
	{
		// The first call builds the dialog with that frame as owner. Later calls return it
		// whatever frame they pass.
		if (s_Instance == null)
        {
            s_Instance = new UserDefinedWavelengthManagerDialog(frame);
        }
        return(s_Instance);
	}
	
	private UserDefinedWavelengthManagerInternalFramePanel m_InternalProxy;    

	private JButton m_CloseButton;


	private UserDefinedWavelengthManagerDialog(BoxerAppWindow frame)
	{
		super(frame, s_Title);
		setLayout(new BorderLayout());
		m_InternalProxy = new UserDefinedWavelengthManagerInternalFramePanel();
		add(m_InternalProxy, BorderLayout.CENTER);
		
        m_CloseButton = new JButton("Close");
        m_CloseButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The message dialog is modal with only an OK button. Once it is dismissed, the
                // discard steps below run.
                JOptionPane.showMessageDialog(UserDefinedWavelengthManagerDialog.this, "Unsaved changes will be discarded." );
				// The dialog is reused after dispose, so erasing the panel and reloading the tree
				// here means the discarded edits are gone the next time it opens.
				m_InternalProxy.eraseWorkingPanel();
                m_InternalProxy.getTreePanel().reload();
                UserDefinedWavelengthManagerDialog.this.dispose();
            }
        });

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(m_CloseButton);

        add(buttonPanel, BorderLayout.SOUTH);        
        
        pack();
	}
	
	@Override
	public void open()
	{        
		// Shows the shared instance with the state it had when it was last closed.
		setVisible(true);
	}

	/** 
	 * Saves the editor before the dialog is hidden
	 * 
	 * @see java.awt.Dialog#setVisible(boolean)
	 */
	@Override
	public void setVisible(boolean visible)
	{
		// Only hiding saves, and the save runs while the dialog is still visible. Showing goes
		// straight to the superclass.
		if( ! visible )
		{
			saveEditor();
		}
		super.setVisible(visible);
	}

	/** 
	 * 
	 * @see com.api.applications.boxer.ui.frames.devicemanager.IUserDefinedWavelengthManagerUI#showEditor(com.api.icsconnector.data.DefinedWavelengthBase)
	 */
	@Override
	public void showEditor(DefinedWavelengthBase wavelength)
	{
		// The editor work happens in the panel; this dialog only forwards the call.
		m_InternalProxy.showEditor(wavelength);
	}

	@Override
	public void saveEditor()
	{
		m_InternalProxy.saveEditor();
	}

	@Override
	public void setActiveButtons(boolean saveNew, boolean saveAndClose)
	{
		// Both flags go to the panel unchanged.
		m_InternalProxy.setActiveButtons(saveNew, saveAndClose);
	}

}
