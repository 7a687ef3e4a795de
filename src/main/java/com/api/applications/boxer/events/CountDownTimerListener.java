/*
 * Callbacks for each timer tick and for the timer's finish, each receiving a CountDownTimerEvent.
 */
package com.api.applications.boxer.events;

public interface CountDownTimerListener
{
	void countDownTimerTick    (CountDownTimerEvent evt);
	void countDownTimerFinished(CountDownTimerEvent evt);
	//---------------------------------------------------------------------
}
