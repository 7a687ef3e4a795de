/*
 * Runs all setup and the click in one event-thread task on the shared program. The field model is
 * set to a fixed 2 x 2 grid with field selection on and its panel positions reset. The target well
 * and field come from the protocol's well list, and the canvas is found by type under the viewer.
 * The pixel to click comes from a search over every canvas pixel using the viewer's pixel-to-plate
 * mapping. The well is passed out through a one-element array so the assertions run after the
 * task.
 */
package com.api.applications.boxer.ui.panels.plateviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.api.applications.boxer.data.protocoldesign.Exclude;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.panels.RunningProgram;
import com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup.FieldSetupModel;
import com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup.WellInfoModel;
import com.api.icsconnector.data.CCDPanelInfo;
import com.api.icsconnector.data.WellInfo;
import com.api.iwl.panel.BaseImageDisplayPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.Arrays;

import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The plate viewer of the running program maps a click to the well and field under it: a
 * Ctrl-click excludes that field of that well, and only it, from the protocol's scan.
 */
public class PlateViewerPanelTest
{
	/**
	 * Depth-first search that tests each child before its subtree; returns the first component of
	 * the type, or null when there is none under root.
	 */
	private static <T extends Component> T _find(Container root, Class<T> type)
	{
		for (Component c : root.getComponents())
		{
			if (type.isInstance(c))
				return type.cast(c);
			if (c instanceof Container && _find((Container) c, type) != null)
				return _find((Container) c, type);
		}
		return null;
	}

	@Test
	public void aCtrlClickExcludesTheFieldUnderIt() throws Exception
	{
		RunningProgram.window();
		final WellInfo[] clicked = new WellInfo[1];
		// Index into the well's CCD panel vector, and also the single value the excluded list must
		// hold afterwards.
		final int field = 2;
		SwingUtilities.invokeAndWait(() -> {
			IPlateViewerUI viewer = (IPlateViewerUI) BoxerAppWindow.getPlateViewerUI();
			viewer.setCurrentOperation(IPlateViewerCurrentOperation.OperationStatus.OPERATION_NONE);
			FieldSetupModel fields = FieldSetupModel.getInstance();
			fields.setType(FieldSetupModel.FieldSpacingType.FIXED);
			fields.setAllowFieldSelection(true);
			fields.setCurrentNumRows(2);
			fields.setCurrentNumCols(2);
			fields.setCurrentNumFields(4);
			fields.resetCCDPanelPositions(true);
			// field 2 of a 2 x 2 grid in well B02
			WellInfo well = WellInfoModel.getCurrentProtocolInstance().getWellInfoList().get(13);
			CCDPanelInfo panel = well.getCCDPanelVector().get(field);
			BaseImageDisplayPanel image = _find(viewer.getPlateViewerPanel(), BaseImageDisplayPanel.class);
			Component canvas = _find(image, JViewport.class).getView();
			// the canvas point whose plate position is nearest the field's centre
			Point best = new Point();
			// Starting at MAX_VALUE makes the first pixel the best so far; because the comparison
			// is strict, on a tie the pixel scanned first (lowest x, then lowest y) wins.
			double bestDistance = Double.MAX_VALUE;
			for (int x = 0; x < canvas.getWidth(); x++)
				for (int y = 0; y < canvas.getHeight(); y++)
				{
					Point2D p = viewer.getPlateViewerPanel()._getPlatePosition(x, y);
					double d = p.distance(panel.getPanelBounds().getCenterX(), panel.getPanelBounds().getCenterY());
					if (d < bestDistance)
					{
						bestDistance = d;
						best = new Point(x, y);
					}
				}

			// Press, release and click are sent in that order, each with Ctrl held, button 1 and a
			// click count of 1, at the chosen pixel.
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
				canvas.dispatchEvent(new MouseEvent(canvas, id, System.currentTimeMillis(), InputEvent.CTRL_DOWN_MASK, best.x, best.y, 1, false, MouseEvent.BUTTON1));
			clicked[0] = well;
		});
		WellInfo well = clicked[0];
		// Equality with [2] checks that only that field is excluded, not merely that it is in the
		// list.
		assertEquals(Arrays.asList(field), well.getExcludedFields());
		boolean inProtocol = false;
		// The well's row and column get 1 added before comparing, so a well at row 1, column 1
		// matches an Exclude with row 2, col 2.
		for (Exclude ex : ProtocolConfig.getCurrentProtocol().getPlateMap().getAcquisitionMap().getExcludes())
			inProtocol |= ex.getRow() == well.getWellRow() + 1 && ex.getCol() == well.getWellCol() + 1;
		assertTrue(inProtocol);
	}
}
