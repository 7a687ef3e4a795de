package com.api.applications.boxer.ui.datareview.models;

/**
 * A data review model of one channel viewer: it stands in for a shared model (setDRModel) and
 * passes its well, field, time and Z choices on to it, while the channel stays its own.
 */
public interface IDataReviewByChannelModel extends IDataReviewViewerModel
{
}
