package com.api.applications.boxer.data.imagestack;

import com.api.applications.boxer.config.WellIds;
import com.api.applications.boxer.managers.PerformanceManager;
import com.api.applications.boxer.ui.datareview.models.DataReviewViewerModel;
import com.api.framework.file.FileUtility;
import com.api.iwl.util.PerfUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DRImageDB {

    private DRImageDBScannedImage[][][][][]
                            m_MainDB = null;       // indexed by well, field, channel, time, z.

    private Map<String, Integer>  m_WellIndexMap = new HashMap<>(); // maps well label to index in the m_MainDB as well as # of unique wells to iterate later

    /**
     * Builds a 5-level array [well][field][channel][time][z] and fills in the images listed by the
     * stack.
     */
    public void load(ImageStack imageStack)
    {
        PerfUtil.PerfMark mark = PerfUtil.getMark(this);

        DataReviewViewerModel drvm = new DataReviewViewerModel();       // We will use this as a proxy to get DR specific info from the ImageStack
        drvm.setDRImageStack(imageStack);


        // Create a map that associates a well label string with an index.
        //
        int index = 0;
        // Well indices are assigned in order of first appearance; repeated well ids keep their
        // first index.
        for(WellIds wi: imageStack.getWellIds()) {
            if (!m_WellIndexMap.containsKey(wi.getName()))
                m_WellIndexMap.put(wi.getName(), index++);
        }
        int p1 = m_WellIndexMap.size();        // uniq wells

        int p2 = drvm.getDRNumberOfFields();
        int p3 = drvm.getDRNumberOfChannels();
        int p4 = drvm.getDRNumberOfTimePoints();
        // A stack reporting 0 time points still gets one time slot, so images with time index 0
        // have a place.
        p4 = Math.max(1, p4);       // ensure at least 1 time point


        m_MainDB = new DRImageDBScannedImage[p1][][][][];


        // Create each well and prepopulate the 5-dimensional array to be scanned in next
        //
        for(int i = 0; i < p1; ++i) {
            m_MainDB[i] = new DRImageDBScannedImage[p2][][][];
            for(int j = 0; j < p2; ++j) {
                m_MainDB[i][j] = new DRImageDBScannedImage[p3][][];
                for(int k = 0; k < p3; ++k) {
                    m_MainDB[i][j][k] = new DRImageDBScannedImage[p4][];
                    for(int m = 0; m < p4; ++m) {
                        // The z count is read after selecting channel k, so each channel's z
                        // arrays can have a different length.
                        drvm.setDRChannelIndex(k, "");
                        int p5 = drvm.getDRNumberOfZSections();
                        m_MainDB[i][j][k][m] = new DRImageDBScannedImage[p5];
                    }
                }
            }
        }

        boolean bCheckOnDisk = PerformanceManager.getSharedInstance().isUseFileExists();

        // The arrays above are preallocated, and the directory is only listed
        // when file existence verification is enabled.
        //
        Images listImages = imageStack.getImagesElement();
        // Without an images element, every cell stays null.
        if (listImages != null) {
            String parentDir = listImages.getPath();        // parent folder in case we want to check if file exists
            HashSet<String> dirImageNames = new HashSet<>();

            // Cheat by capturing dir list up front
            //
            if (bCheckOnDisk) {
                HashSet<String> imageSpecs = FileUtility.listFilesInDir(parentDir);
                for(String s : imageSpecs) {
                    // Only the bare file name is kept, because existence is later matched against
                    // the image's file name.
                    String imgName = java.nio.file.Paths.get(s).getFileName().toString();
                    dirImageNames.add(imgName);
                }
            }

            // Scan through image xml list one by one
            //
            for (Image image : listImages.getImageSet()) {
                String canonicalWellName = ImageStack.makeIdFromLabel(image.getWellLabel());
                Integer wellIndex = m_WellIndexMap.get(canonicalWellName);
                // Images whose well is not in the stack's well list are dropped.
                if (wellIndex != null) {
                    int fieldIndex = image.getFieldIndex();
                    int waveIndex = image.getWaveIndex();
                    int timeIndex = image.getTimeIndex();
                    int z = image.getZIndex();

                    // When the disk check is off, every image is marked as existing.
                    boolean bExists = true;
                    if (bCheckOnDisk) {
                        bExists = dirImageNames.contains(image.getFilename());
                    }

                    m_MainDB[wellIndex][fieldIndex][waveIndex][timeIndex][z] = new DRImageDBScannedImage(image, bExists);
                }
            }
        }

        mark.mark("Loaded DRImageDB");
    }

    /**
     * Narrows level by level: wells, then fields, channels, time points and z. Each level's set
     * holds the sub-arrays picked at that level. Arrays hash by identity, so distinct cells never
     * merge.
     */
    public Set<DRImageDBScannedImage> queryImages(DRImageDBQuery query) {
        PerfUtil.PerfMark mark = PerfUtil.getMark(this);

        Set<DRImageDBScannedImage[][][][]> l0 = _opWell(query.m_WellSpec, m_MainDB);
        Set<DRImageDBScannedImage[][][]> l1 = _op(query.m_FieldSpec, l0);
        Set<DRImageDBScannedImage[][]> l2 = _op(query.m_ChannelSpec, l1);
        Set<DRImageDBScannedImage[]> l3 = _op(query.m_TimeSpec, l2);
        Set<DRImageDBScannedImage> l4 = _op(query.m_ZSpec, l3);

        mark.mark("DRImageDB query");
        return l4;
    }


    /**
     * An Integer equal to STAR takes every non-null child; any other Integer takes that one index
     * from each parent. A List takes each listed index. Any other spec yields an empty set. An
     * out-of-range index throws.
     */
    private <R, P> Set<R> _op(Object opSpec, Set<P> parentFanout) {
        Set<R> returnSet = new HashSet<>();

        if (opSpec instanceof Integer) {
            Integer i = (Integer) opSpec;

            // This is STAR / fan out case.
            //
            if (i.intValue() == DRImageDBQuery.STAR.intValue()) {
                for (Object obj : parentFanout) {
                    for(R entry : Arrays.asList((R[])obj)) {
                        if (entry != null)
                            returnSet.add(entry);
                    }
                }
            }

            // Simple indexed based fetch
            //
            else {
                for (Object obj : parentFanout) {
                    R[] childFanoutArray = (R[]) obj;
                    List<R> childFanout = Arrays.asList(childFanoutArray);
                    R entry = childFanout.get(i);
                    if (entry != null)
                        returnSet.add(entry);
                }
            }
        }

        // This is the case where we have a list of indices to fetch
        //
        else if (opSpec instanceof List) {
            List<Integer> indexes = (List<Integer>) opSpec;
            for(Object obj : parentFanout) {
                R[] childFanoutArray = (R[]) obj;
                List<R> childFanout = Arrays.asList(childFanoutArray);
                for(Integer i: indexes) {
                    // As in the single-index case, empty (null) cells are skipped.
                    R entry = childFanout.get(i);
                    if (entry != null)
                        returnSet.add(entry);
                }
            }

        }

        return returnSet;
    }


    private Set<DRImageDBScannedImage[][][][]> _opWell(Object o, DRImageDBScannedImage[][][][][] mainDB) {
        Set<DRImageDBScannedImage[][][][]> returnSet = new HashSet<>();
        
        // Case where we are returning all wells in main db
        //
        if (o instanceof Integer) {
            returnSet.addAll(Arrays.asList(mainDB));
        }

        // Index by well name
        //
        else if (o instanceof String) {
            String wellName = (String)o;
            Integer index = m_WellIndexMap.get(wellName);
            // Unknown well names are skipped silently.
            if (index != null)
                returnSet.add(mainDB[index]);
        }

        // List of well names for subselection
        //
        else if (o instanceof List) {
            List<String> wellNames = (List<String>) o;
            for (String wellName : wellNames) {
                Integer index = m_WellIndexMap.get(wellName);
                if (index != null)
                    returnSet.add(mainDB[index]);
            }
        }

        return returnSet;
    }


}
