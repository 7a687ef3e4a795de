package com.api.iwl.util;

/**
 * The image workbench's name for the shared cursors of com.api.framework.util.Cursors, whose
 * constants it inherits, so both names give the same cursor objects.
 */
public class Cursors extends com.api.framework.util.Cursors
{
}
