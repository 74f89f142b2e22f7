/*
 * Holds the client bundle id and one static thread pool shared by event sources;
 * initializeEventSourceTPE must run before the getter returns a pool or shutdown is called.
 */
package com.ibm.team.repository.client.internal;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TeamPlatformConstants {

	public static final String BUNDLE_ID = "com.ibm.team.repository.client";
	
    private static ThreadPoolExecutor EVENT_SOURCE_TPE = null;
    
    public static void initializeEventSourceTPE() {
    	// The queue is unbounded, so the pool never grows past 25 threads; the 60-second timeout
    	// also applies to core threads, letting idle ones exit.
    	EVENT_SOURCE_TPE = new ThreadPoolExecutor(25,25,60,TimeUnit.SECONDS,new LinkedBlockingQueue<Runnable>());
    	EVENT_SOURCE_TPE.allowCoreThreadTimeOut(true);
    }
    
    public static void shutDownEventSourceTPE() {
    	EVENT_SOURCE_TPE.shutdown();
    }
    
    public static final ThreadPoolExecutor getEventSourceTPE() {
    	return EVENT_SOURCE_TPE;
    }

}
