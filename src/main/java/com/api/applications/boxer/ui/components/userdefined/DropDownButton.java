package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.lookandfeel.IUIActionButton;
import com.api.iwl.util.GuiUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;

/**
 * Button with a small drop down triangle that generates a popup menu of choices. Popup can be a menu or a dialog, although dialogs require more engineering at the sub-class level.
 * 
 */
public class DropDownButton extends IUIActionButton implements ActionListener {
    protected JPopupMenu dropDownMenu;
    protected Point      dropDownLocation = null;

    private int          size             = 5;
    private Color        color            = null;
    private JDialog      m_PopupDialog;

    private int          triOffx          = 0;
    private int          triOffy          = 0;

    /**
     * Constructor
     * @param l Set the text of the button
     */
    public DropDownButton(String l) {
        super(l);
        _init();
    }

    /**
     * Constructor
     * @param icon Set the icon of the button
     */    
    public DropDownButton(ImageIcon icon) {
        super(icon);
        _init();
    }

    /**
     * Initialize the variables. Let the parent responsible for positioning this again after layout.
     */
    private void _init() {
        dropDownMenu = new JPopupMenu();
        setVerticalAlignment(CENTER);
        setHorizontalAlignment(LEFT);
        // Height is 0 before layout, so the menu starts at the top-left corner. The size setters
        // below recompute the location.
        dropDownLocation = new Point(0, getHeight());
        setFocusable(false);
        // The button listens to itself to show the menu; addDialogPopup removes this listener.
        addActionListener(this);
    }

