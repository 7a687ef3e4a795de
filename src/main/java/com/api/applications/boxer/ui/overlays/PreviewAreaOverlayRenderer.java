/*
 * Keeps a rectangle in slide micrometres, set from a start and an end point, and draws it as an
 * outline over the displayed slide image. Every change to either point, or a refresh, pushes the
 * normalised rectangle (min corner plus rounded size) to PlateViewerManager as the preview
 * ScanArea. drawOverlay records the current image size, which getPositionInImagePanel then uses to
 * map slide coordinates to pixels. Until the first draw those stored sizes are zero, so
 * getPositionInImagePanel returns (0, 0). Slide Y grows upward unless the main window reports an
 * inverted Y axis, and both the drawing and the corner codes follow that flag.
 */
package com.api.applications.boxer.ui.overlays;

import com.api.applications.boxer.managers.PlateViewerManager;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.icsconnector.data.ScanArea;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.hardware.ICSlide;
import com.api.iwl.interfacedef.IImageOverlayRenderer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;

public class PreviewAreaOverlayRenderer implements IImageOverlayRenderer {
	private BoxerAppWindow m_MainFrame = null;
	private Stroke m_Stroke = null;
	private Color m_ActiveColor = null;
	private Color m_DeActiveColor = null;
	private double m_StartX;
	private double m_StartY;
	private double m_EndX;
	private double m_EndY;
	private boolean m_IsActive = false;
	private boolean m_IsBrandNew = true;
	private double m_factor;
	private int m_5DImageXBound; 
	private int m_5DImageYBound;
	private double m_SlideHeight = 0.0;
	private double m_SlideWidth = 0.0;
	
	public PreviewAreaOverlayRenderer(BoxerAppWindow _MainFrame) {
		m_MainFrame = _MainFrame;
		// Slide size is read once here, so every later micrometre-to-pixel conversion uses the
		// slide present when the renderer was built.
		ICSlide slide = ICScanner.getSharedInstance().getSlide();
		m_SlideWidth = (double)slide.getSlideWidth_um();
		m_SlideHeight = (double)slide.getSlideHeight_um();
		m_Stroke = new BasicStroke(2.0f, BasicStroke.CAP_BUTT,
				BasicStroke.JOIN_MITER);
		m_ActiveColor = Color.ORANGE.darker();
		m_DeActiveColor = Color.LIGHT_GRAY;
		// A value of -1 marks a point as unset; _updateScanArea then sees a negative minimum and
		// publishes a null ScanArea.
		m_StartX = -1.0;
		m_StartY = -1.0;
		m_EndX = -1.0;
		m_EndY = -1.0;
		m_factor = 0.05f;
		m_5DImageXBound = 0;
		m_5DImageYBound = 0;
	}

	public boolean isBrandNew() {
		return m_IsBrandNew;
	}

	public void refresh() {
		// The points are cleared before the push, so the manager receives null rather than the old
		// rectangle.
		this.m_StartX = -1.0;
		this.m_StartY = -1.0;
		this.m_EndX = -1.0;
		this.m_EndY = -1.0;
		_updateScanArea();
		m_IsBrandNew = true;
	}

	public void setStartPoint(double startX, double startY) {
		this.m_StartX = startX;
		this.m_StartY = startY;
		// After only the start point is set, the end is still -1, so the minimum is negative and
		// the published area stays null until setEndPoint is called.
		_updateScanArea();
		m_IsBrandNew = false;
	}

	public void setEndPoint(double endX, double endY) {
		this.m_EndX = endX;
		this.m_EndY = endY;
		_updateScanArea();
		m_IsBrandNew = false;
	}

	public double getMinX() {
		return m_StartX < m_EndX ? m_StartX : m_EndX;
	}

	public double getMaxX() {
		return m_StartX > m_EndX ? m_StartX : m_EndX;
	}

	public double getMinY() {
		return m_StartY < m_EndY ? m_StartY : m_EndY;
	}

	public double getMaxY() {
		return m_StartY > m_EndY ? m_StartY : m_EndY;
	}

	public double getWidth() {
		// The size is rounded to whole micrometres, while the min and max getters keep their
		// fractions.
		return Math.round(Math.abs(m_StartX - m_EndX));
	}

	public double getHeight() {
		return Math.round(Math.abs(m_StartY - m_EndY));
	}

	public boolean isActive() {
		return m_IsActive;
	}

	public void setActive(boolean active) {
		m_IsActive = active;
	}

	public Point getPositionInImagePanel(double x, double y) {

		Point point = new Point();

		// slide position (um) to pixel position inside the image bounds
		int x_pixel = (int)(x * m_5DImageXBound / m_SlideWidth);
		// Flips Y because screen rows grow downward; with a slide 25000 um high and an image 500
		// px high, y = 20000 maps to row 100.
		int y_pixel = (int)((m_SlideHeight - y) * m_5DImageYBound / m_SlideHeight);
		if (m_MainFrame.isYAxisInverted()) {
			y_pixel = (int)(y * m_5DImageYBound / m_SlideHeight);
		}
		point.setLocation(x_pixel, y_pixel);
		return point;
	}

