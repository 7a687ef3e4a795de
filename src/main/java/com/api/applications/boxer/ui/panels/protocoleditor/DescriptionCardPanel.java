/*
 * Builds the Protocol Info card and moves its text fields, password pair and admin lock box
 * between the card and the current protocol. updateGuiInfoFromProtocol loads the name, metadata
 * and comment, sets the lock box from the main window's protocol type, empties the password fields
 * and reapplies the restrictions. retrieveProtocolInfoFromGui writes these back, changing the
 * protocol type only for an administrator and the passwords only after they were edited. A
 * document listener on both password fields tracks edits. Enabling combines the card's lock, the
 * main window's access state and the role from setRolePermissions.
 */
package com.api.applications.boxer.ui.panels.protocoleditor;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProjectInformation;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.panels.IProtocolEditorWizardUI;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import com.api.applications.boxer.IncellConstants;

/**
 * Wizard card "Protocol Info": the protocol's name, user, project, screen and comment, the
 * protocol password with its verification, and the administrator's lock of the protocol.
 */
@SuppressWarnings("serial")
public class DescriptionCardPanel extends ProtocolEditorWizardCard
{
	private final JLabel m_NameLabel = new JLabel();
	private final JTextField m_UserField = new JTextField(25);
	private final JTextField m_ProjectField = new JTextField(25);
	private final JTextField m_ScreenField = new JTextField(25);
	private final JTextArea m_CommentArea = new JTextArea(6, 25);
	private final JPasswordField m_PasswordField = new JPasswordField(25);
	private final JPasswordField m_VerifyPasswordField = new JPasswordField(25);
	private final JCheckBox m_LockedByAdminCheckBox = new JCheckBox("Lock protocol");

	/**
	 * Set by any edit of either password field, including the emptying done in
	 * clearPasswordFields, which is why that method resets it afterwards.
	 */
	private boolean m_IsPasswordModified = false;
	/**
	 * Set by lockUI, so that updateRestrictionFields keeps the password fields disabled while the
	 * card is locked.
	 */
	private boolean m_IsUILocked = false;
	/**
	 * Only the exact string Administrator grants the lock box and the protocol-type change; the
	 * default grants neither.
	 */
	private String m_Role = "Default";

	public DescriptionCardPanel(BoxerAppWindow mainFrame, IProtocolEditorWizardUI parent, String cardName)
	{
		super(mainFrame, parent, cardName);
		m_Description = "Describe the protocol and set its password.";
		updateTitleAndDescription();

		DocumentListener passwordListener = new DocumentListener()
		{
			@Override
			public void insertUpdate(DocumentEvent e)
			{
				m_IsPasswordModified = true;
			}

			@Override
			public void removeUpdate(DocumentEvent e)
			{
				m_IsPasswordModified = true;
			}

			@Override
			public void changedUpdate(DocumentEvent e)
			{
				m_IsPasswordModified = true;
			}
		};
		m_PasswordField.getDocument().addDocumentListener(passwordListener);
		m_VerifyPasswordField.getDocument().addDocumentListener(passwordListener);
		m_LockedByAdminCheckBox.setToolTipText("When selected, the protocol is saved locked and only an administrator can change it.");
		// Disabled until a role is known; updateRestrictionFields enables it only for
		// Administrator.
		m_LockedByAdminCheckBox.setEnabled(false);
		m_CommentArea.setLineWrap(true);
		m_CommentArea.setWrapStyleWord(true);

		JPanel panel = new JPanel(new GridBagLayout());
		int y = 0;
		y = _addRow(panel, y, "Protocol:", m_NameLabel);
		y = _addRow(panel, y, "User:", m_UserField);
		y = _addRow(panel, y, "Project:", m_ProjectField);
		y = _addRow(panel, y, "Screen:", m_ScreenField);
		y = _addRow(panel, y, "Comment:", new JScrollPane(m_CommentArea));
		y = _addRow(panel, y, "Password:", m_PasswordField);
		y = _addRow(panel, y, "Verify password:", m_VerifyPasswordField);
		_addRow(panel, y, "", m_LockedByAdminCheckBox);
		JPanel holder = new JPanel(new BorderLayout());
		holder.add(panel, BorderLayout.NORTH);
		add(holder, BorderLayout.CENTER);
	}

