package com.api.applications.boxer.data.imagestack;

// Helper class for DRImageDB
//
public class DRImageDBScannedImage {
    /**
     * Holds the image together with the disk-existence flag recorded at load time.
     */
    public Image m_Image = null;                        // image model scanned from xml

    // State that we maintain along side image model
    //
    public boolean m_ExistsOnDisk = false;

    public DRImageDBScannedImage(Image image, boolean bExists) {
        m_Image = image;
        m_ExistsOnDisk = bExists;
    }
}
