package com.api.framework.charting.model;

public class ChartModelEvent
{
}
