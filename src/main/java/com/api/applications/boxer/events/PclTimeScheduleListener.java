/*
 * Listener whose one callback, evtPclTimeSchedule, receives PclTimeScheduleEvent objects carrying
 * a TimeSchedule.
 */
package com.api.applications.boxer.events;

import java.util.EventListener;

public interface PclTimeScheduleListener extends EventListener
{
    void evtPclTimeSchedule(PclTimeScheduleEvent evt);
}
