/*
 * A checked exception for imaging failures that keeps its message both as the standard exception
 * message and in its own field returned by getErrorMessage; the no-argument form uses a fixed
 * default text.
 */
package com.api.applications.boxer.adapters.iatia;

/**
 * General Imaging Exception Class for IATIA related exceptions.
 *
 *
 */
public class IatiaImagingException extends Exception
{

    private String m_ErrorMessage = null;

    public IatiaImagingException ()
    {
        super("QPI Imaging Failed.");
        m_ErrorMessage = "QPI Imaging Failed.";
    }

    public IatiaImagingException (final String errorMessage)
    {
        super(errorMessage);
        m_ErrorMessage = errorMessage;
    }

    public String getErrorMessage()
    {
        return m_ErrorMessage;
    }
}
