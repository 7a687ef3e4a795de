package com.api.framework.charting.renderers;

import com.api.applications.boxer.ui.lookandfeel.IUIResources;
import com.api.framework.charting.IChart;
import com.api.framework.charting.model.IChartModel;
import com.api.framework.charting.types.linechart.ILineChart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;

/**
 * Abstract implementation of the <code>IChartRenderer</code> interface.
 */
public abstract class AbstractChartRenderer implements IChartRenderer
{
  /**
   * The font used for the "no data" message.
   */
  static final Font FONT_14_BOLD = IUIResources.getStandardFont(IUIResources.StandardFont.BOLD_P2);
  /**
   * The font used to render the data point values.
   */
  static final Font FONT_11 = IUIResources.getStandardFont(IUIResources.StandardFont.DEFAULT_M1);

  /**
   * Gap between the axis and the tick labels below it. It is also used when stacking the label
   * bands.
   */
  protected static final int SPACE_ABOVE_X_AXIS_LABELS = 4;

  /**
   * The number of spaces between the x-axis and the x-axis label.
   */
  private static final int SPACE_ABOVE_X_AXISLABEL = 6;
  /**
   * The number of spaces to allot to any legend symbol.
   */
  private static final int LEGEND_SYMBOL_SIZE = 12;
  /**
   * The maximum number of legend items in a row in the legend.
   */
  private static final int MAX_LEGEND_ITEMS_PER_ROW = 4;
  /**
   * The number of spaces to allot to any spacing between rows in the legend.
   */
  private static final int LEGEND_INTERROW_SPACING = 4;
  /**
   * The number of spaces to allot above the legend area.
   */
  private static final int SPACE_ABOVE_LEGEND = 10;
  /**
   * The minimum number of spaces between the border of the chart box and any component that is to be
   * drawn "inside" the chart box.
   */
  private static final int MINIMUM_CHART_BORDER_SPACING = 3;
  /**
   * Extra spacing at the right of the graphing area, also reserved for the range axis label.
   */
  private static final int CHART_BORDER_SPACING_RIGHT = 20;
  /**
   * The length of any tick mark along the x-axis for a particular data point.
   */
  private static final int CHART_DOMAIN_HEIGHT = 7;
  /**
   * The space reserved below the x-axis for the domain tick marks.
   */
  private static final int CHART_DOMAIN_TICK_SPACING = 10;

  /**
   * The true chart object for the renderer.
   */
  protected final IChart m_Chart;

  /**
   * The DecimalFormat used to calculate rendering text strings based on the data in the chart model.
   */
  private final DecimalFormat m_LabelFormatter;
  /**
   * The DecimalFormat used to format the rendered data point values.
   */
  private final DecimalFormat m_ValueFormatter;
  /**
   * A value multiplier used to scale values on the y-axis of the chart.
   */
  private float m_RangeScalingFactor;

  /**
   * A value multiplier used to scale values on the x-axis of the chart.
   */
  private float m_DomainScalingFactor;

  /**
   * The dimensions of the area enclosed by the axes in which the chart data is displayed.
   */
  private Rectangle m_ChartGraphingArea;

  /**
   * When set, the range scaling is calculated from the chart model maximum value; otherwise the
   * range maximum value (if set) is used.
   */
  private boolean m_IsUsingRangeAutoScaling;
  /**
   * The fixed range maximum value used when auto scaling is off; NaN when not set.
   */
  private float m_RangeMaximumValue;
  // ---------------------------[ Support Methods ]----------------------------


  /**
   * Default constructor.
   *
   * @param chart the true chart object for the renderer
   */
  public AbstractChartRenderer(IChart chart)
  {
    m_Chart = chart;
    m_IsUsingRangeAutoScaling = true;
    // NaN marks "no fixed range maximum". _getMaxRangeValue tests for it with Float.isNaN, because
    // NaN never compares equal, even to itself.
    m_RangeMaximumValue = Float.NaN;
    // Initialize the values format.
    m_LabelFormatter = new DecimalFormat("#,###,##0.#");
    // Initialize the values format.
    m_ValueFormatter = new DecimalFormat("#,###,##0.##");
  }

  /**
   * @return the true chart object for the renderer
   */
  public IChart getChart()
  {
    return m_Chart;
  }

  /**
   * Sets the chart graphing area.
   *
   * @param bounds the bounds of the area enclosed by the axes in which the chart data is displayed
   */
  @Override
  public void setChartGraphingArea(Rectangle bounds)
  {
    m_ChartGraphingArea = bounds;
  }

  /**
   * @return the chart graphing area.
   */
  @Override
  public Rectangle getChartGraphingArea()
  {
    return m_ChartGraphingArea;
  }

  /**
   * Returns the range scaling factor.  Range labels and values are multiplied and rounded by this
   * value.
   *
   * @return the vertical axis scaling factor
   */
  @Override
  public float getRangeScaling()
  {
    return m_RangeScalingFactor;
  }

  /**
   * Sets the range scaling factor.  Range labels and values are multiplied and rounded by this
   * value.
   *
   * @param factor the vertical axis scaling factor
   */
  @Override
  public void setRangeScaling(float factor)
  {
    m_RangeScalingFactor = factor;
  }

  /**
   * Returns the domain scaling factor.  Domain labels and values are multiplied and rounded by this
   * value.
   *
   * @return the domain axis scaling factor
   */
  @Override
  public float getDomainScaling()
  {
    return m_DomainScalingFactor;
  }

  /**
   * Sets the domain scaling factor.  Domain labels and values are multiplied and rounded by this
   * value.
   *
   * @param factor the domain axis scaling factor
   */
  @Override
  public void setDomainScaling(float factor)
  {
    m_DomainScalingFactor = factor;
  }

  //---------------------[ IChartRenderer Methods ]------------------------------

  /**
   * Renders all the basic chart components:  background, title, axes, labels, grid lines<br> <br>
   * This method should have minimal overhead.. Only styling will be handled here.  All analytical
   * overhead will be handled elsewhere. Rendering should be performed quickly.
   */
  @Override
  public final void renderChartComponents(Graphics2D graphics, Rectangle boundingRectangle)
  {
    // Render the chart background.
    renderChartBackground(graphics, boundingRectangle);
    // Render the chart border.
    renderChartBorder(graphics, boundingRectangle);
    // Render the chart title (if any).
    renderChartTitle(graphics, boundingRectangle);
    // Render the domain gridlines (if any).
    renderDomainGridlines(graphics);
    // Render the range gridlines (if any).
    renderRangeGridlines(graphics, boundingRectangle);
    // Render the labels for domain gridlines (if any).
    renderDomainGridlineLabels(graphics);
    // Render the labels for range gridlines (if any).
    renderRangeGridlineLabels(graphics, boundingRectangle);
    // Render the domain axis label (if any).
    renderDomainAxisLabel(graphics, boundingRectangle);
    // Render the range axis label (if any).
    renderRangeAxisLabel(graphics, boundingRectangle);
    // Render the domain axis.
    renderDomainAxis(graphics, boundingRectangle);
    // Render the range axis.
    renderRangeAxis(graphics, boundingRectangle);
  }

  /**
   * This method should be used to execute any analysis tool that will render additional elements to
   * the chart:  i.e. trend lines, and error bars, etc.  These tools will not alter chart data, they
   * will simply provide computed elements during rendering that depend on the data.<br> <br>  This
   * method should have minimal overhead.. Analytical operations on the chart data should be quick.
   */
  @Override
  public final void renderAnalysisTools(Graphics2D graphics, Rectangle boundingRectangle)
  {
    // Render any error bars.
    renderErrorBars(graphics, boundingRectangle);
    // Render the point values (if any).
    renderChartValues(graphics, boundingRectangle);
    // Render any trend lines.
    m_Chart.getTrendLine().getTrendLineRenderer().renderTrendLines(graphics);
  }

