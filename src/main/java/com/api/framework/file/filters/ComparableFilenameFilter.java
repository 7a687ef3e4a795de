package com.api.framework.file.filters;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Comparator;

/**
 * Filename filter that can also order the files it accepts.
 */
public interface ComparableFilenameFilter extends FilenameFilter, Comparator<File> {
}
