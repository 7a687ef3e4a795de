/*
 * The data review tool bar. Callers choose its controls through the add methods, and each one
 * builds Swing components wired to the data review model, the renderer's plate index panel, or the
 * shared sync and montage models. When the overview flag is false, zoom and export fall back to
 * the inherited viewer tool bar. The ROI zoom and well zoom buttons work through the model's
 * current operation. Starting either zoom remembers the operation in progress, and the matching
 * finished method puts it back. The tool bar listens to the model's property changes to refresh
 * the stack name, rebuild the fused channel list and show map type changes made elsewhere.
 */
package com.api.applications.boxer.ui.components;

import com.api.applications.boxer.data.ScannedWellInfo;
import com.api.applications.boxer.data.imagestack.FusedDefinition;
import com.api.applications.boxer.data.imagestack.Image;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.ui.components.userdefined.DataReviewOpenButton;
import com.api.applications.boxer.ui.components.userdefined.DropDownButton;
import com.api.applications.boxer.ui.datareview.models.DataReviewSyncModel;
import com.api.applications.boxer.ui.datareview.models.IDataReviewOverviewModel;
import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.ui.datareview.models.MontageModel;
import com.api.applications.boxer.ui.datareview.renderers.DataReviewOverviewRenderer;
import com.api.applications.boxer.ui.datareview.renderers.IMultipleRendererContainer;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.imageviewers.ViewerToolBar;
import com.api.applications.boxer.ui.lookandfeel.IUIActionButton;
import com.api.applications.boxer.ui.panels.plateviewer.IPlateViewerCurrentOperation;
import com.api.applications.boxer.ui.panels.utils.DataReviewTransferHandler;
import com.api.framework.file.filters.CSVFilter;
import com.api.framework.util.Debug;
import com.api.framework.util.SimpleImageIcon;
import com.api.image.FiveDImage;
import com.api.image.ImageUtil;
import com.api.scripting.IJyWell;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The tool bar of the data review plate overview: open an image stack, zoom the plate view, save
 * it as an image or its heat map as CSV, define and save fused images of the selected wells,
 * choose the map type, sync the viewers, set up the montage, and show the stack's name.
 */
public class DataReviewInternalFrameToolBar extends ViewerToolBar implements PropertyChangeListener {

    public static final ImageIcon s_OpenImageStackIcon = SimpleImageIcon.loadImageIcon("/images/open20.png");
    private static final ImageIcon s_ZoomToWellIcon = SimpleImageIcon.loadImageIcon("/images/zoom_to_well20.png");
    private static final ImageIcon s_ZoomToWellOnIcon = SimpleImageIcon.loadImageIcon("/images/zoom_to_well_on20.png");

    /** The map types offered, in order. */
    static final String[] MAP_TYPES = { IDataReviewViewerModel.s_AcquisitionState, IDataReviewViewerModel.s_Thumbnails,
            IDataReviewViewerModel.s_ZFocusPosition, IDataReviewViewerModel.s_MinimumIntensity,
            IDataReviewViewerModel.s_MaximumIntensity, IDataReviewViewerModel.s_MeanIntensity,
            IDataReviewViewerModel.s_SignalToBkgRatio, IDataReviewViewerModel.s_CellCount, IDataReviewViewerModel.s_TimeStamp };

    /**
     * Supplies the current operation, map type, scanned wells, image stack, field and time. The
     * constructor registers this tool bar as its property listener.
     */
    private final IDataReviewOverviewModel m_DrModel;
    private final DataReviewOverviewRenderer m_Renderer;
    /**
     * Chooses, in addZoomControls and addExportControls, between the plate panel controls here and
     * the inherited ones.
     */
    private final boolean m_Overview;
    /**
     * The operation that was current before a zoom started, restored by zoomToROIFinished and
     * zoomToWellFinished. It starts as none, so a zoom begun with nothing else in progress returns
     * to none.
     */
    private IPlateViewerCurrentOperation.OperationStatus m_SavedOperation = IPlateViewerCurrentOperation.OperationStatus.OPERATION_NONE;
    /**
     * This and the three fields below stay null until the matching add method runs, which is why
     * the finished methods and propertyChange check them for null.
     */
    private IUIActionButton m_ZoomToWellButton;
    private DefineFusedImagePanel m_DefineFusedImagePanel;
    private JLabel m_DisplayNameLabel;
    private JComboBox<String> m_MapTypeComboBox;

