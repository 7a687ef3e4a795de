/*
 * Lets the user pick an image stack file in a chooser limited to an XDCEFileFilter, then loads it
 * through ImageStackConfig and times the load. _doAction first builds the chooser lazily and shows
 * it. Only on approval does it store the file and call _execute. _execute reports invalid,
 * cancelled or failed loads on the main window's status and resets the cursor in finally. The
 * chooser's result code is returned to callers of exec(boolean).
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.data.imagestack.ImageStackConfig;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.file.filters.SuffixAwareFilter;
import com.api.framework.file.filters.XDCEFileFilter;
import com.api.framework.util.Debug;
import com.api.ui.dialogs.FileChooserDialogInterface;
import com.api.ui.dialogs.impl.ImageFileChooserImpl;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.xml.xpath.XPathExpressionException;

/**
 * LoadImageStackAction.class
 */
public class LoadImageStackAction extends AbstractAction
{
	// Fields //
	private final BoxerAppWindow		m_MainFrame = BoxerAppWindow.getSharedInstance();
	/**
	 * Created on first use and left null if construction throws.
	 */
	private FileChooserDialogInterface	m_FileChooser;
	private File 						m_File = null;
    /**
     * Milliseconds taken by the last successful loadFile call.
     */
    private long       					elapsed;
	
    // Construction //
    
	static public void exec() { (new LoadImageStackAction()).actionPerformed(null); }
	
	/**
	 * The reload flag goes through to ImageStackConfig.loadFile, and the returned chooser result
	 * lets callers detect a cancel.
	 */
	static public int exec(boolean reload)
	{
		LoadImageStackAction action = new LoadImageStackAction();
		return action._doAction(reload);
	}
	
	
	// FileChooser //
	
	private FileChooserDialogInterface _getFileChooser()
	{
		if (m_FileChooser == null)
		{
			try
			{
				m_FileChooser = new ImageFileChooserImpl(BoxerAppWindow.getSharedInstance());
			}
			catch (Exception e)
			{
				Debug.warn(this, "_getFileChooser() - Failed to open file chooser.");
				m_FileChooser = null;
			}
		}
		
		return m_FileChooser;
	}
	
	private int _showOpenChooser()
	{
		// Defaults to 1, the value of JFileChooser.CANCEL_OPTION, so a chooser that failed to
		// build reads as a cancel and nothing is loaded.
		int result = 1;
		
		if (m_FileChooser != null)
		{
			SuffixAwareFilter filters[] = new SuffixAwareFilter[1];
			filters[0] = new XDCEFileFilter();
			
			result = m_FileChooser.showLoadDialog(BoxerAppWindow.getSharedInstance(), "Open Image Stack File",			
												  1, 
												  filters);
		}
		
		return result;
	}

	
	// ActionListener Interface //

	public void actionPerformed(ActionEvent evt) { _doAction(false);  }
	
	private int _doAction(boolean reload)
	{
		// Must run first, because _showOpenChooser reads the field directly and does nothing while
		// it is null.
		FileChooserDialogInterface chooser = _getFileChooser();
		
		int result = _showOpenChooser();
		if (result == JFileChooser.APPROVE_OPTION)
		{
			m_File = chooser.getSelectedFile();
			_execute(reload);
		}
	
		return result;
	}

	
	// Load Execution //
    
	private void _execute(boolean reload) 
	{
		try 
		{
			long start = System.currentTimeMillis();
			ImageStackConfig.loadFile(m_File, reload);
			elapsed = System.currentTimeMillis() - start;
			
			Debug.info("Loaded XDCE file: " + m_File.getAbsolutePath() + " in " + elapsed + " ms.\n");
		} 
		catch (XPathExpressionException e)
		{
			Debug.warn("XPath evaluation expression " + e.getMessage());
			// XPath and general failures clear the opened stack, while a cancellation leaves it
			// untouched.
			ImageStackConfig.setOpenedImageStack(null);
			m_MainFrame.displayStatus("Error reading image stack file", "Invalid");
		}
		catch (InterruptedException e)
		{
			m_MainFrame.displayStatus("Image Stack load", "canceled");
			Debug.info(this, "Image Stack load canceled");
		}
		catch (Throwable e)
		{
			Debug.warn("Exception reading image stack file", e);
			ImageStackConfig.setOpenedImageStack(null);
			m_MainFrame.displayStatus("Error reading image stack file", e.getMessage());
		}
		finally
		{
			// Resets the cursor whether the load succeeded, failed or was cancelled.
			m_MainFrame.resetCurrentCursor();
		}

	}
}
