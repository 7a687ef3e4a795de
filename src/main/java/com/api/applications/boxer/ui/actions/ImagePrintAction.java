/*
 * Prints the focused image viewer on a single page. actionPerformed checks that there is a panel
 * with an image and registers an anonymous Printable that forwards to printPanel. It prints only
 * after the user confirms the print dialog. A PrinterException is logged and reported in a message
 * box. printPanel fits and centres the panel within the page's printable area and paints it with
 * printAll.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.ui.datareview.renderers.IImageRendererProvider;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.framework.util.Debug;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * Prints the focused viewer of a renderer provider as it is shown, scaled to fit the printable
 * area of one page and centred on it. The user chooses the printer first.
 */
@SuppressWarnings("serial")
public class ImagePrintAction extends AbstractAction
{
	private final IImageRendererProvider m_RendererProvider;

	public ImagePrintAction(IImageRendererProvider rendererProvider)
	{
		m_RendererProvider = rendererProvider;
	}

	public void actionPerformed(ActionEvent e)
	{
		assert(m_RendererProvider != null);
		final ViewerImagePanel panel = m_RendererProvider.getFocusedImagePanel();
		if ((panel == null) || (panel.get5DImage() == null))
		{
			Debug.warn(this, "Nothing to print");
			return;
		}

		PrinterJob job = PrinterJob.getPrinterJob();
		job.setJobName("Image");
		// The panel is captured as final so the Printable draws the same panel however many times
		// the print system asks for page 0.
		job.setPrintable(new Printable() {
			public int print(Graphics g, PageFormat pageFormat, int pageIndex)
			{
				return printPanel(panel, g, pageFormat, pageIndex);
			}
		});
		// Cancelling the dialog returns false and nothing is printed.
		if (job.printDialog())
		{
			try
			{
				job.print();
			}
			catch (PrinterException ex)
			{
				Debug.warn(this, "Failed to print the image", ex);
				JOptionPane.showMessageDialog(panel, "The image could not be printed: " + ex.getMessage(),
						"Print", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Only page 0 exists. The scale keeps the panel's aspect ratio: for example a 1000 x 500 panel
	 * on a 500 x 700 area is drawn at 0.5, 500 x 250, with 225 above and below.
	 */
	private static int printPanel(ViewerImagePanel panel, Graphics g, PageFormat pageFormat, int pageIndex)
	{
		// A panel of zero width or height would give an infinite scale, so it counts as having no
		// page.
		if (pageIndex > 0 || panel.getWidth() <= 0 || panel.getHeight() <= 0)
		{
			return Printable.NO_SUCH_PAGE;
		}
		Graphics2D g2 = (Graphics2D) g;
		double scale = Math.min(pageFormat.getImageableWidth() / panel.getWidth(),
				pageFormat.getImageableHeight() / panel.getHeight());
		double x = pageFormat.getImageableX() + (pageFormat.getImageableWidth() - panel.getWidth() * scale) / 2;
		double y = pageFormat.getImageableY() + (pageFormat.getImageableHeight() - panel.getHeight() * scale) / 2;
		// The translation comes before the scaling so the offset is in page units, not in scaled
		// panel units.
		g2.translate(x, y);
		g2.scale(scale, scale);
		// printAll paints the panel and its children into the transformed graphics, so the page
		// shows the viewer as it appears on screen.
		panel.printAll(g2);
		return Printable.PAGE_EXISTS;
	}
}