  /**
   * Renders a legend for the chart (if one is shown).  The chart components will be in order and
   * there will be a color indicator for each data series displayed in the chart.<br> <br> This
   * method should have minimal overhead.. Only styling will be handled here.  All analytical
   * overhead will be handled elsewhere. Rendering should be performed quickly.
   */
  @Override
  public final void renderLegend(Graphics2D graphics, Rectangle boundingRectangle)
  {
    // Quit if no legend is to be displayed
    if (!m_Chart.isShowingLegend())
      return;

    final int LEGEND_SYMBOL_LABEL_SPACING = 2;

    final IChartModel chartModel = m_Chart.getChartModel();
    final int numChannels = chartModel.getNumChannels();
    // Integer division plus one always gives at least one row. When the channel count is an exact
    // multiple of 4, this adds one empty row to the loop. Slots with legendItemNum >= numChannels
    // are skipped, so that row draws nothing.
    final int rows = (numChannels / MAX_LEGEND_ITEMS_PER_ROW) + 1;

    final Font legendFont = m_Chart.getLegendFont();
    graphics.setFont(legendFont);

    final int legendFontSize = legendFont.getSize();
    final int descentSize = graphics.getFontMetrics().getDescent();
    final Stroke originalStroke = graphics.getStroke();
    final int legendHeight = Math.max(LEGEND_SYMBOL_SIZE, legendFontSize);

    String seriesLabels[] = m_Chart.getSeriesLabels();
    int legendAreaX = boundingRectangle.x;
    // The legend starts below the graphing area after the domain label area, the domain axis label
    // area and SPACE_ABOVE_LEGEND. calculateChartSize reserves the same space through
    // calculateLegendAreaHeight.
    int legendAreaY =
            (int) (boundingRectangle.getMaxY() + calculateDomainLabelAreaHeight() + calculateDomainAxisLabelAreaHeight() +
                    SPACE_ABOVE_LEGEND);
    int legendAreaWidth = boundingRectangle.width;

    // Items share the width equally, up to 4 columns. For example, width 400 with 3 channels gives
    // columns of 133.3 px, so the third item starts at x + 266.
    float columnSize = ((float) legendAreaWidth) / (float) (Math.min(MAX_LEGEND_ITEMS_PER_ROW, numChannels));
    int symbolYOffset = (legendHeight - LEGEND_SYMBOL_SIZE) / 2;
    int symbolXOffset = 0;
    // the length of the line drawn for line chart legend icons (kept for later items)
    int lineLength = 0;
    int textXStart = 0;
    int textXOffset = 0;
    int numLegendItemsThisRow;

    final String LABEL_PREFIX = m_Chart.getDefaultDomainLabel();


    // Determine for each row of item in the legend and display the
    // color coded legendSymbol and the label for the channel.
    for (int rowNum = 0; rowNum < rows; rowNum++)
    {
      int firstLegendItemThisRow = (rowNum * MAX_LEGEND_ITEMS_PER_ROW);
      numLegendItemsThisRow = MAX_LEGEND_ITEMS_PER_ROW;

      // render the legend items in this row
      for (int z = 0; z < numLegendItemsThisRow; z++)
      {
        int legendItemNum = firstLegendItemThisRow + z;

        // set the symbol x offset and the text offset.
        symbolXOffset = (int) (legendAreaX + ((float) z * columnSize));

        // if legendItemNum < numChannels, render legend symbol.
        if (legendItemNum < numChannels)
        {
          Color legendSymbolColor = m_Chart.getSeriesColor(legendItemNum);
          graphics.setColor(legendSymbolColor);

          // calculate the legend items vertical offset.
          int symbolY = legendAreaY + symbolYOffset;

          if (m_Chart instanceof ILineChart)
          {
            // render the line profile icon
            ILineChart lineChart = (ILineChart) m_Chart;
            int SYMBOL_SIZE = 9;
            int SYMBOL_OFFSET = SYMBOL_SIZE / 2;
            lineLength = 25;

            // This sets the chart's current line style to the series' style before reading the
            // stroke. After the loop the chart keeps the last series' style.
            if (lineChart.isUsingSeriesSpecificLineStyle())
              lineChart.setLineStyle(lineChart.getSeriesLineStyle(legendItemNum));
            graphics.setStroke(lineChart.getLineStroke());
            graphics.drawLine(symbolXOffset + SYMBOL_OFFSET,
                    symbolY + SYMBOL_OFFSET,
                    symbolXOffset + SYMBOL_OFFSET + lineLength,
                    symbolY + SYMBOL_OFFSET);

            IChart.ChartSymbolType symbol;
            if (lineChart.isShowingSeriesSpecificSymbols())
              symbol = lineChart.getSeriesDataPointSymbol(legendItemNum);
            else
              symbol = lineChart.getSymbol();

            renderSymbol(symbol,
                    SYMBOL_SIZE,
                    lineChart.getLineThickness(),
                    legendSymbolColor,
                    graphics.getBackground(),
                    graphics,
                    symbolXOffset + SYMBOL_OFFSET,
                    symbolY + SYMBOL_OFFSET);
          }
          else
          {
            // render the "standard" legend icon
            graphics.fillRect(symbolXOffset, symbolY, LEGEND_SYMBOL_SIZE, LEGEND_SYMBOL_SIZE);
          }
          // calculate the legend text offset.
          textXStart = symbolXOffset + LEGEND_SYMBOL_SIZE + LEGEND_SYMBOL_LABEL_SPACING + lineLength;
          textXOffset = (int) (legendAreaX + ((z + 1) * columnSize) - LEGEND_SYMBOL_LABEL_SPACING);

          // render the text label for the channel.
          String seriesLabel = LABEL_PREFIX + " " + (legendItemNum + 1);
          // A series label is used only when the array has an entry for this channel and it is not
          // null. Otherwise the default prefix and the 1-based channel number are used.
          if (seriesLabels != null && legendItemNum < seriesLabels.length && seriesLabels[legendItemNum] != null)
            seriesLabel = seriesLabels[legendItemNum];

          graphics.setColor(Color.black);
          Shape originalClip = graphics.getClip();
          // The clip keeps each label inside its own column, ending 2 px before the next column
          // starts, so long labels are cut instead of overlapping. The original clip is restored
          // right after drawing.
          graphics.setClip(textXStart, legendAreaY, textXOffset - textXStart, legendHeight);
          graphics.drawString(seriesLabel, textXStart, legendAreaY + legendHeight / 2 + descentSize);
          graphics.setClip(originalClip);
        }
      }
      legendAreaY += legendHeight + LEGEND_INTERROW_SPACING;
    }
    // The stroke changed for line chart icons is restored here. The font and colour set in this
    // method are left on graphics.
    graphics.setStroke(originalStroke);
  }

  /**
   * The x and y arguments are the symbol centre, not its top-left corner.
   */
  public static void renderSymbol(IChart.ChartSymbolType symbolType, int symbolSize, int lineThickness, Color symbolColor, Color backgroundColor, Graphics2D graphics, int symbolXOffset, int symbolY)
  {
    int SYMBOL_OFFSET = symbolSize / 2;
    Color originalColor = graphics.getColor();
    Stroke originalStroke = graphics.getStroke();

    graphics.setColor(symbolColor);
    switch (symbolType)
    {
      case SYMBOL_FILLED_CIRCLE:
        graphics.fillOval(symbolXOffset - SYMBOL_OFFSET, symbolY - SYMBOL_OFFSET, symbolSize, symbolSize);
        break;
      case SYMBOL_HOLLOW_CIRCLE:
        // drawOval covers width + 1 pixels. Shrinking the hollow shapes by one keeps the outline
        // the same size as the filled symbol. The background fill first hides the legend or data
        // line behind the hollow symbol.
        int x = symbolXOffset - SYMBOL_OFFSET;
        int y = symbolY - SYMBOL_OFFSET;
        int size = symbolSize - 1;

        graphics.setColor(backgroundColor);
        graphics.fillOval(x, y, size, size);
        graphics.setColor(symbolColor);
        graphics.setStroke(new BasicStroke(lineThickness));
        graphics.drawOval(x, y, size, size);
        break;
      case SYMBOL_FILLED_SQUARE:
        graphics.fillRect(symbolXOffset - SYMBOL_OFFSET, symbolY - SYMBOL_OFFSET, symbolSize, symbolSize);
        break;
      case SYMBOL_HOLLOW_SQUARE:
        x = symbolXOffset - SYMBOL_OFFSET;
        y = symbolY - SYMBOL_OFFSET;
        size = symbolSize - 1;

        graphics.setColor(backgroundColor);
        graphics.fillRect(x, y, size, size);
        graphics.setColor(symbolColor);
        graphics.setStroke(new BasicStroke(lineThickness));
        graphics.drawRect(x, y, size, size);
        break;
      case SYMBOL_FILLED_UP_TRIANGLE:
        // Rounds half the size up. A 9 px symbol gives dim 5, so the triangle spans 10 px wide and
        // 10 px tall around the centre.
        int dim = (symbolSize + 1) / 2;
        int xpoints[] = new int[4];
        int ypoints[] = new int[4];
        xpoints[0] = symbolXOffset;
        ypoints[0] = symbolY - dim;
        xpoints[1] = symbolXOffset + dim;
        ypoints[1] = symbolY + dim;
        xpoints[2] = symbolXOffset - dim;
        ypoints[2] = symbolY + dim;
        // The first vertex is repeated to close the outline explicitly.
        xpoints[3] = symbolXOffset;
        ypoints[3] = symbolY - dim;
        Polygon triangle = new Polygon(xpoints, ypoints, 4);
        graphics.fillPolygon(triangle);
        break;
      case SYMBOL_HOLLOW_UP_TRIANGLE:
        dim = (symbolSize + 1) / 2;
        xpoints = new int[4];
        ypoints = new int[4];
        xpoints[0] = symbolXOffset;
        // Each vertex is pulled one pixel toward the centre. This keeps the outline inside the
        // same box as the filled triangle.
        ypoints[0] = symbolY - dim + 1;
        xpoints[1] = symbolXOffset + dim - 1;
        ypoints[1] = symbolY + dim - 1;
        xpoints[2] = symbolXOffset - dim + 1;
        ypoints[2] = symbolY + dim - 1;
        xpoints[3] = symbolXOffset;
        ypoints[3] = symbolY - dim + 1;
        triangle = new Polygon(xpoints, ypoints, 4);

        graphics.setColor(backgroundColor);
        graphics.fillPolygon(triangle);
        graphics.setColor(symbolColor);
        graphics.setStroke(new BasicStroke(lineThickness));
        graphics.drawPolygon(triangle);
        break;
      case SYMBOL_FILLED_DOWN_TRIANGLE:
        dim = (symbolSize + 1) / 2;
        xpoints = new int[4];
        ypoints = new int[4];
        xpoints[0] = symbolXOffset;
        ypoints[0] = symbolY + dim;
        xpoints[1] = symbolXOffset - dim;
        ypoints[1] = symbolY - dim;
        xpoints[2] = symbolXOffset + dim;
        ypoints[2] = symbolY - dim;
        xpoints[3] = symbolXOffset;
        ypoints[3] = symbolY + dim;
        triangle = new Polygon(xpoints, ypoints, 4);
        graphics.fillPolygon(triangle);
        break;
      case SYMBOL_HOLLOW_DOWN_TRIANGLE:
        dim = (symbolSize + 1) / 2;
        xpoints = new int[4];
        ypoints = new int[4];
        xpoints[0] = symbolXOffset;
        ypoints[0] = symbolY + dim - 1;
        xpoints[1] = symbolXOffset - dim + 1;
        ypoints[1] = symbolY - dim + 1;
        xpoints[2] = symbolXOffset + dim - 1;
        ypoints[2] = symbolY - dim + 1;
        xpoints[3] = symbolXOffset;
        ypoints[3] = symbolY + dim - 1;
        triangle = new Polygon(xpoints, ypoints, 4);

        graphics.setColor(backgroundColor);
        graphics.fillPolygon(triangle);
        graphics.setColor(symbolColor);
        graphics.setStroke(new BasicStroke(lineThickness));
        graphics.drawPolygon(triangle);
        break;
      case SYMBOL_FILLED_DIAMOND:
        // The filled diamond uses (size + 4) / 2, so a 9 px symbol reaches 6 px from the centre in
        // each direction. The hollow diamond below uses (size + 1) / 2 = 5.
        dim = (symbolSize + 4) / 2;
        xpoints = new int[5];
        ypoints = new int[5];
        xpoints[0] = symbolXOffset;
        ypoints[0] = symbolY - dim;
        xpoints[1] = symbolXOffset + dim;
        ypoints[1] = symbolY;
        xpoints[2] = symbolXOffset;
        ypoints[2] = symbolY + dim;
        xpoints[3] = symbolXOffset - dim;
        ypoints[3] = symbolY;
        xpoints[4] = symbolXOffset;
        ypoints[4] = symbolY - dim;
        Polygon diamond = new Polygon(xpoints, ypoints, 5);
        graphics.fillPolygon(diamond);
        break;
      case SYMBOL_HOLLOW_DIAMOND:
        dim = (symbolSize + 1) / 2;
        xpoints = new int[5];
        ypoints = new int[5];
        xpoints[0] = symbolXOffset;
        ypoints[0] = symbolY - dim;
        xpoints[1] = symbolXOffset + dim;
        ypoints[1] = symbolY;
        xpoints[2] = symbolXOffset;
        ypoints[2] = symbolY + dim;
        xpoints[3] = symbolXOffset - dim;
        ypoints[3] = symbolY;
        xpoints[4] = symbolXOffset;
        ypoints[4] = symbolY - dim;
        diamond = new Polygon(xpoints, ypoints, 5);

        graphics.setColor(backgroundColor);
        graphics.fillPolygon(diamond);
        graphics.setColor(symbolColor);
        graphics.setStroke(new BasicStroke(lineThickness));
        graphics.drawPolygon(diamond);
        graphics.drawPolygon(diamond);
        break;
      default:
        break;
    }
    // The caller's stroke and colour are restored, so drawing a symbol does not change later
    // drawing. Unknown symbol types draw nothing.
    graphics.setStroke(originalStroke);
    graphics.setColor(originalColor);
  }


