/*
 * Callback that receives each ImgProcessEvent; it is marked as an EventListener.
 */
package com.api.applications.boxer.events;

import java.util.EventListener;

public interface ImgProcessListener extends EventListener
{
    public void evtImgProcess(ImgProcessEvent evt);
}
