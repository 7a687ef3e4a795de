/*
 * Holds the plate type, the wells with their camera fields, an optional field colour and an
 * optional selection rectangle, all set from outside. drawOverlay draws nothing until a plate type
 * is set. Each field's rectangle in micrometres is turned into panel pixels by _toPanel through
 * SlideImageMapping, using the scanner stage size and the main window's Y-axis inversion, and
 * fields off the visible area are skipped. refreshCCDPanelListAfterObjectiveChanged resizes the
 * fields held by the WellInfo objects and decides whether fields outside their well are drawn.
 */
package com.api.applications.boxer.ui.overlays;

import com.api.applications.boxer.config.PlateTypeConfigInfo;
import com.api.applications.boxer.managers.PlateViewerManager;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.icsconnector.data.CCDPanelInfo;
import com.api.icsconnector.data.WellInfo;
import com.api.iwl.interfacedef.IImageOverlayRenderer;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 * Draws the camera fields (CCD panels) of the wells to scan: selected fields filled, left-out
 * fields outlined only; and the rectangle of a drag selection of wells. Positions are plate
 * positions in micrometres.
 */
public class CCDPanelOverlayRenderer implements IImageOverlayRenderer {

	private static final Color FIELD_COLOR = new Color(0, 128, 255);
	private static final Color SELECTION_COLOR = Color.ORANGE;
	private static final Stroke FIELD_STROKE = new BasicStroke(1.0f);
	private static final Stroke SELECTION_STROKE = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
			10.0f, new float[] { 4.0f, 4.0f }, 0.0f);

	private final BoxerAppWindow m_MainFrame;
	/**
	 * Checked only for null, by drawOverlay, where a null value stops all drawing.
	 */
	private PlateTypeConfigInfo m_PlateTypeConfigInfo = null;
	/**
	 * Never null: the setter replaces a null list with an empty one.
	 */
	private Vector<WellInfo> m_WellInfoList = new Vector<WellInfo>();
	private Rectangle2D m_SelectionRectangle = null;
	/** Whether fields lying outside their well are drawn; see refreshCCDPanelListAfterObjectiveChanged. */
	private boolean m_ShowFieldsOutsideWell = true;
	/** Colour of the fields; null draws them in the default colour. */
	private Color m_CCDPanelColor = null;

	public CCDPanelOverlayRenderer(BoxerAppWindow mainFrame) {
		m_MainFrame = mainFrame;
	}

	public void setPlateTypeConfigInfo(PlateTypeConfigInfo plateTypeConfigInfo) {
		m_PlateTypeConfigInfo = plateTypeConfigInfo;
	}

	@SuppressWarnings("unchecked")
	public void setCurrentWellInfoList(Vector wellInfoList) {
		// The raw Vector is cast without checking its elements; a null list becomes empty, so the
		// loops need no null check.
		m_WellInfoList = (wellInfoList != null) ? (Vector<WellInfo>) wellInfoList : new Vector<WellInfo>();
	}

	/**
	 * The colour the fields are drawn in; null for the default colour.
	 */
	public void setCCDPanelColor(Color color) {
		m_CCDPanelColor = color;
	}

	/**
	 * The rectangle of a drag selection, in plate micrometres; null draws none.
	 */
	public void setSelectionRectangle(Rectangle2D selectionRectangle) {
		m_SelectionRectangle = selectionRectangle;
	}

	/** Width of one camera field in micrometres, with the current objective. */
	public double getCCDPanelWidth() {
		return PlateViewerManager.getSharedInstance().getCameraPanelWidth_um();
	}

	/** Height of one camera field in micrometres, with the current objective. */
	public double getCCDPanelHeight() {
		return PlateViewerManager.getSharedInstance().getCameraPanelHeight_um();
	}

	/**
	 * After a change of objective the camera field has another size: every field of the wells
	 * takes the new size around its centre. Fields that then reach outside their well are drawn
	 * only when the scan area may lie outside the well.
	 */
	public void refreshCCDPanelListAfterObjectiveChanged(boolean scanAreaOutsideWell) {
		// Stored for drawOverlay; the field sizes below are updated whichever way the flag goes.
		m_ShowFieldsOutsideWell = scanAreaOutsideWell;
		// The new size is read once from PlateViewerManager and written into every CCDPanelInfo
		// the wells hand out.
		double width = getCCDPanelWidth();
		double height = getCCDPanelHeight();
		for (WellInfo well : m_WellInfoList) {
			Vector<CCDPanelInfo> panels = well.getCCDPanelVector();
			// Wells without a field list are skipped.
			if (panels == null) {
				continue;
			}
			for (CCDPanelInfo panel : panels) {
				panel.setCCDPanelWidth(width);
				panel.setCCDPanelHeight(height);
			}
		}
	}

	/**
	 * True when the field lies within its well (the well's inside, centred on the well centre).
	 */
	static boolean isInsideWell(CCDPanelInfo panel, WellInfo well) {
		// The well's inside reaches half its internal width and height each way from the well
		// centre, and the field's edges are found the same way from its centre and size; edges on
		// the boundary count as inside. Example: a well centred at 1000 with inside width 600
		// spans 700 to 1300, so a 200-wide field centred at 1150 (1050 to 1250) is inside, and one
		// centred at 1250 (1150 to 1350) is not.
		double halfWidth = well.getInternalWellWidth_um() / 2.0;
		double halfHeight = well.getInternalWellHeight_um() / 2.0;
		double left = panel.getPanelCenterPositionX() - panel.getCCDPanelWidth() / 2.0;
		double right = panel.getPanelCenterPositionX() + panel.getCCDPanelWidth() / 2.0;
		double top = panel.getPanelCenterPositionY() - panel.getCCDPanelHeight() / 2.0;
		double bottom = panel.getPanelCenterPositionY() + panel.getCCDPanelHeight() / 2.0;
		return left >= well.getCenterPositionX_um() - halfWidth && right <= well.getCenterPositionX_um() + halfWidth
				&& top >= well.getCenterPositionY_um() - halfHeight && bottom <= well.getCenterPositionY_um() + halfHeight;
	}

	@Override
	public int getZPriority() {
		// Lower than the 20, 30 and 40 of the other overlays here.
		return 15;
	}

	@Override
	public void drawOverlay(Graphics2D graphics, Rectangle visibleBounds, Rectangle imageBounds, Rectangle panelBounds,
			double scale) {
		if (m_PlateTypeConfigInfo == null) {
			return;
		}
		PlateViewerManager manager = PlateViewerManager.getSharedInstance();
		double slideWidth = manager.getScannerStageWidth_um();
		double slideHeight = manager.getScannerStageHeight_um();
		// A missing main window means no inversion.
		boolean inverted = m_MainFrame != null && m_MainFrame.isYAxisInverted();

		// The field stroke is set once for all fields, and the old composite is kept so it can be
		// restored after each fill.
		graphics.setStroke(FIELD_STROKE);
		Composite oldComposite = graphics.getComposite();
		for (WellInfo well : m_WellInfoList) {
			Vector<CCDPanelInfo> panels = well.getCCDPanelVector();
			if (panels == null) {
				continue;
			}
			for (CCDPanelInfo panel : panels) {
				// The inside test runs only when fields outside their well are hidden.
				if (!m_ShowFieldsOutsideWell && !isInsideWell(panel, well)) {
					continue;
				}
				// The field's corner of least X and Y is its centre minus half its size.
				Rectangle r = _toPanel(panel.getPanelCenterPositionX() - panel.getCCDPanelWidth() / 2.0,
						panel.getPanelCenterPositionY() - panel.getCCDPanelHeight() / 2.0, panel.getCCDPanelWidth(),
						panel.getCCDPanelHeight(), imageBounds, slideWidth, slideHeight, inverted);
				// A null visible area lets every field be drawn.
				if (visibleBounds != null && !r.intersects(visibleBounds)) {
					continue;
				}
				graphics.setColor((m_CCDPanelColor != null) ? m_CCDPanelColor : FIELD_COLOR);
				// Selected fields get a 40% opaque fill before the outline. The composite is
				// restored straight after, so the outline and any later drawing are fully opaque.
				if (well.isFieldSelected(panel.getFieldIndex())) {
					graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
					graphics.fillRect(r.x, r.y, r.width, r.height);
					graphics.setComposite(oldComposite);
				}
				graphics.drawRect(r.x, r.y, r.width, r.height);
			}
		}

		// The selection rectangle is drawn last, over the fields, in its own dashed stroke; that
		// stroke and colour stay set on the graphics afterwards.
		if (m_SelectionRectangle != null) {
			Rectangle r = _toPanel(m_SelectionRectangle.getX(), m_SelectionRectangle.getY(), m_SelectionRectangle.getWidth(),
					m_SelectionRectangle.getHeight(), imageBounds, slideWidth, slideHeight, inverted);
			graphics.setColor(SELECTION_COLOR);
			graphics.setStroke(SELECTION_STROKE);
			graphics.drawRect(r.x, r.y, r.width, r.height);
		}
	}

	/**
	 * The panel rectangle of a plate rectangle given by its corner of least X and Y and its size.
	 */
	private static Rectangle _toPanel(double x_um, double y_um, double width_um, double height_um, Rectangle imageBounds,
			double slideWidth, double slideHeight, boolean inverted) {
		// Both corners are mapped, and the min and abs below give a proper rectangle even when
		// inversion puts y2 above y1.
		double x1 = SlideImageMapping.toPanelX(x_um, imageBounds, slideWidth);
		double x2 = SlideImageMapping.toPanelX(x_um + width_um, imageBounds, slideWidth);
		double y1 = SlideImageMapping.toPanelY(y_um, imageBounds, slideHeight, inverted);
		double y2 = SlideImageMapping.toPanelY(y_um + height_um, imageBounds, slideHeight, inverted);
		int left = (int) Math.round(Math.min(x1, x2));
		int top = (int) Math.round(Math.min(y1, y2));
		// Sizes are rounded and kept at least one pixel. Example: if mapping gives y1 = 80.4 and
		// y2 = 50.6 on an inverted axis, top is 51 and height 30.
		return new Rectangle(left, top, Math.max(1, (int) Math.round(Math.abs(x2 - x1))),
				Math.max(1, (int) Math.round(Math.abs(y2 - y1))));
	}
}