  /**
   * Calculates the rectangle in which the chart graphing area will fit, leaving room around it for
   * the range labels, the range axis label, the domain labels, the domain axis label and the legend.
   * <br> <br>  This method should have minimal overhead.. Only styling will be handled here.  All
   * analytical overhead will be handled elsewhere. Rendering should be performed quickly.
   */
  @Override
  public final Rectangle calculateChartSize(Graphics2D graphics, IChart chart)
  {
    // The buffer placed on each side of the widest y-axis label.
    final int RANGE_LABEL_BUFFER = 10;
    // Calculate the top left corner of the chart graphing area.
    int topLeftCornerX;
    int topLeftCornerY;
    // Calculate the bottom right corner of the chart graphing area.
    int bottomRightCornerX;
    int bottomRightCornerY;

    // The margins between the border of the "chart" box and the graphing data area.
    int spaceLeftOfFirstYAxisLabel;
    // The right margin is 3 px of border plus 20 px reserved for the range axis label, 23 in all.
    int spaceRightOfLastYAxisLabel = MINIMUM_CHART_BORDER_SPACING + CHART_BORDER_SPACING_RIGHT;
    // The fixed space reserved above the graphing area.
    int startingY = 21;

    // Determine the size of the widest y-axis label in order to set the spaceLeftOfFirstYAxisLabel value.
    if (chart.isShowingRangeLabels())
    {
      if (chart.getChartModel() != null)
      {
        // Save the current font.
        Font saveFont = graphics.getFont();
        // Get the font in which the y-axis labels will be displayed.
        graphics.setFont(m_Chart.getLabelFont());
        FontMetrics fontMetrics = graphics.getFontMetrics();
        // Get the maximum range value (used to calculate the highest y-axis label).
        final float maxRangeValue = _getMaxRangeValue();
        // Assign the spacing left of the Y-Axis Labels to be the width of the maximum Y-Axis Label plus
        // a left and right buffer value.
        spaceLeftOfFirstYAxisLabel =
                ((int) (fontMetrics.getStringBounds(m_LabelFormatter.format(maxRangeValue), graphics).getWidth())) +
                        RANGE_LABEL_BUFFER + RANGE_LABEL_BUFFER;

        graphics.setFont(saveFont);
      } // getChartModel() != null
      else
        // Guess the label width when there is no chart model.
        spaceLeftOfFirstYAxisLabel = 43;
    } // isShowingRangeLabels()
    else
      spaceLeftOfFirstYAxisLabel = MINIMUM_CHART_BORDER_SPACING;

    // Allocate spaces for the y-axis label (if the chart should show one).
    if (chart.isShowingRangeAxisLabel())
      spaceLeftOfFirstYAxisLabel += CHART_BORDER_SPACING_RIGHT;

    // Allocate spaces below the graphing area for the domain labels, the domain axis label and the legend.
    int spaceBelowLastXAxisLabel = 8 + calculateDomainLabelAreaHeight() + calculateDomainAxisLabelAreaHeight() +
            calculateLegendAreaHeight();

    // Allocate spaces for the domain tick marks (if applicable)
    if (chart.isShowingDomainTickMarks())
    {
      spaceBelowLastXAxisLabel += CHART_DOMAIN_TICK_SPACING;
    }

    // initialize the specific values needed to return the chart graphing area dimensions
    int chartBoxWidth = chart.getWidth();
    int chartBoxHeight = chart.getHeight();

    // calculated the chart dimensions.
    // the top left corner.
    topLeftCornerX = spaceLeftOfFirstYAxisLabel - 1;
    topLeftCornerY = startingY - 1;

    // the bottom right corner.
    bottomRightCornerX = chartBoxWidth - 1 - spaceRightOfLastYAxisLabel;
    // For example, height 300 with domain labels in a 12 pt font (12 + 4) and no axis label,
    // legend or ticks gives 8 + 16 = 24 below. The bottom is then 275, and the height is 275 - 20
    // + 1 = 256.
    bottomRightCornerY = chartBoxHeight - 1 - spaceBelowLastXAxisLabel;

    return new Rectangle(topLeftCornerX, topLeftCornerY, bottomRightCornerX - topLeftCornerX + 1,
            bottomRightCornerY - topLeftCornerY + 1);
  }

  /**
   * Calculates the x and y pixel position in the graphing area for a specified domain/range value
   * position. The data point is specified by it's (range) dataProfileValue and channel.
   *
   * @param point             the dataProfileValue in which the pixel position will be set
   * @param dataIndex index of the data point
   * @param channelIndex      specific data series data point
   */
  @Override
  public void calculateDataPixelPosition(Point point, int dataIndex, int channelIndex)
  {
    float[][][] dataArray = getChart().getChartModel().getLineProfiles();
    Rectangle chartGraphingArea = getChartGraphingArea();
    float yScaling = getRangeScaling();
    float xScaling = getDomainScaling();

    // Add 0.5 to adjust x and y to center data point drawing area.
    point.x = (int) (chartGraphingArea.x + ((xScaling * dataIndex) + 0.5F));
    // Only profile [channelIndex][0] is plotted. channelIndex and dataIndex must be in range for
    // the model's arrays, or this throws ArrayIndexOutOfBoundsException.
    point.y = (int) (chartGraphingArea.getMaxY() - ((dataArray[channelIndex][0][dataIndex] * yScaling) + 0.5F));
  }

  /**
   * Calculates the x and y pixel position in the graphing area for a specified data index and a
   * given range value (yValue).
   *
   * @param point             the dataProfileValue in which the pixel position will be set
   * @param dataIndex index of the data point
   * @param channelIndex      specific data series data point
   * @param yValue            data point range (y) value
   */
  @Override
  public void calculateValuePixelPosition(Point point, int dataIndex, int channelIndex, float yValue)
  {
    Rectangle chartGraphingArea = getChartGraphingArea();
    float yScaling = getRangeScaling();
    float xScaling = getDomainScaling();

    // Add 0.5 to adjust x and y to center data point drawing area.
    point.x = (int) (chartGraphingArea.x + ((xScaling * dataIndex) + 0.5F));
    point.y = (int) (chartGraphingArea.getMaxY() - ((yValue * yScaling) + 0.5F));
  }

  /**
   * Calculates the y-axis (range) scaling factor.  This is used when rendering the lines to match up
   * successfully with their respective (horizontal) component.  In order to calculate this value,
   * one needs to know the maximum value that will be plotted in a particular chart, as well as the
   * height of the graphing area.
   *
   * @return the scaling factor with which each bar will be scaled to match the graphing area.
   */
  @Override
  public final float calculateRangeScaling()
  {
    final float scaleFactor = 1.0f;
    Rectangle chartGraphingArea = getChartGraphingArea();
    float yScaling;
    int maxRangeValue = calculateMaxRange(_getMaxRangeValue());

    if (m_Chart.getOrientation() == IChart.ChartOrientation.CHART_ORIENTATION_VERTICAL)
      yScaling = chartGraphingArea.height / (float) maxRangeValue;
    else
      yScaling = chartGraphingArea.width / (float) maxRangeValue;

    return yScaling;
  }

  /**
   * Returns the model's data maximum unless auto scaling is off and a fixed maximum has been set.
   * The NaN test matters because NaN is the constructor's "not set" value. With auto scaling off
   * and no fixed maximum, the data maximum is still used.
   */
  private float _getMaxRangeValue()
  {
    // Get the maximum range value (used to calculate the highest y-axis label).
    float maxRangeValue = m_Chart.getChartModel().getDataSetMaxValue();
    final boolean isUsingAutoScaling = isUsingRangeAutoScaling();
    final float rangeMaxValue = getRangeMaximumValue();
    if (!isUsingAutoScaling && !Float.isNaN(rangeMaxValue))
      maxRangeValue = getRangeMaximumValue();

    return maxRangeValue;
  }

