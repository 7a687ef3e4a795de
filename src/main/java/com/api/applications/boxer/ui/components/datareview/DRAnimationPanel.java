/*
 * Builds an animation panel whose Swing Timer calls step on each tick. step reads the axis choice
 * and the ping-pong box on every tick, asks nextIndex for the following index and direction, and
 * writes the index into the model. Between ticks the panel keeps only the direction. The Play
 * button toggles the timer through play and stop, and the delay spinner changes the timer's delay
 * while it runs.
 */
package com.api.applications.boxer.ui.components.datareview;

import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Plays the images of a data review model as an animation: it steps the model through its Z
 * sections or its time points, one step every so many milliseconds, and the viewers of the model
 * follow. At the last index it starts again from the first, or turns back when ping-pong is on.
 */
public class DRAnimationPanel extends JPanel
{
    private final IDataReviewViewerModel m_Model;
    private final JRadioButton m_ZButton = new JRadioButton("Z sections", true);
    private final JRadioButton m_TButton = new JRadioButton("Time points");
    private final JCheckBox m_PingPongBox = new JCheckBox("Ping-pong");
    /**
     * Delay in milliseconds: starts at 500, ranges from 50 to 10000, in steps of 50.
     */
    private final JSpinner m_DelaySpinner = new JSpinner(new SpinnerNumberModel(500, 50, 10000, 50));
    private final JButton m_PlayButton = new JButton("Play");
    private final Timer m_Timer;

    /** +1 while going up, -1 while coming back in ping-pong. */
    private int m_Direction = 1;

    public DRAnimationPanel(IDataReviewViewerModel model)
    {
        m_Model = model;
        setBorder(BorderFactory.createTitledBorder("Animation"));
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        ButtonGroup group = new ButtonGroup();
        group.add(m_ZButton);
        group.add(m_TButton);
        JPanel through = new JPanel(new FlowLayout(FlowLayout.LEFT));
        through.add(new JLabel("Through:"));
        through.add(m_ZButton);
        through.add(m_TButton);
        add(through);

        JPanel timing = new JPanel(new FlowLayout(FlowLayout.LEFT));
        timing.add(new JLabel("Delay (ms):"));
        timing.add(m_DelaySpinner);
        timing.add(m_PingPongBox);
        add(timing);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(m_PlayButton);
        add(buttons);

        // The timer takes the spinner's first value and is not started here; only play starts it.
        m_Timer = new Timer(_getDelay(), new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                step();
            }
        });
        m_DelaySpinner.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                // setDelay takes effect from the next tick, so the speed changes without stopping
                // the animation.
                m_Timer.setDelay(_getDelay());
            }
        });
        m_PlayButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // One button does both jobs, and its label reads Stop while the timer runs.
                if (m_Timer.isRunning())
                {
                    stop();
                }
                else
                {
                    play();
                }
            }
        });
    }

    private int _getDelay()
    {
        return ((Number) m_DelaySpinner.getValue()).intValue();
    }

    public void play()
    {
        // Every start moves upward first, whatever direction an earlier run ended in.
        m_Direction = 1;
        m_Timer.start();
        m_PlayButton.setText("Stop");
    }

    public void stop()
    {
        m_Timer.stop();
        m_PlayButton.setText("Play");
    }

    /**
     * The index after the given one, among count indices: the next one, or past the end the
     * first (or, in ping-pong, the one before). direction is +1 or -1 and is given back as the
     * first element of the result, the new index as the second.
     */
    static int[] nextIndex(int index, int count, int direction, boolean pingPong)
    {
        // With one index or none there is nowhere to move, so index 0 and an upward direction are
        // given back.
        if (count <= 1)
        {
            return new int[] { 1, 0 };
        }
        int next = index + direction;
        // With count 5, index 4 and direction +1, next is 5, past the end; ping-pong gives {-1,
        // 3}, otherwise the result is {1, 0}. Coming down, index 0 with direction -1 gives -1,
        // which becomes {1, 1} with ping-pong and {1, 0} without it.
        if (next >= count || next < 0)
        {
            if (pingPong)
            {
                direction = -direction;
                next = index + direction;
            }
            else
            {
                next = 0;
                direction = 1;
            }
        }
        return new int[] { direction, next };
    }

    /** Moves the model on by one image. */
    void step()
    {
        // The axis is read on every tick, so switching the radio buttons during play moves the
        // other index from the next step on, keeping the current direction.
        boolean throughZ = m_ZButton.isSelected();
        int count = throughZ ? m_Model.getDRNumberOfZSections() : m_Model.getDRNumberOfActiveTimePoints();
        int index = throughZ ? m_Model.getDRZIndex() : m_Model.getDRTimeIndex();
        int[] next = nextIndex(index, count, m_Direction, m_PingPongBox.isSelected());
        // Kept for the next tick, so ping-pong keeps turning at both ends.
        m_Direction = next[0];
        if (throughZ)
        {
            m_Model.setDRZIndex(next[1]);
        }
        else
        {
            m_Model.setDRTimeIndex(next[1]);
        }
    }
}
