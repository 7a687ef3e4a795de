package com.api.iwl.util;

public class FontChooserDialog
{
}
