/*
 * Builds the Swing editor for one liquid-handling dispense event and keeps it in step with that
 * event's data object. The constructor creates spinners and check boxes and hooks a listener to
 * each one. It then lays them out in an upper panel for volume, flow rate and delay, and a lower
 * panel for the contact, depth and mixing options. updateGuiInfoFromIndexTreeNode loads an event
 * into the controls, clamping values to the card's ranges. m_NotifyOtherGuy is turned off during
 * that load so the listeners do not write back, and on again afterwards so user edits flow into
 * the event. lockUI, unlockUI and the check-box listeners all route enablement through
 * _conditionallyEnable, which makes the depth and mixing controls depend on the contact-dispensing
 * and mixing selections.
 */
package com.api.applications.boxer.ui.panels.protocoleditor.liquidhandling;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.data.LiquidHandlingDispenseEvent;
import com.api.applications.boxer.ui.panels.protocoleditor.LiquidHandingCardPanel;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.BoxerSpinnerNumberEditor;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;
import com.api.icsconnector.managers.ScanManager;
import com.api.ui.UIUtility;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Dispense card for the properties panel
 */
public class EventDispenseCard extends LiquidHandlingCard 
{ 
   /**
    * Volume range and step, in microlitres; the volume spinner and the rounding in both the
    * listener and the loader use these three values.
    */
   private int m_MinVolume_ul             = 10;
   private int m_MaxVolume_ul             = 100;
   private int m_MinVolumeIncrement_ul    = 10;
   /**
    * The flow-rate limits are read from the shared application config when the card is constructed
    * and truncated to int, because the spinner works in whole microlitres per second.
    */
   private int m_MinFlowRate              = (int)BoxerConfigEngine.getSharedInstance().getAppConfig().getLiquidHandlingMinFlowRate();
   private int m_MaxFlowRate              = (int)BoxerConfigEngine.getSharedInstance().getAppConfig().getLiquidHandlingMaxFlowRate();
   /**
    * The mixing-cycle and mixing-volume limits also come from the app config, so each card takes
    * whatever values are configured when it is created.
    */
   private int m_MinMixingCycles          = BoxerConfigEngine.getSharedInstance().getAppConfig().getLiquidHandlingMinMixingCycles();
   private int m_MaxMixingCycles          = BoxerConfigEngine.getSharedInstance().getAppConfig().getLiquidHandlingMaxMixingCycles();
   private int m_MinMixingVolume_ul       = BoxerConfigEngine.getSharedInstance().getAppConfig().getLiquidHandlingMinMixingVol_ul();
   private int m_MaxMixingVolume_ul       = BoxerConfigEngine.getSharedInstance().getAppConfig().getLiquidHandlingMaxMixingVol_ul();
   private int m_MinDelayTime_sec         = 0;
   /**
    * 60 * 60 * 24 = 86400 seconds, so the delay can range up to one day.
    */
   private int m_MaxDelayTime_sec         = 60 * 60 * 24;
   /**
    * The depth limits are not final: updateGuiInfoFromIndexTreeNode can raise the minimum to 0.1,
    * and the value then stays on this card for every later event it loads.
    */
   private double m_MinDispenseDepth_mm   = 0.0;
   private double m_MaxDispenseDepth_mm   = 100.0;
   private BoxerNumberSpinner m_VolumeSpinner;
   private BoxerNumberSpinner m_FlowRateSpinner;
   private BoxerNumberSpinner m_DelaySpinner;
   private BoxerNumberSpinner m_DispenseDepthSpinner;
   private JCheckBox          m_ContactDispensingCheckBox;
   private JCheckBox          m_MixingCheckBox;
   private JCheckBox          m_ApplyOffCenterCheckBox;
   private BoxerNumberSpinner m_MixingVolumeSpinner;

   /**
    * The event being edited; it stays null until the first updateGuiInfoFromIndexTreeNode call,
    * and every listener skips its write while it is null.
    */
   private LiquidHandlingDispenseEvent m_LH_Event = null;
   private boolean m_NotifyOtherGuy               = false;  // if false, changes from the UI do not get reflected in the data model
   /**
    * Set by lockUI and cleared by unlockUI; the contact listener and the loader read it so that
    * re-enabling controls never undoes a lock.
    */
   private boolean m_UILocked                     = false;
   private ChangeListener m_ChangeListener;
   private BoxerNumberSpinner m_MixingCyclesSpinner;
   private JLabel m_DispenseDepthLabel;
   private JLabel m_MixingCyclesLabel;
   private JLabel m_MmLabel;
   private JLabel m_MixingVolumeLabel;
   private JLabel m_MixingVolumeUnits;

