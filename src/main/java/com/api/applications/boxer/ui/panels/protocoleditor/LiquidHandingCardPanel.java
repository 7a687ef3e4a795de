/*
 * Builds the liquid-handling step of the protocol editor wizard. It has a liquid-source selector
 * (compound plate or reagent bottle), immersion-fluid reapplication settings, and a tree of
 * operations and their ordered events next to a card layout that shows an editor for the selected
 * node. The tree is the working model: each top-level node wraps a LiquidHandlingOperation and
 * each child wraps a LiquidHandlingEvent, and _updateLiquidHandlingInfo rebuilds
 * m_LiquidHandlingOperationList from the tree whenever the list is needed.
 * mapProtocolToUserControls and setLiquidHandlingOperationList load the current protocol into the
 * controls and tree; _mapUserControlsToProtocol and updateScanSetupInfoFromGUI copy them back out.
 * Device, protocol and objective-lens events re-check plate compatibility and switch the panels on
 * or off depending on whether water immersion is in play.
 */
package com.api.applications.boxer.ui.panels.protocoleditor;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.DeltaVisionObjectiveLensConfigEngine;
import com.api.applications.boxer.config.devicemanager.IDevice;
import com.api.applications.boxer.config.devicemanager.Plate;
import com.api.applications.boxer.config.devicemanager.PlateConfig;
import com.api.applications.boxer.data.LiquidHandlingAspirateEvent;
import com.api.applications.boxer.data.LiquidHandlingDispenseEvent;
import com.api.applications.boxer.data.LiquidHandlingEvent;
import com.api.applications.boxer.data.LiquidHandlingFlushEvent;
import com.api.applications.boxer.data.LiquidHandlingOperation;
import com.api.applications.boxer.data.LiquidHandlingPrimeEvent;
import com.api.applications.boxer.data.LiquidHandlingWashEvent;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.Aspirate;
import com.api.applications.boxer.data.protocoldesign.Dispense;
import com.api.applications.boxer.data.protocoldesign.Flush;
import com.api.applications.boxer.data.protocoldesign.ImmersionFluidApplicationIntervals;
import com.api.applications.boxer.data.protocoldesign.LiquidHandling;
import com.api.applications.boxer.data.protocoldesign.Operation;
import com.api.applications.boxer.data.protocoldesign.PlateMap;
import com.api.applications.boxer.data.protocoldesign.Prime;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.ProtocolLiquidHandlingEvent;
import com.api.applications.boxer.data.protocoldesign.TimeSchedule;
import com.api.applications.boxer.data.protocoldesign.Wash;
import com.api.applications.boxer.events.CrtProtocolEvent;
import com.api.applications.boxer.events.CrtProtocolListener;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.events.PclDeviceEvent;
import com.api.applications.boxer.events.PclDeviceListener;
import com.api.applications.boxer.events.PclObjectiveLensEvent;
import com.api.applications.boxer.events.PclObjectiveLensListener;
import com.api.applications.boxer.ui.components.userdefined.BoxerComboBox;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.panels.IProtocolEditorWizardUI;
import com.api.applications.boxer.ui.lookandfeel.IUISplitPane;
import com.api.applications.boxer.ui.panels.protocoleditor.liquidhandling.ActionCard;
import com.api.applications.boxer.ui.panels.protocoleditor.liquidhandling.EventAspirateCard;
import com.api.applications.boxer.ui.panels.protocoleditor.liquidhandling.EventDispenseCard;
import com.api.applications.boxer.ui.panels.protocoleditor.liquidhandling.EventFlushCard;
import com.api.applications.boxer.ui.panels.protocoleditor.liquidhandling.EventPrimeCard;
import com.api.applications.boxer.ui.panels.protocoleditor.liquidhandling.EventWashCard;
import com.api.applications.boxer.ui.panels.protocoleditor.liquidhandling.LiquidHandingIndexTreeNode;
import com.api.applications.boxer.ui.panels.protocoleditor.liquidhandling.LiquidHandlingCard;
import com.api.applications.boxer.ui.panels.protocoleditor.liquidhandling.RootEmptyCard;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;
import com.api.framework.util.Debug;
import com.api.framework.util.SortableVector;
import com.api.icsconnector.data.ScanSetupInfo;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.managers.ScanManager;
import com.api.iwl.util.GuiUtil;
import com.api.ui.UIUtility;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;
import com.api.applications.boxer.IncellConstants;

/**
 * Acts as its own tree selection listener to swap cards. The constructor registers it with
 * EventNotifier as a device, protocol and objective-lens listener, so it reacts to changes made
 * elsewhere in the editor.
 */
public class LiquidHandingCardPanel extends ProtocolEditorWizardCard implements TreeSelectionListener, PclDeviceListener, CrtProtocolListener, PclObjectiveLensListener
{

	/**
	 * These names are used in four places: as the menu item text, as the name of each event's
	 * index node, as the key in m_CardPanelMap and as the CardLayout card name. valueChanged finds
	 * an event's card by the node name, so all four must match exactly. The protocol mapping
	 * methods compare against them ignoring case.
	 */
	public static final String EVENT_CARD_NAME_FLUSH = "Flush";
	public static final String EVENT_CARD_NAME_PRIME = "Prime";
	public static final String EVENT_CARD_NAME_ASPIRATE = "Aspirate";
	public static final String EVENT_CARD_NAME_DISPENSE = "Dispense";
	public static final String EVENT_CARD_NAME_WASH = "Wash";

	public static final String ACTION_CARD_NAME = "Action";
	public static final String ROOT_CARD_NAME = "EmptyCard";

	/**
	 * Sets the order of the items in the "Add New Event" submenu built by _createPopupMenu. The
	 * order is not used when saving or loading events.
	 */
	public static final String[] m_SupportedEventNameList = { EVENT_CARD_NAME_FLUSH, EVENT_CARD_NAME_ASPIRATE, EVENT_CARD_NAME_DISPENSE, EVENT_CARD_NAME_WASH, EVENT_CARD_NAME_PRIME };
	// variables declaration
	private JScrollPane m_treeView;
	private JTree m_Tree;
	/**
	 * Root of the operations tree. Its children are operation nodes (LiquidHandingIndexTreeNode
	 * type 0) and their children are event nodes (type 1); _popupHandler and valueChanged branch
	 * on that type.
	 */
	private DefaultMutableTreeNode m_Root;
	private DefaultTreeModel m_TreeModel;
	private CardLayout m_CardLayout = null;
	private JPanel m_Cards = null;
	/**
	 * Stays false until the constructor has built every control. While it is false, valueChanged
	 * ignores selections and the source radio buttons skip the time-series refresh and the
	 * aspiration check.
	 */
	private boolean m_NotifyOtherGuy = false;
	/**
	 * The three popup menus exist only while the tree is enabled: _repaintJTree creates them or
	 * sets them to null. _popupHandler checks each one for null before showing it, so a water-lens
	 * setup gets no right-click menus.
	 */
	private JPopupMenu m_RootPopupMenu = null;
	private JPopupMenu m_ActionNodePopupMenu = null;
	private JPopupMenu m_EventNodePopupMenu = null;
	//
	private JMenuItem m_AspirationEventMenuItem = null;
	//
	private final RootEmptyCard m_RootEmptyCard;
	/**
	 * Each card below is added to m_Cards and to m_CardPanelMap under the same name constant. That
	 * lets valueChanged fetch the card object to fill it and then show it by name.
	 */
	private final ActionCard m_ActionCard;
	private final EventAspirateCard m_EventAspirateCard;
	private final EventDispenseCard m_EventDispenseCard;
	private final EventFlushCard m_EventFlushCard;
	private final EventPrimeCard m_EventPrimeCard;
	private final EventWashCard m_EventWashCard;
	//
	private Hashtable m_CardPanelMap = null;
	//
	private Vector<LiquidHandlingOperation> m_LiquidHandlingOperationList = null;
	/**
	 * Set by lockUI and cleared by unlockUI. While it is true, _popupHandler shows no menu, so the
	 * tree cannot be edited through right-click.
	 */
	private boolean m_UILocked = false;
	//
	//
	private final BoxerComboBox m_CompoundPlateComboBox;
	/**
	 * Groups the plate and bottle radio buttons so exactly one of them is selected. The plate
	 * button starts selected.
	 */
	private final ButtonGroup m_CompoundGroup;
	private final JRadioButton m_CompoundPlateRadioButton;
	private final JRadioButton m_CompoundBottleRadioButton;
	private JCheckBox m_ApplyAtStartCheckBox;

	// the following are created in the 'ParameterSetupPanel'
	private final BoxerNumberSpinner m_WellInterval;
	/**
	 * The well spinner's model is built from int arguments and the other three from double
	 * arguments. This matches the Integer and Double casts used when _mapUserControlsToProtocol
	 * reads the spinner values.
	 */
	private final BoxerNumberSpinner m_TimeInterval_min;
	private final BoxerNumberSpinner m_LastDistanceInterval_mm;
	private final BoxerNumberSpinner m_TotalDistanceInterval_mm;
	/*
	 * Keep track of the plate that was selected in the drop combo-box so that
	 * when it reappears we can re-select it if necessary.
	 */
	private Plate m_PreviouslySelectedPlate = null;
	/**
	 * Plate configuration keyed by name, loaded once in the constructor. It is null if
	 * PlateConfig.getPlates threw, and getPlates returns an empty list in that case.
	 */
	private HashMap<String, Plate> m_Plates;

	//
	JPanel m_ReagentPanel = null;
	JPanel m_ImmersionPanel = null;
	/**
	 * Holds the reagent panel at NORTH, the immersion panel at EAST and, at CENTER, the split pane
	 * of tree and cards.
	 */
	JPanel ParameterSetupPanel = new JPanel();

