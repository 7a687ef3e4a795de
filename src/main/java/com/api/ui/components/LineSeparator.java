package com.api.ui.components;

public class LineSeparator
{
}
