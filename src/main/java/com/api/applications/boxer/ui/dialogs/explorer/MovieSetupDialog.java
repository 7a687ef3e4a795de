/*
 * A modal Swing dialog that sets up and plays a movie of the viewer's image. It steps through
 * either time points or Z sections of the data review model that setViewerPanel attaches. The
 * range sliders, increment spinners and play-mode buttons are copied into an AnimationToolModel
 * only when Play is pressed. The frame-rate and repeat-delay sliders instead push their values to
 * the model, and the frame rate to the save dialog, as soon as they move. Playback runs the model
 * on a SwingWorker thread, with controls disabled until the worker finishes; stopping reloads the
 * section at the model's current Z and time index. Data review property changes and quantitative
 * image events refresh axis availability and slider ranges, and these limits and the setup calls
 * are passed on to a SaveMovieDialog.
 */
package com.api.applications.boxer.ui.dialogs.explorer;

import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.events.LclRangeSliderEvent;
import com.api.applications.boxer.events.LclRangeSliderListener;
import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.ui.datareview.renderers.CompositeViewer;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.applications.boxer.ui.panels.utils.RangeSlider;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;
import com.api.framework.util.SimpleImageIcon;
import com.api.image.FiveDImage;
import com.api.image.ImageEvent;
import com.api.image.ImageListener;
import com.api.iwl.util.GuiUtil;
import com.api.tools.AnimationToolModel;
import com.api.ui.UIUtility;
import com.api.ui.components.ImageCanvas;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Implements LclRangeSliderListener only to receive range-slider events, which evtLclRangeSlider
 * ignores. Implements PropertyChangeListener to follow the data review model that setViewerPanel
 * registers it on.
 */
public class MovieSetupDialog extends JDialog implements LclRangeSliderListener, PropertyChangeListener
{
    // dialog used to save the movie
    private final SaveMovieDialog m_SaveMovieDialog;

    /**
     * Width and height handed to GuiUtil.centerWindow in _initUI; the later pack() then sizes the
     * dialog to its contents.
     */
    private final int                    m_DialogWidth = 400;
    private final int                    m_DialogHeight = 500;

    // time point range
    private RangeSlider                 m_TimePointRangeSlider;
    /**
     * Step between played time points, read as an int by _retrieveMoviePlayParametersFromGUI each
     * time Play is pressed.
     */
    private BoxerNumberSpinner                  m_TimePointIncrementSpinner;
    // Z section range
    private RangeSlider                 m_ZSectionRangeSlider;
    /**
     * Step between played Z sections, read only when the Z axis is the selected one at Play time.
     */
    private BoxerNumberSpinner                  m_ZSectionIncrementSpinner;

    // code for Range Group
    private ButtonGroup                 m_RangeGroup;
    /**
     * The selected button picks the axis that Play and both step buttons move along: time point
     * when it is selected, otherwise Z section.
     */
    private JRadioButton                m_TimePointRadioButton;
    private JRadioButton                m_ZSectionRadioButton;

    // code for Direction and Type Group
    private ButtonGroup                 m_TypeGroup;
    /**
     * Each of the four mode buttons maps to one AnimationToolModel.PlayMode in
     * _retrieveMoviePlayParametersFromGUI.
     */
    private JRadioButton                m_SwingRadioButton;
    private JRadioButton                m_FLoopRadioButton;
    private JRadioButton                m_BNoneRadioButton;
    private JRadioButton                m_FNoneRadioButton;

    // Buttons
    private JButton                     m_SaveMovieButton;
    private JButton                     m_StopMovieButton;
    private JButton                     m_StepForwardMovieButton;
    private JButton                     m_StepBackwardButton;
    private JButton                     m_PlayMovieButton;

    // Labels
    private JLabel                      m_FrameRateLabel;
    private JLabel                      m_RepeatDelayLabel;

    // Slider
    private JSlider                     m_FrameRateSlider;
    /**
     * Holds hundredths of a second; its listener turns the value into the model's loop delay and
     * the label text.
     */
    private JSlider                     m_RepeatDelaySlider;
    
    /**
     * One fixed size shared by the frame-rate and repeat-delay sliders.
     */
    private int m_SliderWidth = 300;
    private int m_SliderHeight = 66; 
    
    // image display animator model
    private AnimationToolModel      m_Model = null;

    // the current quantitative image
    private FiveDImage              m_Quantitative5DImage;

    // currently displayed image
    private FiveDImage              m_5DImage;

    // anything that changes the current displayed image will cause
    // this listener to be evoked
    private ImageListener           m_ImageListener;

    // cached local reference to the canvas associated with the viewer panel that has focus
    private ImageCanvas             m_ImageCanvas;

    // used to listen for events on the image canvas
    private ActionListener          m_CanvasActionListener;

    // cached reference to the current active viewer image panel
    private ViewerImagePanel        m_ViewerImagePanel;

    // cached referece to the data review model
    private IDataReviewViewerModel      m_DrModel;

    // create all icons used
    public static  ImageIcon                s_SaveMovieIcon = SimpleImageIcon.loadImageIcon("/images/save_movie24.gif");
    public static  ImageIcon                s_StopMovieIcon = SimpleImageIcon.loadImageIcon("/images/stop_movie24.jpg");
    public static  ImageIcon                s_StepForwardIcon = SimpleImageIcon.loadImageIcon("/images/step_forward24.jpg");
    public static  ImageIcon                s_StepBackwardIcon = SimpleImageIcon.loadImageIcon("/images/step_backward24.jpg");
    public static  ImageIcon                s_PlayMovieIcon = SimpleImageIcon.loadImageIcon("/images/play_movie24.jpg");
    