	private int _addRow(JPanel panel, int y, String label, java.awt.Component component)
	{
		// Labels anchor at the top right, so a tall component such as the comment area keeps its
		// label at its first line; only the component column takes extra width.
		panel.add(new JLabel(label), new GridBagConstraints(0, y, 1, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
		panel.add(component, new GridBagConstraints(1, y, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
		// Returns the next free row, which lets the constructor chain its calls.
		return y + 1;
	}

	@Override
	public void updateGuiInfoFromProtocol()
	{
		AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
		if (protocol == null)
			return;
		m_NameLabel.setText(protocol.getNameP());
		ProjectInformation info = protocol.getMetaData();
		if (info != null)
		{
			m_UserField.setText(info.getUser());
			m_ProjectField.setText(info.getProject());
			m_ScreenField.setText(info.getScreen());
		}
		m_CommentArea.setText(protocol.getUserComment());
		// The box reflects the main window's current protocol type, not a field of the protocol.
		m_LockedByAdminCheckBox.setSelected(m_MainFrame.getCurrentProtocolType() == IncellConstants.CURRENT_PROTOCOL_TYPE_LOCKED_BY_ADMIN);
		// Emptying the fields here means loading a protocol never counts as a password edit and
		// the fields start empty.
		clearPasswordFields();
		updateRestrictionFields();
	}

	@Override
	public void retrieveProtocolInfoFromGui()
	{
		AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
		if (protocol == null)
			return;
		ProjectInformation info = protocol.getMetaData();
		if (info != null)
		{
			info.setUser(m_UserField.getText());
			info.setProject(m_ProjectField.getText());
			info.setScreen(m_ScreenField.getText());
		}
		protocol.setUserComment(m_CommentArea.getText());
		// The administrator's lock box gives the protocol type that the protocol's fingerprint is
		// written from: 1 locked, 2 unlocked by an administrator.
		if ("Administrator".equals(m_Role) && (isProtocolLockedByAdmin() != (m_MainFrame.getCurrentProtocolType() == IncellConstants.CURRENT_PROTOCOL_TYPE_LOCKED_BY_ADMIN)))
			m_MainFrame.setCurrentProtocolType(isProtocolLockedByAdmin() ? 1 : 2);
		// Without an edit, the protocol's passwords are left as they are, because the fields were
		// emptied on load and do not hold them.
		if (m_IsPasswordModified)
		{
			// An empty password field means no password.
			protocol.setPassword(isPasswordFieldCleared() ? null : new String(m_PasswordField.getPassword()));
			// The verify text is stored even when it is empty, whereas an empty password becomes
			// null.
			protocol.setVerifyPassword(new String(m_VerifyPasswordField.getPassword()));
		}
	}

	public boolean isPasswordModified()
	{
		return m_IsPasswordModified;
	}

	public boolean isPasswordFieldCleared()
	{
		// Only the first field is checked; the verify field plays no part.
		return m_PasswordField.getPassword().length == 0;
	}

	public void clearPasswordFields()
	{
		m_PasswordField.setText("");
		m_VerifyPasswordField.setText("");
		m_IsPasswordModified = false;
	}

	/**
	 * Marks the current field contents as unedited without changing them.
	 */
	public void resetFieldsModified()
	{
		m_IsPasswordModified = false;
	}

	public boolean isProtocolLockedByAdmin()
	{
		return m_LockedByAdminCheckBox.isSelected();
	}

	public void setProtocolLockedByAdmin(boolean locked)
	{
		m_LockedByAdminCheckBox.setSelected(locked);
	}

	/**
	 * Only an administrator may lock or unlock a protocol.
	 */
	public void setRolePermissions(String user, String role)
	{
		m_Role = role;
		updateRestrictionFields();
	}

	/**
	 * The password fields follow the access state of the main window; the lock box also needs the
	 * administrator role.
	 */
	public void updateRestrictionFields()
	{
		// Either the card's lock or a restricted access state disables the password fields; the
		// lock box ignores both and follows the role alone.
		boolean restricted = m_IsUILocked || m_MainFrame.getAccessState().isRestricted();
		m_PasswordField.setEnabled(!restricted);
		m_VerifyPasswordField.setEnabled(!restricted);
		m_LockedByAdminCheckBox.setEnabled("Administrator".equals(m_Role));
	}

	private void _setEnabled(boolean enabled)
	{
		// Recorded so that a later updateRestrictionFields, such as one after a role change, keeps
		// the password fields disabled while locked.
		m_IsUILocked = !enabled;
		m_UserField.setEnabled(enabled);
		m_ProjectField.setEnabled(enabled);
		m_ScreenField.setEnabled(enabled);
		m_CommentArea.setEnabled(enabled);
		// Unlocking re-enables the password fields only when the access state is not restricted;
		// the lock box is left to the role.
		m_PasswordField.setEnabled(enabled && !m_MainFrame.getAccessState().isRestricted());
		m_VerifyPasswordField.setEnabled(enabled && !m_MainFrame.getAccessState().isRestricted());
	}

	@Override
	public void lockUI()
	{
		_setEnabled(false);
	}

	@Override
	public void unlockUI()
	{
		_setEnabled(true);
	}
}
