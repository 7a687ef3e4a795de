/*
 * A toolbar split button whose main click opens an image stack (XDCE) file through
 * OpenImageStackFileAction, and whose drop-down lists recently used XDCE files. Two events feed
 * the recent list: a successful XDCE file copy, and a change of the current image stack. Both go
 * through _updateMRU, which skips temp, "~" and "__MiniScan__" paths, moves or appends the path at
 * the end of the persisted list in PreferenceConfigInfo, trims it to 10 entries, and then has
 * MRUManagerXDCE rebuild the menu items. Picking a menu item opens that file through
 * LocalOpenImageStackAction.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.imagestack.ImageStackConfig;
import com.api.applications.boxer.events.CrtImageStackEvent;
import com.api.applications.boxer.events.CrtImageStackListener;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.ImgProcessEvent;
import com.api.applications.boxer.events.ImgProcessListener;
import com.api.applications.boxer.ui.actions.OpenImageStackFileAction;
import com.api.applications.boxer.ui.datareview.renderers.IDataReviewRenderer;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.lookandfeel.IUIMenuItem;
import com.api.framework.util.Debug;
import com.api.framework.util.SimpleImageIcon;
import com.api.ui.UIUtility;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Button to handle opening Data Review XDCE files from previous runs
 * 
 */
public class DataReviewOpenButton extends SplitToolbarButton implements CrtImageStackListener, ImgProcessListener {
    public final static String  s_OpenImageStackString = "Open an image stack (XDCE file) from a previous scan...";
    public final static ImageIcon  s_OpenImageStackIcon   = SimpleImageIcon.loadImageIcon("/images/open20.png");

    // Most recently used XDCE files shown in the drop down menu
    private MRUManagerXDCE       m_MRUItems;
    
    public DataReviewOpenButton(BoxerAppWindow appwin, IDataReviewRenderer renderer) {
        super(s_OpenImageStackIcon);
        
        setToolTipText(s_OpenImageStackString);

        Dimension dim = new Dimension(50, UIUtility.getDefaultButtonHeight());
        setDropDownSize(5);
        setPreferredSize(dim);
        setMaximumSize(dim);
        setMinimumSize(dim);
        // The drop-down opens directly below the button, at the button's fixed height.
        setDropDownLocation(new Point(0, Double.valueOf(dim.getHeight()).intValue()));        
        addActionListener(new OpenImageStackFileAction(appwin, renderer));

        EventNotifier.addImgProcessEventListener(this);
        
        m_MRUItems = new MRUManagerXDCE(getMenu(), -1+-1);
        // Fills the menu from the stored list once at construction, before any events arrive.
        m_MRUItems.updateMRUs();
        getMenu().addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
        
        addActionListener(new ActionListener() {                
            @Override
            public void actionPerformed(ActionEvent e) {
            }
        });
        
        EventNotifier.addCrtImageStackEventListener(this);
    }
    
     
    
    /* (non-Javadoc)
     * @see com.api.applications.boxer.events.ImgProcessListener#evtImgProcess(com.api.applications.boxer.events.ImgProcessEvent)
     */
    @Override
    public void evtImgProcess(ImgProcessEvent event) {
        // Only copy-success events are handled, and their value is expected to be the copied
        // file's path as a String.
        if (event.getEventID() == ImgProcessEvent.EID_XDCE_FILE_COPIED_SUCCESS) {
            String filename = (String) event.getValue();
            if (filename != null && !filename.isEmpty()) {
                // Add filename to the MRU list
                _updateMRU(new File(filename));
            }
        }
    }
    
    /* (non-Javadoc)
     * @see com.api.applications.boxer.events.CrtImageStackListener#evtCrtImageStack(com.api.applications.boxer.events.CrtImageStackEvent)
     */
    @Override
    public void evtCrtImageStack(CrtImageStackEvent event) {
        File f = null;
        // Only changes to the current stack are recorded, and only when that stack has a backing
        // file.
        if (event.getStackKey() == CrtImageStackEvent.CURRENT_STACK) {
            String path = null;
            ImageStack stack;
            if ((stack = ImageStackConfig.getCurrentImageStack()) != null && (f = stack.getFile()) != null) {
                path = f.getAbsolutePath();
                _updateMRU(new File(path));
            }
        }
    }
 
