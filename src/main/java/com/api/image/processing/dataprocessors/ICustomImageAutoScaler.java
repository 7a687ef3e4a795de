package com.api.image.processing.dataprocessors;

public interface ICustomImageAutoScaler 
{
}
