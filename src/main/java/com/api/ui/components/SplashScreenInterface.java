package com.api.ui.components;

public interface SplashScreenInterface
{
}
