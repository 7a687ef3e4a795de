/*
 * Reads the license text from a resource beside this class once, when the shared dialog is first
 * built, and shows it in a read-only, word-wrapped text area. readLicenseText never throws. A
 * missing resource or a read error becomes a one-line message in place of the text, after a
 * warning is logged.
 */
package com.api.applications.boxer.ui.dialogs;

import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Debug;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Help/License Agreement: shows the license agreement text that ships with the application
 * (LicenseAgreement.txt beside this class on the class path).
 */
public class LicenseAgreementDisplayDialog extends HidingDialog
{
	/**
	 * Without a leading slash, Class.getResourceAsStream resolves this name in the package of
	 * LicenseAgreementDisplayDialog.
	 */
	static final String LICENSE_RESOURCE = "LicenseAgreement.txt";

	private static LicenseAgreementDisplayDialog s_Instance = null;

	/**
	 * Created on the first call, owned by the main window when it exists.
	 */
	public static synchronized LicenseAgreementDisplayDialog getSharedInstance()
	{
		if (s_Instance == null)
		{
			// The owner is null when the main window is not ready; because the dialog is created
			// only once, it keeps that owner afterwards.
			s_Instance = new LicenseAgreementDisplayDialog(BoxerAppWindow.isReady() ? BoxerAppWindow.getSharedInstance() : null);
		}
		return s_Instance;
	}

	private LicenseAgreementDisplayDialog(BoxerAppWindow mainFrame)
	{
		super(mainFrame, "License Agreement");

		// The text is read only here, so it is not read again while the shared dialog exists.
		JTextArea text = new JTextArea(readLicenseText());
		text.setEditable(false);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		// Places the caret at the first character so the scroll pane shows the start of the
		// agreement.
		text.setCaretPosition(0);
		JScrollPane scrollPane = new JScrollPane(text);
		// The fixed preferred size, not the text length, decides what pack gives the dialog;
		// longer text scrolls.
		scrollPane.setPreferredSize(new Dimension(600, 450));
		layOut(scrollPane, null);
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
			// Copies in 4096-byte chunks until read returns -1 at the end of the stream.
			while ((n = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, n);
			}
			// The bytes are decoded as UTF-8 whatever the platform's default charset is.
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
		catch (IOException ex)
		{
			Debug.warn("Failed to read the license agreement", ex);
			return "The license agreement could not be read.";
		}
		finally
		{
			// The stream is closed on every path, including after an IOException; a failure to
			// close is ignored because the returned text is already decided.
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
