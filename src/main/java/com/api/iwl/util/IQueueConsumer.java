/*
 * A callback that a background queue calls once for each element it takes.
 */
package com.api.iwl.util;

/**
 * Takes the jobs a background queue hands on, one call per job.
 */
public interface IQueueConsumer
{
	public void process(Object element) throws Exception;
}
