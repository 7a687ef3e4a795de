package com.api.tools.lineprofile;

import com.api.tools.measure.MeasureModel;

/**	MeasureModel Implementation for line chart.
 *  
 *  group: lineprofile
 */
public class LineChartModel extends MeasureModel {

  /**	Separate Line Chart windows are not cleared on New Image. 
   * 
   * @return
   */
  @Override
  protected boolean _clearOnNewImage() {
    return false;
  }

  /**	setMeasureMethod is disabled for Line Charts. 
   * 
   * @param measureMethod
   */
  @Override
  public void setMeasureMethod(int measureMethod) {
    // The value is ignored, so the measure method stays fixed and getMeasureMethod always reports
    // 0.
    return;
  }

  /** getMeasureMethod is disabled for Line Charts.
   * 
   */
  @Override
  public int getMeasureMethod() {
    return 0;
  }
  
}//end class