   /**
    * Rounds num to the nearest multiple of numPerGroup, with halves rounding up, by adding 0.5
    * before the int cast truncates. For example, 47 with a group of 10 gives 4.7 + 0.5 = 5.2,
    * which becomes 5 and then 50; 44 gives 4.9, which becomes 4 and then 40. The truncation goes
    * toward zero, so this holds for non-negative num.
    */
   private int _getNearestValue(int num, int numPerGroup)
   {
      return numPerGroup * (int)(0.5 + ((double)num / numPerGroup));
   }

   //--------------------------------------------------------------
   // Build the dispense card panel
   public EventDispenseCard(LiquidHandingCardPanel parent)
   {
      super(parent);    // call the default liquid handling card constructor

      setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Dispense Parameters"), BorderFactory.createEmptyBorder(2,2,2,2)));

      Dimension prefDimension = new Dimension(100,UIUtility.getDefaultWidgetHeight());

      // The model's initial value is one increment (10), which is also the minimum; its step
      // equals the rounding increment, so arrow clicks stay on the grid.
      BoxerSpinnerNumberModel model = new BoxerSpinnerNumberModel(m_MinVolumeIncrement_ul, m_MinVolume_ul, m_MaxVolume_ul, m_MinVolumeIncrement_ul);
      m_VolumeSpinner = new BoxerNumberSpinner(model);
      m_VolumeSpinner.enforceLimits(true);
      m_VolumeSpinner.setToolTipText("Select a dispense volume in " + m_MinVolumeIncrement_ul + " ul increments. Min volume=" + m_MinVolume_ul + ", max volume=" + m_MaxVolume_ul + " ul");
      m_VolumeSpinner.setMaximumSize(prefDimension);
      m_VolumeSpinner.setMinimumSize(prefDimension);
      m_VolumeSpinner.setPreferredSize(prefDimension);
      // Typed values can fall off the 10 µl grid, so the listener snaps them to the grid before
      // storing them in the event.
      m_VolumeSpinner.addChangeListener(new ChangeListener()
      {
         public void stateChanged(ChangeEvent e)
         {
            if (m_NotifyOtherGuy && (m_LH_Event != null)) // don't respond to changes made by the code
            {                                             // round to the nearest volume increment
               Integer num = (Integer)m_VolumeSpinner.getValue();
               // For example, a typed 55 becomes 60 and a typed 42 becomes 40.
               int newValue = _getNearestValue(num, m_MinVolumeIncrement_ul);
               // The event receives the rounded value first, and then the spinner is set to it.
               // Rounding a value that is already rounded returns the same number, so any change
               // event caused by that setValue stores the same volume again and nothing further
               // changes.
               m_LH_Event.setVolume_ul(newValue);

               // show the rounded value in the spinner
               m_VolumeSpinner.setValue(newValue);
            }
         }
      });


      // flow rate
      model = new BoxerSpinnerNumberModel(130, m_MinFlowRate, m_MaxFlowRate, 10);
      // The initial value of 130 is replaced by the event's clamped flow rate once an event is
      // loaded.
      m_FlowRateSpinner = new BoxerNumberSpinner(model);
      m_FlowRateSpinner.enforceLimits(true);
      m_FlowRateSpinner.setToolTipText("Dispense operation flow rate in ul/sec. The pump is calibrated and tested at 90 ul/sec.");
      m_FlowRateSpinner.setMaximumSize(prefDimension);
      m_FlowRateSpinner.setMinimumSize(prefDimension);
      m_FlowRateSpinner.setPreferredSize(prefDimension);
      // The flow rate is stored as the spinner shows it, with no rounding, unlike the volume.
      m_FlowRateSpinner.addChangeListener(new ChangeListener()
      {
         public void stateChanged(ChangeEvent e)
         {
            if (m_NotifyOtherGuy && (m_LH_Event != null)) // don't respond to changes made by the code
            {
               Integer num = (Integer)m_FlowRateSpinner.getValue();
               m_LH_Event.setFlowRate(num);
            }
         }
      });


      // the number of seconds of the delay
      model = new BoxerSpinnerNumberModel(0, m_MinDelayTime_sec, m_MaxDelayTime_sec, 1);
      // The delay counts whole seconds, from 0 up to m_MaxDelayTime_sec.
      m_DelaySpinner = new BoxerNumberSpinner(model);
      m_DelaySpinner.enforceLimits(true);
      m_DelaySpinner.setMaximumSize(prefDimension);
      m_DelaySpinner.setMinimumSize(prefDimension);
      m_DelaySpinner.setPreferredSize(prefDimension);
      m_DelaySpinner.setToolTipText("Delay time (in seconds) before the start of the dispense.");
      m_DelaySpinner.addChangeListener(new ChangeListener()
      {
         public void stateChanged(ChangeEvent e)
         {
            if (m_NotifyOtherGuy && (m_LH_Event != null)) // don't respond to changes made by the code
            {
               Integer num = (Integer)m_DelaySpinner.getValue();
               m_LH_Event.setDelay_sec(num);
            }
         }
      });


      // dispense depth
      model = new BoxerSpinnerNumberModel(0.000, m_MinDispenseDepth_mm, m_MaxDispenseDepth_mm, 1.000);
      // A depth model of doubles from 0 to 100 mm with a step of 1 mm; the listener and
      // setMaxDispenseDepthValue_mm cast its value to Double.
      model.setSmallIncrement(0.1);
      m_DispenseDepthSpinner = new BoxerNumberSpinner(model);
      m_DispenseDepthSpinner.enforceLimits(true);
      m_DispenseDepthSpinner.setMaximumSize(prefDimension);
      m_DispenseDepthSpinner.setMinimumSize(prefDimension);
      m_DispenseDepthSpinner.setPreferredSize(prefDimension);
      m_DispenseDepthSpinner.setToolTipText("<HTML>The needle Z position relative to the nominal top of the plate. Only used for contact dispensing.<BR>" +
                                            "Otherwise dispensing occurs at the top of the plate.");
      // The depth spinner starts enabled, but _conditionallyEnable turns it off unless contact
      // dispensing is selected.
      m_DispenseDepthSpinner.addChangeListener(m_ChangeListener = new ChangeListener() // optionally respond to low level changes in the GUI
      {
         public void stateChanged(ChangeEvent e)
         {
            if (m_NotifyOtherGuy && (m_LH_Event != null)) // don't respond to changes made by the code
            {
               double dispenseDepth = ((Double) m_DispenseDepthSpinner.getValue()).doubleValue();
               m_LH_Event.setDispenseDepth_mm(dispenseDepth);
            }
         }
      });

      // mixing cycles
      int cycles = 3;
      // The default of 3 is clamped into the configured range; with a configured minimum of 5 it
      // becomes 5, and with a maximum of 2 it becomes 2.
      if(cycles < m_MinMixingCycles) cycles = m_MinMixingCycles;
      if(cycles > m_MaxMixingCycles) cycles = m_MaxMixingCycles;
      model = new BoxerSpinnerNumberModel(cycles, m_MinMixingCycles, m_MaxMixingCycles, 1); // default 3
      model.setSmallIncrement(1);
      m_MixingCyclesSpinner = new BoxerNumberSpinner(model);
      m_MixingCyclesSpinner.enforceLimits(true);
      // The mixing-cycle and mixing-volume spinners start disabled and are turned on only by the
      // mixing listener or by _conditionallyEnable when both contact and mix are selected.
      m_MixingCyclesSpinner.setEnabled(false);
      m_MixingCyclesSpinner.setMaximumSize(prefDimension);
      m_MixingCyclesSpinner.setMinimumSize(prefDimension);
      m_MixingCyclesSpinner.setPreferredSize(prefDimension);
      m_MixingCyclesSpinner.setToolTipText("The number of mixing cycles to perform.");
      // This assignment replaces the listener stored in m_ChangeListener by the depth spinner; the
      // field ends up holding whichever listener was assigned last.
      m_MixingCyclesSpinner.addChangeListener(m_ChangeListener = new ChangeListener() // optionally respond to low level changes in the GUI
      {
         public void stateChanged(ChangeEvent e)
         {
            if (m_NotifyOtherGuy && (m_LH_Event != null)) // don't respond to changes made by the code
            {
               int cycles = (Integer) m_MixingCyclesSpinner.getValue();
               m_LH_Event.setMixingCycles(cycles);
            }
         }
      });
     
      // mixing volume
      model = new BoxerSpinnerNumberModel(m_MinMixingVolume_ul, m_MinMixingVolume_ul, m_MaxMixingVolume_ul, 1);
      // The mixing volume starts at the configured minimum, with steps of 1 µl.
      model.setSmallIncrement(1);
      m_MixingVolumeSpinner = new BoxerNumberSpinner(model);
      m_MixingVolumeSpinner.enforceLimits(true);
      m_MixingVolumeSpinner.setEnabled(false);
      m_MixingVolumeSpinner.setMaximumSize(prefDimension);
      m_MixingVolumeSpinner.setMinimumSize(prefDimension);
      m_MixingVolumeSpinner.setPreferredSize(prefDimension);
      m_MixingVolumeSpinner.setToolTipText("The volume of the mixing operation.");
      m_MixingVolumeSpinner.addChangeListener(m_ChangeListener = new ChangeListener() // optionally respond to low level changes in the GUI
      {
         public void stateChanged(ChangeEvent e)
         {
            if (m_NotifyOtherGuy && (m_LH_Event != null)) // don't respond to changes made by the code
            {
               int mixingVolume = (Integer) m_MixingVolumeSpinner.getValue();
               m_LH_Event.setMixingVolume_ul(mixingVolume);
            }
         }
      });


      // contact dispensing places the needle in the well before dispensing
      m_ContactDispensingCheckBox = new JCheckBox("Contact Dispensing");
      m_ContactDispensingCheckBox.setToolTipText("<HTML>Position the needle within the well before dispensing.<BR>The fluid volume and related well parameters must be correct in order for<BR>contact dispensing to work as expected.");
      // An ActionListener fires on user clicks but not on setSelected, so the setSelected calls in
      // the loader do not reach this code.
      m_ContactDispensingCheckBox.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            if (m_NotifyOtherGuy && (m_LH_Event != null)) // don't respond to changes made by the code
            {
               m_LH_Event.setContactDispensingSelected(m_ContactDispensingCheckBox.isSelected());
               // Toggling contact dispensing changes which depth and mixing controls are usable,
               // unless the UI is locked.
               _conditionallyEnable(!m_UILocked);

               // update the spinner without writing back to the data model
               m_NotifyOtherGuy = false;

               // clamp the stored dispense depth to the allowed range and show it in the spinner
               Double curMinDispensingHeight = new Double(m_LH_Event.getDispenseDepth_mm());
               // For example, a stored depth of 120 mm is shown as 100 mm. While notification is
               // off the event keeps its own value, so only the display is clamped.
               if(curMinDispensingHeight < m_MinDispenseDepth_mm){
                  curMinDispensingHeight = m_MinDispenseDepth_mm;
               }
               if(curMinDispensingHeight > m_MaxDispenseDepth_mm){
                  curMinDispensingHeight = m_MaxDispenseDepth_mm;
               }
               m_DispenseDepthSpinner.setValue(curMinDispensingHeight);

               // Notification is turned back on so later user edits to the depth reach the event
               // again.
               m_NotifyOtherGuy = true;
            }
         }
      });

      m_MixingCheckBox = new JCheckBox("Mix");
      m_MixingCheckBox.setToolTipText("Perform aspirate/dispense cycles to mix the liquid within the well.");
      m_MixingCheckBox.setEnabled(false);
      // Mixing is refused when contact dispensing is on and the depth is effectively zero (below
      // 0.0001 mm). In that case the box is unticked, a warning is shown, and the method returns
      // before the event or the dependent controls change.
      m_MixingCheckBox.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            if (m_NotifyOtherGuy && (m_LH_Event != null)) // don't respond to changes made by the code
            {
               boolean mixingSelected = m_MixingCheckBox.isSelected();

               if(mixingSelected){
                  if(m_ContactDispensingCheckBox.isSelected()){
                     double curMinDepth = ((Double) m_DispenseDepthSpinner.getValue()).doubleValue();
                     // The null test on the spinner comes after getValue has already been called
                     // on it; the inner test repeats the outer depth condition.
                     if ((m_DispenseDepthSpinner != null) && (curMinDepth < 0.0001))
                     {
                        if (curMinDepth < 0.0001)
                        {                       
                           m_MixingCheckBox.setSelected(false);
                           mixingSelected = false;

                           String msg = "To enable mixing, set the dispense depth greater than zero.";
                           String title = "Set the Dispense Depth";
                           JOptionPane.showMessageDialog(null, msg, title, JOptionPane.WARNING_MESSAGE);
                           return; 
                        }
                     }
                  }
               }

               double curMinDispensingHeight = m_MinDispenseDepth_mm;
               // With mixing on, the depth spinner's minimum becomes 1.0 mm; with mixing off it
               // falls back to m_MinDispenseDepth_mm, which may be the 0.1 set by the loader.
               m_DispenseDepthSpinner.setMinimum(mixingSelected ? 1.0 : curMinDispensingHeight);

               // Unticking mixing always reaches this point, because the depth check above applies
               // only when mixing is being selected.
               m_LH_Event.setMixingSelected(mixingSelected);

               // The mixing cycles and volume controls follow the box directly; this matches
               // _conditionallyEnable when contact dispensing is selected.
               m_MixingCyclesLabel.setEnabled(mixingSelected);
               m_MixingCyclesSpinner.setEnabled(mixingSelected);

               m_MixingVolumeLabel.setEnabled(mixingSelected);
               m_MixingVolumeUnits.setEnabled(mixingSelected);
               m_MixingVolumeSpinner.setEnabled(mixingSelected);
            }
         }
      });


      // off-center dispensing
      m_ApplyOffCenterCheckBox = new JCheckBox("Dispense off-center");
      m_ApplyOffCenterCheckBox.setToolTipText("<HTML>Dispense fluid away from the center of the well.<BR>" +
                                              "The needle will be positioned off-center in the negative Y direction by 1/4 of the well's height.<BR>" +
                                              "Be sure that the well size is set correctly.");
      // The off-center flag is stored directly; it has no dependent controls, so enablement does
      // not change.
      m_ApplyOffCenterCheckBox.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            if (m_NotifyOtherGuy && (m_LH_Event != null)) // don't respond to changes made by the code
            {
               m_LH_Event.setApplyOffCenter(m_ApplyOffCenterCheckBox.isSelected());
            }
         }
      });



      // The upper panel fills the centre and the lower panel sits at the south edge; each uses a
      // grid of label, field and units columns.
      setLayout(new BorderLayout());
      JPanel upperPanel = new JPanel();
      upperPanel.setLayout(new GridBagLayout());
      upperPanel.setBorder(new EtchedBorder());                                                   
      add(upperPanel,BorderLayout.CENTER);

      // row 0 (volume)
      int row = 0;
      JLabel volumeLabel = new JLabel("Volume: ",SwingConstants.RIGHT);
      volumeLabel.setToolTipText("Volume of fluid to dispense from the needle.");
      // Every row uses the same constraints: column 0 holds the label, column 1 the field, column
      // 2 the units, with a 1-pixel inset.
      upperPanel.add(volumeLabel,new GridBagConstraints(0,row,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(1,1,1,1),0,0));
      upperPanel.add(m_VolumeSpinner,new GridBagConstraints(1,row,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(1,1,1,1),0,0));
      upperPanel.add(new JLabel(" \u00b5l",SwingConstants.LEFT),new GridBagConstraints(2,row,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(1,1,1,1),0,0));

      // row 1 (flow rate)
      ++row;
      JLabel flowRateLabel = new JLabel("Flow Rate: ",SwingConstants.RIGHT);
      flowRateLabel.setToolTipText("Slower rates may be needed for viscous fluids. The pump is calibrated and tested at 90 ul/sec.");
      upperPanel.add(flowRateLabel,new GridBagConstraints(0,row,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(1,1,1,1),0,0));
      upperPanel.add(m_FlowRateSpinner,new GridBagConstraints(1,row,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(1,1,1,1),0,0));
      upperPanel.add(new JLabel(" \u00b5l/sec",SwingConstants.LEFT),new GridBagConstraints(2,row,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(1,1,1,1),0,0));

      // row 2 (delay time)
      ++row;
      JLabel delayLabel = new JLabel("Delay: ",SwingConstants.RIGHT);
      delayLabel.setToolTipText("A delay may be needed after dispensing to allow viscous fluids to flow out of the needle.");
      upperPanel.add(delayLabel,new GridBagConstraints(0,row,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(1,1,1,1),0,0));
      upperPanel.add(m_DelaySpinner,new GridBagConstraints(1,row,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(1,1,1,1),0,0));
      upperPanel.add(new JLabel(" sec",SwingConstants.LEFT),new GridBagConstraints(2,row,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(1,1,1,1),0,0));


      // The lower panel holds the check boxes and the controls that depend on them, with 12 pixels
      // of padding above and below.
      JPanel lowerPanel = new JPanel();
      lowerPanel.setLayout(new GridBagLayout());
      lowerPanel.setBorder(new CompoundBorder(new EtchedBorder(),new EmptyBorder(12,0,12,0)));
      add(lowerPanel,BorderLayout.SOUTH);

      // row 0 (off-center checkbox)
      row = 0;
      lowerPanel.add(m_ApplyOffCenterCheckBox,new GridBagConstraints(0,row,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(1,1,1,1),0,0));

      // row 1 (contact dispensing checkbox)
      ++row;
      lowerPanel.add(m_ContactDispensingCheckBox,new GridBagConstraints(0,row,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(1,1,1,1),0,0));

      // row 2 (dispense depth)
      ++row;
      // The depth label and its units label start disabled, like the depth spinner once
      // _conditionallyEnable runs.
      m_DispenseDepthLabel = new JLabel("Dispense Depth: ",SwingConstants.RIGHT);
      m_DispenseDepthLabel.setEnabled(false);
      m_DispenseDepthLabel.setToolTipText("<HTML>The distance between the tip of the needle and the top of the plate/well.<BR>" +
                                          "Positive values correspond to positions farther into the well.<BR>" +
                                          "The dispense depth should not exceed the well depth, as measured from the top of the well to the bottom.<BR>" +
                                          "Maximum depth is calculated from (PlateHeight - BottomHeight - BottomThickness - Tolerance).<BR>" +
                                          "Be sure that the plate settings are correct.<BR>" +
                                          "Contact GE support for information about the tolerance value and about the plate settings.");
      lowerPanel.add(m_DispenseDepthLabel,new GridBagConstraints(0,row,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(1,1,1,1),0,0));
      lowerPanel.add(m_DispenseDepthSpinner,new GridBagConstraints(1,row,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(1,1,1,1),0,0));
      m_MmLabel = new JLabel(" mm",SwingConstants.LEFT);
      m_MmLabel.setEnabled(false);
      lowerPanel.add(m_MmLabel,new GridBagConstraints(2,row,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(1,1,1,1),0,0));

      // The mixing labels are created whether or not they get added to the panel, because
      // _conditionallyEnable and the mixing listener call setEnabled on them regardless.
      m_MixingCyclesLabel = new JLabel("Mixing Cycles: ",SwingConstants.RIGHT);
      m_MixingCyclesLabel.setEnabled(false);
      m_MixingCyclesLabel.setToolTipText("The number of mixing cycles to perform. Mixing occurs at the requested dispense depth.");
      
      m_MixingVolumeLabel = new JLabel("Mixing Volume: ",SwingConstants.RIGHT);
      m_MixingVolumeLabel.setEnabled(false);
      m_MixingVolumeLabel.setToolTipText("The volume of the mixing operation.");
      m_MixingVolumeUnits = new JLabel("\u00b5l",SwingConstants.LEFT);
      m_MixingVolumeUnits.setEnabled(false);
      m_MixingVolumeUnits.setToolTipText("The volume of the mixing operation.");

      ++row;
      // the mixing controls are only shown when the scan manager allows mixing
      if(ScanManager.getSharedInstance().isMixingAllowed())
      {
         // When the scan manager does not allow mixing, these rows are never added. The controls
         // still exist and still get enabled or disabled; they are just not shown.
         lowerPanel.add(m_MixingCheckBox,new GridBagConstraints(0,row,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(1,1,1,1),0,0));
         ++row;
         lowerPanel.add(m_MixingCyclesLabel,new GridBagConstraints(0,row,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(1,1,1,1),0,0));
         lowerPanel.add(m_MixingCyclesSpinner,new GridBagConstraints(1,row,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(1,1,1,1),0,0));
         
         ++row;
         lowerPanel.add(m_MixingVolumeLabel,new GridBagConstraints(0,row,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(1,1,1,1),0,0));
         lowerPanel.add(m_MixingVolumeSpinner,new GridBagConstraints(1,row,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(1,1,1,1),0,0));
         lowerPanel.add(m_MixingVolumeUnits,new GridBagConstraints(2,row,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(1,1,1,1),0,0));
      }

      // No event is loaded yet, so the listeners still do nothing until
      // updateGuiInfoFromIndexTreeNode assigns m_LH_Event.
      m_NotifyOtherGuy = true;   // make sure any changes from the UI are reflected to the data model
   }
   

   //--------------------------------------------------------------
   public void updateGuiInfoFromIndexTreeNode(LiquidHandingIndexTreeNode idxTree_node) 
   {
      // Every setValue and setSelected below would otherwise trigger a listener that writes the
      // partly loaded values back into the event.
      m_NotifyOtherGuy = false; // stop any changes from updating the data model
      // The node's value must be a LiquidHandlingDispenseEvent, or this cast throws a
      // ClassCastException.
      m_LH_Event = (LiquidHandlingDispenseEvent)idxTree_node.getValue();
   
      Number num = new Integer(m_LH_Event.getVolume_ul());
      int volume_ul = num.intValue();
      // The volume is clamped to 10..100 µl and then rounded to the 10 µl grid: 137 becomes 100, 4
      // becomes 10, and 55 becomes 60.
      if (volume_ul < m_MinVolume_ul) {
         num = new Integer(m_MinVolume_ul);
      } else if (volume_ul > m_MaxVolume_ul)
         num = new Integer(m_MaxVolume_ul);
      int newValue = _getNearestValue(num.intValue(), m_MinVolumeIncrement_ul);
      m_VolumeSpinner.setValue(newValue);
      // Volume is the only value this method writes back to the event, so a loaded event always
      // holds a volume the spinner can show. The other clamped values change only the display.
      m_LH_Event.setVolume_ul(newValue);

      // update the flow rate
      num = new Integer(m_LH_Event.getFlowRate());
      int flowRate = num.intValue();
      // These two checks use separate ifs on the original value, so at most one of them replaces
      // num.
      if (flowRate < m_MinFlowRate)
         num = new Integer(m_MinFlowRate);
      if (flowRate > m_MaxFlowRate)
         num = new Integer(m_MaxFlowRate);
      // The flow rate is clamped for display only; the event keeps its original rate until the
      // user edits the spinner.
      m_FlowRateSpinner.setValue(num);

      num = new Integer(m_LH_Event.getDelay_sec());
      int delay_sec = num.intValue();
      if (delay_sec < m_MinDelayTime_sec)
         num = new Integer(m_MinDelayTime_sec);
      if (delay_sec > m_MaxDelayTime_sec)
         num = new Integer(m_MaxDelayTime_sec);
      m_DelaySpinner.setValue(num);

      // with mixing selected the minimum dispense depth is raised to at least 0.1 mm
      double minDispenseDepth_mm = m_MinDispenseDepth_mm;
      // The local minDispenseDepth_mm has already captured the value from before this raise. The
      // spinner minimum below therefore uses the old value, while the clamp that follows, and
      // later calls, use the raised field.
      if ((m_LH_Event.isMixingSelected()) && (m_MinDispenseDepth_mm < 0.1))
         m_MinDispenseDepth_mm = 0.1;
      // For example, with the field at 0.0 and mixing selected, the spinner minimum is set to 0.0,
      // but a stored depth of 0.05 is shown as 0.1.
      m_DispenseDepthSpinner.setMinimum(minDispenseDepth_mm);
      
      // clamp the dispense depth if needed
      Double numDouble = new Double(m_LH_Event.getDispenseDepth_mm());
      double dispenseDepth_mm = numDouble.doubleValue();
      // The depth is compared with the field, so it sees the 0.1 raise when mixing is selected.
      if (dispenseDepth_mm < m_MinDispenseDepth_mm)
         numDouble = new Double(m_MinDispenseDepth_mm);
      if (dispenseDepth_mm > m_MaxDispenseDepth_mm)
         numDouble = new Double(m_MaxDispenseDepth_mm);
      m_DispenseDepthSpinner.setValue(numDouble);


      // mixing cycles and volume
      num = new Integer(m_LH_Event.getMixingCycles());
      // Mixing cycles and volume go to their spinners without clamping here.
      m_MixingCyclesSpinner.setValue(num);
      
      num = new Integer(m_LH_Event.getMixingVolume_ul());
      m_MixingVolumeSpinner.setValue(num);

      // Update other gui elements
      m_ContactDispensingCheckBox.setSelected(m_LH_Event.isContactDispensingSelected());
      // The check boxes are set after the spinners, and _conditionallyEnable runs after them,
      // because it reads the check-box states to decide what to enable.
      m_MixingCheckBox.setSelected(m_LH_Event.isMixingSelected());
      m_ApplyOffCenterCheckBox.setSelected(m_LH_Event.shouldApplyOffCenter());
      // If the UI is locked, the dependent controls stay disabled whatever the loaded selections
      // are.
      _conditionallyEnable(!m_UILocked);

      // Notification is turned back on so user edits after the load reach the newly loaded event.
      m_NotifyOtherGuy = true;  // make sure events are sent automatically to the data model
   }


   //--------------------------------------------------------------
   public void lockUI() 
   {
      // These five controls do not depend on other selections, so they are switched directly; the
      // depth and mixing controls are left to _conditionallyEnable.
      m_UILocked = true;
      m_VolumeSpinner.setEnabled(false);
      m_FlowRateSpinner.setEnabled(false);
      m_DelaySpinner.setEnabled(false);
      m_ContactDispensingCheckBox.setEnabled(false);
      m_ApplyOffCenterCheckBox.setEnabled(false);
      // m_UILocked is now true, so this disables every dependent control.
      _conditionallyEnable(!m_UILocked);
   }


   //--------------------------------------------------------------
   public void unlockUI() 
   {
      // The flag is cleared first, so _conditionallyEnable re-enables controls according to the
      // current check boxes.
      m_UILocked = false;
      m_VolumeSpinner.setEnabled(true);
      m_FlowRateSpinner.setEnabled(true);
      m_DelaySpinner.setEnabled(true);
      m_ContactDispensingCheckBox.setEnabled(true);
      m_ApplyOffCenterCheckBox.setEnabled(true);
      // For example, with contact selected and mix not selected, the depth controls and the mix
      // box come back on, but the cycles and volume controls stay off.
      _conditionallyEnable(!m_UILocked);
   }

   //--------------------------------------------------------------
   // If contact dispensing is not selected then the parameters associated with
   // contact dispensing are grayed out; when the UI is locked they are all disabled.
   private void _conditionallyEnable(boolean enabled)
   {
      // This runs after any change to contact, mix or the lock, so that the dependent controls
      // agree with those states.
      if (enabled) // enable according to the current selections
      {
         boolean contactDispensingSelected = m_ContactDispensingCheckBox.isSelected();
         boolean mixingSelected =  m_MixingCheckBox.isSelected();

         // The depth controls and the mix box depend only on contact dispensing.
         m_DispenseDepthSpinner.setEnabled(contactDispensingSelected);
         m_DispenseDepthLabel.setEnabled(contactDispensingSelected);
         m_MmLabel.setEnabled(contactDispensingSelected);
         m_MixingCheckBox.setEnabled(contactDispensingSelected);

         // The cycles and volume controls need both boxes selected: contact off disables them
         // whatever the mix box shows.
         m_MixingCyclesLabel.setEnabled(contactDispensingSelected ? mixingSelected : false);
         m_MixingCyclesSpinner.setEnabled(contactDispensingSelected ? mixingSelected : false);

         m_MixingVolumeLabel.setEnabled(contactDispensingSelected ? mixingSelected : false);
         m_MixingVolumeSpinner.setEnabled(contactDispensingSelected ? mixingSelected : false);
         m_MixingVolumeUnits.setEnabled(contactDispensingSelected ? mixingSelected : false);
      }
      else
      {
         // disable all of the fields, regardless of selection values
         m_DispenseDepthSpinner.setEnabled(false);
         // The mix box keeps its selected state while disabled, so it applies again once the UI is
         // unlocked.
         m_DispenseDepthLabel.setEnabled(false);
         m_MmLabel.setEnabled(false);
         m_MixingCheckBox.setEnabled(false);

         m_MixingCyclesLabel.setEnabled(false);
         m_MixingCyclesSpinner.setEnabled(false);

         m_MixingVolumeLabel.setEnabled(false);
         m_MixingVolumeSpinner.setEnabled(false);
         m_MixingVolumeUnits.setEnabled(false);
      }
   }


   //--------------------------------------------------------------
   public void setMaxDispenseDepthValue_mm(double maxDisp_mm)
   {
      // This can run before the spinner exists, in which case it does nothing.
      if (m_DispenseDepthSpinner == null)
         return;

      // A negative maximum is raised to 0, so the depth range becomes just 0 and the current value
      // drops to 0.
      if (maxDisp_mm < 0.0)
         maxDisp_mm = 0.0;

      // clamps the current value
      Object val = m_DispenseDepthSpinner.getValue();
      // The value is lowered before the maximum, so the model never holds a value above its new
      // maximum; a maximum of 12.5 with a current value of 20 sets the value to 12.5.
      if (val != null)
      {
         if (((Double)val).doubleValue() > maxDisp_mm)
         {
            ((BoxerSpinnerNumberModel)(m_DispenseDepthSpinner.getModel())).setValue(new Double(maxDisp_mm));
         }
      }

      // set the new max
      ((BoxerSpinnerNumberModel)(m_DispenseDepthSpinner.getModel())).setMaximum(maxDisp_mm);

      // replace the editor so the value change shows in the UI
      if (m_DispenseDepthSpinner.getEditor() instanceof BoxerSpinnerNumberEditor) 
      {
         ((BoxerSpinnerNumberEditor)(m_DispenseDepthSpinner.getEditor())).release();
      }
      // The old editor, if it is a BoxerSpinnerNumberEditor, is released first, then a new editor
      // is built from the spinner so the new range and value are shown.
      m_DispenseDepthSpinner.setEditor(new BoxerSpinnerNumberEditor(m_DispenseDepthSpinner));
      // Limit enforcement is reapplied to the spinner now that it carries the new editor.
      m_DispenseDepthSpinner.enforceLimits(true);
   }

}
