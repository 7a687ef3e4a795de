/*
 * Paints the plate outline, well outlines with labels, a dashed scan-area boundary and row and
 * column headers over the plate canvas. Each position maps slide micrometres to pixels linearly:
 * it scales by the plate area's width over the slide width, or its height over the slide height,
 * then adds the area's origin. Slide size and scan bounds are captured once at construction, while
 * the plate type and well list are read from the protocol's well model on every paint. Per-well
 * labels and headers are sized by zoom and left out when zoom is low or they would overlap.
 */
package com.api.applications.boxer.ui.overlays;

import com.api.applications.boxer.config.PlateTypeConfigInfo;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.lookandfeel.IUIResources;
import com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup.WellInfoModel;
import com.api.icsconnector.data.WellInfo;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.hardware.ICSlide;
import com.api.icsconnector.utils.PlateUtility;
import com.api.iwl.interfacedef.IImageOverlayRenderer;
import com.api.iwl.util.GuiUtil;
import com.api.iwl.util.PerfUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.util.Iterator;
import java.util.Vector;

public class PlateDisplayOverlayRenderer implements IImageOverlayRenderer {

    /**
     * At or below this zoom, wells are outlined but carry no labels.
     */
    private final double m_MinScaleToDisplayLabel = 1.5;
    private Stroke m_FrameStroke = null;
    private Stroke m_WellStroke = null;
    private Stroke m_LabelStroke = null;
    private Stroke m_ScanAreaStroke = null;
    private Color m_FrameColor = null;
    private Color m_WellColor = null;
    private Color m_ControlWellColor = null;
    private Color m_LabelColor = null;
    private Color m_ScanAreaColor = null;
    /**
     * Alternating 2-unit dashes and 2-unit gaps for the scan-area outline.
     */
    private final float[] m_DashPattern = new float[] { 2.0f, 2.0f, 2.0f, 2.0f };
    /**
     * Slide size and scan bounds are read once in the constructor, so this instance keeps the
     * values of the slide present at construction.
     */
    private final float m_SlideWidth;
    private final float m_SlideHeight;
    private final float m_MinScanX;
    private final float m_MinScanY;
    private final float m_MaxScanX;
    private final float m_MaxScanY;
    /**
     * Obtained once at field initialization from the current protocol instance; the well and
     * header passes both read this same model.
     */
    private WellInfoModel m_CurrentWellInfoMgr = WellInfoModel.getCurrentProtocolInstance();

