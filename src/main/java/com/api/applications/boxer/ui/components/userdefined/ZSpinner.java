/*
 * Shows and drives the Z focus position held by NonProtocolModel through a number spinner. At
 * construction it reads Z bounds from the shared scanner's slide for the current lens, clamps the
 * stored Z into them and builds the spinner model from the result. Each value change goes through
 * a change listener into _doMove, which writes the value to NonProtocolModel and puts the spinner
 * back to the stored position when the write is refused, differs or throws. Through EventNotifier
 * it follows external Z changes, takes new step sizes and recomputes bounds when the objective
 * lens changes. The m_IsListening flag, shared by _doMove and evtCrtZ, keeps a write in progress
 * from being disturbed by its own echoes.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.events.CrtZEvent;
import com.api.applications.boxer.events.CrtZListener;
import com.api.applications.boxer.events.CrtZStepEvent;
import com.api.applications.boxer.events.CrtZStepListener;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.PclObjectiveLensEvent;
import com.api.applications.boxer.events.PclObjectiveLensListener;
import com.api.applications.boxer.ui.lookandfeel.IUIResources;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;
import com.api.framework.geometry.Point3D;
import com.api.framework.util.Debug;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.hardware.ICSlide;
import com.api.icsconnector.managers.ScanManager;
import com.api.ui.UIUtility;

import java.awt.Dimension;
import java.text.DecimalFormat;

import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

public class ZSpinner extends BoxerNumberSpinner implements CrtZListener,CrtZStepListener, PclObjectiveLensListener
{

  /**
   * Width in pixels, used as the minimum, preferred and maximum width so the spinner never
   * stretches; the height is the default button height.
   */
  private static final int    PREFERRED_WIDTH = 90;
  private              JFormattedTextField m_ZField;
  /**
   * Cleared only while _doMove runs; during that time incoming Z events are ignored and change
   * events from _doMove's own reverts return at once.
   */
  private boolean    m_IsListening = true;
  private NumberFormatter m_ZFormatter;

  public ZSpinner()
  {
    // Passing null makes _init build the model itself from the current lens and the slide bounds.
    _init(null);
  }

  @Override
  public void setEnabled(boolean aFlag)
  {
    super.setEnabled(aFlag);
    // The flag is passed on to the editor's text field as well as the spinner itself.
    m_ZField.setEnabled(aFlag);
  }

  @Override
  public void evtCrtZStep(CrtZStepEvent anEvent)
  {
    BoxerSpinnerNumberModel tmpModel = (BoxerSpinnerNumberModel)getModel();
    // Only the arrow increment changes; the current value and the bounds stay as they are.
    tmpModel.setStepSize(anEvent.getZStep());
  }

  @Override
  public void evtPclObjectiveLens(PclObjectiveLensEvent anEvent)
  {
    _updateRange(anEvent.getObjectiveLensInfo().getId());
  }

  /**
   * Update spinner bounds based on the slide parameters for the given lens.
   * After limits have been updated, the current value, clamped to them, is set
   * again and moved to.
   *
   * @param aLensID id of the objective lens
   */
  private void _updateRange(int aLensID)
  {
    BoxerSpinnerNumberModel tmpModel = (BoxerSpinnerNumberModel)getModel();
    double tmpZ = ((Double)tmpModel.getValue()).doubleValue();
    // Passing false clamps Z into the new lens bounds instead of widening them, e.g. bounds
    // 100..500 with a current 620 give a value of 500.
    Point3D tmpZRange = getZRange_cc(tmpZ, ICScanner.getSharedInstance().getSlide(), aLensID, false);
    tmpModel.setMinimum(tmpZRange.getX());
    tmpModel.setMaximum(tmpZRange.getY());
    tmpModel.setValue(tmpZRange.getZ());
    // Moves explicitly, so the stored position is brought in line with the clamped value even if
    // setting the model fired no change event; a second _doMove with the same value does no harm.
    _doMove();
  }

  @Override
  public void evtCrtZ(CrtZEvent anEvent)
  {
    // Skipped while _doMove is writing, so a position reported during the write cannot overwrite
    // the value being moved to.
    if (m_IsListening)
    {
      setValue(anEvent.getZ());
    }
  }

  private void _init(BoxerSpinnerNumberModel theModel)
  {
    setToolTipText("<HTML>The present Z focus position in um. To change the Z position,"
        + " enter a new value or increment the position by the Z Step size.");
    // Shows one decimal place and parses text as Double, which the Double casts in _doMove and
    // _updateRange depend on.
    m_ZFormatter = new NumberFormatter(new DecimalFormat("#####0.0"));
    m_ZFormatter.setValueClass(Double.class);
    // The constructor always passes null, so this branch always builds the model.
    if (theModel == null)
    {
      ICLen tmpLen = ScanManager.getSharedInstance().getCurrentLens();
      Point3D tmpRange = getZRange_cc(
          NonProtocolModel.getInstance().getZPosition_cc(),
          ICScanner.getSharedInstance().getSlide(),
          (tmpLen != null)?tmpLen.getId():0,
          false);
      // Writes the clamped Z back so the stored position and the spinner's first value agree.
      if (tmpRange.getZ() != NonProtocolModel.getInstance().getZPosition_cc())
      {
        NonProtocolModel.getInstance().setZPosition_cc(tmpRange.getZ());
      }
      // Arguments are value, minimum, maximum and step, in that order.
      setModel(new BoxerSpinnerNumberModel(
          tmpRange.getZ(), tmpRange.getX(),
          tmpRange.getY(),
          NonProtocolModel.ZSTEP_DEFAULT));
    }
    Dimension tmpSize = new Dimension(PREFERRED_WIDTH, UIUtility.getDefaultButtonHeight());
    enforceLimits(true);
    setMaximumSize(tmpSize);
    setMinimumSize(tmpSize);
    setPreferredSize(tmpSize);
    // The cast assumes the editor is a JSpinner.DefaultEditor, which holds the text field.
    m_ZField = ((JSpinner.DefaultEditor)getEditor()).getTextField();
    m_ZField.setFont(IUIResources.getStandardFont(IUIResources.StandardFont.DEFAULT));
    m_ZField.setEditable(true);
    // The same formatter serves the default, display and edit states, so the one-decimal format
    // holds while typing too.
    DefaultFormatterFactory tmpF = new DefaultFormatterFactory(m_ZFormatter, m_ZFormatter, m_ZFormatter);
    m_ZField.setFormatterFactory(tmpF);
    addChangeListener(new ChangeListener()
    {
      @Override
      public void stateChanged(ChangeEvent anEvent)
      {
        // Arrow clicks, typed values and setValue calls from evtCrtZ all reach _doMove here.
        _doMove();
      }
    });
    // Listeners are registered last, once the model and editor exist, so an event arriving at once
    // finds a complete component.
    EventNotifier.addCrtZStepEventListener(this);
    EventNotifier.addCrtZEventListener(this);
    EventNotifier.addPclObjectiveLensEventListener(this);
  }

  private void _doMove()
  {
    // Guards against re-entry: the reverts below change the model, which calls this method again
    // through the change listener.
    if (!m_IsListening) return;
    try
    {
      m_IsListening = false;
      double tmpTarget_cc = ((Double)getModel().getValue()).doubleValue();
      // Reverts when the model refuses the target or keeps a different value, e.g. a target of
      // 250.0 stored as 249.9 makes the spinner show 249.9.
      if (!NonProtocolModel.getInstance().setZPosition_cc(tmpTarget_cc)
          || NonProtocolModel.getInstance().getZPosition_cc() != tmpTarget_cc)
      {
        getModel().setValue(NonProtocolModel.getInstance().getZPosition_cc());
      }
    }
    catch (Exception e)
    {
      Debug.warn(this, "Unable to set z: " + e.getMessage());
      // On any exception the spinner also falls back to the stored position.
      getModel().setValue(NonProtocolModel.getInstance().getZPosition_cc());
    }
    finally
    {
      // Restored in finally so the next change is handled even after a failure.
      m_IsListening = true;
    }
    Debug.debug("stateChanged done");
  }

  /****************************************************************************/
  /**
   * Retrieve limits for the z range, adjust them for the given lens and
   * make sure current z value is within the range.
   * <p/>
   * If bounds does not contain z then modify zMin/zMax i.e. modify
   * bounds with adjustBounds flag or modify z (provide a new value) in
   * case bounds is fixed.
   *
   * @param aZ current z value
   * @param aSlide slide
   * @param aLensId id of the objective lens
   * @param adjustBounds true to widen the bounds, false to clamp z
   * @return point holding zMin (x), zMax (y) and z (z)
   */
  /****************************************************************************/
  public static Point3D getZRange_cc(double aZ, ICSlide aSlide, int aLensId,
                                     boolean adjustBounds)
  {
    // The lens may be null; this only logs a warning, and the null lens is still passed to the
    // bound queries.
    ICLen tmpLens = ICScanner.getSharedInstance().getICLenList().getLensById(aLensId);
    if (tmpLens == null) Debug.warn("Lens not found: offset not applied to ZSpinner");
    // Bounds come from the shared scanner's current slide.
    double tmpZMax =
        ICScanner.getSharedInstance().getSlide().getScanBoundMaxZ_cc(tmpLens);
    double tmpZMin =
        ICScanner.getSharedInstance().getSlide().getScanBoundMinZ_cc(tmpLens);
    double tmpZ = aZ;
    // Bounds are inclusive: a Z equal to the minimum or maximum passes through unchanged.
    if (tmpZ < tmpZMin || tmpZ > tmpZMax)
    {
      Debug.warn("Trouble setting initial range for ZSpinner: zMin="
                 +  String.format("%.1f", tmpZMin)
                 + ", z=" + String.format("%.1f", tmpZ)
                 + ", zMax=" + String.format("%.1f", tmpZMax));
      // With bounds 100..500 and Z 50, widening gives a minimum of 50 with Z kept at 50; clamping
      // keeps the bounds and gives Z 100.
      if (adjustBounds)
      {
        // Adjust bounds
        if (tmpZ < tmpZMin)
        {
          Debug.warn("zMin will be reset to " + String.format("%.1f", tmpZ));
          tmpZMin = tmpZ;
        }
        if (tmpZ > tmpZMax)
        {
          Debug.warn("zMax will be reset to " + String.format("%.1f", tmpZ));
          tmpZMax = tmpZ;
        }
      }
      else
      {
        // Adjust z to be within fixed bounds
        tmpZ = Math.min(tmpZMax, Math.max(tmpZMin, tmpZ));
        Debug.warn("z will be reset to " + String.format("%.1f", tmpZ));
      }
    }
    return new Point3D(tmpZMin, tmpZMax, tmpZ);
  }
}