	public int determineMouseLocation(double x, double y) {
		// -1 = no region matched
		// 0 = outside of the expanded rectangle
		// 1 = UR corner
		// 2 = LR corner
		// 3 = LL corner
		// 4 = UL corner
		// (1/2 and 3/4 swap when the Y axis is inverted)

		// 5 = On UPPER border
		// 6 = On RIGHT border
		// 7 = On BOTTOM border
		// 8 = On LEFT border
		// 9 = IN
		int LocIn = -1;

		// expand the square a bit
		double border = (this.getWidth() < this.getHeight() ? this.getWidth()
				: this.getHeight())
				* m_factor;

		double leftOut = this.getMinX() - border;
		double leftInn = this.getMinX() + border;
		double botOut = this.getMinY() - border;
		double botInn = this.getMinY() + border;
		double rightOut = this.getMaxX() + border;
		double rightInn = this.getMaxX() - border;
		double upOut = this.getMaxY() + border;
		double upInn = this.getMaxY() - border;

		// Anything beyond the band on any side is reported as 0 before any corner or edge test
		// runs.
		if (x < leftOut || x > rightOut || y < botOut || y > upOut) {
			LocIn = 0; // outside
			return LocIn;
		}
		// Corners are tested before edges because each corner square overlaps the ends of two edge
		// bands. For a 200 x 100 rectangle at the origin, point (198, 98) lies in both the right
		// and upper bands and returns 1, or 2 when the Y axis is inverted.
		if (x >= rightInn && x <= rightOut && y >= upInn && y <= upOut) {
			LocIn = 1;
			if (m_MainFrame.isYAxisInverted())
				LocIn = 2;
		} else if (x >= rightInn && x <= rightOut && y >= botOut && y <= botInn) {
			LocIn = 2;
			if (m_MainFrame.isYAxisInverted())
				LocIn = 1;
		}

		else if (x >= leftOut && x <= leftInn && y >= botOut && y <= botInn) {
			LocIn = 3;
			if (m_MainFrame.isYAxisInverted())
				LocIn = 4;
		} else if (x >= leftOut && x <= leftInn && y >= upInn && y <= upOut) {
			LocIn = 4;
			if (m_MainFrame.isYAxisInverted())
				LocIn = 3;
		} else if (x >= leftInn && x <= rightInn && y >= upInn && y <= upOut)
			LocIn = 5;
		else if (x >= rightInn && x <= rightOut && y >= botInn && y <= upInn)
			LocIn = 6;
		else if (x >= leftInn && x <= rightInn && y >= botOut && y <= botInn)
			LocIn = 7;
		else if (x >= leftOut && x <= leftInn && y >= botInn && y <= upInn)
			LocIn = 8;
		else if (x >= leftInn && x <= rightInn && y >= botInn && y <= upInn)
			LocIn = 9;

		return LocIn;
	}

	public int getZPriority() {
		return 10;
	}

	public void drawOverlay(Graphics2D graphics, Rectangle visibleBounds,
			Rectangle imageBounds, Rectangle panelBounds, double scale) {

		graphics.setColor(m_ActiveColor);
		graphics.setStroke(m_Stroke);
		
		//update the bound
		m_5DImageXBound = imageBounds.width;
		// These stored sizes are what getPositionInImagePanel uses, so its results follow the last
		// drawn image size.
		m_5DImageYBound = imageBounds.height;

		//get upper left corner's pixel value and the rectangle size 
		int x_pixel = (int) (this.getMinX() * imageBounds.width / m_SlideWidth) + imageBounds.x;
		// The top-left pixel comes from max Y when Y is not inverted, since the highest slide Y is
		// drawn nearest the top of the panel.
		int y_pixel = (int) ((m_SlideHeight - this.getMaxY()) * imageBounds.height / m_SlideHeight) + imageBounds.y;
		if (m_MainFrame.isYAxisInverted())
			y_pixel = (int) (this.getMinY() * imageBounds.height / m_SlideHeight) + imageBounds.y;

		int rectWidth = (int) (this.getWidth() * imageBounds.width / m_SlideWidth);
		int rectHeight = (int) (this.getHeight() * imageBounds.height / m_SlideHeight);
		
		graphics.drawRect(x_pixel , y_pixel, rectWidth, rectHeight);

	}

	private void _updateScanArea() {
		ScanArea scanArea = null;

		double minX = this.getMinX();
		double minY = this.getMinY();
		double width = this.getWidth();
		double height = this.getHeight();
		// Only a rectangle with both points set, which makes both minimums non-negative, becomes a
		// ScanArea; otherwise null is published.
		if (minX >= 0.0 && minY >= 0.0 && width >= 0.0 && height >= 0.0) {
			scanArea = new ScanArea(minX, minY, width, height);
		}
		PlateViewerManager.getSharedInstance().setPreviewScanArea(scanArea);
	}
}
