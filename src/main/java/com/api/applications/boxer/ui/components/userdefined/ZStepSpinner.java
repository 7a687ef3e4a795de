/*
 * Shows and edits the Z step size and writes each change to NonProtocolModel.setZStep, while step
 * events from EventNotifier set the spinner from outside. The range and default come from
 * NonProtocolModel constants unless the running application reports a variant with its own fixed
 * range. The m_IsListening flag is cleared during a write, so a step event arriving meanwhile is
 * not applied back to the spinner.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.events.CrtZStepEvent;
import com.api.applications.boxer.events.CrtZStepListener;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.ui.lookandfeel.IUIResources;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.Debug;
import com.api.ui.UIUtility;

import java.awt.Dimension;
import java.text.DecimalFormat;

import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

public class ZStepSpinner extends BoxerNumberSpinner implements CrtZStepListener
{

  private JFormattedTextField m_ZStepField;
  private boolean    m_IsListening           = true;
  private NumberFormatter m_ZStepFormatter;

  public ZStepSpinner()
  {
    // Null makes _init create the model and push its initial value to NonProtocolModel.
    _init(null);
  }

  @Override
  public void setEnabled(boolean aFlag)
  {
    super.setEnabled(aFlag);
    m_ZStepField.setEnabled(aFlag);
  }

  @Override
  public void evtCrtZStep(CrtZStepEvent anEvent)
  {
    // Ignored while the change listener is writing the step.
    if (m_IsListening)
    {
      setValue(anEvent.getZStep());
    }
  }

  private void _init(BoxerSpinnerNumberModel theModel)
  {
    setToolTipText("<HTML>Set the Z step."
        +"<BR><Table cellpadding=\"0\">"
        +    "<TR><TD><I>Hint:</I></TD><TD>CTRL+arrow = 10 x Increment</TD></TR>"
        +    "<TR><TD></TD><TD>SHIFT+arrow=Increment/10</TD></TR>"
        +  "</TABLE>");
    m_ZStepFormatter = new NumberFormatter(new DecimalFormat("###0.0"));
    m_ZStepFormatter.setValueClass(Double.class);
    if (theModel == null)
    {
      double tmpStepMin_cc = NonProtocolModel.ZSTEP_MIN_DEFAULT;
      double tmpStepMax_cc = NonProtocolModel.ZSTEP_MAX_DEFAULT;
      double tmpStepDefault_cc = NonProtocolModel.ZSTEP_DEFAULT;
      // Cytell uses its own step range
      if (BaseApplication.getInstance().isCytell())
      {
        tmpStepMin_cc = 1.0;
        tmpStepMax_cc = 200.0;
        tmpStepDefault_cc = 8.0;
      }

      // The default serves as both the initial value and the arrow increment.
      setModel(new BoxerSpinnerNumberModel(tmpStepDefault_cc,
                                           tmpStepMin_cc,
                                           tmpStepMax_cc,
                                           tmpStepDefault_cc));
      // Pushes the initial step at once, so the stored step matches the spinner before any user
      // change.
      NonProtocolModel.getInstance().setZStep((Double)getModel().getValue());
    }
    // Width in pixels, used as the minimum, preferred and maximum width.
    Dimension tmpSize = new Dimension(75, UIUtility.getDefaultButtonHeight());
    enforceLimits(true);
    setMaximumSize(tmpSize);
    setMinimumSize(tmpSize);
    setPreferredSize(tmpSize);
    m_ZStepField = ((JSpinner.DefaultEditor)getEditor()).getTextField();
    m_ZStepField.setFont(IUIResources.getStandardFont(IUIResources.StandardFont.DEFAULT));
    m_ZStepField.setEditable(true);
    // One formatter for all states keeps the one-decimal format while typing.
    DefaultFormatterFactory tmpF = new DefaultFormatterFactory(m_ZStepFormatter, m_ZStepFormatter, m_ZStepFormatter);
    m_ZStepField.setFormatterFactory(tmpF);
    addChangeListener(new ChangeListener()
    {
      @Override
      public void stateChanged(ChangeEvent anEvent)
      {
        try
        {
          m_IsListening = false;
          NonProtocolModel.getInstance().setZStep((Double)getModel().getValue());
        }
        catch (Exception e)
        {
          // Unlike ZSpinner, nothing is reverted here; the spinner keeps the value that could not
          // be stored.
          Debug.warn(this, "Unable to set z step: " + e.getMessage());
        }
        finally
        {
          // Restored in finally so later step events are applied again.
          m_IsListening = true;
        }
      }
    });
    EventNotifier.addCrtZStepEventListener(this);
  }
}
