/*
 * Keeps long-valued counters in a three-level map, from context type to context object to
 * statistic name, and queues a property change event whenever a stored value changes. Collection
 * stays off until a getter, enable(), or enabled() with listeners present turns it on. Until then,
 * set, inc, dec and clear store nothing and return 0. One lock guards the maps and the enabled
 * flag, and events are queued after it is released. The typed accessors at the end read fixed
 * context types and statistic names written by callers such as the service proxy.
 */
package com.ibm.team.repository.client.internal;

import com.ibm.team.repository.client.IStatistics;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.EventSource;
import com.ibm.team.repository.client.util.PropertyChangeEvent;
import com.ibm.team.repository.common.IItemType;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/*
 * A statistics framework with a generic contextType:context -> statisticName -> value -> PropertyChangeEvent
 */
public class Statistics extends EventSource implements IStatistics {
    
    /**
     * Shared empty results returned when nothing is recorded, so callers get the same instances
     * each time.
     */
    private static final String[] EMPTY_STRINGS = new String[0];
    private static final Object[] EMPTY_OBJECTS = new Object[0];
    
    /**
     * Mutable holder, so updates change the value in place without putting a new map entry.
     */
    private static class StatisticValue {
        public long value = 0;
    }
    
    private final TeamRepository repository;
    /**
     * Raw nested maps: context type String to a Map of context Object to a Map of statistic name
     * String to StatisticValue. They are only read or written while holding lock.
     */
    private final Map contextTypesMap;
    private final Object lock;
    
    // If a Statistics object isn't enabled then the set/inc/dec/clear methods do nothing and fire no events.
    // Calling one of the getters or enable() will enable the Statistics object.
    // enabled() will enable it if there are listeners.
    // Once enabled it stays enabled.
    private boolean enabled = false;

    public Statistics(TeamRepository repository) {
        this.repository = repository;
        this.contextTypesMap = new HashMap();
        this.lock = new Object();
    }

    public final ITeamRepository teamRepository() {
        return repository;
    }
    
    /**
     * Reading turns collection on, so a first call may see nothing recorded. The returned array is
     * a copy made under the lock and does not follow later changes.
     */
    public String[] getContextTypes() {
        synchronized (lock) {
            enabled = true;
            Set contextTypes = contextTypesMap.keySet();
            if (contextTypes.isEmpty()) {
                return EMPTY_STRINGS;
            } else {
                return (String[])contextTypes.toArray(new String[contextTypes.size()]);
            }
        }
    }

    public Object[] getContexts(String contextType) {
        synchronized (lock) {
            enabled = true;
            Map contextsMap = (Map)contextTypesMap.get(contextType);
            if (contextsMap == null) {
                return EMPTY_OBJECTS;
            } else {
                Set contexts = contextsMap.keySet();
                if (contexts.isEmpty()) {
                    return EMPTY_OBJECTS;
                } else {
                    return contexts.toArray();
                }
            }
        }
    }

    public String[] getStatisticNames(String contextType, Object context) {
        synchronized (lock) {
            enabled = true;
            Map contextsMap = (Map)contextTypesMap.get(contextType);
            if (contextsMap == null) {
                return EMPTY_STRINGS;
            } else {
                Map statisticsMap = (Map)contextsMap.get(context);
                if (statisticsMap == null) {
                    return EMPTY_STRINGS;
                } else {
                    Set statisticNames = statisticsMap.keySet();
                    if (statisticNames.isEmpty()) {
                        return EMPTY_STRINGS;
                    } else {
                        return (String[])statisticNames.toArray(new String[statisticNames.size()]);
                    }
                }
            }
        }
    }

    /**
     * A missing level at any depth yields 0, so an unrecorded statistic reads the same as a
     * cleared one.
     */
    public long getStatisticValue(String contextType, Object context, String statisticName) {
        synchronized (lock) {
            enabled = true;
            Map contextsMap = (Map)contextTypesMap.get(contextType);
            if (contextsMap == null) {
                return 0;
            } else {
                Map statisticsMap = (Map)contextsMap.get(context);
                if (statisticsMap == null) {
                    return 0;
                } else {
                    StatisticValue statisticValue = (StatisticValue)statisticsMap.get(statisticName);
                    if (statisticValue == null) {
                        return 0;
                    } else {
                        return statisticValue.value;
                    }
                }
            }
        }
    }