    /**
     * creates a new movie setup dialog with the given owner
     */
    public MovieSetupDialog(Window owner)
    {
        super(owner);
        // Being modal, showing the dialog with setVisible(true) blocks the caller until it is
        // hidden again.
        setModal(true);
        
        // image display animator model
        m_Model = new AnimationToolModel();
        // A delay of 0 stays until the frame-rate slider changes;
        // _retrieveMoviePlayParametersFromGUI sets the real delay from the slider before every
        // play anyway.
        m_Model.setDelay(0);

        // Built before _initUI, whose frame-rate listener forwards values to it; it is given this
        // dialog as its parent.
        m_SaveMovieDialog = new SaveMovieDialog(this);

        // cretate a panel containing all elements of the dialog
        _initUI();
    }

    /**
     * used to create the user interface elements for this dialog
     */
    private void _initUI ()
    {
        // Its range is reset by _updateMovieState with setRange(1, count) whenever the time point
        // count differs from its maximum. Values are 1-based and are shifted to 0-based indices
        // before reaching the model.
        m_TimePointRangeSlider = new RangeSlider(1, 10, Color.black, Color.black, 11);
        Dimension rangeSliderSize = new Dimension (90, 45);
        m_TimePointRangeSlider.setMaximumSize(rangeSliderSize);
        m_TimePointRangeSlider.setMinimumSize(rangeSliderSize);
        m_TimePointRangeSlider.setPreferredSize(rangeSliderSize);
        // Events from this slider are ignored; its current min and max are read only when Play is
        // pressed.
        m_TimePointRangeSlider.LocalRangeSliderEvents.addEventListener(this);

        // Backs the time increment spinner whose int value becomes the model's time step.
        BoxerSpinnerNumberModel tpsModel = new BoxerSpinnerNumberModel(1, 1, 10, 1);
        m_TimePointIncrementSpinner = new BoxerNumberSpinner(tpsModel);
        m_TimePointIncrementSpinner.enforceLimits(true);

        // The Z controls are disabled here, but the final _setMoviePlaying(false) of this method
        // enables them again until updateImageStatusInfo sets them per stack.
        m_ZSectionRangeSlider = new RangeSlider(1, 10, Color.black, Color.black, 11);
        m_ZSectionRangeSlider.setEnabled(false);
        m_ZSectionRangeSlider.setMaximumSize(rangeSliderSize);
        m_ZSectionRangeSlider.setMinimumSize(rangeSliderSize);
        m_ZSectionRangeSlider.setPreferredSize(rangeSliderSize);
        m_ZSectionRangeSlider.LocalRangeSliderEvents.addEventListener(this);

        // Spinners get a fixed width of 60 and the platform's default widget height.
        Dimension spinnerSize = new Dimension (60, UIUtility.getDefaultWidgetHeight());
        m_TimePointIncrementSpinner.setMaximumSize(spinnerSize);
        m_TimePointIncrementSpinner.setMinimumSize(spinnerSize);
        m_TimePointIncrementSpinner.setPreferredSize(spinnerSize);
        
        BoxerSpinnerNumberModel zsModel = new BoxerSpinnerNumberModel(1, 1, 10, 1);
        m_ZSectionIncrementSpinner = new BoxerNumberSpinner(zsModel);
        m_ZSectionIncrementSpinner.setMaximumSize(spinnerSize);
        m_ZSectionIncrementSpinner.setMinimumSize(spinnerSize);
        m_ZSectionIncrementSpinner.setPreferredSize(spinnerSize);
        m_ZSectionIncrementSpinner.setEnabled(false);
        m_ZSectionIncrementSpinner.enforceLimits(true);

        // code for Range Group Radio Buttons
        m_RangeGroup = new ButtonGroup();
        
        m_TimePointRadioButton = new JRadioButton();
        // Time point is the axis selected on first display.
        m_TimePointRadioButton.setSelected(true);
        m_ZSectionRadioButton = new JRadioButton();
        
        m_RangeGroup.add(m_TimePointRadioButton);
        m_RangeGroup.add(m_ZSectionRadioButton);

        // code for Direction and Type Group Radio Buttons
        m_TypeGroup = new ButtonGroup();
        m_FLoopRadioButton = new JRadioButton("Loop");
        m_FLoopRadioButton.setToolTipText("Forward loop through the sequence of frames.");
        // Forward loop is the play mode selected on first display.
        m_FLoopRadioButton.setSelected(true);

        m_SwingRadioButton = new JRadioButton("Swing");
        m_SwingRadioButton.setToolTipText("Loop back and forth through the sequence of frames.");
         
        m_FNoneRadioButton = new JRadioButton("Forward");
        m_FNoneRadioButton.setToolTipText("Display the frames once in the forward direction.");

        m_BNoneRadioButton = new JRadioButton("Backward");
        m_BNoneRadioButton.setToolTipText("Display the frames once in the backwards direction.");

        // initialize button group
        m_TypeGroup.add(m_FLoopRadioButton);
        m_TypeGroup.add(m_SwingRadioButton);
        m_TypeGroup.add(m_FNoneRadioButton);
        m_TypeGroup.add(m_BNoneRadioButton);
        
        // create command buttons
        s_SaveMovieIcon = SimpleImageIcon.loadImageIcon ("/images/save_movie24.gif");
        s_StopMovieIcon = SimpleImageIcon.loadImageIcon ("/images/stop_movie24.jpg");
        s_StepForwardIcon  = SimpleImageIcon.loadImageIcon ("/images/step_forward24.jpg");
        s_StepBackwardIcon  = SimpleImageIcon.loadImageIcon ("/images/step_backward24.jpg");
        s_PlayMovieIcon = SimpleImageIcon.loadImageIcon ("/images/play_movie24.jpg");

        // Small margin shared by the five command buttons so the icons sit close to the button
        // edge.
        Insets insets = new Insets(2, 2, 2, 2);

        m_SaveMovieButton = new JButton("Save");
        m_SaveMovieButton.setIcon(s_SaveMovieIcon);
        // The text given to the constructor is cleared so only the icon shows; the tooltip carries
        // the name of the action.
        m_SaveMovieButton.setText(null);
        m_SaveMovieButton.setToolTipText("Save an AVI movie...");
        m_SaveMovieButton.setMargin(insets);
        m_SaveMovieButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
                showSaveMovieDialog();
            }
        });
        
        m_StopMovieButton = new JButton("Stop");
        m_StopMovieButton.setIcon(s_StopMovieIcon);
        m_StopMovieButton.setText(null);
        m_StopMovieButton.setToolTipText("Stop the movie that is currently being displayed...");
        m_StopMovieButton.setMargin(insets);
        m_StopMovieButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
                _stop();
            }
        });

        m_StepForwardMovieButton = new JButton("Step Forward");
        m_StepForwardMovieButton.setIcon(s_StepForwardIcon);
        m_StepForwardMovieButton.setText(null);
        m_StepForwardMovieButton.setToolTipText("Step forward by one frame...");
        m_StepForwardMovieButton.setMargin(insets);
        m_StepForwardMovieButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
                // Any running playback is stopped first, which also reloads the section at the
                // model's current indices. Both indices are advanced but only the one for the
                // selected axis is written. Example: with 5 time points at index 4, 4 + 1 = 5
                // reaches the count and wraps to 0. Relies on setViewerPanel having set m_DrModel.
                _animatorStop();
                int ZSection = m_DrModel.getDRZIndex() + 1;
                int TimeSection = m_DrModel.getDRTimeIndex() + 1;
                if (ZSection >= m_DrModel.getDRNumberOfZSections())
                    ZSection = 0;
                if (TimeSection >= m_DrModel.getDRNumberOfTimePoints())
                    TimeSection = 0;

                if (m_TimePointRadioButton.isSelected())
                    m_DrModel.setDRTimeIndex(TimeSection);
                else
                    m_DrModel.setDRZIndex(ZSection);
            }
        });

        m_StepBackwardButton = new JButton("Step Backward");
        m_StepBackwardButton.setIcon(s_StepBackwardIcon);
        m_StepBackwardButton.setText(null);
        m_StepBackwardButton.setToolTipText("Step backward by one frame...");
        m_StepBackwardButton.setMargin(insets);
        m_StepBackwardButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
                // Stepping back wraps the other way. Example: with 5 time points at index 0, 0 - 1
                // = -1 becomes 5 - 1 = 4. Only the selected axis is written.
                _animatorStop();
                int ZSection = m_DrModel.getDRZIndex() - 1;
                int TimeSection = m_DrModel.getDRTimeIndex() - 1;
                if (ZSection < 0)
                    ZSection = m_DrModel.getDRNumberOfZSections() - 1;
                if (TimeSection < 0)
                    TimeSection = m_DrModel.getDRNumberOfTimePoints() -1;
                if (m_TimePointRadioButton.isSelected())
                    m_DrModel.setDRTimeIndex(TimeSection);
                else
                    m_DrModel.setDRZIndex(ZSection);
            }
        });

        m_PlayMovieButton = new JButton("Play");
        m_PlayMovieButton.setIcon(s_PlayMovieIcon);
        m_PlayMovieButton.setText(null);
        m_PlayMovieButton.setToolTipText("Display the selected frames as a movie...");
        m_PlayMovieButton.setMargin(insets);
        m_PlayMovieButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
                // Play always stops first and restarts with the values currently in the dialog.
                _play();
            }
        });        
        

        // set up frame rate slider
        m_FrameRateLabel = new JLabel("Frame Rate", JLabel.CENTER);
        // The tooltip matches the listener below: a higher slider value gives a shorter delay
        // between frames.
        m_FrameRateLabel.setToolTipText("Adjust the frame rate by controlling the delay between frames. Larger values correspond to shorter delays.");        
        m_RepeatDelayLabel = new JLabel("Repeat Delay: 0.00 sec", JLabel.CENTER);
        m_RepeatDelayLabel.setToolTipText("Set the delay between repetitions of the movie frames.");
 
        // Runs from 0 to 60 and starts at 1, the slowest usable rate.
        m_FrameRateSlider = new JSlider(JSlider.HORIZONTAL, 0, 60, 1);
        m_FrameRateSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
            int fr = m_FrameRateSlider.getValue();
            // A value of 0 is raised to 1, so a rate of 0 never reaches the save dialog or the
            // delay formula.
            if (fr < 1)
                fr = 1;
            m_SaveMovieDialog.setFrameRate(fr);
            // The delay is 100 / rate, truncated. Rate 1 gives 100, rate 7 gives 14, rate 30 gives
            // 3 and rate 60 gives 1.
            int delay = (int)(100.0/fr);
            m_Model.setDelay(delay);
            }
        });
        
        // Only the two ends are labelled: key 1 reads "Slower" and key 59 reads "Faster".
        Hashtable<Integer, JLabel> table2 = new Hashtable<Integer, JLabel>();
        table2.put(new Integer(1), new JLabel("Slower"));
        table2.put(new Integer(59), new JLabel("Faster"));

        m_FrameRateSlider.setMajorTickSpacing(10);
        m_FrameRateSlider.setPaintTicks(true);
        m_FrameRateSlider.setLabelTable(table2);
        m_FrameRateSlider.setPaintLabels(true); 
        m_FrameRateSlider.setBorder(
                BorderFactory.createEmptyBorder(0, 0, 10, 0));    
        
        Dimension size = new Dimension(m_SliderWidth, m_SliderHeight);
        m_FrameRateSlider.setMaximumSize(size);
        m_FrameRateSlider.setMinimumSize(size);
        m_FrameRateSlider.setPreferredSize(size);
 
 
        // set up repeat delay slider
        m_RepeatDelaySlider = new JSlider(JSlider.HORIZONTAL, 0, 200, 0);
        m_RepeatDelaySlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
            // repeatDelay is a float, so dividing by 100 keeps the fraction. Example: 150 shows
            // "Repeat Delay: 1.50 sec" and sets a loop delay of 150 * 10 = 1500, which is the
            // shown seconds times 1000.
            float repeatDelay = m_RepeatDelaySlider.getValue();
            m_RepeatDelayLabel.setText(String.format("Repeat Delay: %.2f sec", repeatDelay/100));
            m_Model.setLoopDelay((int)(repeatDelay * 10));
            }
        });

        m_RepeatDelaySlider.setMajorTickSpacing(50);
        m_RepeatDelaySlider.setMinorTickSpacing(25);
        m_RepeatDelaySlider.setPaintTicks(true);
        m_RepeatDelaySlider.setPaintLabels(true);
        // With snapping on and a minor spacing of 25, released values land on multiples of 25, so
        // the delay moves in steps of 0.25 sec up to 2.00 sec.
        m_RepeatDelaySlider.setSnapToTicks(true); 
        m_RepeatDelaySlider.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));

        // The table is rebuilt for this slider, with labels in seconds; the last label "2.0" is
        // keyed at 199.
        table2 = new Hashtable<Integer, JLabel>();
        table2.put(new Integer(0), new JLabel("0.0"));
        table2.put(new Integer(50), new JLabel("0.5"));
        table2.put(new Integer(100), new JLabel("1.0"));
        table2.put(new Integer(150), new JLabel("1.5"));
        table2.put(new Integer(199), new JLabel("2.0"));
        m_RepeatDelaySlider.setLabelTable(table2);
        
        size = new Dimension(m_SliderWidth, m_SliderHeight);
        m_RepeatDelaySlider.setMaximumSize(size);
        m_RepeatDelaySlider.setMinimumSize(size);
        m_RepeatDelaySlider.setPreferredSize(size);        
 
        // create GUI
        Container content = getContentPane();
        setTitle("Movie Generator");

        // initially center the window
        GuiUtil.centerWindow(this, m_DialogWidth, m_DialogHeight);

        // create content panel
        JPanel contentPnl = new JPanel();
        content.add (contentPnl, BorderLayout.CENTER);
        contentPnl.setLayout (new BorderLayout());
        contentPnl.setBorder(GuiUtil.emptyBorder5);
        
        // Layout for dialog
        // Panel for T and Z range
        JPanel tzRangePanel = new JPanel();
        // Two rows: the time point panel on top, then the Z slice panel.
        tzRangePanel.setLayout(new GridLayout(2, 1));
        tzRangePanel.setBorder(
            BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder("Range"),
            BorderFactory.createEmptyBorder(2, 2, 2, 2)));
        
        // Panel for movie controls
        JPanel movieControlPanel = new JPanel();
        movieControlPanel.setBorder(
            BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder("Play Control"),
            BorderFactory.createEmptyBorder(2, 2, 2, 2)));

        // The range controls sit above, and the play controls take the remaining center area.
        contentPnl.add(tzRangePanel, BorderLayout.NORTH);
        contentPnl.add(movieControlPanel, BorderLayout.CENTER);
        
        // Panels within the T/Z panel
        // Time point panel
        JPanel tpanel = new JPanel();
        tpanel.setLayout(new BorderLayout());
        tpanel.setBorder(
            BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder("Time Point"),
            BorderFactory.createEmptyBorder(0, 2, 0, 2)));
        tpanel.setToolTipText("Use the slider controls to select the first and last time point.");

        JPanel tRangePanel = new JPanel();
        tRangePanel.setLayout(new BorderLayout());
        tRangePanel.setBorder(new EmptyBorder (0,30, 0, 20));
        tRangePanel.setToolTipText("Use the slider controls to select the first and last time point.");
        tRangePanel.add(m_TimePointRangeSlider, BorderLayout.CENTER);
        
        tpanel.add(tRangePanel, BorderLayout.CENTER);

        // The increment spinner sits on its own row beneath the time range slider.
        JPanel tIncrPanel = new JPanel();
        tIncrPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
        tIncrPanel.add(new JLabel("Increment:", JLabel.RIGHT));
        tIncrPanel.add(m_TimePointIncrementSpinner);
        tpanel.add(tIncrPanel, BorderLayout.SOUTH);
        
        // The axis radio button sits at the left edge of its panel, beside the range it selects.
        tpanel.add(m_TimePointRadioButton, BorderLayout.WEST);

        // Z-slice panel
        JPanel zpanel = new JPanel();
        zpanel.setLayout(new BorderLayout());
        zpanel.setBorder(
            BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder("Z Slice"),
            BorderFactory.createEmptyBorder(0, 2, 0, 2)));
        zpanel.setToolTipText("Use the slider controls to select the first and last Z section.");
        
        JPanel zRangePanel = new JPanel();
        zRangePanel.setLayout(new BorderLayout());
        zRangePanel.setBorder(new EmptyBorder (0,30, 0, 20));
        zRangePanel.setToolTipText("Use the slider controls to select the first and last Z section.");

        zRangePanel.add(m_ZSectionRangeSlider, BorderLayout.CENTER);
        zpanel.add(zRangePanel, BorderLayout.CENTER);

        JPanel zIncrPanel = new JPanel();
        zIncrPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
        zIncrPanel.add(new JLabel("Increment:", JLabel.RIGHT));
        zIncrPanel.add(m_ZSectionIncrementSpinner);
        zpanel.add(zIncrPanel, BorderLayout.SOUTH);

        zpanel.add(m_ZSectionRadioButton, BorderLayout.WEST);
        
        // Add Time point and Z-slice panels to the tz panel
        tzRangePanel.add(tpanel);
        tzRangePanel.add(zpanel);
        
        // Panels within the Movie Play panel
        // Sub-panel for movie type radio buttons
        // Create a GridBag layout
        movieControlPanel.setLayout(new GridBagLayout());
        // Column 0 holds the four mode buttons, one per row. Columns 1 to 4 hold, row by row: the
        // repeat label, the repeat slider, the frame rate label and the frame rate slider.
        int row=0;
        movieControlPanel.add(m_FLoopRadioButton,   new GridBagConstraints(0, row, 1, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
        // The negative bottom inset lets the label reach into the slider row beneath it, closing
        // the gap between them.
        movieControlPanel.add(m_RepeatDelayLabel,   new GridBagConstraints(1, row, 4, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, -15, 1), 0, 0));
        row++;
        movieControlPanel.add(m_SwingRadioButton,   new GridBagConstraints(0, row, 1, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
        movieControlPanel.add(m_RepeatDelaySlider,  new GridBagConstraints(1, row, 4, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
        row++;
        movieControlPanel.add(m_FNoneRadioButton, new GridBagConstraints(0, row, 1, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
        movieControlPanel.add(m_FrameRateLabel,  new GridBagConstraints(1, row, 4, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, -15, 1), 0, 0));
        row++;
        movieControlPanel.add(m_BNoneRadioButton, new GridBagConstraints(0, row, 1, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
        movieControlPanel.add(m_FrameRateSlider,  new GridBagConstraints(1, row, 4, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));

        // Sub-panel for movie control buttons
        JPanel commandButtonPanel = new JPanel();
        // Five equal cells in the order save, stop, step back, step forward, play. Each button is
        // wrapped in its own JPanel, whose default FlowLayout keeps the button at its preferred
        // size instead of stretching it to fill the cell.
        commandButtonPanel.setLayout(new GridLayout(1, 5));

        JPanel movPanel = new JPanel();
        movPanel.add(m_SaveMovieButton);
        commandButtonPanel.add(movPanel);

        movPanel = new JPanel();
        movPanel.add(m_StopMovieButton);
        commandButtonPanel.add(movPanel);

        movPanel = new JPanel();
        movPanel.add(m_StepBackwardButton);
        commandButtonPanel.add(movPanel);

        movPanel = new JPanel();
        movPanel.add(m_StepForwardMovieButton);
        commandButtonPanel.add(movPanel);

        movPanel = new JPanel();
        movPanel.add(m_PlayMovieButton);
        commandButtonPanel.add(movPanel);

        // Add the command button sub panel to the movie control panel
        movieControlPanel.add(commandButtonPanel, 
            new GridBagConstraints(0, ++row, 5, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
        
        // Do remaining GUI setup steps
       pack();

       // set default movie playing state
       _setMoviePlaying (false);
    }
    
    
    /**
     * Attaches the dialog to a viewer and its data review model. vip, drModel and vip's image
     * canvas are all dereferenced, so none may be null. Order matters: the property listener moves
     * from the old model to the new one before updateImageStatusInfo reads the new model. The
     * canvas and its listener are swapped before _updateFromNewImage reads the images from the
     * canvas.
     */
    public void setViewerPanel(CompositeViewer cv, ViewerImagePanel vip, IDataReviewViewerModel drModel)
    {
        m_ViewerImagePanel = vip;
        m_Model.setViewerImagePanel(vip, drModel);
        if (m_DrModel != null) 
            m_DrModel.removePropertyChangeListener(this);
        m_DrModel = drModel;
        m_DrModel.addPropertyChangeListener(this);
        
        updateImageStatusInfo();
        
        m_SaveMovieDialog.setViewerPanel(cv, vip, m_DrModel);

        _removeCanvasListener();
        m_ImageCanvas = m_ViewerImagePanel.getImageCanvas();
        _addCanvasListener();

        _updateFromNewImage();
    }
    
    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        // Either of the two named data review properties re-runs updateImageStatusInfo; any other
        // property name is ignored. Slider ranges are not reset here; they follow image events
        // through _updateMovieState.
        if (evt.getPropertyName().equals("DataReview.image_stack_change"))
        {
            updateImageStatusInfo();
        }
        
        if (evt.getPropertyName().equals("DataReview.iwfctz_change"))
        {
            updateImageStatusInfo();
        }
        
    }
    
    
 /**
  * Keeps the listener in m_CanvasActionListener so _removeCanvasListener can detach exactly that
  * instance; with no canvas nothing is registered.
  */
 private void _addCanvasListener()
 {
     if (m_ImageCanvas != null)
     {
         m_ImageCanvas.addActionListener (
                 m_CanvasActionListener = new ActionListener()
                 {

                     public void actionPerformed(ActionEvent event)
                     {
                         int ID = event.getID();

                         // no canvas events are handled at present
                         switch (ID)
                         {
                             default:
                                 break;
                         }
                     }

                 });
     }
 }

/**
 * Running playback is stopped both when the dialog is shown and when it is hidden, so hiding it
 * never leaves the animator running.
 */
@Override
public void setVisible (boolean visible)
{
    _animatorStop();
    super.setVisible(visible);
}


 /**
  * Moves the image listener from the previous quantitative image to the canvas's current one,
  * caches the displayed image, then refreshes the ranges and enablement. The removal must come
  * first because _removeImageListener detaches from whatever m_Quantitative5DImage holds.
  * Reassigning the field first would leave the old listener attached.
  */
 private void _updateFromNewImage ()
 {
     // remove listener from old quantitative stack
     _removeImageListener ();

     // install listener to new quantitative stack
     m_Quantitative5DImage = m_ImageCanvas.getQuantitativeDataImage();

     // also need access to the main display image
     m_5DImage = m_ImageCanvas.get5DImage();

     // update image listener
     _addImageListener ();

     _updateMovieState();

 }

 /**
  * The stored listener is cleared only when a canvas is set; with no canvas the field is left
  * unchanged.
  */
 private void _removeCanvasListener()
 {
     if (m_ImageCanvas != null)
     {
         if (m_CanvasActionListener != null)
         {
             m_ImageCanvas.removeActionListener(m_CanvasActionListener);
         }
         m_CanvasActionListener  = null;
     }
 }


 /**
  * Only event ID 20 triggers a movie state refresh; all other IDs are ignored. The listener is
  * kept in m_ImageListener so _removeImageListener can remove it later.
  */
 private void _addImageListener()
 {
     // if we have a valid quantitative image set, install an image listener
     if (m_Quantitative5DImage != null)
     {
         m_Quantitative5DImage.addImageListener(m_ImageListener  = new ImageListener()
         {

             public void imageChanged (ImageEvent event)
             {
                 int ID = event.getID();

                 switch (ID)
                 {
                     case 20:
                         _updateMovieState ();
                         break;
                 }
             }

         });
     }
 }

 /**
  * Needs both the image and a stored listener. The field is cleared afterwards, so a second call
  * does nothing.
  */
 private void _removeImageListener()
 {
     if (m_Quantitative5DImage != null  &&  m_ImageListener != null)
     {
         m_Quantitative5DImage.removeImageListener(m_ImageListener);
         m_ImageListener = null;
     }
 }

 public void setFiveDImage (FiveDImage image)
 {
 }
 
 
 /**
  * Slider ranges and the axis selection are rebuilt only when a count differs from the matching
  * slider's maximum, so repeated image events keep the user's chosen range. Example: 1 Z section
  * and 12 active time points against sliders at maximum 10 resets both ranges, disables the Z
  * controls, selects time and enables the command buttons. Counts of 1 and 1 disable the movie
  * controls instead. Requires m_DrModel to be set.
  */
 private void _updateMovieState ()
 {
     // check if a new image has been added to the image display...
     if (m_5DImage != null)
     {
         int nZSections = m_DrModel.getDRNumberOfZSections();
         int nTimeSections = m_DrModel.getDRNumberOfActiveTimePoints();

         boolean changeInTime = (nTimeSections != m_TimePointRangeSlider.getMaxValue());
         boolean changeInZ = (nZSections != m_ZSectionRangeSlider.getMaxValue());

         // check if anything has really changed
         if (changeInZ  ||  changeInTime)
         {
             m_TimePointRangeSlider.setRange(1, nTimeSections);
             m_ZSectionRangeSlider.setRange(1, nZSections);
             
             // When both axes have more than one entry, both buttons are selected in turn, and the
             // button group leaves time point selected because it is set last.
             if (nZSections > 1  ||  nTimeSections > 1)
             {
                 if (nZSections > 1) {
                     this.m_ZSectionRadioButton.setEnabled(true);
                     this.m_ZSectionRadioButton.setSelected(true);
                     this.m_ZSectionRangeSlider.setEnabled(true);
                 } else {
                     this.m_ZSectionRadioButton.setSelected(false);
                     this.m_ZSectionRadioButton.setEnabled(false);
                     this.m_ZSectionRangeSlider.setEnabled(false);
                 }
                
                 if (nTimeSections > 1) {
                     this.m_TimePointRadioButton.setEnabled(true);
                     this.m_TimePointRadioButton.setSelected(true);
                     this.m_TimePointRangeSlider.setEnabled(true);
                 } else {
                     this.m_TimePointRadioButton.setSelected(false);
                     this.m_TimePointRadioButton.setEnabled(false);
                     this.m_TimePointRangeSlider.setEnabled(false);
                 }
                 
                 _enableMovie();
             }
             else
             {
                 _disableMovie ();
             }
         }
         
         // The save dialog's limits, model and image are refreshed on every call with more than
         // one frame on either axis, even when the counts did not change.
         if (nZSections > 1  ||  nTimeSections > 1)
         {
             m_SaveMovieDialog.setMaxT(nTimeSections);
             m_SaveMovieDialog.setMaxZ(nZSections);
             m_SaveMovieDialog.setAnimationToolModel(m_Model);
             m_SaveMovieDialog.setFiveDImage(m_5DImage);
             m_SaveMovieDialog.setEnableSaveMovie (true);
         }

         // update model parameter
         m_Model.setViewerImagePanel(m_ViewerImagePanel, m_DrModel);

     }
     else
     {
         // With no displayed image, all movie controls are disabled and the save dialog is
         // disposed.
         _disableMovie ();
     }
 }
 
 
    /**
     * open the AVI save dialog
     */
    public void showSaveMovieDialog ()
    {
        m_SaveMovieDialog.setVisible(true);
    }

    /**
     * called to indicate that a movie is playing
     * 
     * @param playing   movie playing state
     */
    private void _setMoviePlaying (boolean playing)
    {
        // disable buttons while movie is playing
        m_SaveMovieButton.setEnabled (!playing);
        m_StopMovieButton.setEnabled (playing);
        m_StepForwardMovieButton.setEnabled (!playing);
        m_StepBackwardButton.setEnabled(!playing);
        m_PlayMovieButton.setEnabled (!playing);

        // Going idle enables the axis controls for both axes whatever the stack sizes;
        // updateImageStatusInfo is what restricts them per axis.
        m_TimePointRangeSlider.setEnabled(!playing);
        m_ZSectionRangeSlider.setEnabled(!playing);
        m_TimePointRadioButton.setEnabled(!playing);
        m_TimePointIncrementSpinner.setEnabled(!playing);
        m_ZSectionIncrementSpinner.setEnabled(!playing);
        m_ZSectionRadioButton.setEnabled(!playing);
        m_FrameRateSlider.setEnabled(!playing);
        m_RepeatDelaySlider.setEnabled(!playing);
        m_SwingRadioButton.setEnabled(!playing);
        m_FLoopRadioButton.setEnabled(!playing);
        m_BNoneRadioButton.setEnabled(!playing);
        m_FNoneRadioButton.setEnabled(!playing);
    }

    /**
     * disables movie saving
     */
    private void _disableMovie ()
    {
        // Leaves the dialog unable to play, step or save until _enableMovie runs.
        m_SaveMovieButton.setEnabled (false);
        m_StopMovieButton.setEnabled (false);
        m_StepForwardMovieButton.setEnabled (false);
        m_StepBackwardButton.setEnabled(false);
        m_PlayMovieButton.setEnabled (false);

        // Collapsing both ranges to 1..1 means the next _updateMovieState sees a changed maximum
        // on any axis that has more than one frame, and rebuilds the controls.
        m_TimePointRangeSlider.setRange(1, 1);
        m_ZSectionRangeSlider.setRange(1, 1);
        m_TimePointRangeSlider.setEnabled(false);
        m_ZSectionRangeSlider.setEnabled(false);

        // The save dialog is disposed first, then its saving is switched off.
        m_SaveMovieDialog.dispose ();
        m_SaveMovieDialog.setEnableSaveMovie (false);
    }

    /**
     * enabled movie saving
     */
    private void _enableMovie ()
    {
        m_SaveMovieButton.setEnabled (true);
        // Stop stays disabled because nothing is playing yet; only _setMoviePlaying(true) enables
        // it.
        m_StopMovieButton.setEnabled (false);
        m_StepForwardMovieButton.setEnabled (true);
        m_StepBackwardButton.setEnabled(true);
        m_PlayMovieButton.setEnabled (true);

        m_SaveMovieDialog.setEnableSaveMovie (true);
    }

    /**
     * called when a range slider changes; nothing to do here
     */
    public void evtLclRangeSlider(LclRangeSliderEvent event) 
    {
    }

    /**
     * update the image status time frame and Z section information in the dialog
     */
public void updateImageStatusInfo()
    {
        // Indices passed to the save dialog are 1-based, so model Z index 0 is sent as 1. Z
        // availability counts all sections, while time counts only active time points. Requires
        // m_DrModel, so it must not run before setViewerPanel.
        int currZ = m_DrModel.getDRZIndex()+1;
        int currT = m_DrModel.getDRTimeIndex()+1;
        boolean hasZStack = false;
        boolean hasTStack = false;
        // Radio button, range slider and increment spinner of an axis are enabled together, and
        // only when that axis has more than one entry.
        if (m_DrModel.getDRNumberOfZSections() > 1)
        {
            m_ZSectionRadioButton.setEnabled(true);
            m_ZSectionRangeSlider.setEnabled(true);
            m_ZSectionIncrementSpinner.setEnabled(true);
            hasZStack = true;
        }
        else
        {
            m_ZSectionRadioButton.setEnabled(false);
            m_ZSectionRangeSlider.setEnabled(false);
            m_ZSectionIncrementSpinner.setEnabled(false);
        }
        
        if (m_DrModel.getDRNumberOfActiveTimePoints() > 1)
        {
            m_TimePointRadioButton.setEnabled(true);
            m_TimePointRangeSlider.setEnabled(true);
            m_TimePointIncrementSpinner.setEnabled(true);
            hasTStack = true;
        }
        else
        {
            m_TimePointRadioButton.setEnabled(false);
            m_TimePointRangeSlider.setEnabled(false);
            m_TimePointIncrementSpinner.setEnabled(false);
        }
        
        // If Z was the chosen axis but the stack now has a single Z section, the selection falls
        // back to time point.
        if (!hasZStack && m_ZSectionRadioButton.isSelected())
            m_TimePointRadioButton.setSelected(true);
        
        m_SaveMovieDialog.updateImageStatusInfo(currZ, currT, hasZStack, hasTStack);
    }
    
    
    /**
     * Retrieves values entered in dialog and sets them in the AnimationTool model.
     */
    private void _retrieveMoviePlayParametersFromGUI()
    {
        // Only the axis picked by the radio button gets new start, end and increment values. The
        // other axis keeps whatever the model already holds.
        if (m_TimePointRadioButton.isSelected())
        {
            m_Model.setLoopThruZ(false);
            m_Model.setLoopThruT(true);
            // The range slider is 1-based while the model's start and end are 0-based. Example: a
            // time slider set to 2..5 gives start 1 and end 4.
            int startT = m_TimePointRangeSlider.getCurrentMinValue() - 1;
            int endT = m_TimePointRangeSlider.getCurrentMaxValue() - 1; 
            m_Model.setStartT(startT);
            m_Model.setEndT(endT);
            m_Model.setIncrementT(((Number) m_TimePointIncrementSpinner.getValue()).intValue());
        }
        else
        {
            m_Model.setLoopThruZ(true);
            m_Model.setLoopThruT(false);
            // The same 1-based to 0-based shift as for time. Example: a Z slider set to 1..3 gives
            // start 0 and end 2.
            int startZ = m_ZSectionRangeSlider.getCurrentMinValue() - 1;
            int endZ = m_ZSectionRangeSlider.getCurrentMaxValue() - 1; 
            m_Model.setStartZ(startZ);
            m_Model.setEndZ(endZ);
            m_Model.setIncrementZ(((Number) m_ZSectionIncrementSpinner.getValue()).intValue());
        }
        
        // The modes are tested in a fixed order, and the button group allows at most one of them
        // to be selected.
        if (m_SwingRadioButton.isSelected())
        {
            m_Model.setPlayMode(AnimationToolModel.PlayMode.PLAY_METHOD_PING_PONG);
        }
        else if (m_FLoopRadioButton.isSelected())
        {
            m_Model.setPlayMode(AnimationToolModel.PlayMode.PLAY_METHOD_LOOP);
        }
        else if (m_BNoneRadioButton.isSelected())
        {
            m_Model.setPlayMode(AnimationToolModel.PlayMode.PLAY_METHOD_BACKWARD);
        }
        else if (m_FNoneRadioButton.isSelected())
        {
            m_Model.setPlayMode(AnimationToolModel.PlayMode.PLAY_METHOD_FORWARD);
        }
        
        // Repeats the clamp and formula of the frame-rate listener, so the model gets the right
        // delay even if the slider has not moved since the constructor set a delay of 0.
        int fr = m_FrameRateSlider.getValue();
        if (fr < 1)
            fr = 1;
        int delay = (int)(100.0/fr);
        m_Model.setDelay(delay);
    }

    /**
     * called to start playing the movie
     */
    private void _play ()
    {
        // Stopping first matters because _animatorStart does nothing while the model still runs;
        // the new run then uses freshly read parameters.
        _animatorStop ();

        _retrieveMoviePlayParametersFromGUI ();

        // play the movie
        _animatorStart ();
    }


    private void _stop ()
    {
        _animatorStop();
    }


    /**
     * called to start the animation model
     */
    private void _animatorStart()
    {
        // Starts only when the model is idle. The controls switch to the playing state on the
        // event thread before the worker executes. done() switches them back on the event thread
        // once m_Model.run() returns or throws. An exception from run() stays in the worker's
        // result, which is never read here.
        if (m_Model.isRunning () == false)
        {
            // define a swing worker thread to run the animation
            SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>()
            {

                @Override
                protected Void doInBackground() throws Exception
                {
                    // change name of this thread for easier identification
                    Thread.currentThread().setName("MovieSetupBThread");
                    // Blocks this background thread for the whole playback; the model is stopped
                    // from the event thread through synchronizedStop.
                    m_Model.run();
                    return null;
                }
    
                @Override
                protected void done()
                {
                    // called in UI thread
                    _setMoviePlaying(false);
                }
    
            };
            //#### end SwingWorker definition ####//
            
            // change to playing state and run the animation
            _setMoviePlaying(true);
            worker.execute();
        }
    }

    /**
     * called to stop the animation model
     */
    private void _animatorStop()
    {
        // Does nothing while the model is idle. The stop runs on the calling thread, normally the
        // event thread, behind a wait cursor. The finally block restores the default cursor even
        // if stopping or reading throws.
        if (m_Model.isRunning())
        {
            // change to wait cursor
            setCursor(new Cursor(Cursor.WAIT_CURSOR));

            try
            {
                // stop animation player
                 m_Model.synchronizedStop();

                 // restore current view: the viewer shows a new image for every frame played, so
                 // the image read is the one it shows now, not m_5DImage from setViewerPanel
                 FiveDImage shownImage = m_ImageCanvas.get5DImage();
                 // Skipped when the canvas shows no image. Otherwise the section at the data
                 // review model's current Z and time index is read back, which needs both
                 // m_ImageCanvas and m_DrModel from setViewerPanel.
                 if (shownImage != null)
                     shownImage.readZTSection(m_DrModel.getDRZIndex(), m_DrModel.getDRTimeIndex());

            }
            finally
            {
                // restore cursor
                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }
        }
    }



    //############################################
    //######## Pass these along to SaveMovieDialog
    public void setup(ImageStack imageStack, String fullFilePath, int imageGroupListIndex) 
    {
        // Both setup overloads only forward to the save dialog; this dialog keeps none of their
        // data.
        m_SaveMovieDialog.setup(imageStack, fullFilePath, imageGroupListIndex);
    }

    public void setup(List<MovieWellFieldData> iWellFieldDataList) 
    {
        m_SaveMovieDialog.setup(iWellFieldDataList);
    }
}
