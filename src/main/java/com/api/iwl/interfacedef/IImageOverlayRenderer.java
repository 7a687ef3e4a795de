package com.api.iwl.interfacedef;

public interface IImageOverlayRenderer
{
}