    /**
     * Update the MRU list
     * @param f
     */
    private void _updateMRU(File f) {
        // Read on each call so a changed temp folder setting applies at once; paths under it are
        // kept out of the list.
        String tempPath = PreferenceConfigInfo.getSharedInstance().getUserTempFolder();
        String path = f.getAbsolutePath();
        String filename = f.getName();
        // Guards against an empty path before the filters and list changes below.
        if (path == null || path.isEmpty()) {
            return;
        }

        // Avoid any temp files and Mini Scan files
        if (path.startsWith(tempPath) || filename.startsWith("~") || path.contains("__MiniScan__")) {
            return;        
        }
        // Most recent entries are kept at the end of the list; a missing list is treated as empty.
        List<String> mru = PreferenceConfigInfo.getSharedInstance().getMostRecentXDCEs();
        if (mru == null) {
            mru = new ArrayList<String>();                
        }
        // New path: appended, and if that makes 11 entries the oldest at index 0 is dropped. Known
        // path: with [a, b, c] and path b, index is 1; adding gives [a, b, c, b]; remove(1) gives
        // [a, c, b]. Removing at the old index is correct because appending does not shift earlier
        // positions.
        if (!mru.contains(path)) {
            mru.add(path);
            if (mru.size() > 10) {
                mru.remove(0);
            }
        } else {
            // Move the path to the end of the list
            int index = mru.indexOf(path);
            mru.add(path);
            mru.remove(index);
        }
        // The list is saved first because updateMRUs reads it back from the preferences rather
        // than using the local copy.
        PreferenceConfigInfo.getSharedInstance().setMostRecentXDCEs(mru);
        m_MRUItems.updateMRUs();
    }    
    
   
    
    /**
     * Open Image Stack Action
     * 
     */    
    private class LocalOpenImageStackAction implements ActionListener {
        /**
         * Each menu item gets its own action holding that item's path.
         */
        private Path m_Path;

        public LocalOpenImageStackAction(Path path) {
            m_Path = path;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            OpenImageStackFileAction.exec(m_Path.toFile(), true);
        }
    }
    
    /*
     * Open Image Stack MRU list
     */
    private class MRUManagerXDCE {
        /**
         * Holds the menu it fills and the items it has added, so a rebuild removes only its own
         * entries and leaves any other menu contents in place.
         */
        private JPopupMenu        m_Menu;

        private List<JMenuItem>   m_Items = new ArrayList<JMenuItem>();
        private int               m_Pos;

        public MRUManagerXDCE(JPopupMenu menu, int pos) {
            m_Menu = menu;
            m_Pos = pos;
        }

        protected List<String> getItems() {
            return PreferenceConfigInfo.getSharedInstance().getMostRecentXDCEs();
        }

        /**
         * Items are inserted at position 0 in list order, so the last (most recent) entry ends on
         * top. For [a, b, c], a gets "3:", then b "2:" above it, then c "1:" on top, giving 1: c,
         * 2: b, 3: a. A path that fails to parse is skipped with a warning but still uses up its
         * number, so the remaining labels keep matching list positions.
         */
        public void updateMRUs() {
            for (JMenuItem mi : m_Items) {
                m_Menu.remove(mi);
            }
            m_Items.clear();
            List<String> mruFileList = getItems();
            if (mruFileList != null) {
                int index = mruFileList.size();
                for (int i = 0; i < mruFileList.size(); i++) {
                    JMenuItem item;
                    Path path = null;
                    try {
                        path = Paths.get(mruFileList.get(i));
                    } catch (InvalidPathException exc) {
                        Debug.warn("Invalid file path: "+mruFileList.get(i), exc);
                    }
                    if (path == null) {
                        index--;
                    } else {
                        item = new IUIMenuItem(Integer.toString(index--) + ": " + _format(path));
                        item.addActionListener(new LocalOpenImageStackAction(path));
                        // The tooltip shows the full path, since the label may be shortened by
                        // _format.
                        item.setToolTipText(path.toString());
                        m_Menu.insert(item, 0);
                        m_Items.add(item);
                    }
                }
            }

        }

        /**
         * Paths with more than three name elements are shortened to their last four elements after
         * "...". For /a/b/c/d/e/f.xdce, nameCount is 6 and replaceCount is 2, so subpath(2, 6)
         * gives ".../c/d/e/f.xdce". With exactly four elements replaceCount is 0, so the whole
         * path is kept without its root, after "...". Paths of three or fewer elements are shown
         * in full.
         */
        private String _format(Path path) {
            int nameCount = path.getNameCount();
            int replaceCount = nameCount - 4;
            String value = path.toString();
            if (nameCount > 3) {
                Path part = path.subpath(replaceCount, nameCount);
                value = "..." + File.separator + part.toString();
            }
            return value;
        }
    }

}
