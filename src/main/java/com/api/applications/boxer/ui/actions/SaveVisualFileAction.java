/*
 * Saves the colormap of a DisplayScalingDialog as an XML visual file that the user chooses.
 * actionPerformed reads the colormap, shows the main window's visual file chooser and adds ".vis"
 * when the chooser's filter rejects the name. It strips the extension to get the colormap name and
 * writes one inflection_point element per colormap entry. It then reports success only if the file
 * exists and is non-empty. Without a dialog or a colormap the action does nothing.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.data.xml.XmlWriter;
import com.api.applications.boxer.ui.dialogs.DisplayScalingDialog;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Debug;
import com.api.tools.color.ColorMapModel;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class SaveVisualFileAction extends AbstractAction
//============================================================================
{
    /**
     * Stays null when the no-argument constructor is used, and then actionPerformed returns at
     * once.
     */
    private DisplayScalingDialog  m_UI  = null;

//============================================================================
    public SaveVisualFileAction()
    //------------------------------------------------------------------------
    {
        super();
    }

//============================================================================
    public SaveVisualFileAction(DisplayScalingDialog  ui)
    //------------------------------------------------------------------------
    {
        super();

        m_UI = ui;
    }

//============================================================================
    public void actionPerformed(ActionEvent  event)
    //------------------------------------------------------------------------
    {
        // Both early returns are silent, with no dialog or log message.
        if (m_UI == null)
            return;

        int[] colormap = m_UI.getImageColorMap();
        if (colormap == null)
            return;

        BoxerAppWindow  mainFrame = BoxerAppWindow.getSharedInstance();
        JFileChooser  fileDialog = mainFrame.getVisualFileChooser();
        String  saveDialogTitle = "Save Visual File";
        String  message = "Saved colormaps \n";
            // The title is set on every call, before the chooser is shown, because the chooser
            // comes from the main window rather than from this action.
            fileDialog.setDialogTitle(saveDialogTitle);
        // The second argument is the text of the approve button; cancelling or closing the chooser
        // skips everything below.
        int  result = fileDialog.showDialog(mainFrame, "Save");

        if (result == JFileChooser.APPROVE_OPTION)
        {
            // the selected file
            File file = fileDialog.getSelectedFile();
                file = _appendExtension(file, fileDialog);
            // The colormap name is the file name up to its last dot, so "blue.vis" gives "blue".
            String  fileName = _name(file);
                // Nothing is returned from the write, so success is judged afterwards from the
                // file on disk.
                _writeVisualFile(fileName, colormap, file);

            // A missing file and a zero-length file both get the same failure message; only a
            // non-empty file counts as saved.
            if (file.exists())
            {
                if (file.length() > 0)
                        JOptionPane.showMessageDialog(mainFrame, message,
                                                     "Visuals", JOptionPane.INFORMATION_MESSAGE);
                else
                    {
                        message = "Failed to save colormaps \n";
                        JOptionPane.showMessageDialog(mainFrame, message,
                                                     "Visuals", JOptionPane.INFORMATION_MESSAGE);
                }
            }
            else
            {
                message = "Failed to save colormaps \n";
                JOptionPane.showMessageDialog(mainFrame, message,
                                                 "Visuals", JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }

//============================================================================
    private File  _appendExtension(File  file, JFileChooser  chooser)
    //----------------------------------------------------------------------------
    {
        /* _appendExtension is required for when the user manually enters a name
         * for a file to save and doesn't include the extension.
         * In this case, we must explicitly enforce that the extension ".vis" is
         * appended.  Otherwise, the file will be written out without an
         * extension in its filename.
         */
        String  filePath = file.getPath();
            // if the filter does not accept it (i.e., if the file has a different extension or no extension)
        if ( !chooser.getFileFilter().accept(file) )
        {
                // For example, if the filter rejects "scale", the path becomes "scale.vis"; a name
                // such as "map.txt" that the filter rejects becomes "map.txt.vis".
                filePath += ".vis";
            file = new File(filePath);
        }

        return file;
    }

//============================================================================
    private void  _writeVisualFile(String  name, int[]  colorMap, File  file)
    //------------------------------------------------------------------------
    {
        // An empty name can come from _name: ".vis" has its last dot at index 0, so it yields "".
        // An empty colormap also skips the write, and in both cases only a debug warning is left.
        if ( name == null || name.length() <= 0 || colorMap == null || colorMap.length <= 0 )
        {
            Debug.warn(this, "_writeVisualFile() - Failed to write Visuals colormap");
            return;
        }

        XmlWriter  f = new XmlWriter();
            // Opens the root colormap element; the elements added in the loop nest inside it until
            // the end() call after the loop.
            f.element("colormap").attribute("name", name);

            // Writes one element per array entry, with its index as "point". A four-entry array
            // gives points 0 to 3, each with the red, green and blue values that ColorMapModel
            // reads at that index.
            for (int i = 0; i < colorMap.length; i++)
            {
                int  r = ColorMapModel.getRedAtIndex(i, colorMap);
                int  g = ColorMapModel.getGreenAtIndex(i, colorMap);
                int  b = ColorMapModel.getBlueAtIndex(i, colorMap);

                f.element("inflection_point").attribute("point", String.valueOf(i))
                                           .attribute("red", String.valueOf(r))
                                         .attribute("green", String.valueOf(g))
                                          .attribute("blue", String.valueOf(b))
                                            .end();
            }

            f.end();

            // Writes to the File object itself, so the ".vis" path chosen by _appendExtension is
            // the one used.
            f.write(file);
    }

//============================================================================
    private String  _name(File  file)
    //------------------------------------------------------------------------
    {
        String  result = file.getName();
        // lastIndexOf keeps any earlier dots, so "my.map.vis" becomes "my.map". A name without a
        // dot is returned unchanged.
        int  index = result.lastIndexOf("."); // determine where the extension begins

        if (index != -1)
        {
            result = result.substring(0, index); // build return value: include whatever was before the '.'
            // The trailing "|" marks the end of the string, so trailing spaces show up in the
            // debug output.
            Debug.debug("result = " + result + "|");
        }

        return result;
    }
}