    public PlateDisplayOverlayRenderer() {
        m_FrameStroke = new BasicStroke(2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
        m_WellStroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
        m_LabelStroke = new BasicStroke(2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
        m_ScanAreaStroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, m_DashPattern, 0.0f);
        m_FrameColor = Color.DARK_GRAY;
        m_WellColor = Color.GRAY;

        m_ControlWellColor = Color.blue.darker();
        m_LabelColor = Color.RED.darker();
        m_ScanAreaColor = Color.DARK_GRAY;

        final ICSlide _slide = ICScanner.getSharedInstance().getSlide();
        m_SlideWidth = _slide.getSlideWidth_um();
        m_SlideHeight = _slide.getSlideHeight_um();

        //set scan boundaries
        m_MinScanX = _slide.getScanBoundMinX_sc();
        m_MinScanY = _slide.getScanBoundMinY_sc();
        m_MaxScanX = _slide.getScanBoundMaxX_sc();
        m_MaxScanY = _slide.getScanBoundMaxY_sc();
    }

    @Override
    public int getZPriority() {
        // Priority 10, compared with 1 for the thumbnail overlay.
        return 10;
    }

    @Override
    public void drawOverlay(Graphics2D _graphics2D, Rectangle __offset, Rectangle _offset, Rectangle _fullbounds, double _zoomFactor) {
        // The second parameter is the visible clip, passed on as __offset for culling; this third
        // one is the plate area into which slide micrometres are mapped.
        final int _scanAreaX = _offset.x;
        final int _scanAreaY = _offset.y;
        final int _scanAreaWidth = _offset.width;
        final int _scanAreaHeight = _offset.height;

        GuiUtil.antiAlias(_graphics2D);

        PerfUtil.PerfMark _perfMonitor = PerfUtil.getMark(this);

        // Layers are drawn in the order frame, wells, scan-area outline, headers, so later ones
        // paint over earlier ones; each step is timed against the perf mark.
        _drawPlateFrame(_graphics2D, _scanAreaX, _scanAreaY, _scanAreaWidth, _scanAreaHeight, _zoomFactor);
        _perfMonitor.mark(" >> drawPlateFrame");

        _drawWells(_graphics2D, _scanAreaX, _scanAreaY, _scanAreaWidth, _scanAreaHeight, _zoomFactor, __offset);
        _perfMonitor.mark(" >> drawWells");

        _drawScanableAreaFrame(_graphics2D, _scanAreaX, _scanAreaY, _scanAreaWidth, _scanAreaHeight, _zoomFactor, __offset);
        _perfMonitor.mark(" >> drawScannableAreaFrame");

        _drawLabels(_graphics2D, _scanAreaX, _scanAreaY, _scanAreaWidth, _scanAreaHeight, _zoomFactor);
        _perfMonitor.mark(" >> drawLabels");
    }

    private void _drawPlateFrame(Graphics2D _graphics2D, int _scanAreaX, int _scanAreaY, int _scanAreaWidth, int _scanAreaHeight, double _zoomFactor) {
        _graphics2D.setColor(m_FrameColor);
        _graphics2D.setStroke(m_FrameStroke);
        _graphics2D.drawRect(_scanAreaX, _scanAreaY, _scanAreaWidth, _scanAreaHeight);
    }

    private void _drawScanableAreaFrame(Graphics2D _graphics2D, int _scanAreaX, int _scanAreaY, int _scanAreaWidth, int _scanAreaHeight, double _zoomFactor,
            Rectangle __offset) {
        _graphics2D.setColor(m_ScanAreaColor);
        _graphics2D.setStroke(m_ScanAreaStroke);
        // Scan bounds map linearly: slide width 120, min X 10 and area width 600 give an x of 50
        // pixels past the area's x.
        int _rectX = (int) (_scanAreaWidth * m_MinScanX / m_SlideWidth) + _scanAreaX;
        int _rectY = (int) (_scanAreaHeight * m_MinScanY / m_SlideHeight) + _scanAreaY;
        int _rectWidth = (int) (_scanAreaWidth * (m_MaxScanX - m_MinScanX) / m_SlideWidth);
        int _rectHeight = (int) (_scanAreaHeight * (m_MaxScanY - m_MinScanY) / m_SlideHeight);
        Rectangle _calculatedBound = new Rectangle(_rectX, _rectY, _rectWidth, _rectHeight);

        // If the scan area covers the whole visible clip, its outline lies outside the view and is
        // skipped; otherwise only the part inside the clip is outlined, so some sides may be clip
        // edges rather than scan bounds.
        if (_calculatedBound.contains(__offset)) {
            return;
        }

        _calculatedBound = _calculatedBound.intersection(__offset);

        if (_calculatedBound.isEmpty()) {
            return;
        }

        _graphics2D.drawRect(_calculatedBound.x, _calculatedBound.y, _calculatedBound.width, _calculatedBound.height);
    }

    private void _drawWells(Graphics2D _graphics2D, int _scanAreaX, int _scanAreaY, int _scanAreaWidth, int _scanAreaHeight, double _zoomFactor,
            Rectangle __offset) {

        Vector _wellInfoList = m_CurrentWellInfoMgr.getWellInfoList();

        // Without a plate type config or a well list, no wells are drawn.
        if (m_CurrentWellInfoMgr.getPlateTypeConfigInfo() == null || _wellInfoList == null) {
            return;
        }

        _graphics2D.setColor(m_WellColor);
        _graphics2D.setStroke(m_WellStroke);

        WellInfo _curWell;
        for (Iterator it = _wellInfoList.iterator(); it.hasNext();) {
            _curWell = (WellInfo) it.next();
            // Control wells take their control type's color and the others gray, so the color is
            // reset before each well.
            _graphics2D.setColor(_curWell.getControlWellType() != null ? _curWell.getControlWellType().getColor() : m_WellColor);
            _drawOneWell(_graphics2D, _curWell, _scanAreaX, _scanAreaY, _scanAreaWidth, _scanAreaHeight, _zoomFactor, __offset);
        }
    }

    private void _drawOneWell(Graphics2D _graphics2D, WellInfo _wellInfo, int _scanAreaX, int _scanAreaY, int _scanAreaWidth, int _scanAreaHeight,
            double _zoomFactor, Rectangle __offset) {
        PlateTypeConfigInfo _plateTypeConfigInfo = m_CurrentWellInfoMgr.getPlateTypeConfigInfo();
        if (_plateTypeConfigInfo == null) return;

        // Converts the well's top-left corner to pixels: center 20, size 6, slide width 120 and
        // area width 600 give (20-3)*5 = 85 pixels past the area's x.
        int _wellOriginX = (int) ((_wellInfo.getNominalCenterPositionX_um() - _plateTypeConfigInfo.getWellSizeX_um() / 2.0f) * _scanAreaWidth / m_SlideWidth)
                + _scanAreaX;
        int _wellOriginY = (int) ((_wellInfo.getNominalCenterPositionY_um() - _plateTypeConfigInfo.getWellSizeY_um() / 2.0f) * _scanAreaHeight / m_SlideHeight)
                + _scanAreaY;
        // When the window is ready and Y is not inverted, the top is measured from the slide's far
        // edge: slide height 80, center 10 and size 6 give 80-13 = 67 um before scaling. Before
        // the window is ready the unflipped value is kept.
        if (BoxerAppWindow.isReady() ? !BoxerAppWindow.getSharedInstance().isYAxisInverted() : false) //Y axis not inverted: flip vertically
            _wellOriginY = (int) ((m_SlideHeight - (_wellInfo.getNominalCenterPositionY_um() + _plateTypeConfigInfo.getWellSizeY_um() / 2.0f)) * _scanAreaHeight / m_SlideHeight)
                    + _scanAreaY;

        int _wellWidth = (int) (_plateTypeConfigInfo.getWellSizeX_um() * _scanAreaWidth / m_SlideWidth);
        int _wellHeight = (int) (_plateTypeConfigInfo.getWellSizeY_um() * _scanAreaHeight / m_SlideHeight);

        // Wells smaller than a pixel are drawn 1 pixel wide or high so they stay visible.
        if (_wellWidth == 0) _wellWidth = 1;
        if (_wellHeight == 0) _wellHeight = 1;

        Rectangle _wellRect = new Rectangle(_wellOriginX, _wellOriginY, _wellWidth, _wellHeight);
        //Only intersection with the view clip is checked, not containment, so partially visible wells are drawn too.
        if (!_wellRect.intersects(__offset)) {
            return;
        }

        // The plate type's circular-well flag chooses an oval or a rectangle.
        if (_plateTypeConfigInfo.isCirculorWell()) {
            _graphics2D.drawOval(_wellOriginX, _wellOriginY, _wellWidth, _wellHeight);
        } else {
            _graphics2D.drawRect(_wellOriginX, _wellOriginY, _wellWidth, _wellHeight);
        }

        if (_zoomFactor <= m_MinScaleToDisplayLabel) {
            return;
        }

        // Label size by zoom: above 1.5 and below 4 gives 8, 4 up to 5 gives 10, and 5 or more
        // gives 12.
        int _size = 12;

        if (_zoomFactor > m_MinScaleToDisplayLabel && _zoomFactor < 4.0) {
            _size = 8;
        } else if (_zoomFactor >= 4.0 && _zoomFactor < 5.0) {
            _size = 10;
        } else if (_zoomFactor >= 5.0) {
            _size = 12;
        }

        _graphics2D.setFont(IUIResources.getCustomFont(IUIResources.StandardFont.BOLD, _size));

        // The label is the row label followed by the column label; its x is half a well spacing
        // left of the well center, and its baseline is the well's top edge, so the text sits just
        // above the well.
        _graphics2D.drawString(
                _wellInfo.getWellRowLabel() + _wellInfo.getWellColLabel(),

                (int) ((_wellInfo.getNominalCenterPositionX_um() - _wellInfo.getWellSpacingX_um() / 2.0) * _scanAreaWidth / m_SlideWidth) + _scanAreaX,

                _wellOriginY
                );
    }

    private void _drawLabels(Graphics2D _graphics2D, int _scanAreaX, int _scanAreaY, int _scanAreaWidth, int _scanAreaHeight, double _zoomFactor) {
        PlateTypeConfigInfo _plateTypeConfigInfo = m_CurrentWellInfoMgr.getPlateTypeConfigInfo();

        if (_plateTypeConfigInfo == null) {
            return;
        }

        _graphics2D.setColor(m_LabelColor);
        _graphics2D.setStroke(m_LabelStroke);

        // Header size by zoom: above 2 adds the zoom's integer part to 14 (3.7 gives 17), above
        // 0.8 up to 2 gives 12, and anything lower gives 10.
        int _size = 14;
        if (_zoomFactor > 2.0) {
            _size = _size + (int) _zoomFactor;
        } else if (_zoomFactor > 0.8 && _zoomFactor <= 2.0) {
            _size = 12;
        } else {
            _size = 10;
        }

        Font _font = IUIResources.getCustomFont(IUIResources.StandardFont.BOLD, _size);
        _graphics2D.setFont(_font);

        float _wellOriginX = _plateTypeConfigInfo.getWellOriginX_um();
        float _wellOriginY = _plateTypeConfigInfo.getWellOriginY_um();

        float _spacingX = _plateTypeConfigInfo.getWellSpacingX_um();
        float _spacingY = _plateTypeConfigInfo.getWellSpacingY_um();

        // A zero spacing falls back to the well size, so the pitch used below is not zero unless
        // the size is too.
        if (_spacingX == 0) _spacingX = _plateTypeConfigInfo.getWellSizeX_um();
        if (_spacingY == 0) _spacingY = _plateTypeConfigInfo.getWellSizeY_um();

        // A sample "A01" label is measured to find how much room one header needs.
        final String _test = "A01";
        FontRenderContext _frc = _graphics2D.getFontRenderContext();
        TextLayout _tl = new TextLayout(_test, _font, _frc);

        //use width and height of a well label for get gap between labels 
        double _labelWidth = _tl.getBounds().getWidth();
        double _labelHeight = _tl.getBounds().getHeight();

        // Row header x is halfway between the slide edge and the left edge of the first well cell:
        // origin 14 and spacing 9 give (14-4.5)/2 = 4.75 um before scaling.
        float _rowHeaderX = _scanAreaX + _scanAreaWidth * ((_wellOriginX - _spacingX / 2.0f) / 2.0f) / m_SlideWidth;
        float _rowHeaderY = _scanAreaY + _scanAreaHeight * ((_wellOriginY - _spacingY / 2.0f) / 2.0f) / m_SlideHeight;

        // Column header x centers a label on the well origin; column header y lies half a label
        // height below the origin and serves as the first row label's baseline.
        float _columnHeaderX = _scanAreaX + _wellOriginX * _scanAreaWidth / m_SlideWidth - (float) (_labelWidth / 2.0);
        float _columnHeaderY = _scanAreaY + _wellOriginY * _scanAreaHeight / m_SlideHeight + (float) (_labelHeight / 2.0);

        // Well pitch in pixels, the step between consecutive headers.
        float _wellPixeWidth = _spacingX * _scanAreaWidth / m_SlideWidth;
        float _wellPixelHeight = _spacingY * _scanAreaHeight / m_SlideHeight;

        int _numCols = _plateTypeConfigInfo.getColumns();
        int _numRows = _plateTypeConfigInfo.getRows();

        // If the pitch is under 1.01 times the sample label in either direction, no headers are
        // drawn: a 19 pixel pitch against a 20 pixel label skips them all.
        if (_wellPixeWidth < 1.01 * _labelWidth || _wellPixelHeight < 1.01 * _labelHeight) {
            //well labels can't fit in without overlapping
            return;
        }

        //column labels
        for (int i = 0; i < _numCols; i++) {
            String _label = PlateUtility.getPlateColumnLabel(i);
            // Column labels share one baseline, one label height below the row header y, and step
            // right by the pitch.
            _graphics2D.drawString(_label, (int) (_columnHeaderX + _wellPixeWidth * i), (int) (_rowHeaderY + (float) _labelHeight));
        }

        //row labels
        for (int j = 0; j < _numRows; j++) {
            String _label = PlateUtility.getPlateRowLabel(j);
            // Row labels share the row header x and step down by the pitch from the column header
            // y.
            _graphics2D.drawString(_label, (int) (_rowHeaderX), (int) (_columnHeaderY + _wellPixelHeight * j));
        }
    }
}
