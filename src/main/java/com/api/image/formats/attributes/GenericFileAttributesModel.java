/*
 * Backs IGenericFileAttributes with plain fields: each setter overwrites one field without checks
 * and each getter returns it, so the defaults below hold until a setter is called.
 */
package com.api.image.formats.attributes;

import com.api.image.processing.PixelTransform;

/**
 * File writing settings: the written pixel type (-1 keeps the image's type), the conversion
 * method and the destination path.
 */
public class GenericFileAttributesModel implements IGenericFileAttributes
{
	private int m_TransformPixelType = -1;
	/**
	 * Starts as TRANSFORM_METHOD_NONE until setTransformScalingMethod replaces it.
	 */
	private PixelTransform.TransformMethod m_TransformScalingMethod = PixelTransform.TransformMethod.TRANSFORM_METHOD_NONE;
	/**
	 * Null until setDestinationFilePath is called; nothing here checks the path.
	 */
	private String m_DestinationFilePath;

	@Override
	public int getTransformPixelType()
	{
		return m_TransformPixelType;
	}

	@Override
	public void setTransformPixelType(int pixelType)
	{
		m_TransformPixelType = pixelType;
	}

	@Override
	public PixelTransform.TransformMethod getTransformScalingMethod()
	{
		return m_TransformScalingMethod;
	}

	@Override
	public void setTransformScalingMethod(PixelTransform.TransformMethod method)
	{
		m_TransformScalingMethod = method;
	}

	@Override
	public String getDestinationFilePath()
	{
		return m_DestinationFilePath;
	}

	@Override
	public void setDestinationFilePath(String path)
	{
		m_DestinationFilePath = path;
	}
}
