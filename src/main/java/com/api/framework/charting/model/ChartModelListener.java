package com.api.framework.charting.model;

public interface ChartModelListener
{
}
