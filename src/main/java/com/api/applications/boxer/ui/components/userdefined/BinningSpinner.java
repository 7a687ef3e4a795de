/*
 * Shows pixel binning choices as "N X N" strings from 1 up to the camera's maximum, starting at 4
 * X 4 when the camera allows it and at 1 X 1 otherwise. The private BinningLevel class converts
 * between an integer level and its string form; setBinningValue and getBinningValue go through it
 * to read and write the spinner's string value.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.framework.util.Debug;
import com.api.icsconnector.hardware.ICCamera;
import com.api.icsconnector.hardware.ICScanner;
import com.api.ui.UIUtility;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JSpinner;
import javax.swing.SpinnerListModel;

/**
 * A pixel binning spinner
 */
public class BinningSpinner extends JSpinner {

    private boolean m_IsListening = true;

    /**
     * This is the starting selection, and also the fallback level when a description cannot be
     * parsed.
     */
    private final int m_DefaultBinning = 4;

    public BinningSpinner() {
        _buildSpinner();
    }

    private void _buildSpinner() {

        setMaximumSize(new Dimension(1000, UIUtility.getDefaultWidgetHeight()));
        ICCamera icsCamera = ICScanner.getSharedInstance().getCamera();
        ArrayList<String> binnings = new ArrayList<String>();
        // The fallback is kept when the camera's maximum binning is below 4, since the loop then
        // never reaches m_DefaultBinning.
        BinningLevel defaultBinning = new BinningLevel(1);
        for (int i = 1; i <= icsCamera.getMaxBinningX(); i++) {
            try {
                BinningLevel binningLevel = new BinningLevel(i);
                binnings.add(binningLevel.toString());
                if (i == m_DefaultBinning) defaultBinning = binningLevel;
            } catch (Exception e) {
                Debug.warn(this, "Exception populating binning spinner");
            }
        }

        // SpinnerListModel accepts only values in its list, and the chosen default string is one
        // of the entries added above.
        setModel(new SpinnerListModel(binnings));
        ((SpinnerListModel) getModel()).setValue(defaultBinning.toString());
    }

    // by string description
    private void _setBinningLevel(String binningDescription) {
        //get the vector of the possible choices

        SpinnerListModel model = (SpinnerListModel) getModel();
        // A linear search for an exact string match. If nothing matches, the spinner value is left
        // unchanged.
        List list = model.getList();

        //loop over these choices checking if any of the strings match the binning we have flagged
        ListIterator li = list.listIterator();
        while (li.hasNext()) {

            //get the text content
            String mode = (String) li.next();

            //check it
            if (mode.equals(binningDescription)) {
                //set the model to the mode we have flagged
                model.setValue(mode);
                break;
            }
        }
    }

    public void setBinningValue(int binning) {
        // For example, 3 becomes "3 X 3", which has the same form as the list entries.
        BinningLevel binningLevel = new BinningLevel(binning);
        _setBinningLevel(binningLevel.toString());
    }

    public int getBinningValue() {
        // Reads the current string back into a level; "8 X 8" gives 8.
        BinningLevel binningLevel = new BinningLevel((String) getModel().getValue());
        return binningLevel.getBinningLevel();
    }

    private class BinningLevel {

        private int m_BinningLevel;
        private String m_Description;

        public BinningLevel(int level) {
            m_BinningLevel = level;
            m_Description = "" + level + " X " + level;
        }

        /**
         * Takes the first number of an "N X M" pattern. Text that does not match keeps the default
         * level of 4, while the description is stored as given.
         */
        public BinningLevel(String description) {
            m_Description = description;
            Pattern p = Pattern.compile("(\\d+) X \\d+");
            Matcher matcher = p.matcher(description);
            m_BinningLevel = m_DefaultBinning;

            if (matcher.find()) {
                if (matcher.groupCount() > 0) {
                    String level = matcher.group(1);
                    m_BinningLevel = Integer.parseInt(level);
                }
            }
        }

        public int getBinningLevel() {
            return m_BinningLevel;
        }

        public String toString() {
            return m_Description;
        }

        /**
         * Two levels are equal when their descriptions match, so "2 X 2" built from an integer
         * equals "2 X 2" parsed from text.
         */
        public boolean equals(Object o) {
            if (!(o instanceof BinningLevel))
                return false;
            else {
                BinningLevel other = (BinningLevel) o;
                return toString().equals(other.toString());
            }
        }
    }
}
