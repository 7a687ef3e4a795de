/*
 * Shows a borderless 460 by 90 window, centred on screen, holding a dark raised panel whose HTML
 * label reads the application name, a version and a status text. The constructor builds the
 * layout, picks a window icon from the application name, fills an empty status, then shows the
 * window with a wait cursor. setText replaces the status from any thread by running the update on
 * the Swing event thread.
 */
package com.api.applications.boxer.ui;

import com.api.framework.applications.BaseApplication;
import com.api.framework.swing.SwingUtil;
import com.api.framework.util.SimpleImageIcon;
import com.api.ui.components.SplashScreenInterface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * 
 * Splash screen showing the application name, version and a status message.
 * 
 */
public class BoxerSplashScreen
    extends JFrame
    implements SplashScreenInterface
{

    /**
     * Label rewritten by setText; on each update it is removed from the panel's centre and added
     * back.
     */
    private final JLabel m_Text;
    private final JPanel m_BackgroundPanel;
    private final String m_AppName;
    private final BaseApplication m_Application;

    public BoxerSplashScreen(BaseApplication application) {
        super();

        m_Application = application;
        // Read once here to choose the icon; setText asks the application for the name again on
        // each call.
        m_AppName = m_Application.getApplicationName();
        setSize(460, 90);
        setUndecorated(true);

        m_BackgroundPanel = new JPanel();
        m_BackgroundPanel.setBackground(new Color(65, 65, 65));
        JLabel splashLogo = new JLabel();
        splashLogo.setVerticalTextPosition(SwingConstants.CENTER);
        splashLogo.setHorizontalTextPosition(SwingConstants.CENTER);
        // No icon is set, so the north slot holds only an empty label.
        splashLogo.setIcon(null);
        m_Text = new JLabel();
        m_Text.setPreferredSize(new Dimension(400, 50));
        final Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        m_BackgroundPanel.setBorder(BorderFactory.createRaisedBevelBorder());
        m_BackgroundPanel.setLayout(new BorderLayout());
        m_BackgroundPanel.add(m_Text, BorderLayout.CENTER);
        m_BackgroundPanel.add(splashLogo, BorderLayout.NORTH);

        contentPane.add(m_BackgroundPanel, BorderLayout.CENTER);

        // Default icon unless the name matches; a name N containing "IN Cell" gives the path
        // "/images/N icon 64.gif", a "Cytell" name picks a fixed image, and the IN Cell test wins
        // if both appear.
        String imgName = "/images/support_tool_icon.gif";
        if (m_AppName.contains("IN Cell")) {
            imgName = "/images/" + m_AppName + " icon 64.gif";
        }
        else if (m_AppName.contains("Cytell")) {
            imgName = "/images/cytell_utility_app_32.gif";
        }

        this.setIconImage(SimpleImageIcon.loadImageIcon(imgName).getImage());

        SwingUtil.centerWindow(this);
        // Fills the label before the window is shown; when the constructor runs off the event
        // thread this update is only queued.
        setText("");
        setVisible(true);
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
    }

    /**
     * Update the messages in the SplashScreen.
     * 
     * @param[in] text Message to display.
     */
    @Override
    public void setText(final String text) {
        // Swing components must be touched on the event dispatch thread, so other threads queue
        // the same steps with invokeLater and return at once, while the event thread runs them
        // directly.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new java.lang.Runnable() {
                @Override
                public void run() {
                    setTitle(text);
                    m_BackgroundPanel.remove(m_Text);
                    // The title bar gets the raw text, while the label wraps the name, version and
                    // text in bold, large, light-blue HTML.
                    m_Text.setText("<html><b><font color=\"#CCEEFF\"><font size=\"6\">"
                                   + "&nbsp;&nbsp;" + m_Application.getApplicationName()
                                   + "&nbsp;&nbsp;-&nbsp;&nbsp;V" + "7.4" + "..."
                                   + text + "</html>");
                    m_Text.invalidate();
                    m_BackgroundPanel.add(m_Text, BorderLayout.CENTER);
                    repaint();
                }
            });
        } else {
            setTitle(text);
            m_BackgroundPanel.remove(m_Text);
            m_Text.setText("<html><b><font color=\"#CCEEFF\"><font size=\"6\">" + "&nbsp;&nbsp;"
                           + m_Application.getApplicationName() + "&nbsp;&nbsp;-&nbsp;&nbsp;V"
                           + "7.4" + "..." + text + "</html>");
            m_Text.invalidate();
            m_BackgroundPanel.add(m_Text, BorderLayout.CENTER);
            repaint();
        }
    }
}