    /**
     * @param overview true when the tool bar acts on the plate overview of the renderer: the zoom
     *            and export controls then act on the plate view rather than on image viewers
     */
    public DataReviewInternalFrameToolBar(final BoxerAppWindow frame, final IMultipleRendererContainer container, final Container parent,
            final IDataReviewOverviewModel model, final DataReviewOverviewRenderer renderer, final boolean overview) {
        super(frame, container, parent, null);
        m_DrModel = model;
        m_Renderer = renderer;
        m_Overview = overview;
        // From here on, propertyChange receives the model's image stack, data reset and map type
        // events.
        m_DrModel.addPropertyChangeListener(this);
    }

    /**
     * The number of Z sections of a channel of the protocol: 1 for a 2D channel or a channel the
     * protocol does not have.
     */
    public static int findZSliceByWavlengthIndex(final int channelIndex, final AcquisitionProtocol protocol) {
        // A null wavelength list or an index outside it gives 1 rather than an error.
        final List<?> wavelengths = protocol.getWavelengths();
        if (wavelengths == null || channelIndex < 0 || channelIndex >= wavelengths.size()) {
            return 1;
        }
        final Wavelength wavelength = (Wavelength) wavelengths.get(channelIndex);
        // Math.max keeps the result at least 1: a 3D channel with 0 Z steps gives 1, and one with
        // 5 steps gives 5.
        return protocol.isWavelength2D(channelIndex) ? 1 : Math.max(1, wavelength.getNumZ_steps());
    }

    public void addOpenImageStackControl() {
        // Delegates to the open button, which works with the main frame and the renderer.
        add(new DataReviewOpenButton(m_MainFrame, m_Renderer));
    }