  /**
   * Calculates a "nice" number in which the maximum range should be scaled.  When labeling the
   * y-axis (range), it doesn't appear very professional to use non-regular values, so the maximum
   * value is raised to the next multiple of a step that grows with the magnitude of the value.
   *
   * @param _maxValue the max value plotted in the chart
   * @return a "nice value" that corresponds to the maximum range value to be displayed
   */
  public final int calculateMaxRange(float _maxValue)
  {
    // TODO - this method should look at the _maxValue and calculate the next larger number
    // that [1] looks "nice" and [2] is a multiple of the number of y-axis ticks.
    // for example, -- if there are going to be 11 y-axis ticks, then the maximum value should
    // be a multiple of 10.

    // No value entered, default max range to one.
    int maxRangeValue = 1;
    // The cast truncates toward zero. 3.2 becomes 3 and is bumped to 4 below. Zero, negative and
    // fractional values under 1 all end up in the maxValue <= 1 branch and give 1.
    int maxValue = (int) (_maxValue);

    // Round up to the next int when max is a fraction.
    if (_maxValue - (float) maxValue > 0.0f)
      maxValue++;

    // Values of one or less use a max range of one.
    if (maxValue <= 1)
    {
      maxRangeValue = 1;
    }
    else
    {
      if (maxValue <= 10)
      {
        maxRangeValue = maxValue;  // return the max value to show all ticks i.e. 0 - max
      }
      else
      {
        if (maxValue <= 50)
        {
          // next multiple of 5 above maxValue:
          // Example:
          // maxValue = 42
          // (42 + 5) / 5 = 9
          // 9 * 5 = 45
          maxRangeValue = (int) (((maxValue + 5.0f) / 5f)) * 5;
        }
        else
        {
          if (maxValue <= 100)
          {
            // next multiple of 10 above maxValue:
            // Example:
            // maxValue = 85
            // (85 + 10) / 10 = 9
            // 9 * 10 = 90
            maxRangeValue = (int) (((maxValue + 10.0f) / 10f)) * 10;
          }
          else
          {
            if (maxValue <= 500)
            {
              maxRangeValue = (int) (((maxValue + 50f) / 50.0f)) * 50;
            }
            else
            {
              if (maxValue <= 1000)
              {
                maxRangeValue = (int) (((maxValue + 100f) / 100.0f)) * 100;
              }
              else
              {
                if (maxValue <= 5000)
                {
                  maxRangeValue = (int) (((maxValue + 500.0f) / 500.0f)) * 500;
                }
                else
                {
                  if (maxValue <= 10000)
                  {
                    maxRangeValue = (int) (((maxValue + 1000f) / 1000.0f)) * 1000;
                  }
                  else
                  {
                    if (maxValue <= 50000)
                    {
                      maxRangeValue = (int) (((maxValue + 5000f) / 5000.0f)) * 5000;
                    }
                    else
                    {
                      if (maxValue <= 100000)
                      {
                        maxRangeValue = (int) (((maxValue + 10000f) / 10000.0f)) * 10000;
                      }
                      else
                      {
                        if (maxValue <= 500000)
                        {
                          maxRangeValue = (int) (((maxValue + 50000f) / 50000.0f)) * 50000;
                        }
                        else
                        {
                          if (maxValue <= 1000000)
                          {
                            maxRangeValue = (int) (((maxValue + 100000f) / 100000.0f)) * 100000;
                          }
                          else
                          {
                            if (maxValue <= 5000000)
                            {
                              maxRangeValue = (int) (((maxValue + 500000f) / 500000.0f)) * 500000;
                            }
                            else
                            {
                              if (maxValue <= 10000000)
                              {
                                maxRangeValue = (int) (((maxValue + 1000000f) / 1000000.0f)) * 1000000;
                              }
                              else
                              {
                                if (maxValue <= 50000000)
                                {
                                  maxRangeValue = (int) (((maxValue + 5000000f) / 5000000.0f)) * 5000000;
                                }
                                else
                                {
                                  if (maxValue <= 100000000)
                                  {
                                    maxRangeValue = (int) (((maxValue + 10000000f) / 10000000.0f)) * 10000000;
                                  }
                                } // maxValue <= 100000000
                              } // maxValue <= 50000000
                            } // maxValue <= 10000000
                          } // maxValue <= 5000000
                        } // maxValue <= 1000000
                      } // maxValue <= 500000
                    } // maxValue <= 100000
                  } // maxValue <= 50000
                } // maxValue <= 10000
              } // maxValue <= 5000
            } // maxValue <= 1000
          } // maxValue <= 500
        } // maxValue <= 100
      } // maxValue <= 50
    } // maxValue <= 10

    return maxRangeValue;
  }

  /**
   * @return the height in pixels required to render the domain labels and tick marks
   */
  protected final int calculateDomainLabelAreaHeight()
  {
    int height = 0;

    if (m_Chart.getOrientation() == IChart.ChartOrientation.CHART_ORIENTATION_VERTICAL)
    {
      if (m_Chart.isShowingDomainTickMarks())
        height += CHART_DOMAIN_TICK_SPACING;

      if (m_Chart.isShowingDomainLabels())
        height += m_Chart.getLabelFont().getSize() + SPACE_ABOVE_X_AXIS_LABELS;
    }
    else
    {
      // Horizontal charts draw the range labels under the graphing area, so that band is sized
      // from the range labels instead.
      if (m_Chart.isShowingRangeLabels())
        height = m_Chart.getLabelFont().getSize() + SPACE_ABOVE_X_AXIS_LABELS;
    }

    return height;
  }

  /**
   * @return the height in pixels required to render the domain axis label area
   */
  protected final int calculateDomainAxisLabelAreaHeight()
  {
    int height = 0;
    if (m_Chart.getOrientation() == IChart.ChartOrientation.CHART_ORIENTATION_VERTICAL)
    {
      if (m_Chart.isShowingDomainAxisLabel())
        height = m_Chart.getAxisLabelFont().getSize() + SPACE_ABOVE_X_AXISLABEL;
    }
    else
    {
      // The axis label shown below a horizontal chart is the range axis label, so its flag is the
      // one tested.
      if (m_Chart.isShowingRangeAxisLabel())
        height = m_Chart.getAxisLabelFont().getSize() + SPACE_ABOVE_X_AXISLABEL;
    }

    return height;
  }

  /**
   * Calculates the height required to show the legend for the chart.
   *
   * @return the height in pixels required to show the legend for the chart.
   */
  protected final int calculateLegendAreaHeight()
  {
    int height = 0;
    if (m_Chart.isShowingLegend())
    {
      int introwSpace = 0;
      int legendHeight = Math.max(LEGEND_SYMBOL_SIZE, m_Chart.getLegendFont().getSize());

      // determine the number of rows of legend items to display.
      int numChannels = m_Chart.getChartModel().getNumChannels();
      // Rounds up to whole rows. For example, 5 channels gives 2 rows. With 11 pt text the height
      // is max(12, 11) * 2 + one 4 px gap + 10 above = 38.
      int rows = numChannels / MAX_LEGEND_ITEMS_PER_ROW;
      if (rows * MAX_LEGEND_ITEMS_PER_ROW < numChannels)
        rows += 1;

      if (rows > 1)
        introwSpace = ((rows - 1) * LEGEND_INTERROW_SPACING);

      height = introwSpace + (legendHeight * rows);

      // Take into account the space above the legend area.
      height += SPACE_ABOVE_LEGEND;
    }

    return height;
  }

  /**
   * Calculate the domain axis scaling factor.
   *
   * @return the domain axis scaling factor
   */
  @Override
  public float calculateDomainScaling()
  {
    int dataSetSize = m_Chart.getChartModel().getNumDataPoints();
    if (dataSetSize < 1)
      return 0.0f;

    // The first point sits on the left edge and the last on edge + extent - 1. For example, width
    // 301 with 11 points gives 300 / 10 = 30 px per point. With no data points the result is 0.
    Rectangle chartGraphingArea = getChartGraphingArea();
    float xScale = 0.0f;
    if (m_Chart.getOrientation() == IChart.ChartOrientation.CHART_ORIENTATION_VERTICAL)
      xScale = (chartGraphingArea.width - 1f) / Math.max(dataSetSize - 1, 1);
    else
      xScale = (chartGraphingArea.height - 1f) / Math.max(dataSetSize - 1, 1);
    return xScale;
  }

  /**
   * Renders the chart's background.
   *
   * @param graphics         the graphics
   * @param boundingRectangle the rectangle defining the bounds of the chart
   */
  @Override
  public final void renderChartBackground(Graphics2D graphics, Rectangle boundingRectangle)
  {
    // Set the color for the background.
    graphics.setColor(m_Chart.getChartBackgroundColor());

    graphics.fillRect(boundingRectangle.x, boundingRectangle.y, boundingRectangle.width, boundingRectangle.height);
  }

  /**
   * Renders the chart border.
   *
   * @param graphics         the graphics
   * @param boundingRectangle the rectangle defining the bounds of the chart
   */
  @Override
  public final void renderChartBorder(Graphics2D graphics, Rectangle boundingRectangle)
  {
    // Render the chart border (if any)
    if (m_Chart.isShowingChartBorder())
    {
      graphics.setColor(Color.black);
      graphics.drawRect(boundingRectangle.x, boundingRectangle.y, boundingRectangle.width, boundingRectangle.height);
    }
  }

  /**
   * Renders the chart title.
   *
   * @param graphics         the graphics
   * @param boundingRectangle the rectangle defining the bounds of the chart
   */
  @Override
  public final void renderChartTitle(Graphics2D graphics, Rectangle boundingRectangle)
  {
    // The space between the top of the chart and the bottom of the title.
    final int TITLE_SPACING = 6;
    // Render the chart title (if any)
    if (m_Chart.isShowingTitle())
    {
      // Save the chart title string.
      String title = m_Chart.getTitle();

      // Set the color for the title.
      graphics.setColor(m_Chart.getTextColor());

      // An empty or null title falls back to a numbered default, so a shown title is never blank.
      if (title == null || title.length() == 0)
        title = "Chart " + m_Chart.getChartInstanceCount();

      // Set the font.
      graphics.setFont(m_Chart.getTitleFont());
      // Calculate the width of the rendered title.
      int titleWidth = (int) (graphics.getFontMetrics().getStringBounds(title, graphics).getWidth());
      // Calculate the tile x offset position
      int titleXOffset = (int) (boundingRectangle.getCenterX() - (titleWidth / 2));
      // Calculate the title y offset position
      int titleYOffset = boundingRectangle.y - TITLE_SPACING;

      graphics.drawString(title, titleXOffset, titleYOffset);
    }
  }

