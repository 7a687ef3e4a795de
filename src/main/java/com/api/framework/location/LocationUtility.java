/*
 * Turns a URI into the path text a user expects. A file URI becomes a local path in platform form,
 * and any other scheme is returned as the URI's full text. A null URI gives null.
 */
package com.api.framework.location;

import java.io.File;
import java.net.URI;

/**
 * Turns resource locations into the paths shown to the user.
 */
public class LocationUtility
{
	/**
	 * The local path of a file URI, in this platform's form (for example "C:\data\a.dv" rather
	 * than "/C:/data/a.dv"); any other URI as written.
	 */
	public static String getLocationCorrectedUriPath(URI uri)
	{
		if (uri == null)
		{
			return null;
		}
		// The scheme is compared without regard to case, so "FILE:" is treated as a file URI.
		if ("file".equalsIgnoreCase(uri.getScheme()))
		{
			try
			{
				// new File(URI) throws IllegalArgumentException for a file URI it cannot map to a
				// local path, such as one with an authority. The catch below handles that case.
				return new File(uri).getPath();
			}
			catch (IllegalArgumentException e)
			{
				// A file URI with an authority, such as a network share: keep its path part.
				return (uri.getAuthority() != null) ? "//" + uri.getAuthority() + uri.getPath() : uri.getPath();
			}
		}
		// Any other scheme, or a URI without a scheme, is returned whole.
		return uri.toString();
	}
}
