/*
 * Saves the image of the focused viewer panel in a format picked by the file-chooser filter the
 * user selects. _execute configures the chooser shared through the main window, appends a missing
 * extension, asks before overwriting and then dispatches. TIFF writes the cached scanner image
 * with a micrometre-per-pixel calibration; full-resolution JPEG re-renders a clone of the image on
 * an off-screen panel at its own size; screenshot JPEG prints the panel as displayed. Both JPEG
 * paths end in saveBufferedImageAsJpeg, which crops with JAI and encodes, and outcomes go to the
 * status bar or a message dialog.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.ui.datareview.models.DataReviewViewerModel;
import com.api.applications.boxer.ui.datareview.renderers.IMultipleRendererContainer;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.imageviewers.ColorViewerImagePanel;
import com.api.applications.boxer.ui.imageviewers.SingleChannelViewerImagePanel;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.applications.boxer.utils.ImageProcessingUtil;
import com.api.applications.boxer.utils.TiffFileChooserFilter;
import com.api.framework.file.filters.JpgFileFilter;
import com.api.framework.util.Debug;
import com.api.icsconnector.hardware.ICCamera;
import com.api.icsconnector.hardware.ICScanner;
import com.api.image.FiveDImage;
import com.api.image.formats.ScannerImage;
import com.api.ui.components.ImageCanvas;

import java.awt.AWTException;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;
import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

@SuppressWarnings("serial")
public class ImageSaveAsAction
				 extends AbstractAction
{
	/**
	 * These filter instances are compared by identity, both to choose the format and to detect
	 * whether another viewer has reconfigured the shared chooser.
	 */
	private JpgFileFilter m_JpgFullResolutionFilter = null;
	private JpgFileFilter m_JpgScreenShotFilter;
	private TiffFileChooserFilter m_TiffFileFilter = null;
	/**
	 * Supplies the focused panel for actionPerformed and decides which off-screen panel type
	 * _saveAsJpgWithJai uses.
	 */
	private IMultipleRendererContainer m_CanvasHolder = null;
	/**
	 * Decides whether the TIFF filter is offered in the chooser.
	 */
	private boolean m_SupportsTiff = false;
	/**
	 * Assigned on every _execute call before any save, which _savePanelImageAsTiff relies on to
	 * reach the lens magnification.
	 */
	private BoxerAppWindow m_MainFrame = null;
	/**
	 * Off-screen panels, created together on the first full-resolution JPEG save and reused
	 * afterwards.
	 */
	private SingleChannelViewerImagePanel m_SingleChannelViewerPanel;
	private ColorViewerImagePanel m_ColorViewerPanel;
	private JFileChooser m_Chooser;

	public ImageSaveAsAction(IMultipleRendererContainer canvasHolder, boolean supportsTiff)
	{
		m_CanvasHolder = canvasHolder;
		m_SupportsTiff = supportsTiff;
		
		m_JpgFullResolutionFilter = new JpgFileFilter("JPEG [Full Resolution] (*.jpg; *.jpeg)");
		m_JpgScreenShotFilter = new JpgFileFilter("JPEG [ScreenShot] (*.jpg; *.jpeg)");
		m_TiffFileFilter = new TiffFileChooserFilter();
	}

	public void actionPerformed(ActionEvent e)
	{
		assert(m_CanvasHolder != null);
		
		_execute(m_CanvasHolder.getFocusedImagePanel());
	}

	private void _execute(ViewerImagePanel viewerImagePanel)
	{
		// A missing focused panel is only logged; no dialog appears.
		if (viewerImagePanel == null)
		{
			Debug.warn(this, "null panel");
			return;
		}
		final String MESSAGE_TITLE = "Message";
		final String SAVE_TITLE = "Save Image";
		
		m_MainFrame = BoxerAppWindow.getSharedInstance();
		
		// All viewers share the chooser: it is set up with this action's title and filters on
		// first use and after another viewer's Save. Otherwise it keeps the filter the user last
		// picked, and that filter decides the format.
		if (m_Chooser == null || !Arrays.asList(m_Chooser.getChoosableFileFilters()).contains(m_JpgScreenShotFilter))
		{
			m_Chooser = m_MainFrame.getImageFileChooser();

			m_Chooser.setDialogTitle("Save Image As");

			// setup file filters
			m_Chooser.resetChoosableFileFilters();

			if (m_SupportsTiff)
				m_Chooser.addChoosableFileFilter(m_TiffFileFilter);

			m_Chooser.addChoosableFileFilter(m_JpgFullResolutionFilter);
			m_Chooser.addChoosableFileFilter(m_JpgScreenShotFilter);
		}
		
		ImageCanvas imageCanvas = viewerImagePanel.getImageCanvas();
		// Without a canvas or an image the chooser is not shown and a warning dialog appears
		// instead.
		if ((imageCanvas != null) && (imageCanvas.get5DImage() != null))
		{
			if (m_Chooser.showDialog(m_MainFrame, "Save") == JFileChooser.APPROVE_OPTION)
			{
				File oSelectedFile = appendJpgOrTifExtension(m_Chooser.getSelectedFile(), m_Chooser);
				
				// Ask to overwrite existing file
				int iRet = JOptionPane.YES_OPTION;
				if (oSelectedFile.exists())
				{
					// With OK_CANCEL_OPTION, OK returns OK_OPTION, which equals YES_OPTION, so OK
					// proceeds while Cancel or closing skips the save.
					iRet = JOptionPane.showConfirmDialog(m_MainFrame, "Overwrite existing file?", "Confirm Overwrite", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
				}
	
				if (iRet == JOptionPane.YES_OPTION)
				{
					try
					{
						// The selected filter instance picks TIFF, full-resolution or screenshot
						// JPEG.
						if (m_Chooser.getFileFilter() == m_TiffFileFilter)
						{
							_savePanelImageAsTiff(oSelectedFile);
						}
						else if (m_Chooser.getFileFilter() == m_JpgFullResolutionFilter)
						{
							_saveAsJpgWithJai(imageCanvas, oSelectedFile);
						}
						else
						{
							saveScreenShotAsJpeg(viewerImagePanel, oSelectedFile);
						}
						m_MainFrame.displayStatus("Image saved", oSelectedFile.getAbsolutePath());
					}
					catch (IllegalArgumentException e)
					{
						JOptionPane.showMessageDialog(m_MainFrame, "Unable to find the destination file path.", "Error", JOptionPane.ERROR_MESSAGE);
					}
					catch (Exception e)
					{
						String msg = "<HTML>Failed to save image<BR><BR>" + e.getMessage();
						JOptionPane.showMessageDialog(m_MainFrame, msg, "Error", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		}
		else
			JOptionPane.showMessageDialog(null, "No image to save.", SAVE_TITLE, JOptionPane.WARNING_MESSAGE);
	}
	
	/**
	 * Appends .jpg for a JPEG filter or .tif for the TIFF filter only when that filter rejects the
	 * chosen file, so "plate" becomes "plate.jpg" while a name the filter already accepts is kept.
	 * Any other filter, or none, leaves the path unchanged; a new File is returned in every case.
	 */
	public static File appendJpgOrTifExtension(File file, JFileChooser chooser)
	{
		String s = file.getPath();
		FileFilter ff = chooser.getFileFilter();
		if (ff != null)
		{
			if (ff instanceof JpgFileFilter)
			{
				// Set the JPEG file extension unless the file extension already matches the current filter
				if (!chooser.getFileFilter().accept(file))
				{
					s += ".jpg";
				}
			}
			else if (ff instanceof TiffFileChooserFilter)
			{
				if (!chooser.getFileFilter().accept(file))
				{
					s += ".tif";
				}
			}
		}
		file = new File(s);
		return file;
	}

	private void _saveAsJpgWithJai(final ImageCanvas imageCanvas, final File coFile)
		throws IllegalArgumentException, FileNotFoundException
	{
		ImageCanvas tmpImageCanvas = null;
		try
		{
			final FiveDImage img = imageCanvas.get5DImage();

			// Each off-screen panel gets its own new DataReviewViewerModel.
			if (m_SingleChannelViewerPanel == null)
			{
				m_SingleChannelViewerPanel = new SingleChannelViewerImagePanel(BoxerAppWindow.getSharedInstance(), new DataReviewViewerModel());
				m_ColorViewerPanel = new ColorViewerImagePanel(BoxerAppWindow.getSharedInstance(), new DataReviewViewerModel());
			}		

			// A colour focused panel renders on the colour off-screen panel, any other kind on the
			// single-channel one.
			if (m_CanvasHolder.getFocusedImagePanel() instanceof ColorViewerImagePanel)
			{
				// Sizing the view to the image's own width and height renders at image resolution
				// rather than on-screen size; a clone of the image is handed over, with the
				// enabled-channel flags copied onto it.
				m_ColorViewerPanel.getImageCanvas().setViewSize(img.getImageWidth(), img.getImageHeight());
				m_ColorViewerPanel.set5DImage((FiveDImage)img.clone());
				m_ColorViewerPanel.get5DImage().setChannelsEnabled(img.getChannelEnabledArray());
				
				// Display scaling is copied from the focused panel so the saved contrast follows
				// the viewer's.
				m_ColorViewerPanel.getDisplayScalingModel().copyFrom(m_CanvasHolder.getFocusedImagePanel().getDisplayScalingModel(), false);
				tmpImageCanvas = m_ColorViewerPanel.getImageCanvas();
			}
			else
			{
				m_SingleChannelViewerPanel.getImageCanvas().setViewSize(img.getImageWidth(), img.getImageHeight());
				m_SingleChannelViewerPanel.set5DImage((FiveDImage)img.clone());
				
				m_SingleChannelViewerPanel.getDisplayScalingModel().copyFrom(m_CanvasHolder.getFocusedImagePanel().getDisplayScalingModel(), false);
				tmpImageCanvas = m_SingleChannelViewerPanel.getImageCanvas();
			}
		}
		catch (final Exception e)
		{
			// Any setup failure falls back to the visible canvas, whose rendered frame may be
			// smaller than the image.
			Debug.warn("Temporary canvas setup failed. Resolution of saved image may be reduced.");
			tmpImageCanvas = imageCanvas;
		}
		// The rendered frame is cropped to the visible canvas's source bounds; if no frame exists
		// nothing is written.
		final BufferedImage coImage = tmpImageCanvas.getPixelRenderer().getBufferedImageFrame().getBufferedImage();
		if (coImage != null)
		{
			saveBufferedImageAsJpeg(coFile, coImage, imageCanvas.getSourceBounds());
		}
		tmpImageCanvas = null;
	}

	public static void saveScreenShotAsJpeg(final  JComponent panel, File file)
		throws FileNotFoundException, AWTException
	{
		// TYPE_INT_RGB has no alpha channel; a panel with zero width or height makes this
		// constructor throw IllegalArgumentException.
		BufferedImage img = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
		panel.print(img.getGraphics());
		// The crop covers the whole image, so the screenshot is written unchanged.
		saveBufferedImageAsJpeg(file, img, new Rectangle(0, 0, img.getWidth(), img.getHeight()));
	}
	
	public static void saveBufferedImageAsJpeg(final File coFile, final BufferedImage coImageXXX, final Rectangle coBounds)
		throws FileNotFoundException
	{
		final PlanarImage coImage = PlanarImage.wrapRenderedImage(coImageXXX);

		// The JAI crop operator takes x, y, width and height as floats, in that order.
		final ParameterBlock coCropParams = new ParameterBlock();
		coCropParams.addSource(coImage);
		coCropParams.add((float)coBounds.x);
		coCropParams.add((float)coBounds.y);
		coCropParams.add((float)coBounds.width);
		coCropParams.add((float)coBounds.height);
		final RenderedOp oCropImage = JAI.create("crop", coCropParams);
		
		// Opening throws FileNotFoundException when the file cannot be created; a failure to close
		// after encoding is only logged.
		final FileOutputStream coOutput = new FileOutputStream(coFile);
		JAI.create("encode", oCropImage, coOutput, "JPEG", null);
		try
		{
			coOutput.close();
		}
		catch (IOException e)
		{
			Debug.warn(coImageXXX, "unable to close jpeg image", e);
		}
	}


	/**
	 * Save the cached scanner image of the viewer panel
	 * to a TIFF file.
	 *
	 * @param oFile output file
	 */
	private void _savePanelImageAsTiff(File oFile)
		throws Exception
	{
		// The scanner image comes from the protocol channel renderer's viewer panel, not from the
		// focused panel that _execute was given.
		ScannerImage oScannerImage = BoxerAppWindow.getProtocolByChannelRenderer().getViewerPanel().getCachedScannerImage();

		if (oScannerImage != null)
		{
			double dMagX = m_MainFrame.getScanManager().getCurrentLens().getMagnification();
			double dMagY = dMagX;
			ICCamera camera = ICScanner.getSharedInstance().getCamera();
			// Micrometres per image pixel equal CCD pixel size times binning over magnification:
			// 6.45 µm, binning 2 and a 20x lens give 0.645 µm. The X magnification is reused for
			// Y.
			double dXCalibration_um = (camera.getCCDPixelSizeX_um() * camera.getBinning()) / dMagX;
			double dYCalibration_um = (camera.getCCDPixelSizeY_um() * camera.getBinning()) / dMagY;

	  		ImageProcessingUtil.saveTiffImage(oFile.getAbsolutePath(), oScannerImage, dXCalibration_um, dYCalibration_um);
		}
		else
		{
			// Without a cached image only this warning is shown and no file is written.
			JOptionPane.showMessageDialog(null, "No image to save.", "Save Image", JOptionPane.WARNING_MESSAGE);
		}
	}
}