  /**
   * Renders the domain grid lines
   *
   * @param graphics the graphics used for rendering
   */
  @Override
  public final void renderDomainGridlines(Graphics2D graphics)
  {
    int domainGridlineStartBoundaryX;
    int domainGridlineStartBoundaryY;
    int domainGridlineEndBoundaryX;
    int domainGridLineEndBoundaryY;

    if (m_Chart.isShowingDomainGridlines())
    {
      // Calculate the bounding areas for x and y "gridlines"
      Rectangle chartGraphingArea = getChartGraphingArea();

      // One gridline per data point, spaced by the domain scaling factor set before this is
      // called.
      int count = m_Chart.getChartModel().getNumDataPoints();

      graphics.setColor(Color.lightGray);
      float xScalingFactor = getDomainScaling();

      // Gridlines are skipped when points are less than 3 px apart. Below that, the lines would
      // merge into a solid grey block.
      if (xScalingFactor >= 3f)
      {
        for (int x = 0; x < count; x++)
        {
          if (m_Chart.getOrientation() == IChart.ChartOrientation.CHART_ORIENTATION_VERTICAL)
          {
            // Add 0.5 to round to the nearest pixel.
            domainGridlineStartBoundaryX = (int) (chartGraphingArea.x + ((xScalingFactor * x) + 0.5f));
            domainGridlineStartBoundaryY = chartGraphingArea.y;
            domainGridlineEndBoundaryX = domainGridlineStartBoundaryX;
            domainGridLineEndBoundaryY = (int) (chartGraphingArea.getMaxY());

            graphics.drawLine(domainGridlineStartBoundaryX, domainGridlineStartBoundaryY, domainGridlineEndBoundaryX,
                    domainGridLineEndBoundaryY);
          }
          else
          {
            domainGridlineStartBoundaryX = chartGraphingArea.x;
            domainGridlineEndBoundaryX = (int) (chartGraphingArea.getMaxX());
            domainGridlineStartBoundaryY = (int) (chartGraphingArea.getMaxY() - ((xScalingFactor * x) + 0.5f));
            domainGridLineEndBoundaryY = domainGridlineStartBoundaryY;

            graphics.drawLine(domainGridlineStartBoundaryX, domainGridlineStartBoundaryY, domainGridlineEndBoundaryX,
                    domainGridLineEndBoundaryY);
          }
        }
      }
    }
  }