    @Override
    public void addZoomControls(final boolean addListener) {
        // On a non-overview tool bar the inherited viewer controls are used, and the well zoom
        // button here is never created.
        if (!m_Overview) {
            super.addZoomControls(addListener);
            return;
        }
        // Replaces the inherited button fields with buttons that act on the plate index panel of
        // the renderer.
        m_ZoomInButton = new IUIActionButton();
        m_ZoomInButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                m_Renderer.getPlateIndexPanel().zoomIn();
            }
        });
        m_ZoomOutButton = new IUIActionButton();
        m_ZoomOutButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                m_Renderer.getPlateIndexPanel().zoomOut();
            }
        });
        m_ZoomInRoiButton = new IUIActionButton();
        m_ZoomInRoiButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                _toggleZoomToRoi();
            }
        });
        m_ZoomToWellButton = new IUIActionButton();
        m_ZoomToWellButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                _startZoomToWell();
            }
        });
        m_HomeButton = new IUIActionButton();
        m_HomeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                m_Renderer.getPlateIndexPanel().resetToDefault();
            }
        });
        _addButtonToToolBar(this, m_ZoomInButton, s_ZoomInIcon, s_ZoomInString);
        _addButtonToToolBar(this, m_ZoomOutButton, s_ZoomOutIcon, s_ZoomOutString);
        // The ROI button is always created and wired, but it is put on the bar only when
        // addListener is true.
        if (addListener) {
            _addButtonToToolBar(this, m_ZoomInRoiButton, s_ZoomToROIOffIcon, s_ZoomToRoiString);
        }
        // The well zoom button is always added on the overview tool bar, unlike the ROI button.
        _addButtonToToolBar(this, m_ZoomToWellButton, s_ZoomToWellIcon, "Zoom to a well. Click on the well to zoom to.");
        _addButtonToToolBar(this, m_HomeButton, s_HomeIcon, s_HomeString);
    }

    /** The ROI zoom is a toggle: a second press cancels it. */
    private void _toggleZoomToRoi() {
        // The first press starts the ROI zoom; a press while it is the current operation cancels
        // it.
        if (m_DrModel.getCurrentOperation() != IPlateViewerCurrentOperation.OperationStatus.OPERATION_ZOOM_IN_TO_ROI) {
            // After a well zoom, m_SavedOperation still holds the operation from before that zoom,
            // so it is kept. For example, none → well zoom → ROI zoom → finished returns to none,
            // not to well zoom.
            if (m_DrModel.getCurrentOperation() != IPlateViewerCurrentOperation.OperationStatus.OPERATION_ZOOM_IN_TO_WELL) {
                m_SavedOperation = m_DrModel.getCurrentOperation();
            }
            // An ROI zoom replaces a well zoom in progress, so the well button shows as released.
            m_ZoomToWellButton.setIcon(s_ZoomToWellIcon);
            m_Renderer.getPlateIndexPanel().zoomToROIRequired();
            m_ZoomInRoiButton.setIcon(s_ZoomToROIOnIcon);
            m_DrModel.setCurrentOperation(IPlateViewerCurrentOperation.OperationStatus.OPERATION_ZOOM_IN_TO_ROI);
        } else {
            // zoomToROIFinished then resets the icon and restores the saved operation.
            m_Renderer.getPlateIndexPanel().zoomToROICancelled();
            zoomToROIFinished();
        }
    }

    private void _startZoomToWell() {
        // Pressing again during a well zoom does nothing; the zoom ends only through
        // zoomToWellFinished.
        if (m_DrModel.getCurrentOperation() == IPlateViewerCurrentOperation.OperationStatus.OPERATION_ZOOM_IN_TO_WELL) {
            return;
        }
        // Switching from the ROI zoom cancels it on the panel and keeps m_SavedOperation, which
        // already holds the operation from before the ROI zoom.
        if (m_DrModel.getCurrentOperation() == IPlateViewerCurrentOperation.OperationStatus.OPERATION_ZOOM_IN_TO_ROI) {
            m_Renderer.getPlateIndexPanel().zoomToROICancelled();
            m_ZoomInRoiButton.setIcon(s_ZoomToROIOffIcon);
        } else {
            m_SavedOperation = m_DrModel.getCurrentOperation();
        }
        m_ZoomToWellButton.setIcon(s_ZoomToWellOnIcon);
        m_DrModel.setCurrentOperation(IPlateViewerCurrentOperation.OperationStatus.OPERATION_ZOOM_IN_TO_WELL);
    }

    /** The ROI zoom ended: the button is released and the operation before it comes back. */
    public void zoomToROIFinished() {
        // Null when no zoom controls set this field.
        if (m_ZoomInRoiButton != null) {
            m_ZoomInRoiButton.setIcon(s_ZoomToROIOffIcon);
        }
        // Restores only while the ROI zoom is still current, so a late call does not undo a well
        // zoom the user has since started.
        if (m_DrModel.getCurrentOperation() == IPlateViewerCurrentOperation.OperationStatus.OPERATION_ZOOM_IN_TO_ROI) {
            m_DrModel.setCurrentOperation(m_SavedOperation);
        }
    }

    /** The well zoom ended: the button is released and the operation before it comes back. */
    public void zoomToWellFinished() {
        if (m_ZoomToWellButton != null) {
            m_ZoomToWellButton.setIcon(s_ZoomToWellIcon);
        }
        // Same guard as in zoomToROIFinished, this time for a well zoom.
        if (m_DrModel.getCurrentOperation() == IPlateViewerCurrentOperation.OperationStatus.OPERATION_ZOOM_IN_TO_WELL) {
            m_DrModel.setCurrentOperation(m_SavedOperation);
        }
    }

    @Override
    public void addExportControls(final com.api.applications.boxer.ui.datareview.renderers.IImageRendererProvider rende,
            final boolean isJPEGFile) {
        // On a non-overview tool bar the inherited export uses the given image provider; the
        // overview branch does not use either argument.
        if (!m_Overview) {
            super.addExportControls(rende, isJPEGFile);
            return;
        }
        final IUIActionButton saveAsButton = new IUIActionButton();
        saveAsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                _savePlateViewAsImage();
            }
        });
        _addButtonToToolBar(this, saveAsButton, s_SaveAsIcon, "Save the plate view as an image...");
        // This button shows the text "CSV", so it is added below with a null icon.
        final IUIActionButton csvButton = new IUIActionButton("CSV");
        csvButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                exportHeatMapAsCsv();
            }
        });
        _addButtonToToolBar(this, csvButton, null, "Export the heat map values as CSV...");
    }

    /**
     * Returns null when the dialog is cancelled or nothing is chosen. The suffix is matched
     * without regard to case: "view.PNG" is kept as it is, while "view" becomes "view.png".
     */
    private File _chooseFile(final String title, final javax.swing.filechooser.FileFilter filter, final String suffix) {
        final JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(title);
        chooser.setFileFilter(filter);
        // The main frame is the dialog's parent window.
        if (chooser.showSaveDialog(m_MainFrame) != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null) {
            return null;
        }
        File file = chooser.getSelectedFile();
        if (!file.getName().toLowerCase().endsWith(suffix)) {
            file = new File(file.getPath() + suffix);
        }
        return file;
    }

    private void _savePlateViewAsImage() {
        final File file = _chooseFile("Save Plate View", new javax.swing.filechooser.FileNameExtensionFilter("PNG image", "png"), ".png");
        if (file == null) {
            return;
        }
        final java.awt.Component view = m_Renderer.getPlateIndexPanel();
        // BufferedImage rejects a zero width or height, so a panel that has not been laid out
        // (0x0) still yields a 1x1 image instead of an exception.
        final BufferedImage image = new BufferedImage(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = image.createGraphics();
        try {
            // Paints the panel's current state straight into the image. TYPE_INT_RGB has no alpha,
            // so any area the panel leaves unpainted stays black.
            view.paint(g);
        } finally {
            g.dispose();
        }
        try {
            // Success goes out as a status message. A failure goes to the debug log and to the
            // extended status message with a title and a detail text.
            ImageIO.write(image, "png", file);
            EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST, "Saved the plate view to " + file.getAbsolutePath(), true);
        } catch (final IOException e) {
            Debug.warn(this, "Cannot save the plate view to " + file, e);
            EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST, "Save failed", "The plate view could not be saved to " + file.getAbsolutePath());
        }
    }

    /**
     * Writes the heat map value of each scanned well (in the format the plate view shows it, less
     * its "map type: " label, which heads the column) to a CSV file the user chooses: one
     * "well,value" line a well; a well without a value has an empty value.
     */
    public void exportHeatMapAsCsv() {
        // Cancelling the chooser ends the export with no file and no message.
        final File file = _chooseFile("Export Heat Map", new CSVFilter(), ".csv");
        if (file == null) {
            return;
        }
        // Try-with-resources closes the writer when the loop ends or fails.
        try (PrintWriter out = new PrintWriter(new FileWriter(file))) {
            // The second header column is the model's current map type name.
            out.println("Well," + m_DrModel.getMapType());
            // Rows follow the order of the model's scanned well list.
            for (final IJyWell well : m_DrModel.getDRScannedWells()) {
                final String value = m_Renderer.getPlateIndexPanel().getFormattedWellValue(well.getWellId(), -1);
                // Drops the label before ": ", so a formatted value of "Mean Intensity: 532.1" is
                // written as "532.1"; a null value becomes an empty field.
                out.println(csvField(well.getWellId()) + "," + csvField(value != null ? value.substring(value.indexOf(": ") + 2) : ""));
            }
        } catch (final IOException e) {
            Debug.warn(this, "Cannot export the heat map to " + file, e);
            EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST, "Export failed", "The heat map could not be written to " + file.getAbsolutePath());
        }
    }

    /** A CSV field: quoted, with quotes doubled, when it holds a comma, quote or line break. */
    static String csvField(final String value) {
        // Left unchanged when there is no comma, quote or newline. Otherwise it is wrapped in
        // quotes with inner quotes doubled, so a"b,c is written as "a""b,c".
        if (value.indexOf(',') < 0 && value.indexOf('"') < 0 && value.indexOf('\n') < 0) {
            return value;
        }
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    // --------------------------------------------------------------------------------------------
    // Fused images

    public void addFusedImageControl() {
        // Built once here; propertyChange rebuilds its check boxes when the stack changes or the
        // data resets.
        m_DefineFusedImagePanel = new DefineFusedImagePanel();
        final DropDownButton fusedButton = new DropDownButton("Fuse");
        fusedButton.setToolTipText("Choose the channels fused into the color images of the wells selected for fusing.");
        // The panel sits inside the drop-down menu, so its check boxes appear when the Fuse button
        // opens.
        fusedButton.getMenu().add(m_DefineFusedImagePanel);
        add(fusedButton);
    }

    public DefineFusedImagePanel getDefineFusedImagePanel() {
        return m_DefineFusedImagePanel;
    }

    /**
     * Saves, for each well selected for fusing, the color image of its fused channels at the
     * model's field and time point: each channel stretched from its darkest to its brightest
     * pixel and added in its wavelength's color. The images go to the "FusedImages" folder of the
     * stack, as well_fieldN.png.
     */
    public void fuseIntoCompositeImage() {
        final ImageStack stack = m_DrModel.getDRImageStack();
        // With no stack loaded this returns silently, with no message.
        if (stack == null) {
            return;
        }
        final Vector<FusedDefinition> definitions = stack.getFusedImageModel().getFusedDefinition();
        // An empty definition also results when every channel box is unchecked.
        if (definitions == null || definitions.isEmpty()) {
            EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST, "Fused image", "Choose the channels to fuse first.");
            return;
        }
        // mkdirs also creates any missing parent folders; the isDirectory test lets an existing
        // folder be reused.
        final File folder = new File(stack.getImagesElement().getPath(), "FusedImages");
        if (!folder.isDirectory() && !folder.mkdirs()) {
            EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST, "Fused image", "Cannot create " + folder.getAbsolutePath());
            return;
        }
        // Negative indexes are clamped to 0, so a field of -1 is read as field 0 and named
        // "_field1".
        final int field = Math.max(0, m_DrModel.getDRFieldIndex());
        final int time = Math.max(0, m_DrModel.getDRTimeIndex());
        int saved = 0;
        // Loops over a copy, so changes to the model's selected well list during the save do not
        // affect the loop.
        for (final ScannedWellInfo well : new ArrayList<ScannedWellInfo>(stack.getFusedImageModel().getSelectedWells())) {
            final Image[] images = stack.findFilePathsByWellFieldTime(well.getWellId(), field, time, definitions);
            final BufferedImage fused = _fuse(stack, images);
            // A well whose channels could not be loaded is skipped and left out of the count.
            if (fused == null) {
                continue;
            }
            // The field number in the name counts from 1: field index 0 gives <well
            // label>_field1.png in the FusedImages folder.
            final File file = new File(folder, well.getWellLabel() + "_field" + (field + 1) + ".png");
            try {
                ImageIO.write(fused, "png", file);
                saved++;
            } catch (final IOException e) {
                Debug.warn(this, "Cannot save the fused image " + file, e);
            }
        }
        // The count covers only the images actually written; failed writes show up only in the
        // debug log.
        EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST, "Saved " + saved + " fused image(s) to " + folder.getAbsolutePath(), true);
    }

    /**
     * The first channel that loads sets the result's size. Later channels are added over it by
     * addChannel, which clips them to that size. Null is returned when no channel loads.
     */
    private BufferedImage _fuse(final ImageStack stack, final Image[] images) {
        BufferedImage fused = null;
        for (final Image image : images) {
            final File file = new File(image.getPath());
            // The loader gets the folder and file name separately, taken from the image's path.
            final FiveDImage channel = ImageUtil.loadImageFromFile(file.getParent(), file.getName());
            if (channel == null) {
                continue;
            }
            try {
                final int width = channel.getImageWidth();
                final int height = channel.getImageHeight();
                // Only the frame at indexes (0, 0, 0) is read for each channel.
                final byte[] frame = channel.getFrameData(0, 0, 0);
                // Bytes per pixel come from the line size: a 1024-byte line at width 512 gives 2,
                // read as unsigned 16-bit, while any other result is read as one unsigned byte.
                final int bytes = channel.getXYLineSizeBytes() / Math.max(1, width);
                final int[] values = new int[width * height];
                int min = Integer.MAX_VALUE;
                int max = Integer.MIN_VALUE;
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        // The line size in bytes is used as the row stride, so padding at the end
                        // of a line is skipped.
                        final int offset = y * channel.getXYLineSizeBytes() + x * bytes;
                        final int v = (bytes == 2) ? channel.getByteArrayIOObject().readUShort(offset, frame) : (frame[offset] & 0xff);
                        values[y * width + x] = v;
                        min = Math.min(min, v);
                        max = Math.max(max, v);
                    }
                }
                // Created only after a channel has been read, so the size comes from real image
                // data.
                if (fused == null) {
                    fused = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                }
                // The channel's colour comes from the emission filter wavelength of the protocol
                // wavelength this image belongs to.
                final Wavelength wavelength = stack.getProtocol().getWavelengths().get(image.getWaveIndex());
                final Color color = FiveDImage.wavelength2RGB((int) wavelength.getEmFilterWavelength_nm());
                addChannel(fused, values, width, height, min, max, color);
            } catch (final Exception e) {
                Debug.warn(this, "Cannot fuse " + file, e);
            } finally {
                // Runs after every attempt that loaded a channel, including failed ones.
                channel.close();
            }
        }
        return fused;
    }

    /**
     * Adds a channel to an RGB image: each value stretched linearly from min (nothing) to max
     * (the full color), the sum of the channels clipped at 255 a component.
     */
    static void addChannel(final BufferedImage target, final int[] values, final int width, final int height, final int min, final int max,
            final Color color) {
        // The span is at least 1, so a flat channel (min equal to max) gets level 0 everywhere
        // instead of a division by zero.
        final double span = Math.max(1, max - min);
        // Both loops stop at the smaller of the two sizes, so a channel larger or smaller than the
        // target never indexes outside either one.
        for (int y = 0; y < Math.min(height, target.getHeight()); y++) {
            for (int x = 0; x < Math.min(width, target.getWidth()); x++) {
                // For example, with min 100, max 300 and value 200 the level is 0.5, so a pure
                // green colour (0, 255, 0) adds round(127.5) = 128 to green.
                final double level = Math.max(0.0, Math.min(1.0, (values[y * width + x] - min) / span));
                final int rgb = target.getRGB(x, y);
                // Channels add up per component and are capped, so two channels that each add 200
                // red give 255 rather than 400.
                final int r = Math.min(255, ((rgb >> 16) & 0xff) + (int) Math.round(color.getRed() * level));
                final int g = Math.min(255, ((rgb >> 8) & 0xff) + (int) Math.round(color.getGreen() * level));
                final int b = Math.min(255, (rgb & 0xff) + (int) Math.round(color.getBlue() * level));
                // The packed value has no alpha bits, which matches the TYPE_INT_RGB target.
                target.setRGB(x, y, (r << 16) | (g << 8) | b);
            }
        }
    }

    /**
     * The channels of the image stack to fuse, chosen with check boxes; all are chosen for a new
     * stack.
     */
    public class DefineFusedImagePanel extends JPanel {

        /**
         * Box i stands for wavelength i of the stack's protocol;
         * updateImageStackWithFusedImageDefinition relies on that order.
         */
        private final List<JCheckBox> m_Boxes = new ArrayList<JCheckBox>();

        DefineFusedImagePanel() {
            setBorder(BorderFactory.createTitledBorder("Fused Channels"));
            setLayout(new GridLayout(0, 1));
            rebuild();
        }

        /** Lists the channels of the model's image stack. */
        void rebuild() {
            // Clearing both the panel and the list keeps earlier boxes from outliving a stack
            // change. Every rebuild creates its boxes checked, so earlier choices are lost.
            removeAll();
            m_Boxes.clear();
            final ImageStack stack = m_DrModel.getDRImageStack();
            if (stack != null && stack.getProtocol() != null) {
                for (final Object w : stack.getProtocol().getWavelengths()) {
                    final JCheckBox box = new JCheckBox(((Wavelength) w).getLabel(), true);
                    m_Boxes.add(box);
                    add(box);
                }
            }
            // Shown when there is no stack, no protocol, or a protocol with no wavelengths.
            if (m_Boxes.isEmpty()) {
                add(new JLabel("No image stack"));
            }
            // Lays out the new boxes, since they were added after the panel was shown.
            revalidate();
        }

        /** Writes the chosen channels into the stack's fused image definition. */
        public void updateImageStackWithFusedImageDefinition(final ImageStack stack) {
            // A new definition replaces the stack's old one. If no box is checked it is empty, and
            // fuseIntoCompositeImage then asks the user to choose channels.
            final Vector<FusedDefinition> definitions = new Vector<FusedDefinition>();
            for (int i = 0; i < m_Boxes.size(); i++) {
                if (m_Boxes.get(i).isSelected()) {
                    // Each definition holds the box index, which is the wavelength index.
                    definitions.add(new FusedDefinition(i));
                }
            }
            stack.getFusedImageModel().setFusedDefinition(definitions);
        }
    }

    // --------------------------------------------------------------------------------------------
    // Map type, drag and drop, sync, montage, name

    public void addMapTypeControl() {
        final JComboBox<String> mapTypes = new JComboBox<String>(MAP_TYPES);
        m_MapTypeComboBox = mapTypes;
        mapTypes.setToolTipText("What the plate view shows for each well.");
        // The selection is set before the listener is added, so showing the model's map type does
        // not write it back to the model.
        if (m_DrModel.getMapType() != null) {
            mapTypes.setSelectedItem(m_DrModel.getMapType());
        }
        mapTypes.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                final String mapType = (String) mapTypes.getSelectedItem();
                // When propertyChange selects a map type set elsewhere, the combo box fires this
                // listener. The equality check keeps that echo from setting the same map type on
                // the model again.
                if (mapType != null && !mapType.equals(m_DrModel.getMapType())) {
                    m_DrModel.setMapType(mapType);
                }
            }
        });
        add(mapTypes);
        // Shows the model's value when created; propertyChange does not update this box later.
        final JCheckBox allFields = new JCheckBox(IDataReviewViewerModel.s_DisplayAllFields, m_DrModel.isDisplayAllFields());
        allFields.setFocusable(false);
        allFields.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                m_DrModel.setDisplayAllFields(allFields.isSelected());
            }
        });
        add(allFields);
    }

    /** Lets image stacks and viewer models be dropped on the tool bar. */
    public void addDnDSupport() {
        // Drops are handled by the data review transfer handler.
        setTransferHandler(new DataReviewTransferHandler(null));
    }

    public void addSyncControl() {
        // The sync model is a single shared instance, so this box changes syncing for every data
        // review viewer. It shows the state at the time it was created.
        final JCheckBox sync = new JCheckBox("Sync", DataReviewSyncModel.getInstance().isSynced());
        sync.setFocusable(false);
        sync.setToolTipText("Keep the well, field, time point and Z of the data review viewers in step.");
        sync.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                DataReviewSyncModel.getInstance().setSynced(sync.isSelected());
            }
        });
        add(sync);
    }

    public void addMontageControl() {
        // Every montage control writes straight to the shared montage model; nothing here
        // refreshes them if that model changes elsewhere.
        final MontageModel montage = MontageModel.getInstance();
        final DropDownButton montageButton = new DropDownButton("Montage");
        montageButton.setToolTipText("Set up how the fields of the wells are laid out in the plate view.");
        final JPanel panel = new JPanel(new GridLayout(0, 1));
        panel.setBorder(BorderFactory.createTitledBorder("Montage"));
        final JCheckBox outline = new JCheckBox("Draw well outlines", montage.isDrawWellOutline());
        outline.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                montage.setDrawWellOutline(outline.isSelected());
            }
        });
        final JCheckBox emptyFields = new JCheckBox("Draw empty fields", montage.isDrawEmptyFields());
        emptyFields.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                montage.setDrawEmptyFields(emptyFields.isSelected());
            }
        });
        final IUIActionButton autoButton = new IUIActionButton("Auto Spacing");
        autoButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                montage.calcAutoPlace();
            }
        });
        final IUIActionButton resetButton = new IUIActionButton("Reset");
        resetButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                montage.resetMontage();
            }
        });
        panel.add(outline);
        panel.add(emptyFields);
        panel.add(autoButton);
        panel.add(resetButton);
        montageButton.getMenu().add(panel);
        add(montageButton);
    }

    /** Shows the name of the model's image stack. */
    public void addDisplayName() {
        m_DisplayNameLabel = new JLabel();
        _updateDisplayName();
        add(m_DisplayNameLabel);
    }

    private void _updateDisplayName() {
        if (m_DisplayNameLabel != null) {
            final ImageStack stack = m_DrModel.getDRImageStack();
            // The name is the last element of the stack's images path, so ".../plates/run1" shows
            // as "run1"; with no stack it is empty. The two leading spaces pad the label away from
            // the previous control.
            final String name = (stack != null && stack.getImagesElement() != null) ? new File(stack.getImagesElement().getPath()).getName() : "";
            m_DisplayNameLabel.setText("  " + name);
        }
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        // A new stack or a data reset changes both the name and the channel list.
        if (IDataReviewViewerModel.IMAGE_STACK_PROPERTY.equals(evt.getPropertyName())
                || IDataReviewViewerModel.DATA_RESET_PROPERTY.equals(evt.getPropertyName())) {
            _updateDisplayName();
            // Null when addFusedImageControl was never called on this tool bar.
            if (m_DefineFusedImagePanel != null) {
                m_DefineFusedImagePanel.rebuild();
            }
        } else if (IDataReviewOverviewModel.MAP_TYPE_PROPERTY.equals(evt.getPropertyName()) && m_MapTypeComboBox != null) {
            // the map type set elsewhere (Mean Intensity at the end of a scan) is the one shown
            m_MapTypeComboBox.setSelectedItem(evt.getNewValue());
        }
    }
}
