package com.api.applications.boxer.data.imagestack;

/**
 * The record of image stacks merged into an image stack.
 */
public class MergeHistory
{
}