    public long setStatisticValue(String contextType, Object context, String statisticName, long value) {
        // When disabled, nothing is stored and 0 is returned rather than the requested value.
        if (!enabled()) return 0;
        long oldValue = 0;
        long newValue = 0;
        synchronized (lock) {
            
            // Find/create a Map keyed by contextType
            
            Map contextsMap = (Map)contextTypesMap.get(contextType);
            // Missing levels are created on demand, so a set makes its context type, context and
            // name visible to the getters even when the value is 0.
            if (contextsMap == null) {
                contextsMap = new HashMap(0);
                contextTypesMap.put(contextType, contextsMap);
            }
            
            // Find/create a Map keyed by context
            
            Map statisticsMap = (Map)contextsMap.get(context);
            if (statisticsMap == null) {
                statisticsMap = new HashMap();
                contextsMap.put(context, statisticsMap);
            }
            
            StatisticValue statisticValue = (StatisticValue)statisticsMap.get(statisticName);
            if (statisticValue == null) {
                statisticValue = new StatisticValue();
                statisticsMap.put(statisticName, statisticValue);
            }
            
            // Set the new value
            
            oldValue = statisticValue.value;
            newValue = value;
            statisticValue.value = newValue;
        }
        
        // Notify listeners if different from what it was
        
        if (oldValue != newValue) {
            // Setting 5 over 5 fires nothing; setting 7 over 5 fires an event from old 5 to new 7.
            queueEvent(new PropertyChangeEvent(this, "com.ibm.team.repository.PropertySet", context, statisticName, Long.valueOf(oldValue), Long.valueOf(newValue), -1, contextType));
        }
        return newValue;
    }
    
    /**
     * Adds to the current value, starting from 0 for a new entry. add is not checked, so a
     * negative add lowers the value with no floor at zero.
     */
    public long incStatisticValue(String contextType, Object context, String statisticName, long add) {
        if (!enabled()) return 0;
        long oldValue = 0;
        long newValue = 0;
        synchronized (lock) {
            
            // Find/create a Map keyed by contextType
            
            Map contextsMap = (Map)contextTypesMap.get(contextType);
            if (contextsMap == null) {
                contextsMap = new HashMap(0);
                contextTypesMap.put(contextType, contextsMap);
            }
            
            // Find/create a Map keyed by context
            
            Map statisticsMap = (Map)contextsMap.get(context);
            if (statisticsMap == null) {
                statisticsMap = new HashMap();
                contextsMap.put(context, statisticsMap);
            }
            
            StatisticValue statisticValue = (StatisticValue)statisticsMap.get(statisticName);
            if (statisticValue == null) {
                statisticValue = new StatisticValue();
                statisticsMap.put(statisticName, statisticValue);
            }
            
            // Increment the value
            
            oldValue = statisticValue.value;
            // Example: an old value of 10 plus an add of 3 stores and returns 13. An add of 0
            // still creates the entry but fires no event.
            newValue = oldValue + add;
            statisticValue.value = newValue;
        }
        
        // Notify listeners if different from what it was

        if (oldValue != newValue) {
            queueEvent(new PropertyChangeEvent(this, "com.ibm.team.repository.PropertySet", context, statisticName, Long.valueOf(oldValue), Long.valueOf(newValue), -1, contextType));
        }
        return newValue;
    }
    
    /**
     * Unlike set and inc, never creates entries: if any level is missing it returns 0 and fires
     * nothing.
     */
    public long decStatisticValue(String contextType, Object context, String statisticName, long remove) {
        if (!enabled()) return 0;
        long oldValue = 0;
        long newValue = 0;
        synchronized (lock) {
            
            // Find a Map keyed by contextType
            
            Map contextsMap = (Map)contextTypesMap.get(contextType);
            if (contextsMap == null) return 0;
            
            // Find a Map keyed by context
            
            Map statisticsMap = (Map)contextsMap.get(context);
            if (statisticsMap == null) return 0;
            
            StatisticValue statisticValue = (StatisticValue)statisticsMap.get(statisticName);
            if (statisticValue == null) return 0;
            
            // Decrement the value, not going below zero
            
            oldValue = statisticValue.value;
            newValue = oldValue - remove;
            // Clamped at zero: 3 minus 5 stores 0 and fires an event from 3 to 0. Decrementing a
            // value already at 0 fires nothing.
            if (newValue < 0) newValue = 0;
            statisticValue.value = newValue;
        }
        
        // Notify listeners if different from what it was

        if (oldValue != newValue) {
            queueEvent(new PropertyChangeEvent(this, "com.ibm.team.repository.PropertySet", context, statisticName, Long.valueOf(oldValue), Long.valueOf(newValue), -1, contextType));
        }
        return newValue;
    }
    
    /**
     * Resets an existing value to 0 but keeps its entry, so the name still appears in
     * getStatisticNames. Missing entries stay absent.
     */
    public void clearStatisticValue(String contextType, Object context, String statisticName) {
        if (!enabled()) return;
        long oldValue = 0;
        long newValue = 0;
        synchronized (lock) {
            
            // Find a Map keyed by contextType
            
            Map contextsMap = (Map)contextTypesMap.get(contextType);
            if (contextsMap == null) return;
            
            // Find a Map keyed by context
            
            Map statisticsMap = (Map)contextsMap.get(context);
            if (statisticsMap == null) return;
            
            StatisticValue statisticValue = (StatisticValue)statisticsMap.get(statisticName);
            if (statisticValue == null) return;
            
            oldValue = statisticValue.value;
            newValue = 0;
            statisticValue.value = newValue;
        }
        
        // Notify listeners if different from what it was

        if (oldValue != newValue) {
            queueEvent(new PropertyChangeEvent(this, "com.ibm.team.repository.PropertySet", context, statisticName, Long.valueOf(oldValue), Long.valueOf(newValue), -1, contextType));
        }
        return;
    }
    
