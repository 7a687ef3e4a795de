# Measures how much of each image lies above an intensity threshold. A well is selected, for
# example for a review scan, when one of its images has at least the minimum area above the
# threshold. Values of the images of one well are averaged in the results.

from java.lang import Double, Integer
from com.api.scripting.impl import DefaultJyAnalysis, JyWavelengthParameter

import Threshold


class ImageThresholding(DefaultJyAnalysis):

    def __init__(self):
        DefaultJyAnalysis.__init__(self, "ImageThresholding", "Image Thresholding")
        self.addParameter("Channel", "Channel (None: all)", JyWavelengthParameter(None, True))
        self.addParameter("Threshold", "Intensity threshold", Integer(1000))
        self.addParameter("MinimumArea", "Minimum area above threshold (%)", Double(1.0))

    def analyzeImage(self, image, results):
        data = image.getRawDataInt()
        total = Threshold.pixel_count(data)
        above = Threshold.count_above(data, self.getParameter("Threshold"))
        area = 0.0
        if total > 0:
            area = 100.0 * above / total
        results.addValue("Pixels Above Threshold", above)
        results.addValue("Area Above Threshold (%)", area)
        if area >= self.getParameter("MinimumArea"):
            results.selectRow()
