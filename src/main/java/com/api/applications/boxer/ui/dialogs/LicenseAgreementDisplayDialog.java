package com.api.applications.boxer.ui.dialogs;

import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Debug;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Help/License Agreement: shows the license agreement text that ships with the application
 * (LicenseAgreement.txt beside this class on the class path).
 */
public class LicenseAgreementDisplayDialog extends JDialog
{
	static final String LICENSE_RESOURCE = "LicenseAgreement.txt";

	private static LicenseAgreementDisplayDialog s_Instance = null;

	/**
	 * Created on the first call, owned by the main window when it exists.
	 */
	public static synchronized LicenseAgreementDisplayDialog getSharedInstance()
	{
		if (s_Instance == null)
		{
			s_Instance = new LicenseAgreementDisplayDialog(BoxerAppWindow.isReady() ? BoxerAppWindow.getSharedInstance() : null);
		}
		return s_Instance;
	}

	private LicenseAgreementDisplayDialog(BoxerAppWindow mainFrame)
	{
		super(mainFrame, "License Agreement", false);
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

		JTextArea text = new JTextArea(readLicenseText());
		text.setEditable(false);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		text.setCaretPosition(0);
		JScrollPane scrollPane = new JScrollPane(text);
		scrollPane.setPreferredSize(new Dimension(600, 450));

		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				setVisible(false);
			}
		});
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(closeButton);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(scrollPane, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(mainFrame);
	}

	/**
	 * The text of the license resource, or a note that it is missing.
	 */
	static String readLicenseText()
	{
		InputStream in = LicenseAgreementDisplayDialog.class.getResourceAsStream(LICENSE_RESOURCE);
		if (in == null)
		{
			Debug.warn("The license agreement " + LICENSE_RESOURCE + " is missing from the class path.");
			return "The license agreement could not be found.";
		}
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
		catch (IOException ex)
		{
			Debug.warn("Failed to read the license agreement", ex);
			return "The license agreement could not be read.";
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (IOException ex)
			{
				// nothing more to do
			}
		}
	}
}
