package com.ibm.team.repository.client;

import com.ibm.team.repository.client.util.IEventSource;
import com.ibm.team.repository.common.IItemType;

import java.lang.reflect.Method;

/**
 * Statistics interface for the client API. Applications can use this interface to gather statistical
 * information related to the item manager or service layer of the client, and to store custom
 * context-specific statistical values. Statistics are recorded per repository and can be enabled.
 * 
 */
public interface IStatistics extends IEventSource {
	
	//the context types, names and meanings
	/**
	 * Statistics contexts related to an {@link IItemType}.
	 */
	static final String ITEM_TYPE = "com.ibm.team.repository.statistics.itemType"; //$NON-NLS-1$
	
	/**
	 * The name of statistics for the size of the item type cache.
	 */
	static final String ITEM_TYPE_CACHE_SIZE = "itemTypeCacheSize"; //$NON-NLS-1$
	
	/**
	 * The name of statistics for the number of items in an item type cache.
	 */
	static final String ITEM_TYPE_CACHE_COUNT = "itemTypeCacheCount"; //$NON-NLS-1$
	
	/**
	 * The name of statistics for the number of times the contents of an item type cache was accessed.
	 */
	static final String ITEM_TYPE_CACHE_HITS = "itemTypeCacheHits"; //$NON-NLS-1$

	/**
	 * The name of statistics for the number of times the contents of an item type cache was not already in the cache.
	 */
	static final String ITEM_TYPE_CACHE_MISSES = "itemTypeCacheMisses"; //$NON-NLS-1$

	/**
	 * The name of statistics for the number of times the contents of an item type cache was refreshed.
	 */
	static final String ITEM_TYPE_CACHE_REFRESHES = "itemTypeCacheRefreshes"; //$NON-NLS-1$
	
	/**
	 * Statistics contexts related to a {@link Method}.
	 */
	static final String SERVICE_METHOD = "com.ibm.team.repository.statistics.serviceMethod"; //$NON-NLS-1$
	
	/**
	 * The name of statistics for the number of times a method was called.
	 */
	static final String SERVICE_METHOD_CALL_COUNT = "serviceMethodCallCount"; //$NON-NLS-1$

	/**
	 * The name of statistics for the number of times a method call was retried.
	 */
	static final String SERVICE_METHOD_RETRY_COUNT = "serviceMethodRetryCount"; //$NON-NLS-1$

	/**
	 * The name of statistics for the total amount of time spent calling a method.
	 */
	static final String SERVICE_METHOD_ELAPSED_TIME = "serviceMethodElapsedTime"; //$NON-NLS-1$

	/**
	 * Statistics contexts related to a service.
	 */
	static final String SERVICE = "com.ibm.team.repository.statistics.service"; //$NON-NLS-1$
	
	/**
	 * The name of statistics for the number of times any method of a service was called.
	 */
	static final String SERVICE_CALL_COUNT = "serviceCallCount";//$NON-NLS-1$
	
	/**
	 * The name of statistics for the number of times any method call of a service was retried.
	 */
	static final String SERVICE_RETRY_COUNT = "serviceRetryCount";//$NON-NLS-1$
	
	/**
	 * The name of statistics for the total amount of time spent calling any method of a service.
	 */
	static final String SERVICE_ELAPSED_TIME = "serviceElapsedTime";//$NON-NLS-1$
	
	/**
	 * Statistics contexts related to the entire set of elements.
	 */
	static final String TOTAL = "com.ibm.team.repository.totalContext"; //$NON-NLS-1$
	
	/**
	 * The name of statistics for the total size of the item caches.
	 */
	static final String TOTAL_CACHE_SIZE = "totalCacheSize"; //$NON-NLS-1$
	
	/**
	 * The name of statistics for the total number of items in all item type caches.
	 */
	static final String TOTAL_CACHE_COUNT = "totalCacheCount"; //$NON-NLS-1$

	/**
	 * The name of statistics for the total number of times the contents of all item type caches was accessed.
	 */
	static final String TOTAL_CACHE_HITS = "totalCacheHits"; //$NON-NLS-1$

	/**
	 * The name of statistics for the total number of times the contents of all item type caches was not already in the cache.
	 */
	static final String TOTAL_CACHE_MISSES = "totalCacheMisses"; //$NON-NLS-1$

	/**
	 * The name of statistics for the total number of times the contents of all item type caches was refreshed.
	 */
	static final String TOTAL_CACHE_REFRESHES = "totalCacheRefreshes"; //$NON-NLS-1$
	
	/**
	 * The name of statistics for the total number of service method calls.
	 */
	static final String TOTAL_SERVICE_CALL_COUNT = "totalServiceCallCount"; //$NON-NLS-1$
	
	/**
	 * The name of statistics for the total number of times a method call was retried.
	 */
	static final String TOTAL_SERVICE_RETRY_COUNT = "totalServiceRetryCount"; //$NON-NLS-1$
	
	/**
	 * The name of statistics for the total amount of time spent calling all methods.
	 */
	static final String TOTAL_SERVICE_ELAPSED_TIME = "totalServiceElapsedTime"; //$NON-NLS-1$
	
	/**
	 * Statistics related to debugging.
	 */
	static final String DEBUG_CONTEXT = "com.ibm.team.repository.beingCalledContext"; //$NON-NLS-1$
	
	/**
	 * The name of statistics for debugging whether a context is being called.
	 */
	static final String DEBUG_CALLINGFLAG = "debugBeingCalledFlag"; //$NON-NLS-1$
	