	/**
	 * Builds the panels in dependency order. m_Plates is loaded before the combo box because
	 * getPlates reads it. The cards are created before listeners are registered. m_NotifyOtherGuy
	 * is switched on only at the end, so listener code cannot run against half-built controls. The
	 * last call applies the lens-based enabling and also creates the popup menus.
	 */
	public LiquidHandingCardPanel(BoxerAppWindow p_MainFrame, IProtocolEditorWizardUI p_parent, String p_GuiName)
	{
		super(p_MainFrame, p_parent, p_GuiName);

		m_Description = "Setup liquid handling events.";
		updateTitleAndDescription();


		try
		{
			// If loading fails, the panel still builds and the compound plate combo box simply
			// starts with no entries.
			m_Plates = PlateConfig.getPlates();
		}
		catch (Exception e)
			{
			m_Plates = null;
			Debug.info(this, "Unable to get plate list for the compound plate combobox.");
		}
		
		JPanel ContainerPanel = new JPanel();
		ContainerPanel.setBorder(new EmptyBorder(8, 0, 0, 0));
		ContainerPanel.setLayout(new BorderLayout());
		this.add(ContainerPanel, BorderLayout.CENTER);
		ParameterSetupPanel.setLayout(new BorderLayout());
		ContainerPanel.add(ParameterSetupPanel, BorderLayout.CENTER);

		m_ReagentPanel = new JPanel();
		m_ReagentPanel.setLayout(new GridBagLayout());
		m_ReagentPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Liquid Source"), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		m_ReagentPanel.setToolTipText("Select the source of the liquid used during the run.");
		ParameterSetupPanel.add(m_ReagentPanel, BorderLayout.NORTH);

		/*
		 * Build the compound plate pieces.
		 */
		int CompoundPlateComboBoxWidth = 400;
		Dimension CompoundPlateComboBoxSize = new Dimension(CompoundPlateComboBoxWidth, UIUtility.getDefaultWidgetHeight());
		// The initial entries come from getPlates, a sorted copy of m_Plates' values, so they
		// depend on the assignment in the try block above.
		m_CompoundPlateComboBox = new BoxerComboBox(new DefaultComboBoxModel(this.getPlates()));
		m_CompoundPlateComboBox.setMaximumSize(CompoundPlateComboBoxSize);
		m_CompoundPlateComboBox.setMinimumSize(CompoundPlateComboBoxSize);
		m_CompoundPlateComboBox.setPreferredSize(CompoundPlateComboBoxSize);
		m_CompoundPlateComboBox.setDropDownWidth(CompoundPlateComboBoxWidth);
		m_CompoundPlateComboBox.setToolTipText("<HTML>Select the plate type that contains the source compound(s).<BR>" + "The well geometry should match that of the sample plate.");
		m_CompoundPlateComboBox.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent p_evt)
			{
				// JComboBox fires one item event when the old item is deselected and another when
				// the new one is selected. Only the SELECTED event records the plate and compares
				// its rows and columns with the current protocol's device.
				if (p_evt.getStateChange() == ItemEvent.SELECTED)
				{
					m_PreviouslySelectedPlate = (Plate)m_CompoundPlateComboBox.getSelectedItem();

					_checkDeviceCompatibility(ProtocolConfig.getCurrentProtocol().getDevice());
				}

			}
		});
		//
		m_CompoundGroup = new ButtonGroup();
		m_CompoundPlateRadioButton = new JRadioButton("Compound Plate");
		m_CompoundPlateRadioButton.setSelected(true);
		m_CompoundPlateRadioButton.setToolTipText("Use a compound plate as the source of the fluid used for dispensing into wells.");
		m_CompoundPlateRadioButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent p_action_e)
			{
				// The Aspirate menu item is enabled only while the compound plate is the source.
				// It is null until _createPopupMenu has run, which is why it is checked.
				if (m_AspirationEventMenuItem != null)
				{
					if (m_CompoundPlateRadioButton.isSelected())
					{
						m_AspirationEventMenuItem.setEnabled(true);
					}
					else
					{
						m_AspirationEventMenuItem.setEnabled(false);
					}
				}

				// The time-series panel is refreshed only after construction, because it reads the
				// protocol through the parent frame.
				if (m_NotifyOtherGuy)
				{
					m_ParentInternalFrame.getTimeSeriesCardPanel().updateTimeSeriesFromProtocol();
				}
			}
		});
		//
		m_CompoundBottleRadioButton = new JRadioButton("Reagent Bottle");
		m_CompoundBottleRadioButton.setToolTipText("Use a reagent bottle as the source of the fluid used for dispensing into wells.");
		m_CompoundBottleRadioButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent p_action_e)
			{
				if (m_AspirationEventMenuItem != null)
				{
					if (m_CompoundPlateRadioButton.isSelected())
					{
						m_AspirationEventMenuItem.setEnabled(true);
					}
					else
					{
						m_AspirationEventMenuItem.setEnabled(false);
					}
				}

				// Before accepting the bottle source, rebuilds every operation's event list from
				// its tree children and collects the operations that contain an aspirate event,
				// together with their tree nodes, so they can be listed and removed.
				if (m_NotifyOtherGuy)
				{
					// if there is any 'aspiration' event exists,
					// confirm and remove those operations
					Vector operationList = new Vector();
					Vector nodeList = new Vector();
					int size = m_Root.getChildCount();
					for (int i = 0; i < size; i++)
					{
						DefaultMutableTreeNode childNode = (DefaultMutableTreeNode)m_Root.getChildAt(i);
						LiquidHandlingOperation operation = (LiquidHandlingOperation)((LiquidHandingIndexTreeNode)childNode.getUserObject()).getValue();
						//
						operation.refreshEventList();
						// After refreshEventList, the child nodes are added back in tree order, so
						// containsAspirateEvent checks exactly what the tree currently shows.
						int eventCount = childNode.getChildCount();
						for (int j = 0; j < eventCount; j++)
						{
							DefaultMutableTreeNode node = (DefaultMutableTreeNode)childNode.getChildAt(j);
							LiquidHandlingEvent event = (LiquidHandlingEvent)((LiquidHandingIndexTreeNode)node.getUserObject()).getValue();
							operation.addEvent(event);
						}
						if (operation.containsAspirateEvent())
						{
							operationList.addElement(operation);
							nodeList.addElement(childNode);
						}
					}

					// Builds the confirmation text. With two operations named A and B it reads
					// "...The following operations contain an aspiration:", then "'A',  'B'", then
					// "Remove aspirate operations from the list?". A single operation uses the
					// singular wording.
					if (operationList.size() > 0)
					{
						StringBuffer strbufOptionMsg = new StringBuffer();
						strbufOptionMsg.append("Aspiration works with the Compound Plate rather than the Reagent Bottle." + "\nThe following ");
						if (operationList.size() > 1)
						{
							strbufOptionMsg.append("operations contain an aspiration:\n\n");
						}
						else
						{
							strbufOptionMsg.append("operation contains an aspiration:\n\n");
						}

						for (int i = 0; i < operationList.size(); i++)
						{
							LiquidHandlingOperation operation = (LiquidHandlingOperation)operationList.elementAt(i);
							strbufOptionMsg.append("'" + operation.getOperationName());
							if (i == operationList.size() - 1)
							{
								strbufOptionMsg.append("'");
							}
							else
							{
								strbufOptionMsg.append("',  ");
							}
						}
						strbufOptionMsg.append("\n\n");
						if (operationList.size() > 1)
						{
							strbufOptionMsg.append("Remove aspirate operations from the list?\n\n");
						}
						else
						{
							strbufOptionMsg.append("Remove aspirate operation from the list?\n\n");
						}
						String OptionMsg = strbufOptionMsg.toString();
						String title = "Remove Operations Containing Aspiration";
						//
						int option = JOptionPane.showConfirmDialog((Component)m_ParentInternalFrame, OptionMsg, title, JOptionPane.YES_NO_OPTION);
						// If the user declines, the plate source is restored and the tree is left
						// untouched. The early return also skips clearing the combo box and
						// refreshing the time series.
						if (option != JOptionPane.YES_OPTION)
						{
							m_CompoundPlateRadioButton.setSelected(true);
							m_AspirationEventMenuItem.setEnabled(true);
							return;
						}
						// Nodes are removed through the model so the JTree is notified. Removing a
						// node removes its events with it.
						for (int i = 0; i < nodeList.size(); i++)
						{
							DefaultMutableTreeNode childNode = (DefaultMutableTreeNode)nodeList.elementAt(i);
							m_TreeModel.removeNodeFromParent(childNode);
						}
						//
						if (m_Tree.getSelectionPath() == null)
						{
							// If the removed operation or one of its events was selected, the
							// selection is now empty, so the root card is shown instead of the
							// stale editor.
							m_CardLayout.show(m_Cards, ROOT_CARD_NAME);
						}
					}

					// With the bottle source active, the plate selection is cleared.
					// setSelectedIndex(-1) produces only a DESELECTED item event, so no
					// compatibility check runs.
					if (!m_CompoundPlateRadioButton.isSelected())
					{
						m_CompoundPlateComboBox.setSelectedIndex(-1);
					}
					//
					m_ParentInternalFrame.getTimeSeriesCardPanel().updateTimeSeriesFromProtocol();
				}
			}
		});

		m_CompoundGroup.add(m_CompoundPlateRadioButton);
		m_CompoundGroup.add(m_CompoundBottleRadioButton);
		//
		m_ReagentPanel.setLayout(new GridBagLayout());
		int row = 0;
		//
		m_ReagentPanel.add(m_CompoundPlateRadioButton, new GridBagConstraints(0, row, 1, 1, 0d, 0d, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		m_ReagentPanel.add(m_CompoundPlateComboBox, new GridBagConstraints(1, row, 1, 1, 0d, 0d, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		row++;
		m_ReagentPanel.add(m_CompoundBottleRadioButton, new GridBagConstraints(0, row, 1, 1, 0d, 0d, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));

		
		// When allow_lh_wi_coexist is true, the liquid source controls follow the lens currently
		// reported by ScanManager. When it is false, any water lens in the objective configuration
		// disables them. _repaintReagentPanel applies the same rule later.
		if (BoxerConfigEngine.getSharedInstance().getAppConfig().allow_lh_wi_coexist())
		{
			if (isCurrentLensWaterTypeLens())
			{
				m_ReagentPanel.setEnabled(false);
				m_CompoundPlateComboBox.setEnabled(false);
				m_CompoundPlateRadioButton.setEnabled(false);
				m_CompoundBottleRadioButton.setEnabled(false);
			}
			else
			{
				m_ReagentPanel.setEnabled(true);
				m_CompoundPlateComboBox.setEnabled(true);
				m_CompoundPlateRadioButton.setEnabled(true);
				m_CompoundBottleRadioButton.setEnabled(true);
			}
		}
		else
		{
			if (_hasWaterTypeLens())
			{
				m_ReagentPanel.setEnabled(false);
				m_CompoundPlateComboBox.setEnabled(false);
				m_CompoundPlateRadioButton.setEnabled(false);
				m_CompoundBottleRadioButton.setEnabled(false);
			}
			else
			{
				m_ReagentPanel.setEnabled(true);
				m_CompoundPlateComboBox.setEnabled(true);
				m_CompoundPlateRadioButton.setEnabled(true);
				m_CompoundBottleRadioButton.setEnabled(true);
			}
		}
		/*
		 * Create the panel for the immersion fluid reapplication intervals.
		 * 
		 * It is placed on the east side of the panel that contains the operations tree and cards.
		 */
		Dimension NumberSpinnerSize = new Dimension(70, UIUtility.getDefaultWidgetHeight());
		//
		String ImmersionFluidIntervalToolTip = "<HTML>" + "Set the frequency at which immersion fluid should be reapplied to the objective lens." + "<BR>" + "Use a combination of interval settings that will replenish the fluid at appropriate times."
				+ "<BR>" + "Notes:" + "<BR>" + "- experimentation may be needed to determine reasonable settings" + "<BR>" + "- all interval settings are in effect at the same time. Meeting any condition will cause reapplication" + "<BR>"
				+ "- not all scan types will require reapplication" + "<BR>"
				+ "- set all intervals to zero to completely disable reapplication. Likewise, a value of zero will disable the corresponding interval" + "<BR>"
				+ "- there are two forms of distance to consider: total distance and length of the last move" + "<BR>"
				+ "- scans will start with the assumption that the lens is properly loaded with fluid, unless the LH sub-system indicates that fluid was never applied" + "<BR>"
				+ "- applies only to immersion lenses.";
		// The immersion panel's grid rows are counted again from here. row is incremented before
		// the first add, so the check box goes in row 1.
		row = 0;
		m_ImmersionPanel = new JPanel();
		m_ImmersionPanel.setLayout(new GridBagLayout());
		m_ImmersionPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Immersion Fluid Application"), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		m_ImmersionPanel.setToolTipText(ImmersionFluidIntervalToolTip);

		//
		row++;
		//
		m_ApplyAtStartCheckBox = new JCheckBox("Apply at start of scan");
		m_ApplyAtStartCheckBox.setToolTipText("<HTML>If selected,  apply liquid at start of the scan, no matter whether liquid is already applied or not.");
		m_ApplyAtStartCheckBox.setEnabled(true);
		// Starts checked. mapProtocolToUserControls overwrites it from the protocol's
		// apply-at-start flag.
		m_ApplyAtStartCheckBox.setSelected(true);
		//
		m_ImmersionPanel.add(m_ApplyAtStartCheckBox, new GridBagConstraints(0, row, 1, 1, 0d, 0d, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(20, 1, 1, 1), 0, 0));
		//
		row++;
		//
		JLabel EmptySpacerRowLabel = new JLabel(" ", SwingConstants.LEFT);
		m_ImmersionPanel.add(EmptySpacerRowLabel, new GridBagConstraints(0, row, 1, 1, 0d, 0d, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		//
		row++;
		//
		JLabel ReapplicationIntervalLabel = new JLabel("Reapplication Intervals:", SwingConstants.LEFT);
		ReapplicationIntervalLabel.setToolTipText(ImmersionFluidIntervalToolTip);
		m_ImmersionPanel.add(ReapplicationIntervalLabel, new GridBagConstraints(0, row, 1, 1, 0d, 0d, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		//
		m_ImmersionPanel.add(new JLabel(" ", SwingConstants.LEFT), new GridBagConstraints(2, row, 1, 1, 0d, 0d, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		m_ImmersionPanel.add(new JLabel(" ", SwingConstants.LEFT), new GridBagConstraints(2, row, 1, 1, 0d, 0d, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		//
		row++;
		/*
		 * Number of fields between applications
		 */
		String toolTipText = "<HTML>" + "Maximum number of scanned fields between applications of immersion fluid." + "<BR>" + "The counter restarts whenever fluid is applied."
				+ "<BR>" + "Use 0 to disable this form of interval." + "<BR>" + "Approximately 10 wells of fields is a good starting place when using this method." + "<BR>"
				+ "Glass bottom plates will require significantly less re-application (a higher value) and some plastic plates will require more frequent application.";
		// Field count between applications: starts at 0, limited to 0..9999, step 1. Zero turns
		// this interval off, as the tooltip states.
		BoxerSpinnerNumberModel newWellIntervalSpinnerModel = new BoxerSpinnerNumberModel(0, 0, 9999, 1);

		m_WellInterval = new BoxerNumberSpinner(newWellIntervalSpinnerModel);
		m_WellInterval.setMaximumSize(NumberSpinnerSize);
		m_WellInterval.setMinimumSize(NumberSpinnerSize);
		m_WellInterval.setPreferredSize(NumberSpinnerSize);
		m_WellInterval.enforceLimits(true);
		m_WellInterval.setToolTipText(toolTipText);
		//
		JLabel NumWellsLabel = new JLabel("Fields: ", SwingConstants.LEFT);
		NumWellsLabel.setToolTipText(toolTipText);
		m_ImmersionPanel.add(NumWellsLabel, new GridBagConstraints(0, row, 1, 1, 0d, 0d, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		m_ImmersionPanel.add(m_WellInterval, new GridBagConstraints(1, row, 1, 1, 0d, 0d, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		m_ImmersionPanel.add(new JLabel(" ", SwingConstants.LEFT), new GridBagConstraints(2, row, 1, 1, 0d, 0d, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		//
		row++;
		/*
		 * length of time where fluid should be reapplied
		 */
		toolTipText = "<HTML>" + "Maximum time duration between applications of immersion fluid." + "<BR>" + "The timer restarts whenever fluid is applied." + "<BR>"
				+ "Use 0 to disable this form of interval." + "<BR>" + "Approximately 60 minutes is a good starting place when using this method although it will vary with environmental factors.";

		//
		BoxerSpinnerNumberModel NewTimeIntervalSpinnerModel = new BoxerSpinnerNumberModel(0d, 0d, 9999d, 1d);
		// Minutes between applications, a Double from 0 to 9999 in steps of 1.
		m_TimeInterval_min = new BoxerNumberSpinner(NewTimeIntervalSpinnerModel);
		m_TimeInterval_min.setMaximumSize(NumberSpinnerSize);
		m_TimeInterval_min.setMinimumSize(NumberSpinnerSize);
		m_TimeInterval_min.setPreferredSize(NumberSpinnerSize);
		m_TimeInterval_min.enforceLimits(true);
		m_TimeInterval_min.setToolTipText(toolTipText);
		//
		JLabel TimeLabel = new JLabel("Time: ", SwingConstants.LEFT);
		TimeLabel.setToolTipText(toolTipText);
		m_ImmersionPanel.add(TimeLabel, new GridBagConstraints(0, row, 1, 1, 0d, 0d, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		m_ImmersionPanel.add(m_TimeInterval_min, new GridBagConstraints(1, row, 1, 1, 0d, 0d, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		m_ImmersionPanel.add(new JLabel("min", SwingConstants.LEFT), new GridBagConstraints(2, row, 1, 1, 0d, 0d, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		/*
		 * length of the last move (not the total)
		 */
		row++;
		toolTipText = "<HTML>" + "Maximum single move distance between applications of immersion fluid." + "<BR>" + "Calculated from the distance between adjacent scan locations (not cumulative)." + "<BR>"
				+ "Use 0 to disable this form of interval.";

		// The single-move limit is capped at 999 mm, while the total-distance spinner below allows
		// up to 9999 mm.
		BoxerSpinnerNumberModel lastDistanceModel = new BoxerSpinnerNumberModel(0d, 0d, 999d, 1d);
		m_LastDistanceInterval_mm = new BoxerNumberSpinner(lastDistanceModel);
		m_LastDistanceInterval_mm.setMaximumSize(NumberSpinnerSize);
		m_LastDistanceInterval_mm.setMinimumSize(NumberSpinnerSize);
		m_LastDistanceInterval_mm.setPreferredSize(NumberSpinnerSize);
		m_LastDistanceInterval_mm.enforceLimits(true);
		m_LastDistanceInterval_mm.setToolTipText(toolTipText);
		//
		JLabel LastMoveLabel = new JLabel("Last Move: ", SwingConstants.LEFT);
		LastMoveLabel.setToolTipText(toolTipText);
		m_ImmersionPanel.add(LastMoveLabel, new GridBagConstraints(0, row, 1, 1, 0d, 0d, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		m_ImmersionPanel.add(m_LastDistanceInterval_mm, new GridBagConstraints(1, row, 1, 1, 0d, 0d, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		m_ImmersionPanel.add(new JLabel("mm", SwingConstants.LEFT), new GridBagConstraints(2, row, 1, 1, 0d, 0d, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		/*
		 * total move length of all moves summed together
		 */
		row++;
		toolTipText = "<HTML>" + "Maximum total distance between applications of immersion fluid." + "<BR>" + "Calculated from the total distance travelled since the last application of fluid."
				+ "<BR>" + "Use 0 to disable this form of interval.";

		// Cumulative travel since the last application, 0 to 9999 mm. Zero turns this interval
		// off.
		BoxerSpinnerNumberModel totalDistanceModel = new BoxerSpinnerNumberModel(0d, 0d, 9999d, 1d);
		m_TotalDistanceInterval_mm = new BoxerNumberSpinner(totalDistanceModel);
		m_TotalDistanceInterval_mm.setMaximumSize(NumberSpinnerSize);
		m_TotalDistanceInterval_mm.setMinimumSize(NumberSpinnerSize);
		m_TotalDistanceInterval_mm.setPreferredSize(NumberSpinnerSize);
		m_TotalDistanceInterval_mm.enforceLimits(true);
		m_TotalDistanceInterval_mm.setToolTipText(toolTipText);
		//
		JLabel TotalMoveLabel = new JLabel("Total Distance: ", SwingConstants.LEFT);
		TotalMoveLabel.setToolTipText(toolTipText);
		m_ImmersionPanel.add(TotalMoveLabel, new GridBagConstraints(0, row, 1, 1, 0d, 0d, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		m_ImmersionPanel.add(m_TotalDistanceInterval_mm, new GridBagConstraints(1, row, 1, 1, 0d, 0d, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		m_ImmersionPanel.add(new JLabel("mm", SwingConstants.LEFT), new GridBagConstraints(2, row, 1, 1, 0d, 0d, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		/*
		 * Add the panel for the immersion fluid LH events and re-application intervals.
		 */
		ParameterSetupPanel.add(m_ImmersionPanel, BorderLayout.EAST);

		// Create the operations tree and wrap in a scroll pane
		m_Root = new DefaultMutableTreeNode("Available Operations");
		// Every insert and removal goes through this model so the JTree is notified. clearTree is
		// the one path that edits nodes directly and then calls reload.
		m_TreeModel = new DefaultTreeModel(m_Root);
		//
		m_Tree = new JTree(m_TreeModel);
		// Single selection lets addObject, removeCurrentTreeNode and the move methods treat
		// getSelectionPath as the one node being acted on.
		m_Tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

		OperationTreeRenderer renderer = new OperationTreeRenderer();
		m_Tree.setCellRenderer(renderer);
		//
		m_Tree.addTreeSelectionListener(this);
		// add mouse listener to the tree
		_addMouseListenerToIndexTree();
		//
		m_treeView = new JScrollPane(m_Tree);
		// The scroll pane sits at CENTER only briefly. Later the split pane is added at CENTER and
		// takes m_treeView as its left side; Swing removes a component from its old parent when it
		// is added elsewhere.
		ParameterSetupPanel.add(m_treeView, BorderLayout.CENTER);
		// expand the entire tree
		GuiUtil.jTreeExpandAll(m_Tree);

		// Build the card layout for liquid handling operation
		m_CardLayout = new CardLayout();
		m_Cards = new JPanel();
		m_Cards.setLayout(m_CardLayout);

		// create card instances
		m_CardPanelMap = new Hashtable();
		//
		m_RootEmptyCard = new RootEmptyCard(this);
		// The root card is added first, so CardLayout shows it at startup.
		m_Cards.add(ROOT_CARD_NAME, m_RootEmptyCard);
		m_CardPanelMap.put(ROOT_CARD_NAME, m_RootEmptyCard);
		//
		m_ActionCard = new ActionCard(this);
		m_Cards.add(ACTION_CARD_NAME, m_ActionCard);
		m_CardPanelMap.put(ACTION_CARD_NAME, m_ActionCard);
		//
		//
		m_EventAspirateCard = new EventAspirateCard(this);
		m_Cards.add(EVENT_CARD_NAME_ASPIRATE, m_EventAspirateCard);
		m_CardPanelMap.put(EVENT_CARD_NAME_ASPIRATE, m_EventAspirateCard);
		//
		//
		m_EventDispenseCard = new EventDispenseCard(this);
		m_Cards.add(EVENT_CARD_NAME_DISPENSE, m_EventDispenseCard);
		m_CardPanelMap.put(EVENT_CARD_NAME_DISPENSE, m_EventDispenseCard);
		//
		m_EventFlushCard = new EventFlushCard(this);
		m_Cards.add(EVENT_CARD_NAME_FLUSH, m_EventFlushCard);
		m_CardPanelMap.put(EVENT_CARD_NAME_FLUSH, m_EventFlushCard);
		//
		m_EventPrimeCard = new EventPrimeCard(this);
		m_Cards.add(EVENT_CARD_NAME_PRIME, m_EventPrimeCard);
		m_CardPanelMap.put(EVENT_CARD_NAME_PRIME, m_EventPrimeCard);
		//
		m_EventWashCard = new EventWashCard(this);
		m_Cards.add(EVENT_CARD_NAME_WASH, m_EventWashCard);
		m_CardPanelMap.put(EVENT_CARD_NAME_WASH, m_EventWashCard);
		//

		JPanel CardHolderPanel = new JPanel();
		CardHolderPanel.setLayout(new BorderLayout());
		CardHolderPanel.add(m_Cards, BorderLayout.CENTER);

		//
		JSplitPane splitPane = new IUISplitPane(JSplitPane.HORIZONTAL_SPLIT, m_treeView, CardHolderPanel);
		// The tree starts 140 pixels wide, with the card editors taking the rest.
		splitPane.setDividerLocation(140);
		splitPane.setOneTouchExpandable(false);
		ParameterSetupPanel.add(splitPane, BorderLayout.CENTER);

		// From here on, tree selections and radio-button actions have their full effect.
		m_NotifyOtherGuy = true;
		EventNotifier.addPclDeviceEventListener(this);
		EventNotifier.addCrtProtocolEventListener(this);
		EventNotifier.addPclObjectiveLensEventListener(this);

		// The initial enabling uses the scanner's current lens. This call also creates the popup
		// menus, through _repaintJTree, when the tree is enabled.
		_repaintAllComponents(isCurrentLensWaterTypeLens());
	}

	/**
	 * Updates the plate combo box options and retains the selection by default.
	 * 
	 * @param p_RetainSelection
	 *            If {@code true}, it attempts to re-select the plate that was previously selected.
	 */
	public void updatePlateComboBox(boolean p_RetainSelection)
	{
		((DefaultComboBoxModel)m_CompoundPlateComboBox.getModel()).removeAllElements();

		// Empties the model, then refills it from a fresh sorted copy of m_Plates. The selection
		// is then set to the index of m_PreviouslySelectedPlate when p_RetainSelection is true, or
		// of null otherwise. getIndexOf returns -1 for null or for a plate that is no longer
		// listed, and setSelectedIndex(-1) clears the selection.
		SortableVector platelist = this.getPlates();

		for (int i = 0; i < platelist.size(); i++)
		{
			((DefaultComboBoxModel)m_CompoundPlateComboBox.getModel()).addElement(platelist.get(i));
		}

		/*
		 * If we don't want to retain the selection or if there was no previous selection, just clear anything that was there.
		 */
		m_CompoundPlateComboBox.setSelectedIndex(((DefaultComboBoxModel)m_CompoundPlateComboBox.getModel()).getIndexOf(p_RetainSelection ? m_PreviouslySelectedPlate : null));

		// Records whatever ended up selected, which is null when the selection was cleared, so
		// later calls start from the real state.
		m_PreviouslySelectedPlate = (Plate)m_CompoundPlateComboBox.getSelectedItem();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void evtPclDevice(PclDeviceEvent p_evt)
	{
		// Only device changes for the protocol being edited are checked, using the event's new
		// device rather than the one stored in the protocol.
		if (p_evt.isFromCurrentProtocol())
		{
			_checkDeviceCompatibility(p_evt.getNewDevice());
		}
	}

	/**
	 * Warns when the compound plate's rows/columns differ from those of the protocol's device.
	 */
	private void _checkDeviceCompatibility(IDevice p_NewDevice)
	{
		// The warning needs all of the following: the plate source is selected, at least one
		// operation exists, both devices are known, and the row or column count differs. For
		// example, an 8 x 12 protocol device with a 16 x 24 compound plate is reported, while two
		// 8 x 12 devices are not. The result is a status message only; nothing is blocked or
		// changed.
		IDevice lh_plate = this.getSelectedCompoundPlate();

		int size = ((DefaultTreeModel)m_Tree.getModel()).getChildCount(m_Tree.getModel().getRoot());

		if (m_CompoundPlateRadioButton.isSelected() && size > 0 && p_NewDevice != null && lh_plate != null && (p_NewDevice.getColumns() != lh_plate.getColumns() || p_NewDevice.getRows() != lh_plate.getRows()))
		{
			String str = "The Liquid Handling Compound Plate has a different number of rows/columns than the protocol's plate.";
			EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST, "LH Compound Plate Compatibility", str);
		}
	}

	/**
	 * Hands the scan setup a copy of every operation in the freshly rebuilt list, so later edits
	 * in the tree do not alter what was handed over. An empty list is still set. If no compound
	 * plate is chosen, the protocol's own device is used when it is a Plate. If neither exists,
	 * the setup's compound plate is not touched.
	 */
	public void updateScanSetupInfoFromGUI(ScanSetupInfo p_ScanSetupInfo)
	{
		// clone the operations rather than passing references
		getLiquidHandlingOperationsList();
		//
		Vector localList = new Vector();
		if (m_LiquidHandlingOperationList != null && m_LiquidHandlingOperationList.size() > 0)
		{
			for (int i = 0; i < m_LiquidHandlingOperationList.size(); i++)
			{
				LiquidHandlingOperation operation = m_LiquidHandlingOperationList.elementAt(i);
				LiquidHandlingOperation clone = operation.cloneOperation();
				localList.addElement(clone);
			}
		}
		p_ScanSetupInfo.setLiquidHandlingOperationList(localList);
		
		//
		Plate SelectedPlate = (Plate)m_CompoundPlateComboBox.getSelectedItem();
		if (SelectedPlate == null)
		{
			AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
			if (protocol != null)
			{
				IDevice deviceInfo = protocol.getDevice();
				if (deviceInfo != null)
				{
					if (deviceInfo instanceof Plate)
					{
						SelectedPlate = (Plate)protocol.getDevice(); // The compound plate is also the protocol plate.
					}
				}
			}
		}
		if (SelectedPlate != null)
		{
			p_ScanSetupInfo.setCompoundPlate(SelectedPlate);
		}
	}
	
	/**
	 * Recomputes the Dispense card's depth limit from the current protocol's plate. Nothing
	 * happens when there is no protocol or when its device is not a Plate.
	 */
	public void refresh()
	{
		AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();

		if (protocol != null)
		{
			IDevice deviceInfo = protocol.getDevice();

			if (deviceInfo != null)
			{
				if (deviceInfo instanceof Plate)
				{
					Plate devicePlate = (Plate)protocol.getDevice();
					/*
					 * The maximum dispense depth is calculated from:
					 * (plate height) minus (distance from bottom) minus (plate thickness), further reduced by the aspirate extra Z offset from the application config.
					 */
					double MaxDispenseDepth = devicePlate.getPlateHeight_mm() - devicePlate.getBottomHeight_mm() - devicePlate.getBottomThickness_um() / 1000d
							- BoxerConfigEngine.getSharedInstance().getAppConfig().getAspirateExtraZOffset_um() / 1000d;

					// Example: plate height 14.4 mm, bottom height 2.0 mm, bottom thickness 200 um
					// (0.2 mm) and an aspirate extra Z offset of 500 um (0.5 mm) give 14.4 - 2.0 -
					// 0.2 - 0.5 = 11.7 mm. Any negative result is clamped to 0.
					if (MaxDispenseDepth < 0)
					{
						MaxDispenseDepth = 0;
					}
					//
					m_EventDispenseCard.setMaxDispenseDepthValue_mm(MaxDispenseDepth);
				}
			}
		}
	}

	/**
	 * Reports only the radio button state. It can be true while the combo box has no plate
	 * selected.
	 */
	public boolean isCompoundPlateSelected()
	{
		boolean result = false;
		result = m_CompoundPlateRadioButton.isSelected();
		return result;
	}

	/**
	 * Returns null when the combo box selection is cleared, for example after switching to the
	 * bottle source or loading a protocol whose plate name is unknown.
	 */
	public Plate getSelectedCompoundPlate()
	{
		Plate result = null;
		result = (Plate)m_CompoundPlateComboBox.getSelectedItem();
		return result;
	}

	// ===============================
	private void _createPopupMenu()
	{
		// Builds new menus on every call, and _repaintJTree calls it each time the tree is
		// enabled. Each call therefore replaces all three menus and also the item stored in
		// m_AspirationEventMenuItem.
		m_RootPopupMenu = new JPopupMenu("Root Popup Menu");
		m_ActionNodePopupMenu = new JPopupMenu("Action Popup Menu");
		m_EventNodePopupMenu = new JPopupMenu("Event Popup Menu");

		// item 1
		JMenuItem addOperationItem = new JMenuItem("Add New Operation");
		addOperationItem.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Picks a default name from the last rebuilt list size. With two operations the
				// first try is "Operation 3.0". If that name exists it tries "Operation 3.1", then
				// "Operation 3.2", and so on, trying at most nine suffixes.
				String strDefaultOperationName = "Operation 1.0";
				if (m_LiquidHandlingOperationList != null && m_LiquidHandlingOperationList.size() > 0)
				{
					strDefaultOperationName = "Operation " + (m_LiquidHandlingOperationList.size() + 1) + ".0";
					boolean needAddLetter = true;
					int letter = 1;
					while (needAddLetter && letter < 10)
					{
						needAddLetter = false;
						for (int i = 0; i < m_LiquidHandlingOperationList.size(); i++)
						{
							LiquidHandlingOperation operation = m_LiquidHandlingOperationList.elementAt(i);
							String strOperationName = operation.getOperationName();
							if (strDefaultOperationName.equals(strOperationName))
							{
								needAddLetter = true;
							}
						}
						if (needAddLetter)
						{
							strDefaultOperationName = "Operation " + (m_LiquidHandlingOperationList.size() + 1) + "." + letter;
							letter++;
						}
					}
				}

				// Type 0 marks an operation node; the event items below use type 1. The wrapped
				// LiquidHandlingOperation is what _updateLiquidHandlingInfo reads back.
				LiquidHandingIndexTreeNode operationNode = new LiquidHandingIndexTreeNode(strDefaultOperationName, 0);
				//
				LiquidHandlingOperation operation = new LiquidHandlingOperation(strDefaultOperationName);
				operationNode.setValue(operation);
				// addObject without a parent inserts under the selected node. _popupHandler
				// selected the root before showing this menu, so the new operation lands at the
				// end of the root's children.
				DefaultMutableTreeNode operation_index_node = addObject(operationNode);
				TreePath path = new TreePath(operation_index_node.getPath());
				m_Tree.setSelectionPath(path); // clear old and set new

				// Rebuilds the list at once, so the next default name counts the operation just
				// added.
				_updateLiquidHandlingInfo();
			}
		});
		m_RootPopupMenu.add(addOperationItem);

		// item 2: Event menu
		JMenu addEventMenu = new JMenu("Add New Event");
		m_ActionNodePopupMenu.add(addEventMenu);

		for (int i = 0; i < m_SupportedEventNameList.length; i++)
		{
			JMenuItem menuItem = new JMenuItem(m_SupportedEventNameList[i]);
			//
			if (m_SupportedEventNameList[i].equals(EVENT_CARD_NAME_ASPIRATE))
			{
				m_AspirationEventMenuItem = menuItem;
			}

			menuItem.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// The clicked item's text is one of the event card names and decides which
					// event object the new node wraps.
					JMenuItem menuItem = (JMenuItem)e.getSource();

					LiquidHandingIndexTreeNode eventNode = null;
					String menuItemName = menuItem.getText();
					//
					if (menuItemName.equals(EVENT_CARD_NAME_FLUSH))
					{
						eventNode = new LiquidHandingIndexTreeNode(EVENT_CARD_NAME_FLUSH, 1);

						LiquidHandlingFlushEvent event = new LiquidHandlingFlushEvent();
						eventNode.setValue(event);
					}
					else if (menuItemName.equals(EVENT_CARD_NAME_PRIME))
					{
						eventNode = new LiquidHandingIndexTreeNode(EVENT_CARD_NAME_PRIME, 1);

						LiquidHandlingPrimeEvent event = new LiquidHandlingPrimeEvent();
						eventNode.setValue(event);
					}
					else if (menuItemName.equals(EVENT_CARD_NAME_ASPIRATE))
					{
						eventNode = new LiquidHandingIndexTreeNode(EVENT_CARD_NAME_ASPIRATE, 1);

						LiquidHandlingAspirateEvent event = new LiquidHandlingAspirateEvent();
						eventNode.setValue(event);
					}
					else if (menuItemName.equals(EVENT_CARD_NAME_DISPENSE))
					{
						eventNode = new LiquidHandingIndexTreeNode(EVENT_CARD_NAME_DISPENSE, 1);

						LiquidHandlingDispenseEvent event = new LiquidHandlingDispenseEvent();
						eventNode.setValue(event);
					}
					else if (menuItemName.equals(EVENT_CARD_NAME_WASH))
					{
						eventNode = new LiquidHandingIndexTreeNode(EVENT_CARD_NAME_WASH, 1);

						LiquidHandlingWashEvent event = new LiquidHandlingWashEvent();
						eventNode.setValue(event);
					}

					// Inserted under the operation node that _popupHandler selected before showing
					// the menu, after that operation's existing events, and then selected so its
					// editor card opens.
					DefaultMutableTreeNode child_of_action_index_node = addObject(eventNode);
					TreePath path2 = new TreePath(child_of_action_index_node.getPath());
					m_Tree.setSelectionPath(path2); // clear old and set new

					_updateLiquidHandlingInfo();
				}
			});

			addEventMenu.add(menuItem);
		}

		// item 3
		JMenuItem deleteOperationItem = new JMenuItem("Delete Operation");
		deleteOperationItem.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Removes the selected node with all of its children. The root card is shown
				// because the current card was editing the node that is gone.
				removeCurrentTreeNode();
				m_CardLayout.show(m_Cards, ROOT_CARD_NAME);
				//
				_updateLiquidHandlingInfo();
			}
		});
		m_ActionNodePopupMenu.add(deleteOperationItem);

		// item 4
		JMenuItem deleteEventItem = new JMenuItem("Delete Event");
		deleteEventItem.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				removeCurrentTreeNode();
				m_CardLayout.show(m_Cards, ROOT_CARD_NAME);
				//
				_updateLiquidHandlingInfo();
			}
		});
		m_EventNodePopupMenu.add(deleteEventItem);

		// item 5
		JMenuItem moveUpItem = new JMenuItem("Move Up");
		moveUpItem.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Swapping reorders only the tree. The rebuild that follows copies the new order
				// into each operation's event list.
				_moveEventUp();
				//
				_updateLiquidHandlingInfo();
			}
		});
		m_EventNodePopupMenu.add(moveUpItem);

		// item 6
		JMenuItem moveDownItem = new JMenuItem("Move Down");
		moveDownItem.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				_moveEventDown();
				//
				_updateLiquidHandlingInfo();
			}
		});
		m_EventNodePopupMenu.add(moveDownItem);
	}

	private void _removePopupMenu()
	{
		// With the menus null, _popupHandler shows nothing. m_AspirationEventMenuItem still refers
		// to the old item until the menus are built again.
		this.m_RootPopupMenu = null;
		this.m_ActionNodePopupMenu = null;
		this.m_EventNodePopupMenu = null;
	}

	private void _addMouseListenerToIndexTree()
	{
		// The popup check runs on both press and release because platforms differ on which mouse
		// event reports isPopupTrigger.
		m_Tree.addMouseListener(new MouseAdapter()
		{

			@Override
			public void mouseClicked(MouseEvent e)
			{
				if ((e.getButton() == MouseEvent.BUTTON1) && (e.getClickCount() >= 2))
				{
				}
			}

			@Override
			public void mousePressed(MouseEvent e)
			{
				_popupHandler(e);
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				_popupHandler(e);
			}

			public void _popupHandler(MouseEvent e)
			{
				if (!m_UILocked && e.isPopupTrigger())
				{
					Point p = e.getPoint();
					// getClosestPathForLocation returns the nearest row even when the click is
					// below the last row. Selecting it first makes the menu actions apply to that
					// node.
					TreePath path = m_Tree.getClosestPathForLocation(p.x, p.y);
					if (path != null)
					{
						m_Tree.setSelectionPath(path);

						DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();

						if (node.isRoot() && m_RootPopupMenu != null)
						{
							m_RootPopupMenu.show(m_Tree, e.getX(), e.getY());
						}
						else
						{
							Object tag = node.getUserObject();
							if (tag != null && tag instanceof LiquidHandingIndexTreeNode)
							{
								LiquidHandingIndexTreeNode nodeIndexInfo = (LiquidHandingIndexTreeNode)tag;
								// Operation nodes (type 0) get the add-event and delete-operation
								// menu; event nodes (type 1) get delete and move.
								if (nodeIndexInfo.getNodeType() == 0 && m_ActionNodePopupMenu != null)
								{
									m_ActionNodePopupMenu.show(m_Tree, e.getX(), e.getY());
								}
								else if (nodeIndexInfo.getNodeType() == 1 && m_EventNodePopupMenu != null)
								{
									m_EventNodePopupMenu.show(m_Tree, e.getX(), e.getY());
								}
							}
						}
					}
				}
			}
		});
	}

	public void removeCurrentNode()
	{
		// Only clears the current selection, and only when the selected node has a parent. No node
		// is removed from the tree.
		TreePath currentSelection = m_Tree.getSelectionPath();
		if (currentSelection != null)
		{

			DefaultMutableTreeNode currentNode = (DefaultMutableTreeNode)(currentSelection.getLastPathComponent());
			MutableTreeNode parent = (MutableTreeNode)(currentNode.getParent());
			if (parent != null)
			{
				m_Tree.getSelectionModel().removeSelectionPath(currentSelection);
				return;
			}
		}
	}

	public void clearTree()
	{
		//
		m_Root.removeAllChildren();
		// removeAllChildren works on the node directly, so the model fires no events. reload makes
		// the JTree redraw from the emptied root.
		m_TreeModel.reload();
	}

	public void removeCurrentTreeNode()
	{
		// The root has no parent, so selecting it and calling this method leaves the tree
		// unchanged.
		TreePath currentSelection = m_Tree.getSelectionPath();
		if (currentSelection != null)
		{
			DefaultMutableTreeNode currentNode = (DefaultMutableTreeNode)currentSelection.getLastPathComponent();
			MutableTreeNode parent = (MutableTreeNode)currentNode.getParent();

			if (parent != null)
			{
				m_TreeModel.removeNodeFromParent(currentNode);
			}
		}
	}

	public DefaultMutableTreeNode addObject(Object child)
	{
		DefaultMutableTreeNode parentNode = null;
		// With nothing selected the new node goes under the root; otherwise it becomes the last
		// child of the selected node.
		TreePath parentPath = m_Tree.getSelectionPath();

		if (parentPath == null)
		{
			parentNode = m_Root;
		}
		else
		{
			parentNode = (DefaultMutableTreeNode)parentPath.getLastPathComponent();
		}

		return addObject(parentNode, child, true);
	}

	public DefaultMutableTreeNode addObject(DefaultMutableTreeNode parent, Object child)
	{
		return addObject(parent, child, false);
	}

	public DefaultMutableTreeNode addObject(DefaultMutableTreeNode parent, Object child, boolean shouldBeVisible)
	{
		// A null parent falls back to the root. insertNodeInto appends at index getChildCount and
		// notifies the JTree.
		DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(child);

		if (parent == null)
		{
			parent = m_Root;
		}

		// It is key to invoke this on the TreeModel, and NOT DefaultMutableTreeNode
		m_TreeModel.insertNodeInto(childNode, parent, parent.getChildCount());

		// Make sure the user can see the lovely new node.
		if (shouldBeVisible)
		{
			m_Tree.scrollPathToVisible(new TreePath(childNode.getPath()));
		}

		//
		if (((DefaultTreeModel)m_Tree.getModel()).getChildCount(m_Tree.getModel().getRoot()) == 1)
		{
			// Runs whenever the root has exactly one child after the insert. That covers the first
			// operation and also any event added while only one operation exists.
			AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
			IDevice deviceInfo = protocol.getDevice();

			// At least one LH event has been created, check devices.
			_checkDeviceCompatibility(deviceInfo);
		}
		//
		return childNode;
	}

	private void _moveEventUp()
	{
		// Finds the selected node's position among its siblings by comparing user objects with
		// equals. It then swaps its user object with the previous sibling's, instead of moving the
		// nodes. Example: events Flush, Dispense, Wash with Wash selected at index 2 become Flush,
		// Wash, Dispense, and the selection moves to index 1 so it still follows Wash.
		int index = -1;
		TreePath currentPath = m_Tree.getSelectionPath();
		if (currentPath != null)
		{
			DefaultMutableTreeNode currentNode = (DefaultMutableTreeNode)currentPath.getLastPathComponent();
			MutableTreeNode parent = (MutableTreeNode)currentNode.getParent();
			if (parent != null)
			{
				int size = parent.getChildCount();
				for (int i = 0; i < size; i++)
				{
					DefaultMutableTreeNode child_node = (DefaultMutableTreeNode)parent.getChildAt(i);
					Object obj = child_node.getUserObject();
					if (obj.equals(currentNode.getUserObject()))
					{
						index = i;
						break;
					}
				}
				// index > 0 rules out both the first child and the not-found value -1.
				if (index > 0 && index <= size - 1) // the first node cannot move up
				{
					DefaultMutableTreeNode upper_node = (DefaultMutableTreeNode)parent.getChildAt(index - 1);
					if (upper_node != null)
					{
						Object obj = upper_node.getUserObject();
						upper_node.setUserObject(currentNode.getUserObject());
						currentNode.setUserObject(obj);
						//
						_notifyTreeNodeChanged(upper_node);
						_notifyTreeNodeChanged(currentNode);
						//
						TreePath new_parentPath = new TreePath(upper_node.getPath());
						m_Tree.setSelectionPath(new_parentPath);

						return;
					}
				}
			}
		}
	}

	private void _moveEventDown()
	{
		// Mirrors _moveEventUp with the next sibling. Example: with A, B, C and A selected at
		// index 0, the order becomes B, A, C and the selection moves to index 1.
		int index = -1;
		TreePath currentPath = m_Tree.getSelectionPath();
		if (currentPath != null)
		{
			DefaultMutableTreeNode currentNode = (DefaultMutableTreeNode)currentPath.getLastPathComponent();
			MutableTreeNode parent = (MutableTreeNode)currentNode.getParent();
			if (parent != null)
			{
				int size = parent.getChildCount();
				for (int i = 0; i < size; i++)
				{
					DefaultMutableTreeNode child_node = (DefaultMutableTreeNode)parent.getChildAt(i);
					Object obj = child_node.getUserObject();
					if (obj.equals(currentNode.getUserObject()))
					{
						index = i;
						break;
					}
				}
				// index >= 0 rules out not-found, and index < size - 1 rules out the last child.
				if (index >= 0 && index < size - 1) // the last node cannot move down
				{
					DefaultMutableTreeNode lower_node = (DefaultMutableTreeNode)parent.getChildAt(index + 1);
					if (lower_node != null)
					{
						Object obj = lower_node.getUserObject();
						lower_node.setUserObject(currentNode.getUserObject());
						currentNode.setUserObject(obj);
						//
						_notifyTreeNodeChanged(lower_node);
						_notifyTreeNodeChanged(currentNode);
						//
						TreePath new_parentPath = new TreePath(lower_node.getPath());
						m_Tree.setSelectionPath(new_parentPath);

						return;
					}
				}
			}
		}
	}

	private void _updateLiquidHandlingInfo()
	{
		// A new Vector is made on each rebuild, so a list returned earlier keeps its old contents.
		m_LiquidHandlingOperationList = new Vector();
		//
		int size = m_Root.getChildCount();
		for (int i = 0; i < size; i++)
		{
			DefaultMutableTreeNode childNode = (DefaultMutableTreeNode)m_Root.getChildAt(i);
			LiquidHandlingOperation operation = (LiquidHandlingOperation)((LiquidHandingIndexTreeNode)childNode.getUserObject()).getValue();
			// After refreshEventList, the events are added back from the child nodes in tree
			// order. That way moves, additions and deletions in the tree reach the operation
			// objects.
			operation.refreshEventList();
			int eventCount = childNode.getChildCount();
			for (int j = 0; j < eventCount; j++)
			{
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)childNode.getChildAt(j);
				LiquidHandlingEvent event = (LiquidHandlingEvent)((LiquidHandingIndexTreeNode)node.getUserObject()).getValue();
				operation.addEvent(event);
			}

			/*
			 * if this operation contain 'aspirate' or 'dispense' event and the sequencing operation is selected, it is conflict --> disable the sequencing operation
			 */
			if (operation.containsAspirateOrDispenseEvent() && operation.isSequencingOperationSelected())
			{
				// also be aware: when user change the event from 'flush' to 'aspirate', still we need do this also!
				String operation_name = operation.getOperationName() + " operation";
				String description = "Sequencing events are disabled";
				//
				Debug.info(this, operation_name + ": " + description);
				// disableSequencingOperation changes the operation object that the tree node
				// holds, so the change stays after this rebuild.
				m_MainFrame.displayStatus(operation_name, description);
				//
				operation.disableSequencingOperation();
			}

			// this is duplicated, see m_CompoundBottleRadioButton's actionPerformed method
			if (m_CompoundBottleRadioButton.isSelected())
			{
				// Bottle: NO aspiration event is permitted
				if (operation.containsAspirateEvent())
				{
					// With the bottle source, an operation containing an aspirate event stays in
					// the tree but is left out of the list. It is therefore neither saved to the
					// protocol nor passed to the scan setup.
					String strMessage = "'" + operation.getOperationName() + "' contains Aspirate event which could not be supported when use reagent bottle. remove this operation from the list";
					//
					Debug.warn(this, strMessage);
					m_MainFrame.displayStatus(strMessage);
				}
				else
				{
					m_LiquidHandlingOperationList.addElement(operation);
				}
			}
			else
			{
				// Plate: ok, aspiration event is available
				m_LiquidHandlingOperationList.addElement(operation);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateGuiInfoFromProtocol()
	{
		// Does nothing without a current protocol. Otherwise it loads every control and the tree,
		// then refreshes the action card.
		AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
		if (protocol != null)
		{
			mapProtocolToUserControls(protocol);
			m_ActionCard.updateGuiInfo();

		}
	}

	@Override
	public void setVisible(boolean p_aFlag)
	{
		// Each time the panel is shown, the plate selection is cleared if the protocol's liquid
		// handling is missing or has no plate name. The action card is refreshed either way.
		super.setVisible(p_aFlag);

		if (p_aFlag)
		{
			AcquisitionProtocol acquisition = ProtocolConfig.getCurrentProtocol();
			if (acquisition != null)
			{
				PlateMap saved_platemap = acquisition.getPlateMap();

				LiquidHandling liquidhandling = saved_platemap.getLiquidHandling();
				// Only clears the selection here; the source radio buttons are left as they were.
				if (liquidhandling == null || liquidhandling.getPlate_name() == null)
				{
					m_CompoundPlateComboBox.setSelectedIndex(-1);
				}

				m_ActionCard.updateGuiInfo();
			}
		}
	}

	private void _mapUserControlsToProtocol()
	{
		// retrieveProtocolInfoFromGui calls this only when a current protocol exists. The
		// operation list comes from a fresh rebuild, so it follows the tree and the source rule.
		Vector operationList = getLiquidHandlingOperationsList();
		//
		AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();

		/*
		 * set flag for applying immersion fluid at start of scan
		 */
		Boolean boolApplyAtStart = Boolean.valueOf(m_ApplyAtStartCheckBox.isSelected());
		protocol.setApplyLiquidAtStartOfScan(boolApplyAtStart.booleanValue());

		/*
		 * set re-application intervals for immersion fluid
		 */
		ImmersionFluidApplicationIntervals liquidApplicationIntervals = protocol.getImmersionFluidApplicationIntervals();
		// Interval values are written only when the protocol already has an intervals object.
		if (liquidApplicationIntervals != null)
		{
			Integer intervalWell = (Integer)m_WellInterval.getValue();
			liquidApplicationIntervals.setWellInterval(intervalWell.intValue());
			//
			Double intervalTime_min = (Double)m_TimeInterval_min.getValue();
			liquidApplicationIntervals.setTimeInterval_min(intervalTime_min.doubleValue());
			//
			Double intervalDistance_mm = (Double)m_LastDistanceInterval_mm.getValue();
			liquidApplicationIntervals.setLastDistanceInterval_mm(intervalDistance_mm.doubleValue());
			//
			intervalDistance_mm = (Double)m_TotalDistanceInterval_mm.getValue();
			liquidApplicationIntervals.setTotalDistanceInterval_mm(intervalDistance_mm.doubleValue());
		}

		/*
		 * save operation lists parameters as protocol's liquid handling operations
		 */
		PlateMap platemap = protocol.getPlateMap();
		//
		LiquidHandling liquidhandling = platemap.getLiquidHandling();
		if (liquidhandling == null)
		{
			liquidhandling = new LiquidHandling(protocol);
		}
		// save the selection flag of using the compound plate or reagent bottle
		Boolean bFromBottle = Boolean.valueOf(m_CompoundBottleRadioButton.isSelected());
		liquidhandling.setFrom_bottle(bFromBottle.booleanValue());
		// A plate name is stored only for the plate source with a plate chosen. It is null for the
		// bottle source or for no selection.
		if (m_CompoundPlateRadioButton.isSelected())
		{
			// save the selected plate name
			if (getSelectedCompoundPlate() != null)
			{
				liquidhandling.setPlate_name(getSelectedCompoundPlate().getName());
			}
			else
			{
				liquidhandling.setPlate_name(null);
			}
		}
		else
		{
			liquidhandling.setPlate_name(null); // so compound bottle
		}

		//
		if (operationList != null && operationList.size() > 0)
		{
			// An operation's id is its position in the list, and each event's id is its position
			// within its operation. For example, the third event of the second operation gets
			// operation id 1 and event id 2.
			Operation[] protocol_operations = new Operation[operationList.size()];
			for (int i = 0; i < operationList.size(); i++)
			{
				LiquidHandlingOperation l_operation = (LiquidHandlingOperation)operationList.elementAt(i);
				if (l_operation != null)
				{
					String name = l_operation.getOperationName();
					//
					Operation p_operation = new Operation(protocol);
					p_operation.setId(i);
					p_operation.setTitle(name);
					p_operation.setPre_experiment(l_operation.isPreExperimentSelected());
					p_operation.setPost_experiment(l_operation.isPostExperimentSelected());
					p_operation.setEnd_row_column(l_operation.isEndOfRowColSelected());
					//
					Vector eventList = l_operation.getEventList(); // event objects
					if (eventList != null && eventList.size() > 0)
					{
						ProtocolLiquidHandlingEvent[] p_events = new ProtocolLiquidHandlingEvent[eventList.size()];
						for (int j = 0; j < eventList.size(); j++)
						{
							LiquidHandlingEvent event = (LiquidHandlingEvent)eventList.elementAt(j);
							String event_name = event.getEventName();

							// The event's name, compared ignoring case, decides which protocol
							// class it becomes and which fields are copied.
							if (event_name.equalsIgnoreCase(EVENT_CARD_NAME_ASPIRATE))
							{
								LiquidHandlingAspirateEvent l_event = (LiquidHandlingAspirateEvent)event;
								Aspirate p_event = new Aspirate(protocol);
								p_event.setId(j); // id is used to replace the index
								p_event.setName(event_name);
								p_event.setDelay_sec(l_event.getDelay_sec());
								p_event.setFlowRate_ul_psec(l_event.getFlowRate());
								p_event.setVolume_ul(l_event.getVolume_ul());
								p_events[j] = p_event;

							}
							else if (event_name.equalsIgnoreCase(EVENT_CARD_NAME_DISPENSE))
							{
								LiquidHandlingDispenseEvent l_event = (LiquidHandlingDispenseEvent)event;
								Dispense p_event = new Dispense(protocol);
								p_event.setId(j);
								p_event.setName(event_name);
								//
								p_event.setContact_dispensing(l_event.isContactDispensingSelected());
								// The dispense depth is written only for contact dispensing.
								// Otherwise the protocol event keeps whatever depth it was created
								// with.
								if (l_event.isContactDispensingSelected())
								{
									p_event.setDispense_depth_mm(l_event.getDispenseDepth_mm());
								}
								p_event.setFlow_rate(l_event.getFlowRate());
								p_event.setVolume_ul(l_event.getVolume_ul());
								p_event.setDelay_sec(l_event.getDelay_sec());
								p_event.setDispense_off_center(l_event.shouldApplyOffCenter());
								p_event.setMixing(l_event.isMixingSelected());
								p_event.setMixingCycles(l_event.getMixingCycles());
								p_event.setMixingVolume_ul(l_event.getMixingVolume_ul());
								p_events[j] = p_event;

							}
							else if (event_name.equalsIgnoreCase(EVENT_CARD_NAME_FLUSH))
							{
								Flush p_event = new Flush(protocol);
								p_event.setId(j);
								p_event.setName(event_name);
								p_events[j] = p_event;

							}
							else if (event_name.equalsIgnoreCase(EVENT_CARD_NAME_PRIME))
							{
								Prime p_event = new Prime(protocol);
								p_event.setId(j);
								p_event.setName(event_name);
								p_events[j] = p_event;

							}
							else if (event_name.equalsIgnoreCase(EVENT_CARD_NAME_WASH))
							{
								LiquidHandlingWashEvent l_event = (LiquidHandlingWashEvent)event;
								Wash p_event = new Wash(protocol);
								p_event.setId(j);
								p_event.setName(event_name);
								p_event.setVolume_ul(l_event.getVolume_ul());

								p_events[j] = p_event;
							}
						}
						//
						p_operation.setProtocolLiquidHandlingEvents(p_events);
					}
					//
					protocol_operations[i] = p_operation;
				}
			}
			//
			liquidhandling.setOperations(protocol_operations);
		}
		else
		{
			// An empty or missing list clears the protocol's operations instead of leaving earlier
			// ones in place.
			liquidhandling.setOperations(null); // no events
		}
	}

	public void mapProtocolToUserControls(AcquisitionProtocol protocol)
	{
		// Collects the operations read from the protocol. setLiquidHandlingOperationList then
		// turns them into tree nodes after the time-schedule adjustment below.
		Vector operationList = new Vector();

		if (protocol != null)
		{
			// flag for applying immersion fluid at start of scan
			m_ApplyAtStartCheckBox.setSelected(protocol.isApplyAtStartOfScan());

			/*
			 * Parameters for re-applying immersion fluid.
			 */
			ImmersionFluidApplicationIntervals liquidApplicationIntervals = protocol.getImmersionFluidApplicationIntervals();
			if (liquidApplicationIntervals != null)
			{
				m_WellInterval.setValue(Integer.valueOf(liquidApplicationIntervals.getWellInterval()));
				m_TimeInterval_min.setValue(Double.valueOf(liquidApplicationIntervals.getTimeInterval_min()));
				m_LastDistanceInterval_mm.setValue(Double.valueOf(liquidApplicationIntervals.getLastDistanceInterval_mm()));
				m_TotalDistanceInterval_mm.setValue(Double.valueOf(liquidApplicationIntervals.getTotalDistanceInterval_mm()));
			}

			// The immersion panel's enabling here uses the protocol's own lens, not the scanner's
			// current lens, and compares the immersion type against "water" exactly.
			this._repaintImmersionPanel("water".equals(protocol.getObjectiveLensInfo().getICLen().getImmersionType()));
			//
			PlateMap platemap = protocol.getPlateMap();
			//
			if (platemap != null)
			{
				LiquidHandling liquidhandling = platemap.getLiquidHandling();
				if (liquidhandling != null)
				{
					// map the saved plate name into combobox selection
					String saved_plate_name = liquidhandling.getPlate_name();
					// An unknown or null saved name gives a null plate. getIndexOf(null) is -1,
					// which clears the selection. A selection that does change fires the combo
					// listener and its compatibility check.
					Plate saved_plate = m_Plates.get(saved_plate_name);
					//
					m_CompoundPlateComboBox.setSelectedIndex(((DefaultComboBoxModel)m_CompoundPlateComboBox.getModel()).getIndexOf(saved_plate));
					boolean fromBottle = liquidhandling.isFrom_bottle();
					// setSelected on a radio button fires no action event, so loading the bottle
					// source does not trigger the aspiration removal prompt.
					if (fromBottle)
					{
						m_CompoundBottleRadioButton.setSelected(liquidhandling.isFrom_bottle());
						m_CompoundPlateRadioButton.setSelected(false);
					}
					else
					{
						m_CompoundBottleRadioButton.setSelected(liquidhandling.isFrom_bottle());
						m_CompoundPlateRadioButton.setSelected(true);
					}
					//
					Operation[] protocol_operations = liquidhandling.getOperations();
					if (protocol_operations != null)
					{
						for (int i = 0; i < protocol_operations.length; i++)
						{
							Operation p_operation = protocol_operations[i];
							//
							LiquidHandlingOperation l_operation = new LiquidHandlingOperation(p_operation.getTitle());
							l_operation.setPreExperimentSelected(p_operation.isPre_experiment());
							l_operation.setPostExperimentSelected(p_operation.isPost_experiment());
							l_operation.setEndOfRowColSelected(p_operation.isEnd_row_column());
							//
							Vector eventList = new Vector(); // event objects
							ProtocolLiquidHandlingEvent[] p_events = p_operation.getProtocolLiquidHandlingEvents();
							if (p_events != null && p_events.length > 0)
							{
								for (int j = 0; j < p_events.length; j++)
								{
									ProtocolLiquidHandlingEvent p_event = p_events[j];
									String event_name = p_event.getName();

									if (event_name.equalsIgnoreCase(EVENT_CARD_NAME_ASPIRATE))
									{
										LiquidHandlingAspirateEvent l_event = new LiquidHandlingAspirateEvent();

										Aspirate p_aspirate_event = (Aspirate)p_event;
										l_event.setDelay_sec(p_aspirate_event.getDelay_sec());
										l_event.setFlowRate(p_aspirate_event.getFlowRate_ul_psec());
										l_event.setVolume_ul(p_aspirate_event.getVolume_ul());
										//
										eventList.add(l_event);

									}
									else if (event_name.equalsIgnoreCase(EVENT_CARD_NAME_DISPENSE))
									{
										LiquidHandlingDispenseEvent l_event = new LiquidHandlingDispenseEvent();

										Dispense p_dispense_event = (Dispense)p_event;
										l_event.setContactDispensingSelected(p_dispense_event.isContact_dispensing());
										//
										l_event.setDelay_sec(p_dispense_event.getDelay_sec());
										l_event.setDispenseDepth_mm(p_dispense_event.getDispense_depth_mm());
										l_event.setFlowRate(p_dispense_event.getFlow_rate());
										l_event.setVolume_ul(p_dispense_event.getVolume_ul());
										l_event.setApplyOffCenter(p_dispense_event.isDispense_off_center());
										l_event.setMixingCycles(p_dispense_event.getMixingCycles());
										l_event.setMixingSelected(p_dispense_event.isMixing());
										l_event.setMixingVolume_ul(p_dispense_event.getMixingVolume_ul());
										//
										eventList.add(l_event);

									}
									else if (event_name.equalsIgnoreCase(EVENT_CARD_NAME_FLUSH))
									{
										LiquidHandlingFlushEvent l_event = new LiquidHandlingFlushEvent();
										eventList.add(l_event);

									}
									else if (event_name.equalsIgnoreCase(EVENT_CARD_NAME_PRIME))
									{
										LiquidHandlingPrimeEvent l_event = new LiquidHandlingPrimeEvent();
										eventList.add(l_event);

									}
									else if (event_name.equalsIgnoreCase(EVENT_CARD_NAME_WASH))
									{
										LiquidHandlingWashEvent l_event = new LiquidHandlingWashEvent();

										Wash p_wash_event = (Wash)p_event;
										l_event.setVolume_ul(p_wash_event.getVolume_ul());
										//
										eventList.add(l_event);
									}
								}
								//
								l_operation.setEventList(eventList);
							}
							//
							operationList.add(l_operation);
						}
					}
					//
				}
				else
				{
					m_CompoundPlateComboBox.setSelectedIndex(-1);
				}
			}
		}
		//
		TimeSchedule timeSchedule = protocol.getPlateMap().getTimeSchedule();
		if (timeSchedule != null)
		{
			String strModeName = timeSchedule.getModeName(); // this value maybe just created but current is not actually multiple point scan
			// When the schedule mode equals the second entry of TIME_SERIES_SCAN_MODE_LIST_XML,
			// end-of-row/column sequencing is cleared on every loaded operation and a warning is
			// logged. The status bar is not updated.
			if (strModeName != null && strModeName.equalsIgnoreCase(TimeSeriesCardPanel.TIME_SERIES_SCAN_MODE_LIST_XML[1]))
			{
				if (operationList != null && operationList.size() > 0)
				{
					for (int i = 0; i < operationList.size(); i++)
					{
						LiquidHandlingOperation operation = (LiquidHandlingOperation)operationList.elementAt(i);
						if (operation.isEndOfRowColSelected())
						{
							operation.setEndOfRowColSelected(false);

							// show warning message
							String strMessage = "'End of row/column' sequencing operation is disabled in '" + operation.getOperationName() + "' operation because '"
									+ TimeSeriesCardPanel.TIME_SERIES_SCAN_MODE_LIST_GUI[1] + "' mode is selected for the time series point scan.";
							//
							Debug.warn(this, strMessage);
						}
					}
				}
			}
		}
		//
		setLiquidHandlingOperationList(operationList);
	}

	@Override
	public void retrieveProtocolInfoFromGui()
	{
		// Without a current protocol nothing is written, because _mapUserControlsToProtocol reads
		// it without checking.
		if (ProtocolConfig.getCurrentProtocol() != null)
		{
			_mapUserControlsToProtocol();
		}
	}

	@Override
	public void lockUI()
	{
		// Stops the tree popups and locks every card. The source radio buttons are always
		// disabled.
		m_UILocked = true;
		//
		m_RootEmptyCard.lockUI();
		m_ActionCard.lockUI();
		m_EventAspirateCard.lockUI();
		m_EventDispenseCard.lockUI();
		m_EventFlushCard.lockUI();
		m_EventPrimeCard.lockUI();
		m_EventWashCard.lockUI();

		m_CompoundPlateRadioButton.setEnabled(false);
		m_CompoundBottleRadioButton.setEnabled(false);
		// The plate combo box is disabled only for a protocol locked by an administrator.
		// Otherwise it is switched on when the lens rule allows it, so it stays usable while the
		// rest of the panel is locked.
		if (m_MainFrame.getCurrentProtocolType() == IncellConstants.CURRENT_PROTOCOL_TYPE_LOCKED_BY_ADMIN)
		{
			m_CompoundPlateComboBox.setEnabled(false);
		}
		else
		{
			if(BoxerConfigEngine.getSharedInstance().getAppConfig().allow_lh_wi_coexist())
			{
				if (!isCurrentLensWaterTypeLens())
				{
					m_CompoundPlateComboBox.setEnabled(true);
				}
			}
			else
			{
				if (!_hasWaterTypeLens())
				{
					m_CompoundPlateComboBox.setEnabled(true);
				}
			}
		}
	}

	@Override
	public void unlockUI()
	{
		// The source controls are switched back on only when the lens rule allows it. In a water
		// setup they stay as _repaintReagentPanel left them.
		m_UILocked = false;
		//
		m_RootEmptyCard.unlockUI();
		m_ActionCard.unlockUI();
		m_EventAspirateCard.unlockUI();
		m_EventDispenseCard.unlockUI();
		m_EventFlushCard.unlockUI();
		m_EventPrimeCard.unlockUI();
		m_EventWashCard.unlockUI();

		if(BoxerConfigEngine.getSharedInstance().getAppConfig().allow_lh_wi_coexist())
		{
			if (!isCurrentLensWaterTypeLens())
			{
				m_CompoundPlateRadioButton.setEnabled(true);
				m_CompoundBottleRadioButton.setEnabled(true);
				m_CompoundPlateComboBox.setEnabled(true);
			}
		}
		else
		{
			if (!_hasWaterTypeLens())
			{
				m_CompoundPlateRadioButton.setEnabled(true);
				m_CompoundBottleRadioButton.setEnabled(true);
				m_CompoundPlateComboBox.setEnabled(true);
			}
		}
	}

	public Vector<LiquidHandlingOperation> getLiquidHandlingOperationsList()
	{
		// Always rebuilds from the tree first, so the result matches the current tree and source.
		// The Vector returned is the same object stored in the field.
		_updateLiquidHandlingInfo();
		return m_LiquidHandlingOperationList;
	}

	public void setLiquidHandlingOperationList(Vector p_list)
	{
		// The root card is shown first, so no editor keeps displaying a node that clearTree is
		// about to remove.
		m_CardLayout.show(m_Cards, ROOT_CARD_NAME); // show initial info panel first
		//
		this.clearTree();
		//
		m_LiquidHandlingOperationList = p_list;
		//
		if (m_LiquidHandlingOperationList != null)
		{
			LiquidHandingIndexTreeNode operationNode = null;
			DefaultMutableTreeNode operation_index_node = null;
			DefaultMutableTreeNode child_of_action_index_node = null;

			// Clears duplicate sequencing flags on the operation objects before their nodes are
			// built.
			_checkSequencingOperationStatus();

			for (int i = 0; i < m_LiquidHandlingOperationList.size(); i++)
			{
				LiquidHandlingOperation operation = m_LiquidHandlingOperationList.elementAt(i);
				operationNode = new LiquidHandingIndexTreeNode(operation.getOperationName(), 0);
				operationNode.setValue(operation);
				//
				operation_index_node = new DefaultMutableTreeNode(operationNode);
				m_Root.add(operation_index_node);

				Vector eventList = operation.getEventList();

				for (int j = 0; j < eventList.size(); j++)
				{
					LiquidHandlingEvent event = (LiquidHandlingEvent)eventList.elementAt(j);
					LiquidHandingIndexTreeNode eventNode = new LiquidHandingIndexTreeNode(event.getEventName(), 1);
					eventNode.setValue(event);
					//
					child_of_action_index_node = new DefaultMutableTreeNode(eventNode);
					operation_index_node.add(child_of_action_index_node);
				}
			}
		}
		else
		{
			// A null list resets the source to the compound plate with no plate chosen.
			// setSelected fires no action events, so neither radio button listener runs.
			m_CompoundPlateRadioButton.setSelected(true);
			m_CompoundBottleRadioButton.setSelected(false);
			//
			m_NotifyOtherGuy = false;
			m_CompoundPlateComboBox.setSelectedIndex(-1);
			m_NotifyOtherGuy = true;
		}

		// ==============
		if (m_AspirationEventMenuItem != null)
		{
			// Brings the Aspirate menu item in line with the source now showing, whether it was
			// loaded or reset above.
			if (m_CompoundPlateRadioButton.isSelected())
			{
				m_AspirationEventMenuItem.setEnabled(true);
			}
			else
			{
				m_AspirationEventMenuItem.setEnabled(false);
			}
		}
		// ==============

		// expand the entire tree
		GuiUtil.jTreeExpandAll(m_Tree);
	}

	/**
	 * Allows each sequencing option (pre-experiment, post-experiment, end of row/column) to be assigned to one operation only.
	 */
	private void _checkSequencingOperationStatus()
	{
		// Walks the list in order. The first operation with each flag keeps it, and every later
		// one has that flag cleared with a warning. Example: A(pre), B(pre, post), C(post) ends
		// with A keeping pre, B keeping only post and C keeping neither.
		if (m_LiquidHandlingOperationList != null && m_LiquidHandlingOperationList.size() > 0)
		{
			LiquidHandlingOperation preExpOperation = null;
			LiquidHandlingOperation postExpOperation = null;
			LiquidHandlingOperation endOperation = null;

			for (int i = 0; i < m_LiquidHandlingOperationList.size(); i++)
			{
				LiquidHandlingOperation operation = m_LiquidHandlingOperationList.elementAt(i);
				//
				if (operation.isPreExperimentSelected())
				{
					if (preExpOperation == null)
					{
						preExpOperation = operation;
					}
					else
					{
						//
						operation.setPreExperimentSelected(false);
						String description = "'Pre-experiment' has been assigned to '" + preExpOperation.getOperationName() + "' operation, disable this feature in '" + operation.getOperationName()
								+ "' operation.";
						Debug.warn(this, description);
						m_MainFrame.displayStatus(description);
					}
				}
				//
				if (operation.isPostExperimentSelected())
				{
					if (postExpOperation == null)
					{
						postExpOperation = operation;
					}
					else
					{
						//
						operation.setPostExperimentSelected(false);
						String description = "'Post-experiment' has been assigned to '" + postExpOperation.getOperationName() + "' operation, disable this feature in '" + operation.getOperationName()
								+ "' operation.";
						Debug.warn(this, description);
						m_MainFrame.displayStatus(description);
					}
				}
				//
				if (operation.isEndOfRowColSelected())
				{
					if (endOperation == null)
					{
						endOperation = operation;
					}
					else
					{
						//
						operation.setEndOfRowColSelected(false);
						String description = "'End of row/column' has been assigned to '" + endOperation.getOperationName() + "' operation, disable this feature in '" + operation.getOperationName()
								+ "' operation.";
						Debug.warn(this, description);
						m_MainFrame.displayStatus(description);
					}
				}
			}
		}
	}

	private void _createTestingLiquidHandlingOperationList()
	{
		// Builds three sample operations (a flush, an aspirate-then-dispense, and a wash) and
		// loads them into the tree through setLiquidHandlingOperationList.
		Vector operations = new Vector();
		// ================================================= Operation 1
		if (true)
		{
			LiquidHandlingOperation operation = new LiquidHandlingOperation("System Flush");
			Vector eventList = new Vector();

			LiquidHandlingFlushEvent event = new LiquidHandlingFlushEvent();
			eventList.addElement(event);

			operation.setEventList(eventList);
			operations.addElement(operation);
		}
		// ================================================= Operation 2
		if (true)
		{
			LiquidHandlingOperation operation = new LiquidHandlingOperation("Agonist");
			Vector eventList = new Vector();

			LiquidHandlingAspirateEvent aspirateEvent = new LiquidHandlingAspirateEvent();
			aspirateEvent.setVolume_ul(50);
			aspirateEvent.setFlowRate(100);
			aspirateEvent.setDelay_sec(20);
			//
			aspirateEvent.setCompoundBottlSelected(true);
			aspirateEvent.setCompoundPlateName("Greiner uClear");

			eventList.addElement(aspirateEvent);

			LiquidHandlingDispenseEvent dispenseEvent = new LiquidHandlingDispenseEvent();
			dispenseEvent.setVolume_ul(45);
			dispenseEvent.setFlowRate(100);
			dispenseEvent.setDelay_sec(0);
			dispenseEvent.setDispenseDepth_mm(4.0d);

			eventList.addElement(dispenseEvent);

			operation.setEventList(eventList);

			operations.addElement(operation);
		}
		// ================================================= Operation 3
		if (true)
		{
			LiquidHandlingOperation operation = new LiquidHandlingOperation("System Wash");
			Vector eventList = new Vector();

			LiquidHandlingWashEvent washEvent = new LiquidHandlingWashEvent();
			washEvent.setVolume_ul(50);

			eventList.addElement(washEvent);

			operation.setEventList(eventList);
			operations.addElement(operation);
		}
		//
		this.setLiquidHandlingOperationList(operations);
	}

	private SortableVector<Plate> getPlates()
	{
		// Returns a list in every case; it is empty when the plate configuration is null or has no
		// entries. The list is sorted through SortableVector with sort key 0 before it fills the
		// combo box.
		SortableVector<Plate> plateList = new SortableVector<Plate>();

		if (m_Plates != null && !m_Plates.isEmpty())
		{
			plateList.addAll(m_Plates.values());
		}

		plateList.setObjectType(new Plate(null));
		plateList.sort(0);
		return plateList;
	}

	public SortableVector<Plate> getPlateList()
	{
		// Copies m_Plates' values in the map's own order, without sorting.
		SortableVector<Plate> plateList = new SortableVector<Plate>();
		plateList.addAll(m_Plates.values());
		return plateList;
	}

	/**
	 * Returns a {@link Plate} object that is in the plate's list whose name matches that provided.
	 * 
	 * @param p_PlateName
	 *            The plate's name to be match in the plates list.
	 * 
	 * @return {@link Plate} whose name matches the one provided. Null is returned otherwise.
	 */
	public Plate findPlateByName(String p_PlateName)
	{
		// Scans the values and compares each plate's getName with the given name, returning the
		// first match. This differs from m_Plates.get, which looks up by map key.
		Plate plate = null;

		for (Plate value : m_Plates.values())
		{
			if (value.getName().equals(p_PlateName))
			{
				plate = value;
				break;
			}
		}

		return plate;
	}

	// handles switching the card data when a node change occurs
	@Override
	public void valueChanged(TreeSelectionEvent e)
	{
		// Ignored until construction has finished. An empty selection, such as one left after a
		// node is removed, returns early with no card change.
		if (m_NotifyOtherGuy)
		{
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)(m_Tree.getLastSelectedPathComponent());

			TreePath currentPath = m_Tree.getSelectionPath();

			if (node == null)
			{
				return;
			}
			Object currentNodeInfo = node.getUserObject();

			Debug.debug(this, "\n==========================================");

			// The root shows the empty card. An operation node shows the "Action" card. An event
			// node shows the card named after the node, so selecting a "Dispense" event fills
			// m_EventDispenseCard from the node and then shows it.
			if (node.isRoot())
			{
				// Toggle description text and root node card.
				m_CardLayout.show(m_Cards, ROOT_CARD_NAME);
			}
			else
			{
				LiquidHandingIndexTreeNode indexTreeObj = (LiquidHandingIndexTreeNode)currentNodeInfo;

				String selectedNodeName = null;

				// Type 0 (operation) nodes all share the single "Action" card, while event nodes
				// use their own name as the card key.
				if (indexTreeObj.getNodeType() == 0)
				{
					Debug.debug(this, "Action Node is selected: " + indexTreeObj.getNodeName());
					selectedNodeName = "Action";
				}
				else if (indexTreeObj.getNodeType() == 1)
				{
					Debug.debug(this, "Event Node is selected: " + indexTreeObj.getNodeName());
					selectedNodeName = indexTreeObj.getNodeName();
				}
				//

				LiquidHandlingCard card = (LiquidHandlingCard)m_CardPanelMap.get(selectedNodeName);
				// The card is filled from the node's index object before it is made visible, so it
				// never appears with data from the previous node.
				if (card != null)
				{
					Debug.debug(this, "card != null. so updateGuiInfoFromIndexTreeNode");
					card.updateGuiInfoFromIndexTreeNode(indexTreeObj);
				}
				m_CardLayout.show(m_Cards, selectedNodeName);
			}

		}
	}

	public void updateIndexTreeInfo()
	{
		// nodeChanged makes the JTree measure and draw the selected node's label again after its
		// user object has been edited; the repaint covers the rest of the tree.
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)(m_Tree.getLastSelectedPathComponent());
		if (node != null)
		{
			_notifyTreeNodeChanged(node);
		}
		m_Tree.repaint();
	}

	private void _notifyTreeNodeChanged(DefaultMutableTreeNode node)
	{
		((DefaultTreeModel)m_Tree.getModel()).nodeChanged(node);
	}

	// ===============================
	@Override
	public void evtCrtProtocol(CrtProtocolEvent p_evt)
	{
		// The water/non-water decision comes from the changed protocol's objective lens, checked
		// with an exact "water" match.
		if (p_evt.isFromCurrentProtocol())
		{
			String immersionType = p_evt.getProtocol().getObjectiveLensInfo().getICLen().getImmersionType();
			
			_repaintAllComponents(immersionType.equals("water"));
		}
	}

	// ===============================
	@Override
	public void evtPclObjectiveLens(PclObjectiveLensEvent p_evt)
	{
		// Reacts only when a new objective is chosen for the protocol being edited; other lens
		// event reasons are ignored.
		if (p_evt.isFromCurrentProtocol() && p_evt.getReason() == PclObjectiveLensEvent.Reason.NEW_OBJECTIVE)
		{
			String immersionType = p_evt.getObjectiveLensInfo().getICLen().getImmersionType();
			
			_repaintAllComponents(immersionType.equals("water"));

		}
	}

	/**
	 * The following methods repaints certain components on immersion panel, reagent panel according to whether it is allowed to have both objective lens of water-type and oil-type in system or
	 * there's only one lens type.
	 */
	private void _repaintAllComponents(boolean lensIsWater)
	{
		// Applies one decision to all four areas: the immersion settings, the liquid source, the
		// tree with its menus, and the cards.
		Debug.debug(this, "repainting all components, lensIsWater: " + lensIsWater + ", ...");
		this._repaintImmersionPanel(lensIsWater);
		this._repaintReagentPanel(lensIsWater);
		this._repaintJTree(lensIsWater);
		this._repaintCards(lensIsWater);

	}

	private void _repaintImmersionPanel(boolean lensIsWater)
	{
		// The immersion panel is enabled in exactly the opposite case from the liquid-handling
		// controls. With allow_lh_wi_coexist true, a water lens enables immersion settings and
		// disables liquid handling, and any other lens does the reverse. With it false, the
		// argument is ignored and any configured water lens decides.
		if (BoxerConfigEngine.getSharedInstance().getAppConfig().allow_lh_wi_coexist())
		{
			if (lensIsWater)
			{
				m_ImmersionPanel.setEnabled(true);
				_repaintChildrenComponent(m_ImmersionPanel, true);
			}

			else
			{
				_repaintChildrenComponent(m_ImmersionPanel, false);
				m_ImmersionPanel.setEnabled(false);
			}
		}
		else
		{
			if (_hasWaterTypeLens())
			{
				m_ImmersionPanel.setEnabled(true);
				_repaintChildrenComponent(m_ImmersionPanel, true);
			}

			else
			{
				_repaintChildrenComponent(m_ImmersionPanel, false);
				m_ImmersionPanel.setEnabled(false);
			}
		}

	}

	private void _repaintReagentPanel(boolean lensIsWater)
	{
		// Besides the four named controls, every descendant of the reagent panel is switched the
		// same way.
		if(BoxerConfigEngine.getSharedInstance().getAppConfig().allow_lh_wi_coexist())
		{
			if (lensIsWater)
			{
				m_ReagentPanel.setEnabled(false);
				m_CompoundPlateComboBox.setEnabled(false);
				m_CompoundPlateRadioButton.setEnabled(false);
				m_CompoundBottleRadioButton.setEnabled(false);
				_repaintChildrenComponent(m_ReagentPanel, false);
			}
			else
			{
				_repaintChildrenComponent(m_ReagentPanel, true);
				//
				m_ReagentPanel.setEnabled(true);
				m_CompoundPlateComboBox.setEnabled(true);
				m_CompoundPlateRadioButton.setEnabled(true);
				m_CompoundBottleRadioButton.setEnabled(true);
			}
		}
		else
		{
			if (_hasWaterTypeLens())
			{
				m_ReagentPanel.setEnabled(false);
				m_CompoundPlateComboBox.setEnabled(false);
				m_CompoundPlateRadioButton.setEnabled(false);
				m_CompoundBottleRadioButton.setEnabled(false);
				_repaintChildrenComponent(m_ReagentPanel, false);

			}
			else
			{
				_repaintChildrenComponent(m_ReagentPanel, true);
				//
				m_ReagentPanel.setEnabled(true);
				m_CompoundPlateComboBox.setEnabled(true);
				m_CompoundPlateRadioButton.setEnabled(true);
				m_CompoundBottleRadioButton.setEnabled(true);

			}
		}

	}

	private void _repaintJTree(boolean lensIsWater)
	{
		// Disabling also removes the popup menus, so right-click does nothing. Enabling builds new
		// menus, replacing m_AspirationEventMenuItem.
		if(BoxerConfigEngine.getSharedInstance().getAppConfig().allow_lh_wi_coexist())
		{
			if (lensIsWater)
			{
				_removePopupMenu();
				m_treeView.setEnabled(false);
				m_Tree.setEnabled(false);
			}
			else
			{
				m_treeView.setEnabled(true);
				m_Tree.setEnabled(true);
				_createPopupMenu();
			}
		}
		else
		{
			if (_hasWaterTypeLens())
			{
				_removePopupMenu();
				m_treeView.setEnabled(false);
				m_Tree.setEnabled(false);
			}
			else
			{
				m_treeView.setEnabled(true);
				m_Tree.setEnabled(true);
				_createPopupMenu();
			}
		}

	}

	private void _repaintCards(boolean lensIsWater)
	{
		// Calls the cards' lockUI or unlockUI directly, without consulting m_UILocked.
		if(BoxerConfigEngine.getSharedInstance().getAppConfig().allow_lh_wi_coexist())
		{
			if (lensIsWater)
			{
				m_Cards.setEnabled(false);
				m_RootEmptyCard.lockUI();
				m_ActionCard.lockUI();
				m_EventAspirateCard.lockUI();
				m_EventDispenseCard.lockUI();
				m_EventFlushCard.lockUI();
				m_EventPrimeCard.lockUI();
				m_EventWashCard.lockUI();
			}
			else
			{
				m_Cards.setEnabled(true);
				m_RootEmptyCard.unlockUI();
				m_ActionCard.unlockUI();
				m_EventAspirateCard.unlockUI();
				m_EventDispenseCard.unlockUI();
				m_EventFlushCard.unlockUI();
				m_EventPrimeCard.unlockUI();
				m_EventWashCard.unlockUI();
			}
		}
		else
		{
			if (_hasWaterTypeLens())
			{
				m_Cards.setEnabled(false);
				m_RootEmptyCard.lockUI();
				m_ActionCard.lockUI();
				m_EventAspirateCard.lockUI();
				m_EventDispenseCard.lockUI();
				m_EventFlushCard.lockUI();
				m_EventPrimeCard.lockUI();
				m_EventWashCard.lockUI();
			}
			else
			{
				m_Cards.setEnabled(true);
				m_RootEmptyCard.unlockUI();
				m_ActionCard.unlockUI();
				m_EventAspirateCard.unlockUI();
				m_EventDispenseCard.unlockUI();
				m_EventFlushCard.unlockUI();
				m_EventPrimeCard.unlockUI();
				m_EventWashCard.unlockUI();
			}
		}

	}

	private boolean isCurrentLensWaterTypeLens()
	{
		// Uses the lens the scanner reports now, not the protocol's lens, with a case-sensitive
		// comparison against "water".
		return ScanManager.getSharedInstance().getCurrentLens().getImmersionType().equals("water");
	}

	private void _repaintChildrenComponent(JComponent comp, boolean enabled)
	{
		// Walks every descendant breadth-first through a queue, setting each one's enabled state.
		// Every Swing component is a Container, so nested panels, labels and the spinners' inner
		// parts are all reached. The component passed in is not changed itself.
		Queue<Component> componentsQueue = new LinkedList<Component>(Arrays.asList(comp.getComponents()));

		while (!componentsQueue.isEmpty())
		{
			Component intermediateComponent = componentsQueue.poll();
			intermediateComponent.setEnabled(enabled);
			if (intermediateComponent instanceof Container)
			{
				Container intermediateContainer = (Container)intermediateComponent;
				componentsQueue.addAll(Arrays.asList(intermediateContainer.getComponents()));
			}
		}
	}

	private void _logCurrentObjectiveLens()
	{
		ICLen currentObjectiveLensInfo = ScanManager.getSharedInstance().getCurrentLens();
		DeltaVisionObjectiveLensConfigEngine.getInstance().getDeltaVisionObjectiveLensConfigInfoById(currentObjectiveLensInfo.getId());
	}

	/*
	 * Returns true if at least one configured objective lens is of water type.
	 */
	private boolean _hasWaterTypeLens()
	{
		return DeltaVisionObjectiveLensConfigEngine.getInstance().hasWaterTypeLens();
	}

	// ===============================
	private class OperationTreeRenderer extends DefaultTreeCellRenderer
	{
		ImageIcon m_RootIcon = null;

		public OperationTreeRenderer()
		{
		}

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
		{
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

			DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;

			// Keeps the default label text taken from each node's user object, but removes the
			// icon from every row, including the root and leaf rows.
			setIcon(null);

			return this;
		}
	}

}