    /**
     * Optional function that allows a dialog popup for more sophisticated interaction. If "button" is a sub-class of this it may
     * need to wrap "dialog" in another panel that provides more customization, such as buttons that are part of the popup or
     * managing interactions between the buttons on the popup. Needs defining the dialog and then decide what triggers an actual popup.
     * 
     * @param frame Parent frame of this popup dialog
     * @param dialog Popup dialog
     */
    public void addDialogPopup(BoxerAppWindow frame, JPanel dialog) {
        // Set the initial popup options
        dialog.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
        // The dialog is owned by the frame, so it stays with the application window.
        m_PopupDialog = new JDialog(frame);
        m_PopupDialog.setLayout(new BorderLayout());
        m_PopupDialog.setUndecorated(true);
        m_PopupDialog.add(dialog, BorderLayout.CENTER);
        m_PopupDialog.setFocusable(true);
        m_PopupDialog.setEnabled(true);
        // Replace the menu popup action of the button with the dialog popup
        removeActionListener(this);
        addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                // A click while the dialog is visible does nothing. The dialog is hidden by focus
                // loss or by the frame being activated.
                if (m_PopupDialog != null && !m_PopupDialog.isVisible()) {
                    m_PopupDialog.pack();
                    // Position popup below the button.
                    m_PopupDialog.setLocation(getLocationOnScreen().x, getLocationOnScreen().y+getHeight());
                    GuiUtil.adjustWindowToApp(m_PopupDialog);
                    m_PopupDialog.setVisible(true);
                }
            }
        });
        m_PopupDialog.addWindowFocusListener(new WindowAdapter() {
            public void windowLostFocus(WindowEvent e) {
                // Hides the popup on focus loss only when none of its owned windows are visible.
                // Otherwise a child window opened from the popup would close the popup.
                boolean openWins = false;
                Window[] ownedWins = m_PopupDialog.getOwnedWindows();
                for (int f=0; f < m_PopupDialog.getOwnedWindows().length; f++) {
                    if (ownedWins[f].isVisible())
                        openWins = true;
                }
                if (m_PopupDialog.isVisible() && !openWins) {
                    m_PopupDialog.setVisible(false);
                }
            }            
        });
        frame.addWindowListener(new WindowAdapter() {
            // Activating the owning frame, for example by clicking back into it, hides the popup.
            public void windowActivated(WindowEvent e) {
                if (m_PopupDialog.isVisible()) {
                    m_PopupDialog.setVisible(false);
                }
            }
        });
    }

    /**
     * Get the internal menu responsible for drop down
     * 
     * @return Internal menu responsible for drop down
     */
    public JPopupMenu getMenu() {
        return dropDownMenu;
    }

    /**
     * Set the internal menu responsible for drop down
     * 
     * @param m Menu to assign to the drop down
     */
    public void setMenu(JPopupMenu m) {
        dropDownMenu = m;
    }

    /**
     * Set size to draw triangle. A square at that size is placed and triangle fits inside with other features kept constant.
     * 
     * @param s Size of the bounding rectangle for the triangle shape
     */
    public void setTriangleSize(int s) {
        size = s;
    }

    /**
     * Set the color of the drop down triangle (default is the UI foreground color)
     * 
     * @param c Color of triangle
     */
    public void setTriangleColor(Color c) {
        color = c;
    }

    /**
     * Set the offset x,y that by default points are placed. Can correct for any button "edge thickness".
     * 
     * @param x Horizontal offset to shift position
     * @param y Vertical offset to shift position
     */
    public void setTriangleOffset(int x, int y) {
        triOffx = x;
        triOffy = y;
    }

    /**
     * Set the initial location to place the popup window. Defaults to putting below left corner.
     * 
     * @param p Position to place popup window on the screen
     */
    public void setDropDownLocation(Point p) {
        dropDownLocation = p;
    }
    
   @Override
    public void setPreferredSize(Dimension d) {
        super.setPreferredSize(d);
        // setPreferredSize does not change the current height, so this uses the height the button
        // has now. Callers that need a fixed offset set it after the size calls.
        setDropDownLocation(new Point(0, getHeight()));
    }
    
    @Override
    public void setMinimumSize(Dimension d) {
        super.setMinimumSize(d);
        setDropDownLocation(new Point(0, getHeight()));
    }
    
    @Override
    public void setMaximumSize(Dimension d) {
        super.setMaximumSize(d);
        setDropDownLocation(new Point(0, getHeight()));
    }

    @Override
    public void setSize(Dimension d) {
        super.setSize(d);
        setDropDownLocation(new Point(0, getHeight()));
    }

    @Override
    public void setSize(int w, int h) {
        super.setSize(w, h);
        setDropDownLocation(new Point(0, getHeight()));
    }

    /**
     * Paint (Swing) drop down triangle, in the UI foreground color if no color is set. If size is zero don't paint.
     */
    @Override
    public void paintComponent(Graphics __g) {
        super.paintComponent(__g);
        // A triangle size of 0 turns the triangle off.
        if (size == 0) {
            return;
        }

        // Works on a copy so the color change does not leak into later painting; the copy is
        // disposed in finally.
        Graphics2D g = (Graphics2D) __g.create();
        try {
            if (color != null) {
                g.setColor(color);
            } else {
                g.setColor(UIManager.getColor("foreground"));
            }
            // Calc starting points based on edges of button and size
            int x = getWidth() - getInsets().right - size;
            int y = getHeight() / 2 - Double.valueOf((size - 2) / 2.0).intValue();

            // Apply offsets
            x += triOffx;
            y += triOffy;

            // Make bounding rectangle and convert to polygon
            int xpts[] = new int[] { x, Double.valueOf(x + size / 2.0).intValue(), x + size - 1 };
            int ypts[] = new int[] { y, y + size - 2, y };
            Polygon p = new Polygon(xpts, ypts, xpts.length);
            // Drawn and then filled, so the outline pixels are included in the shape.
            g.drawPolygon(p);
            g.fillPolygon(p);
        } finally {
            g.dispose();
        }
    }

    /**
     * Called when user presses button. Displays the JPopup menu at the drop down location.
     */
    @Override
    public void actionPerformed(ActionEvent __e) {
        // A press while the menu is already visible does not reopen it.
        if (dropDownMenu != null && !dropDownMenu.isVisible()) {
            // The location is relative to this button, not the screen.
            dropDownMenu.show(this, Double.valueOf(dropDownLocation.getX()).intValue(), Double.valueOf(dropDownLocation.getY()).intValue());
            
        }
    }
}