	/**
	 * The repository for which statistics are gathered.
	 * @return the team repository for which this object gathers statistics
	 */
	ITeamRepository teamRepository();
	
	/**
	 * The context types for which data can be gathered
	 * @return an array of the context types
	 */
	String[] getContextTypes();
	
	/**
	 * The contexts of a given type for which statistical data may exist 
	 * @param contextType the context type
	 * @return an array of the existing context instances
	 */
	Object[] getContexts(String contextType);

	/**
	 * The statistics names of a given context type that have values that can be retrieved
	 * @param contextType the context type
	 * @param context the context instance
	 * @return an array of statistical names
	 */
	String[] getStatisticNames(String contextType, Object context);
	
	/**
	 * Retrieve a statistic value
	 * @param contextType the context type
	 * @param context the context instance
	 * @param statisticName the name of the statistic to retrieve
	 * @return the current value of the statistic
	 */
	long getStatisticValue(String contextType, Object context, String statisticName);

	/**
	 * Set a statistic value
	 * @param contextType the context type
	 * @param context the context instance
	 * @param statisticName the name of the statistic to set
	 * @param value the new value of the statistic
	 * @return the previous value of the statistic
	 */
	long setStatisticValue(String contextType, Object context, String statisticName, long value);
	
	/**
	 * Set the statistic value to the current value plus a given delta
	 * @param contextType the context type
	 * @param context the context instance
	 * @param statisticName the name of the statistic to set
	 * @param delta the amount to add to the current statistic value
	 * @return the previous value of the statistic
	 */
	long incStatisticValue(String contextType, Object context, String statisticName, long delta);
	
	/**
	 * Set the statistic value to the current value minus a given delta
	 * @param contextType the context type
	 * @param context the context instance
	 * @param statisticName the name of the statistic to set
	 * @param delta the amount to subtract from the current statistic value
	 * @return the previous value of the statistic
	 */
	long decStatisticValue(String contextType, Object context, String statisticName, long delta);
	
	/**
	 * Clear a statistic value.
	 * @param contextType the context type
	 * @param context the context instance
	 * @param statisticName the name of the statistic to clear
	 */
	void clearStatisticValue(String contextType, Object context, String statisticName);
	
	/**
	 * @return an array of all {@link IItemType}s for which caching statistics is collected.
	 */
	IItemType[] getItemTypes();
	
	/**
	 * @param itemType the item type in question
	 * @return the size of the item type's cache
	 */
	long getItemTypeCacheSize(IItemType itemType);
	
	/**
	 * @param itemType the item type in question
	 * @return the number of items of the given type present in the cache
	 */
	long getItemTypeCacheCount(IItemType itemType);
	
	/**
	 * @param itemType the item type in question
	 * @return the number of times the cache of objects of the given type was accessed
	 */
	long getItemTypeCacheHits(IItemType itemType);
	
	/**
	 * @param itemType the item type in question
	 * @return the number of times the cache of objects of the given type did not already contain the object
	 */
	long getItemTypeCacheMisses(IItemType itemType);
	
	/**
	 * @param itemType the item type in question
	 * @return the number of times cache was refreshed for the given type
	 */
	long getItemTypeCacheRefreshes(IItemType itemType);
	
	
	/**
	 * @return the service methods for which call statistics are collected.
	 */
	Method[] getServiceMethods();
	
	/**
	 * @param method the service method for which to return the call count
	 * @return the number of times the given service method was called
	 */
	long getServiceMethodCallCount(Method method);
	
	/**
	 * @param method the service method for which to return the retry count
	 * @return the number of times the given service method call was retried
	 */
	long getServiceMethodRetryCount(Method method);
	
	/**
	 * @param method the service method for which to return the total elapsed time for all calls
	 * @return the total elapsed time of calls to the given service method
	 */
	long getServiceMethodElapsedTime(Method method);
	
	
	
	/**
	 * @return the services for which call statistics are collected.
	 */
	String[] getServices();
	
	/**
	 * @param serviceName the name of the service for which to return the call count
	 * @return the number of times any method call was made to the given service
	 */
	long getServiceCallCount(String serviceName);
	
	/**
	 * @param serviceName the name of the service for which to return the retry count
	 * @return the number of times any method call was retried for the given service
	 */
	long getServiceRetryCount(String serviceName);
	
	/**
	 * @param serviceName the name of the service for which to return the total elapsed time for all calls
	 * @return the total amount of time the given service was running
	 */
	long getServiceElapsedTime(String serviceName);
	
	/**
	 * @return the total size of all caches
	 */
	long getTotalCacheSize();
	
	/**
	 * @return the total number of items in the client caches
	 */
	long getTotalCacheCount();
	
	/**
	 * @return the total number of cache hits in the client caches
	 */
	long getTotalCacheHits();
	
	/**
	 * @return the total number of cache misses in the client caches
	 */
	long getTotalCacheMisses();
	
	/**
	 * @return the total number of cache refreshes of the client caches
	 */
	long getTotalCacheRefreshes();
	
	/**
	 * @return the total number of service method calls
	 */
	long getTotalServiceCallCount();
	
	/**
	 * @return the total number of retries on all service method calls
	 */
	long getTotalServiceRetryCount();
	
	/**
	 * @return the total amount of time all service methods have been running
	 */
	long getTotalServiceElapsedTime();
		
	/**
	 * @return <b>true</b> if statistics gathering has been enabled on this IStatistics instance
	 */
	boolean	enabled();
	
	/**
	 * Enable statistics gathering on this IStatistics instance.
	 */
	void	enable();
}