  /**
   * Renders the range grid lines
   *
   * @param graphics         the graphics used for rendering
   * @param boundingRectangle the rectangle defining the bounds of the chart
   */
  @Override
  public final void renderRangeGridlines(Graphics2D graphics, Rectangle boundingRectangle)
  {
    int xValue1, yValue1;
    int xValue2, yValue2;

    // Render the y (range) grid lines (if any)
    if (m_Chart.isShowingRangeGridlines())
    {
      int numHorizontalDivisions = m_Chart.getNumRangeGridlines();
      // Get the scaling factoring for the y axis
      float yScaleFactor;
      // The maxRange value is the maximum range value rounded to a 'nice' value.
      int maxRangeValue = calculateMaxRange(_getMaxRangeValue());

      // Calculate the distance between each range grid line.
      float gridLineSpacing[] = calculateRangeGridlineSpacing(maxRangeValue, numHorizontalDivisions);

      if (m_Chart.getOrientation() == IChart.ChartOrientation.CHART_ORIENTATION_VERTICAL)
        yScaleFactor = boundingRectangle.height / (float) maxRangeValue;
      else
        yScaleFactor = boundingRectangle.width / (float) maxRangeValue;
      int xStart = boundingRectangle.x;
      int xEnd = boundingRectangle.x + boundingRectangle.width - 1;
      int yStart = boundingRectangle.y;
      int yEnd = boundingRectangle.y + boundingRectangle.height - 1;
      Stroke rangeGridlineStroke = null;

      IChart.LineStrokeStyle rangeGridlineStrokeStyle = m_Chart.getRangeGridlineStrokeStyle();
      switch (rangeGridlineStrokeStyle)
      {
        case LINE_STYLE_SOLID:
          rangeGridlineStroke = new BasicStroke(1f);
          break;
        case LINE_STYLE_DASHED:
          // Dash pattern of 6 px on and 6 px off. The 6f miter limit is unused for single straight
          // lines.
          float[] dash6 = {6f};
          rangeGridlineStroke =
                  new BasicStroke(1f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 6f, dash6, 0f);
          break;
        case LINE_STYLE_DOTTED:
          // One pixel on, two off, drawn with round caps, which gives a dotted look.
          float[] dot2 = {1f, 2f};
          rangeGridlineStroke =
                  new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 10f, dot2, 0f);
          break;
        default:
          break;
      }

      // Extract the original stroke
      final Stroke originalStroke = graphics.getStroke();
      // Assign the new gridline stroke style
      graphics.setStroke(rangeGridlineStroke);

      // Determine the vertical spacing specified for the data and calculate the y position.
      int spacingLength = gridLineSpacing.length;

      // Draw the y (range) - grid line
      graphics.setColor(Color.lightGray);
      // skip the first gridline since it lies on the axis itself.
      for (int i = 1; i < spacingLength; i++)
      {
        if (m_Chart.getOrientation() == IChart.ChartOrientation.CHART_ORIENTATION_VERTICAL)
        {
          xValue1 = xStart;
          xValue2 = xEnd;
          yValue1 = (int) (yEnd - (gridLineSpacing[i] * yScaleFactor) + 0.5f);
          yValue2 = yValue1;
        }
        else
        {
          xValue1 = (int) (xStart + (gridLineSpacing[i] * yScaleFactor) + 0.5f);
          xValue2 = xValue1;
          yValue1 = yStart;
          yValue2 = yEnd;
        }
        graphics.drawLine(xValue1, yValue1, xValue2, yValue2);
      }

      graphics.setStroke(originalStroke);
    }
  }

  /**
   * Renders the labels for the domain grid lines
   *
   * @param graphics the graphics used for rendering
   */
  @Override
  public final void renderDomainGridlineLabels(Graphics2D graphics)
  {
    // Get parameters needed for (re)rendering labels
    final int LABEL_DOMAIN_LABEL_SPACING = 4;
    final int CHART_BORDER_SPACING_LEFT = 0;
    // the x position of the tick mark along the x-axis (domain)
    int tickMarkX = CHART_BORDER_SPACING_LEFT;
    int labelXStart;
    int chartBoundaryEnd;
    int chartBoundaryY1;

    // Calculate the bounding areas for the x gridline labels.
    Rectangle chartGraphingArea = getChartGraphingArea();
    chartBoundaryY1 = (int) (chartGraphingArea.getMaxY());
    chartBoundaryEnd = chartBoundaryY1 + CHART_DOMAIN_HEIGHT;

    int dataSetSize = m_Chart.getChartModel().getNumDataPoints();

    graphics.setColor(m_Chart.getTextColor());

    graphics.setFont(m_Chart.getLabelFont());
    FontMetrics fontMetrics = graphics.getFontMetrics();
    final int descentSize = fontMetrics.getDescent();

    // Render the x (domain) labels (if any)
    final String[] tickLabels = m_Chart.getDomainLabels();
    final String DEFAULT_TICK_LABELS = m_Chart.getDefaultDomainLabel();
    int spaceBetweenDomainLines = 0;
    int graphingAreaExtent =
            m_Chart.getOrientation() == IChart.ChartOrientation.CHART_ORIENTATION_VERTICAL ? chartGraphingArea.width :
                    chartGraphingArea.height;

    // Get the number of spaces available per data point on the domain axis.
    spaceBetweenDomainLines = graphingAreaExtent;
    if (dataSetSize > 1)
      spaceBetweenDomainLines = graphingAreaExtent / dataSetSize;


    if (!m_Chart.isShowingOnlyDomainEndpointLabels())
    {
      String label;
      // The last label is only measured when the domain labels cover every point. Otherwise the
      // default prefix label for the last point is measured instead.
      if (tickLabels != null && tickLabels.length >= dataSetSize
          && tickLabels[dataSetSize - 1] != null)
      {
        label = tickLabels[dataSetSize - 1];
      }
      else
      {
        label = DEFAULT_TICK_LABELS + " " + (dataSetSize);
      }

      // the extra spacing required next to the widest label
      final int MINIMUM_LABEL_SPACING_COUNT = 6;
      int minimumChartDomainLabelBuffer =
              (int) (MINIMUM_LABEL_SPACING_COUNT
                      + fontMetrics.getStringBounds(label, graphics).getWidth());

      // There is insufficient space to draw all the tick labels, so adjust the spacing
      // of the labels to determine which labels to show.
      if (spaceBetweenDomainLines <= minimumChartDomainLabelBuffer)
      {

        _renderOneDomainGridlineLabel(graphics, 0, null);  // render the first label.
        _renderOneDomainGridlineLabel(graphics, dataSetSize - 1, null); // render the last label.

        // Display the 11 spaced labels (-> to second last gridline)
        if ((graphingAreaExtent / 11) > minimumChartDomainLabelBuffer)
        {
          _renderOneDomainGridlineLabel(graphics, (int) (dataSetSize * 0.1), null);
          _renderOneDomainGridlineLabel(graphics, (int) (dataSetSize * 0.2), null);
          _renderOneDomainGridlineLabel(graphics, (int) (dataSetSize * 0.3), null);
          _renderOneDomainGridlineLabel(graphics, (int) (dataSetSize * 0.4), null);
          _renderOneDomainGridlineLabel(graphics, (int) (dataSetSize * 0.5), null);
          _renderOneDomainGridlineLabel(graphics, (int) (dataSetSize * 0.6), null);
          _renderOneDomainGridlineLabel(graphics, (int) (dataSetSize * 0.7), null);
          _renderOneDomainGridlineLabel(graphics, (int) (dataSetSize * 0.8), null);
          _renderOneDomainGridlineLabel(graphics, (int) (dataSetSize * 0.9), null);
        } // Display the quarter labels
        else
        {
          if ((graphingAreaExtent / 5) > minimumChartDomainLabelBuffer)
          {
            _renderOneDomainGridlineLabel(graphics, (int) (dataSetSize * 0.25), null);
            _renderOneDomainGridlineLabel(graphics, (int) (dataSetSize * 0.5), null);
            _renderOneDomainGridlineLabel(graphics, (int) (dataSetSize * 0.75), null);
          } // Display the middle label
          else
          {
            if ((graphingAreaExtent / 3) > minimumChartDomainLabelBuffer)
            {
              _renderOneDomainGridlineLabel(graphics, (int) (dataSetSize * 0.5), null);
            }
          }
        }
      }
      else
      {
        // There is sufficient space to draw all tick labels.
        for (int x = 0; x < dataSetSize; x++)
        {
          // Find out which label to use and render.
          String text;
          // Missing or null entries fall back to the default prefix and the 1-based index.
          if (tickLabels != null && x < tickLabels.length && tickLabels[x] != null)
            text = tickLabels[x];
          else
            text = DEFAULT_TICK_LABELS + " " + (x + 1);

          int labelWidth = (int) (fontMetrics.getStringBounds(text, graphics).getWidth());
          int yValue;

          if (m_Chart.getOrientation() == IChart.ChartOrientation.CHART_ORIENTATION_VERTICAL)
          {
            tickMarkX = getDomainLabelPosition(x);
            labelXStart = tickMarkX - labelWidth / 2;
            yValue = _getDomainLabelsYPos(graphics, chartGraphingArea) - descentSize;
          }
          else
          {
            labelXStart = chartGraphingArea.x - labelWidth - LABEL_DOMAIN_LABEL_SPACING;

            yValue = getDomainLabelPosition(x);
            yValue += descentSize;
          }
          graphics.drawString(text, labelXStart, yValue);

          // Tick marks are drawn in black from the bottom of the graphing area down 7 px. The text
          // colour is restored afterward.
          if (m_Chart.isShowingDomainTickMarks())
          {
            Color savedColor = graphics.getColor();
            graphics.setColor(Color.black);
            graphics.drawLine(tickMarkX, chartBoundaryY1, tickMarkX, chartBoundaryEnd);
            graphics.setColor(savedColor);
          }
        }
      }
    }
    else
    {
      // Endpoint-only mode. With exactly two domain labels, the second one names the last point.
      // With one label per point, the last label is used. Otherwise the last position gets an
      // empty label, although its tick mark is still drawn.
      _renderOneDomainGridlineLabel(graphics, 0, null);
      int labelsLength = 0;
      if (tickLabels != null)
        labelsLength = tickLabels.length;
      String label;
      if (labelsLength == 2)
        label = tickLabels[1];
      else if (labelsLength == dataSetSize)
        label = tickLabels[dataSetSize - 1];
      else
        label = "";
      _renderOneDomainGridlineLabel(graphics, (dataSetSize - 1), label);
    }
  }

  private void _renderOneDomainGridlineLabel(Graphics2D graphics,
          int labelIndex, String labelName)
  {
    final int LABEL_DOMAIN_LABEL_SPACING = 4;
    final int CHART_BORDER_SPACING_LEFT = 0;
    // the x position of the tick mark along the x-axis (domain)
    int tickMarkX = CHART_BORDER_SPACING_LEFT;
    int labelXStart;
    int chartBoundaryEnd;
    int chartBoundaryY1;

    // Calculate the bounding areas for the x gridline labels.
    Rectangle chartGraphingArea = getChartGraphingArea();
    chartBoundaryY1 = (int) (chartGraphingArea.getMaxY());
    chartBoundaryEnd = chartBoundaryY1 + CHART_DOMAIN_HEIGHT;

    final String tickLabels[] = m_Chart.getDomainLabels();
    final String DEFAULT_TICK_LABELS = m_Chart.getDefaultDomainLabel();

    FontMetrics fontMetrics = graphics.getFontMetrics();
    final int descentSize = fontMetrics.getDescent();

    String text;
    // Check the specifications for the label and initialize the actual text to display next to the grid tick
    if (labelName == null)
    {
      if ((tickLabels != null) && (tickLabels.length > labelIndex) &&
              (tickLabels[labelIndex] != null))
        text = tickLabels[labelIndex];
      else
        text = DEFAULT_TICK_LABELS + (labelIndex + 1);
    }
    else
    {
      text = labelName;
    }

    int labelWidth = (int) (fontMetrics.getStringBounds(text, graphics).getWidth());
    int yValue;
    if (m_Chart.getOrientation() == IChart.ChartOrientation.CHART_ORIENTATION_VERTICAL)
    {
      tickMarkX = getDomainLabelPosition(labelIndex);
      labelXStart = tickMarkX - labelWidth / 2;
      yValue = _getDomainLabelsYPos(graphics, chartGraphingArea) - descentSize;
    }
    else
    {
      labelXStart = chartGraphingArea.x - labelWidth - LABEL_DOMAIN_LABEL_SPACING;
      yValue = getDomainLabelPosition(labelIndex);
      yValue += descentSize;
    }
    graphics.drawString(text, labelXStart, yValue);

    if (m_Chart.isShowingDomainTickMarks())
    {
      Color savedColor = graphics.getColor();
      graphics.setColor(Color.black);
      graphics.drawLine(tickMarkX, chartBoundaryY1, tickMarkX, chartBoundaryEnd);
      graphics.setColor(savedColor);
    }
  }

  @Override
  public int getDomainLabelPosition(int labelIndex)
  {
    int pos = 0;
    Rectangle chartGraphingArea = getChartGraphingArea();
    float xScalingFactor = getDomainScaling();
    if (m_Chart.getOrientation() == IChart.ChartOrientation.CHART_ORIENTATION_VERTICAL)
      pos = (int) (chartGraphingArea.x + ((xScalingFactor * labelIndex) + 0.5f));
    else
      pos = (int) (chartGraphingArea.getMaxY() - ((xScalingFactor * labelIndex) + 0.5f));
    return pos;
  }

  /**
   * Renders the labels for the range grid lines
   *
   * @param graphics         the graphics used for rendering
   * @param boundingRectangle the rectangle defining the bounds of the chart
   */
  @Override
  public final void renderRangeGridlineLabels(Graphics2D graphics, Rectangle boundingRectangle)
  {
    String yAxisLabels[] = null;
    int numHorizontalDivisions = m_Chart.getNumRangeGridlines();

    int yStart;
    int chartBoundaryBottomY;
    // The maxRange value is the maximum range value rounded to a 'nice' value.
    int maxRangeValue = calculateMaxRange(_getMaxRangeValue());
    float yScaleFactor;
    // Save the color of the font for use later.
    Color savedColor;
    // Increment value to be added to the y position of range gridline label
    int incrementBy = 0;

    // Stored so we don't have to recalculated.  These will be the spaces along the range axis at which
    // the "tick" labels will be.  The range value at that point will be rendered as text in the tick label.
    float[] gridLineSpacing = calculateRangeGridlineSpacing(maxRangeValue, numHorizontalDivisions);
    if (m_Chart.isShowingRangeLabels())
      // Generate the labels from the values.
      yAxisLabels = generateLabelsFromValues(gridLineSpacing);

    if (m_Chart.getOrientation() == IChart.ChartOrientation.CHART_ORIENTATION_VERTICAL)
      yScaleFactor = (float) (boundingRectangle.height) / (float) maxRangeValue;
    else
      yScaleFactor = (float) (boundingRectangle.width) / (float) maxRangeValue;

    //the chart x axis line is also where the label y values start
    yStart = boundingRectangle.x;
    // Calculate the range value y-axis position
    // The bottom of the position should always be the x axis.
    chartBoundaryBottomY = boundingRectangle.y + boundingRectangle.height - 1;
    savedColor = m_Chart.getTextColor();
    final Font labelFont = m_Chart.getLabelFont();
    final int numGridlineSpacings = gridLineSpacing.length;

    // Draw the range gridline labels (if specified)
    graphics.setColor(savedColor);
    graphics.setFont(labelFont);
    FontMetrics fontMetrics = graphics.getFontMetrics();
    final int descentSize = fontMetrics.getDescent();
    final int increment = labelFont.getSize() / 2;
    int numYAxisLabels;

    // Labels are drawn only for entries present in both arrays. When range labels are hidden,
    // yAxisLabels stays null and nothing is drawn, although the loop still runs.
    numYAxisLabels =
            (yAxisLabels != null) ? ((yAxisLabels.length >= numGridlineSpacings) ? numGridlineSpacings :
                    yAxisLabels.length) : numGridlineSpacings;
    for (int gridLine = 0; gridLine < numYAxisLabels; gridLine++)
    {
      incrementBy = 0;
      // Draw the tick labels along the range axis
      if (yAxisLabels != null)
      {
        final int FONT_SIZE_OFFSET = labelFont.getSize();
        final int xAxisLabelWidth = (int) (fontMetrics.getStringBounds(yAxisLabels[gridLine], graphics).
                getWidth());
        int xAxisLabelPosition;
        int yAxisLabelPosition;

        if (m_Chart.getOrientation() == IChart.ChartOrientation.CHART_ORIENTATION_VERTICAL)
        {
          // Right-aligns each label so it ends at the axis line. Adding half the font size moves
          // the baseline down, so the text is roughly centred on its gridline.
          xAxisLabelPosition = boundingRectangle.x - xAxisLabelWidth;
          incrementBy = increment;
          yAxisLabelPosition = (int) (chartBoundaryBottomY - (gridLineSpacing[gridLine] * yScaleFactor) + 0.5f + incrementBy);
        }
        else
        {
          // In horizontal orientation the range runs left to right, so labels are centred under
          // their gridline. They share one baseline below the graphing area.
          xAxisLabelPosition = (int) (yStart + gridLineSpacing[gridLine] * yScaleFactor);
          xAxisLabelPosition -= xAxisLabelWidth / 2;

          // the SPACE_ABOVE_X_AXIS_LABELS is used as the spacing between the axis and the label
          yAxisLabelPosition = (int) (boundingRectangle.getMaxY() + (FONT_SIZE_OFFSET + SPACE_ABOVE_X_AXIS_LABELS) -
                  descentSize);
        }
        graphics.drawString(yAxisLabels[gridLine], xAxisLabelPosition, yAxisLabelPosition);
      }
    }
  }

  /**
   * Renders the domain axis label.
   *
   * @param graphics         the device used for rendering
   * @param boundingRectangle the rectangle defining the bounds of the chart
   */
  @Override
  public final void renderDomainAxisLabel(Graphics2D graphics, Rectangle boundingRectangle)
  {
    if (m_Chart.isShowingDomainAxisLabel())
    {
      // Get the domain axis label.
      String domainAxisLabel = m_Chart.getDomainAxisLabel();
      boolean shouldVertical = false;

      if (domainAxisLabel == null || domainAxisLabel.length() == 0)
      {
        if (m_Chart.getOrientation() == IChart.ChartOrientation.CHART_ORIENTATION_VERTICAL)
          domainAxisLabel = "X Axis";
        else
          domainAxisLabel = "Y Axis";
      }
      if (m_Chart.getOrientation() != IChart.ChartOrientation.CHART_ORIENTATION_VERTICAL)
        shouldVertical = true;

      _renderAxisLabel(graphics, boundingRectangle, domainAxisLabel, shouldVertical);
    }
  }

  /**
   * Renders the range axis label.
   *
   * @param graphics         the device used for rendering
   * @param boundingRectangle the rectangle defining the bounds of the chart
   */
  @Override
  public final void renderRangeAxisLabel(Graphics2D graphics, Rectangle boundingRectangle)
  {
    if (m_Chart.isShowingRangeAxisLabel())
    {
      // Get the range axis label.
      String rangeAxisLabel = m_Chart.getRangeAxisLabel();
      boolean shouldVertical = true;

      if (rangeAxisLabel == null || rangeAxisLabel.length() == 0)
      {
        if (m_Chart.getOrientation() == IChart.ChartOrientation.CHART_ORIENTATION_VERTICAL)
          rangeAxisLabel = "Y Axis";
        else
          rangeAxisLabel = "X Axis";
      }

      if (m_Chart.getOrientation() != IChart.ChartOrientation.CHART_ORIENTATION_VERTICAL)
        shouldVertical = false;

      _renderAxisLabel(graphics, boundingRectangle, rangeAxisLabel, shouldVertical);
    }
  }


  @Override
  public final void renderDomainAxis(Graphics2D graphics, Rectangle boundingRectangle)
  {
    // Render the x (domain) axis (if specified)
    if (m_Chart.isShowingDomainAxis())
    {
      graphics.setColor(Color.black);

      int xAxisStartX;
      int yAxisStartY;
      int xAxisEndX;
      int yAxisEndY;
      if (m_Chart.getOrientation() == IChart.ChartOrientation.CHART_ORIENTATION_VERTICAL)
      {
        xAxisStartX = boundingRectangle.x;
        yAxisStartY = (int) (boundingRectangle.getMaxY());
        xAxisEndX = (int) (boundingRectangle.getMaxX());
        yAxisEndY = yAxisStartY;
      }
      else
      {
        xAxisStartX = boundingRectangle.x;
        yAxisStartY = boundingRectangle.y;
        xAxisEndX = xAxisStartX;
        yAxisEndY = (int) (boundingRectangle.getMaxY());
      }
      graphics.drawLine(xAxisStartX, yAxisStartY, xAxisEndX, yAxisEndY);
    }
  }

  @Override
  public final void renderRangeAxis(Graphics2D graphics, Rectangle boundingRectangle)
  {
    // Render the y (range) axis (if specified)
    int xAxisStartX;
    int yAxisStartY;
    int xAxisEndX;
    int yAxisEndY;
    if (m_Chart.isShowingRangeAxis())
    {
      graphics.setColor(Color.black);

      if (m_Chart.getOrientation() == IChart.ChartOrientation.CHART_ORIENTATION_VERTICAL)
      {
        xAxisStartX = boundingRectangle.x;
        yAxisStartY = boundingRectangle.y;
        xAxisEndX = xAxisStartX;
        yAxisEndY = (int) (boundingRectangle.getMaxY());
      }
      else
      {
        xAxisStartX = boundingRectangle.x;
        yAxisStartY = (int) (boundingRectangle.getMaxY());
        xAxisEndX = (int) (boundingRectangle.getMaxX());
        yAxisEndY = yAxisStartY;
      }

      graphics.drawLine(xAxisStartX, yAxisStartY, xAxisEndX, yAxisEndY);
    }
  }

  /**
   * renders error bars for a particular chart to the graphics..
   */
  final void renderErrorBars(Graphics2D graphics, Rectangle boundingRectangle)
  {
    if (m_Chart.isShowingErrorBars())
    {

      final int DELTA_X = 2;
      final int DELTA_Y = 2;
      final int ERROR_BAR_LINE_LENGTH_INIT = 0;

      IChartModel chartModel = m_Chart.getChartModel();
      float lineProfiles[][][] = chartModel.getLineProfiles();
      int numChannels = chartModel.getNumChannels();

      int endPointX, endPointY;
      int startPointX, startPointY;
      int errorBarLineLength;

      Point point = new Point();

      // Set the error bar color
      graphics.setColor(Color.black);

      // Get the calculate max range so the correct (or at least comparable) scalefactor can be calculated.
      int maxRangeValue = calculateMaxRange(_getMaxRangeValue());
      float yScaleFactor;

      if (m_Chart.getOrientation() == IChart.ChartOrientation.CHART_ORIENTATION_VERTICAL)
        yScaleFactor = (float) boundingRectangle.height / (float) maxRangeValue;
      else
        yScaleFactor = (float) boundingRectangle.width / (float) maxRangeValue;

      IChart.ErrorBarType errorbarType = m_Chart.getErrorBarType();
      // Initialize the error bar line length.
      errorBarLineLength = ERROR_BAR_LINE_LENGTH_INIT;
      // determine which bars should be rendered
      boolean isDrawingPositiveBar = false;
      boolean isDrawingNegativeBar = false;
      switch (errorbarType)
      {
        case ERRORBARS_POSITIVE_AND_NEGATIVE:
          isDrawingPositiveBar = true;
          isDrawingNegativeBar = true;
          break;
        case ERRORBARS_POSITIVE:
          isDrawingPositiveBar = true;
          break;
        case ERRORBARS_NEGATIVE:
          isDrawingNegativeBar = true;
          break;
        default:
          break;
      }

      // determine the calculation mode
      IChart.ErrorBarCalculationMode mode = m_Chart.getErrorBarCalculationMode();
      float errorBarCalculationValue = m_Chart.getErrorBarCalculationValue();

      // Draw all the error bars for the chart.
      for (int chan = 0; chan < numChannels; chan++)
      {
        final int LENGTH = lineProfiles[chan][0].length;
        for (int count = 0; count < LENGTH; count++)
        {
          calculateDataPixelPosition(point, count, chan);

          // set the error bar length based selected type
          switch (mode)
          {
            case ERRORBARS_CALC_FIXED_VALUE:
              // A fixed value is converted to pixels with the range scale. In percent mode the
              // length is that percent of the point's own value. For example, 10 % of 40 at 4 px
              // per unit gives 16 px. Any other mode keeps the length at 0.
              errorBarLineLength = (int) (errorBarCalculationValue * yScaleFactor + 0.5f);
              break;
            case ERRORBARS_CALC_PERCENT:
              errorBarLineLength =
                      (int) (((errorBarCalculationValue / 100)) * lineProfiles[chan][0][count] * yScaleFactor + 0.5f);
              break;
            default:
              break;
          }
          // Set the start point and endpoint of the error bar.
          startPointX = point.x;
          startPointY = point.y;

          if (m_Chart.getOrientation() == IChart.ChartOrientation.CHART_ORIENTATION_VERTICAL)
          {
            // Draw a positive error bar
            if (isDrawingPositiveBar)
            {
              endPointX = startPointX;
              // Screen y grows downward, so the positive bar goes up by subtracting. Each bar ends
              // in a 5 px crossbar, 2 px either side.
              endPointY = startPointY - errorBarLineLength;
              graphics.drawLine(startPointX, startPointY, endPointX, endPointY);
              graphics.drawLine(startPointX - DELTA_X, endPointY, startPointX + DELTA_X, endPointY);
            }
            // Draw a negative error bar
            if (isDrawingNegativeBar)
            {
              endPointY = startPointY + errorBarLineLength;
              endPointX = startPointX;
              graphics.drawLine(startPointX, startPointY, endPointX, endPointY);
              graphics.drawLine(startPointX - DELTA_X, endPointY, startPointX + DELTA_X, endPointY);
            }
          }
          else
          {
            // Draw a positive error bar
            if (isDrawingPositiveBar)
            {
              // In horizontal orientation the range runs to the right, so the positive bar extends
              // right and its crossbar is vertical.
              endPointX = startPointX + errorBarLineLength;
              endPointY = startPointY;
              graphics.drawLine(startPointX, startPointY, endPointX, endPointY);
              graphics.drawLine(endPointX, startPointY - DELTA_Y, endPointX, startPointY + DELTA_Y);
            }
            // Draw a negative error bar
            if (isDrawingNegativeBar)
            {
              endPointX = startPointX - errorBarLineLength;
              endPointY = startPointY;
              graphics.drawLine(endPointX, endPointY, startPointX, startPointY);
              graphics.drawLine(endPointX, startPointY - DELTA_Y, endPointX, startPointY + DELTA_Y);
            }
          }
        }
      }
    }
  }

  /**
   * Renders the values (if any) of each data point in the chart.
   */
  final void renderChartValues(Graphics2D graphics, Rectangle boundingRectangle)
  {
    // Render the chart values (if any)
    if (m_Chart.isShowingValues())
    {
      // Use a simple style font to reduce clutter.
      Font simpleStyleFont = FONT_11;
      graphics.setFont(simpleStyleFont);

      IChartModel chartModel = m_Chart.getChartModel();
      float lineProfiles[][][] = chartModel.getLineProfiles();
      int numChannels = chartModel.getNumChannels();

      boolean showAllMinMaxValues = m_Chart.isShowingOnlyMinMaxValues();
      // Render only the min and max value of each channel.
      if (showAllMinMaxValues)
      {
        for (int chan = 0; chan < numChannels; chan++)
        {
          final int LENGTH = lineProfiles[chan][0].length;
          float channelMin = chartModel.getMinValue(chan);
          float channelMax = chartModel.getMaxValue(chan);

          // render only the first value that reaches the min and the first that reaches the max
          for (int count = 0; count < LENGTH; count++)
          {
            // Only the first point at the channel minimum and the first at the maximum are
            // labelled, because each loop breaks after one. <= and >= are used so that an exactly
            // matching value counts. On a flat channel both loops pick index 0, and that value is
            // drawn twice.
            if (lineProfiles[chan][0][count] <= channelMin)
            {
              _renderOneChartValue(graphics, count, chan, simpleStyleFont);
              break;
            }
          }

          for (int count = 0; count < LENGTH; count++)
          {

            if (lineProfiles[chan][0][count] >= channelMax)
            {
              _renderOneChartValue(graphics, count, chan, simpleStyleFont);
              break;
            }
          }
        }
      }
      else
      {
        for (int chan = 0; chan < numChannels; chan++)
        {
          final int LENGTH = lineProfiles[chan][0].length;
          for (int count = 0; count < LENGTH; count++)
          {
            _renderOneChartValue(graphics, count, chan, simpleStyleFont);
          }
        }
      }
    }
  }

  private void _renderOneChartValue(Graphics2D graphics, int index, int channel,
          Font simpleStyleFont)
  {
    Point point = new Point();
    float[][][] lineProfiles = m_Chart.getChartModel().getLineProfiles();
    FontMetrics theFontMetrics = graphics.getFontMetrics();
    final int descentSize = theFontMetrics.getDescent();
    // The font's point size stands in for its ascent when placing the text below the point.
    final int fontAscentSize = simpleStyleFont.getSize();
    int startX, startY;
    final int VERTICAL_SPACE_ABOVE_BAR_BEFORE_DATAPOINT_LABEL = 2;
    final boolean isValueShownAbove = m_Chart.isShowingValuesAboveDataPoint();
    final int HORIZONTAL_SPACE_BETWEEN_BELOW_BAR_BEFORE_DATAPOINT_LABEL = 4;

    // Calculate the cooridates of the point.
    calculateDataPixelPosition(point, index, channel);

    // Calcaulte the width of the data string.
    final String dataValue = m_ValueFormatter.format(lineProfiles[channel][0][index]);
    int textWidth = (int) (theFontMetrics.getStringBounds(dataValue, graphics).getWidth());

    // Calculate the x position for the text.
    if (m_Chart.getOrientation() == IChart.ChartOrientation.CHART_ORIENTATION_VERTICAL)
    {
      // Vertical charts centre the value on the point and place it above or below. Horizontal
      // charts place it to the right ("above") or left of the point.
      startX = point.x - textWidth / 2;

      if (isValueShownAbove)
        startY = point.y - descentSize - VERTICAL_SPACE_ABOVE_BAR_BEFORE_DATAPOINT_LABEL;
      else
        startY = point.y + fontAscentSize + VERTICAL_SPACE_ABOVE_BAR_BEFORE_DATAPOINT_LABEL;
    }
    else
    {
      if (isValueShownAbove)
        startX = point.x + HORIZONTAL_SPACE_BETWEEN_BELOW_BAR_BEFORE_DATAPOINT_LABEL;
      else
        startX = point.x - textWidth - HORIZONTAL_SPACE_BETWEEN_BELOW_BAR_BEFORE_DATAPOINT_LABEL;

      startY = point.y + descentSize;
    }

    graphics.setColor(Color.black);
    graphics.drawString(dataValue, startX, startY);
  }

  /**
   * Calculate spacing between gridlines for a range of data values.  This is used with values on the y-axis
   * (range) axis of charts.
   *
   * @param maxRangeValue     - the maximum range value shown on the range axis.
   * @param numberOfGridlines - the number of gridlines shown on the range axis.
   * @return the spacing along the range axis between tick labels
   */
  protected final float[] calculateRangeGridlineSpacing(int maxRangeValue, int numberOfGridlines)
  {
    // Calculate the y position of tick labels in the image.
    float[] gridLineSpacing = new float[Math.max(numberOfGridlines, 2)];
    float increment = 0f;

    // make sure that at least the 0-max values have the tick labels.
    if (numberOfGridlines < 2)
    {
      increment = (float) maxRangeValue / (float) 1;
      // The 0-max fallback needs two slots, which the Math.max above guarantees.
      numberOfGridlines = 2;
    }
    else
    {
      increment = (float) maxRangeValue / (float) (numberOfGridlines - 1);
    }

    float gridLineSpacingValue;

    // Assign the grid line values to the gridLineSpacing array.
    for (int i = 0; i < numberOfGridlines; i++)
    {
      gridLineSpacingValue = (float) (i) * increment;
      gridLineSpacing[i] = gridLineSpacingValue;
    }

    return gridLineSpacing;
  }


  /**
   * Generate label strings from a float[] of label values.
   *
   * @param ticks a list of float values that correspond to the values to be displayed on an axis
   * @return a string array of the values as Strings
   */
  final String[] generateLabelsFromValues(float ticks[])
  {
    String ticksLabels[] = null;

    if (ticks != null)
    {
      int ticksLength = ticks.length;
      ticksLabels = new String[ticksLength];
      for (int i = 0; i < ticksLength; i++)
        ticksLabels[i] = m_LabelFormatter.format(ticks[i]);
    }

    return ticksLabels;
  }

  @Override
  public final void renderNoDataMessage(IChart chart, Graphics2D graphics)
  {
    String message = "Select Endpoints for the Line Profile";

    graphics.setFont(FONT_14_BOLD);
    final Rectangle2D bounds = graphics.getFontMetrics().getStringBounds(message, graphics);

    final int centerX = chart.getWidth() / 2;
    final int centerY = chart.getHeight() / 2;

    // y is used as the baseline, so the text sits slightly above the exact centre.
    int x = (int) (centerX - (bounds.getWidth() / 2));
    int y = (int) (centerY - (bounds.getHeight() / 2));

    graphics.setColor(Color.black);

    // draw the text
    graphics.drawString(message, x, y);
  }

  private void _renderAxisLabel(Graphics2D graphics, Rectangle boundingRectangle, String string, boolean shouldVertical)
  {
    if (m_Chart.isShowingDomainAxisLabel() || m_Chart.isShowingRangeAxisLabel())
    {
      // Set the color for the label.
      graphics.setColor(m_Chart.getTextColor());
      final Font labelFont = m_Chart.getAxisLabelFont();
      graphics.setFont(labelFont);
      FontMetrics fontMetrics = graphics.getFontMetrics();
      final int descentSize = fontMetrics.getDescent();
      final int MAXY_SPACE_BELOW_LABEL = 11;

      int labelWidth = (int) (fontMetrics.getStringBounds(string, graphics).getWidth());

      if (shouldVertical)
      {
        // The rotated label is placed at a fixed distance from the component's left edge, font
        // size + 11 px, and at the vertical middle of the rectangle. Drawing at x - width / 2
        // before rotation centres the text along the axis after rotation.
        final int spaceBetweenY = MAXY_SPACE_BELOW_LABEL + labelFont.getSize();
        int xValue = spaceBetweenY;
        int yValue = (int) (boundingRectangle.getMaxY() - boundingRectangle.height / 2);

        // The rotation is set as a fresh transform rather than appended to the current one. The
        // saved transform must be restored right after drawing, or all later drawing stays
        // rotated.
        final AffineTransform currentTransform = graphics.getTransform();
        AffineTransform transform = new AffineTransform();
        // Rotate a quarter turn counter-clockwise around the label position.
        transform.rotate(-1.570795, xValue, yValue);
        graphics.setTransform(transform);

        graphics.drawString(string, xValue - labelWidth / 2, yValue);
        graphics.setTransform(currentTransform);
      }
      else
      {
        // Horizontal axis labels are centred on the rectangle and placed below the domain labels
        // by _getDomainAxisLabelYPos.
        int axisLabelXStart = ((boundingRectangle.width - labelWidth) / 2) + boundingRectangle.x;
        int axisLabelYStart = _getDomainAxisLabelYPos(graphics, boundingRectangle) - descentSize;
        graphics.drawString(string, axisLabelXStart, axisLabelYStart);
      }
    }
  }

  private int _getDomainLabelsYPos(Graphics2D graphics, Rectangle boundingRectangle)
  {
    // Returns the bottom of the domain label band. Each part is added only when shown, in the same
    // order calculateDomainLabelAreaHeight uses for vertical charts.
    int lastDomainLabel = (int) boundingRectangle.getMaxY();
    if (m_Chart.isShowingDomainTickMarks())
      lastDomainLabel += CHART_DOMAIN_TICK_SPACING;
    if (m_Chart.isShowingDomainLabels())
      lastDomainLabel += m_Chart.getLabelFont().getSize() + SPACE_ABOVE_X_AXIS_LABELS;
    return lastDomainLabel;
  }

  private int _getDomainAxisLabelYPos(Graphics2D graphics, Rectangle boundingRectangle)
  {
    int domainAxisLabel = _getDomainLabelsYPos(graphics, boundingRectangle);
    if (m_Chart.isShowingDomainAxisLabel())
    {
      domainAxisLabel += m_Chart.getAxisLabelFont().getSize() + SPACE_ABOVE_X_AXIS_LABELS;
    }

    return domainAxisLabel;
  }

  @Override
  public void setUsingRangeAutoScaling(boolean b)
  {
    m_IsUsingRangeAutoScaling = b;
  }

  @Override
  public boolean isUsingRangeAutoScaling()
  {
    return m_IsUsingRangeAutoScaling;
  }

  @Override
  public void setRangeMaximumValue(float rangeMaxValue)
  {
    m_RangeMaximumValue = rangeMaxValue;
  }

  @Override
  public float getRangeMaximumValue()
  {
    return m_RangeMaximumValue;
  }
} // End of AbstractChartRenderer class