    // convenience accessors that delegate to the generic methods
    
    public IItemType[] getItemTypes() {
        // Every context stored under this context type must be an IItemType, or toArray throws
        // ArrayStoreException. getServiceMethods and getServices rely on the same rule for Method
        // and String contexts.
        Object[] contextObjects = getContexts("com.ibm.team.repository.statistics.itemType");
        IItemType[] contexts = Arrays.asList(contextObjects).toArray(new IItemType[contextObjects.length]);
        return contexts;
    }
    
    public long getItemTypeCacheSize(IItemType itemType) {
        return getStatisticValue("com.ibm.team.repository.statistics.itemType", itemType, "itemTypeCacheSize");
    }
    
    public long getItemTypeCacheCount(IItemType itemType) {
        return getStatisticValue("com.ibm.team.repository.statistics.itemType", itemType, "itemTypeCacheCount");
    }
    
    public long getItemTypeCacheHits(IItemType itemType) {
        return getStatisticValue("com.ibm.team.repository.statistics.itemType", itemType, "itemTypeCacheHits");
    }
    
    public long getItemTypeCacheMisses(IItemType itemType) {
        return getStatisticValue("com.ibm.team.repository.statistics.itemType", itemType, "itemTypeCacheMisses");
    }
    
    public long getItemTypeCacheRefreshes(IItemType itemType) {
        return getStatisticValue("com.ibm.team.repository.statistics.itemType", itemType, "itemTypeCacheRefreshes");
    }
    
    public Method[] getServiceMethods() {
        Object[] contextObjects = getContexts("com.ibm.team.repository.statistics.serviceMethod");
        Method[] contexts = Arrays.asList(contextObjects).toArray(new Method[contextObjects.length]);
        return contexts;
    }
    
    public long getServiceMethodCallCount(Method serviceMethod) {
        return getStatisticValue("com.ibm.team.repository.statistics.serviceMethod", serviceMethod, "serviceMethodCallCount");
    }
    
    public long getServiceMethodRetryCount(Method serviceMethod) {
        return getStatisticValue("com.ibm.team.repository.statistics.serviceMethod", serviceMethod, "serviceMethodRetryCount");
    }
    
    public long getServiceMethodElapsedTime(Method serviceMethod) {
        return getStatisticValue("com.ibm.team.repository.statistics.serviceMethod", serviceMethod, "serviceMethodElapsedTime");
    }
    
    public String[] getServices() {
        Object[] contextObjects = getContexts("com.ibm.team.repository.statistics.service");
        String[] contexts = Arrays.asList(contextObjects).toArray(new String[contextObjects.length]);
        return contexts;
    }
    
    public long getServiceCallCount(String serviceName) {
        return getStatisticValue("com.ibm.team.repository.statistics.service", serviceName, "serviceCallCount");
    }
    
    public long getServiceRetryCount(String serviceName) {
        return getStatisticValue("com.ibm.team.repository.statistics.service", serviceName, "serviceRetryCount");
    }
    
    public long getServiceElapsedTime(String serviceName) {
        return getStatisticValue("com.ibm.team.repository.statistics.service", serviceName, "serviceElapsedTime");
    }
    
    /**
     * Repository-wide totals use the repository itself as the context object under the total
     * context type.
     */
    public long getTotalCacheSize() {
        return getStatisticValue("com.ibm.team.repository.totalContext", teamRepository(), "totalCacheSize");
    }
    
    public long getTotalCacheCount() {
        return getStatisticValue("com.ibm.team.repository.totalContext", teamRepository(), "totalCacheCount");
    }
    
    public long getTotalCacheHits() {
        return getStatisticValue("com.ibm.team.repository.totalContext", teamRepository(), "totalCacheHits");
    }
    
    public long getTotalCacheMisses() {
        return getStatisticValue("com.ibm.team.repository.totalContext", teamRepository(), "totalCacheMisses");
    }
    
    public long getTotalCacheRefreshes() {
        return getStatisticValue("com.ibm.team.repository.totalContext", teamRepository(), "totalCacheRefreshes");
    }
    
    public long getTotalServiceCallCount() {
        return getStatisticValue("com.ibm.team.repository.totalContext", teamRepository(), "totalServiceCallCount");
    }
    
    public long getTotalServiceRetryCount() {
        return getStatisticValue("com.ibm.team.repository.totalContext", teamRepository(), "totalServiceRetryCount");
    }
    
    public long getTotalServiceElapsedTime() {
        return getStatisticValue("com.ibm.team.repository.totalContext", teamRepository(), "totalServiceElapsedTime");
    }
    
    /**
     * Returns true at once if already enabled. Otherwise it asks hasGenericListeners outside the
     * lock and sets enabled when listeners exist. Nothing ever resets the flag, so once true it
     * stays true.
     */
    public boolean enabled() {
        synchronized (lock) {
            if (enabled) return true;
        }
        if (!hasGenericListeners()) return false;
        synchronized (lock) {
            enabled = true;
            return true;
        }
    }
    
    /**
     * Turns collection on whether or not there are listeners.
     */
    public void enable() {
        synchronized (lock) {
            enabled = true;
        }
    }
        
}
