# Pixel counting helpers shared by the analysis scripts of this folder. This module is not an
# analysis of its own: the analysis manager skips it, and analyses import it.
#
# Image data is indexed [column][row], as IJyImage.getRawDataInt() returns it.


def pixel_count(data):
    """The number of pixels of the image data."""
    count = 0
    for column in data:
        count += len(column)
    return count


def count_above(data, threshold):
    """The number of pixels whose value is above the threshold."""
    count = 0
    for column in data:
        for value in column:
            if value > threshold:
                count += 1
    return count
