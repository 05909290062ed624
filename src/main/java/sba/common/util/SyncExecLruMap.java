package sba.common.util;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Map;

/**
Map of <key, value> pairs with the option of having the least recently used
value removed when the map reaches its maximum size.
<p>
Advanced thread synchronization is provided including the ability to execute
code on a key specific basis.
<p>
Priority levels are available which can help to prevent deadlocks and correct
when used consistantly.  Priority levels must be mutually exclusive and
nested from lowest to highest.  In other words, if priority 1 is acquired
when priority 2 is already acquired a deadlock can occur.
*/
public class SyncExecLruMap
{

/**
 * Marks a ValueRef that has left the map. A thread holding such a ValueRef gives up and fetches a
 * fresh one for the key.
 */
static final Object REMOVED = new Object();
private SyncRemovalLruMap m_lruMap;
private int m_lowestPriority;
/**
 * Lock i guards priority i + 1. Priority p takes locks p - 1 down to 0 before the map lock. This
 * is null when lowestPriority is 0, so only priority 0 is then valid.
 */
private Object[] m_priorityLocks;
private int m_globalCount;
private final Object m_globalLock = new Object();

public SyncExecLruMap(int lowestPriority, int maxSize)
{
    setLowestPriority(lowestPriority);
    m_lruMap = new SyncRemovalLruMap(maxSize);
}

public SyncExecLruMap(int lowestPriority, int maxSize,
                          int initialCapacity)
{
    setLowestPriority(lowestPriority);
    m_lruMap = new SyncRemovalLruMap(maxSize, initialCapacity);
}

public SyncExecLruMap(int lowestPriority, int maxSize,
                          int initialCapacity, float loadFactor)
{
    setLowestPriority(lowestPriority);
    m_lruMap = new SyncRemovalLruMap(maxSize, initialCapacity, loadFactor);
}

/**
@param priority The priority of least granularity.
priority >= 0 && priority <= lowestPriority.
*/
public Object put(int priority, final Object key, final Object value)
{
    // put with a null value removes the key: execute leaves the value null, and executeOnValue
    // then drops the entry. The previous value, or null, is returned.
    final Object[] previousValueInner = new Object[]{null};
    ValueExecutor executor = new ValueExecutor(){
        public Object loadValue(Object loadKey){
            assert loadKey == key;
            return value;
        }
        public void execute(ValueRef valueRef){
            if (valueRef.get() != value)
            {
                previousValueInner[0] = valueRef.get();
                valueRef.set(value);
            }
        }
    };
    try{
        execute(priority, executor, key);
        return previousValueInner[0];
    }
    catch (InvocationTargetException exc){
        // These executors throw no checked exception, so this cannot occur here.
        throw (InternalError) new InternalError().initCause(exc);
    }
}

/**
@param priority The priority of least granularity.
priority >= 0 && priority <= lowestPriority.
*/
public void execute(int priority, ValueExecutor executor, Object key)
    throws InvocationTargetException
{
    ValueRef valueRef = getValueRef(priority, key);
    // Retries while the ValueRef was evicted or removed, or while another thread's global run is
    // active. Retries look up under the map lock only, without the map-level priority locks.
    while (executeOnValue(priority, executor, key, valueRef) == false)
    {
        valueRef = getValueRef(0, key);
    }
}

/**
@param priority The priority of least granularity.
priority >= 0 && priority <= lowestPriority.
*/
public void execute(int priority, GlobalExecutor executor)
    throws InvocationTargetException
{
    if (priority > 0)
    {
        priority -= 1;
        // Locks are taken from the highest index down, so every caller nests them in the same
        // order.
        synchronized(m_priorityLocks[priority])
        {
            execute(priority, executor);
        }
    }
    else
    {
        // Holding the map lock keeps getValueRef from handing out ValueRefs for the whole global
        // run.
        synchronized(m_lruMap)
        {
            try{
                boolean recursiveInvocation;
                synchronized(m_globalLock)
                {
                    // The count only rises while the map lock is held, so a count above 0 here
                    // means a nested call from this thread's executor. Such a call neither marks
                    // nor clears.
                    recursiveInvocation = m_globalCount > 0;
                    m_globalCount += 1;
                }
                //need to set all valueRefs to REMOVED to abort other threads that might
                //be executing at this value - unless we're in the middle of an invocation
                //in which case we're protected by m_globalCount > 0 above therefore no
                //need
                if (recursiveInvocation == false)
                {
                    for (Iterator i = m_lruMap.values().iterator(); i.hasNext();)
                    {
                        ValueRef valueRef = (ValueRef) i.next();
                        //if we don't synchronize on valueRef then broadcast
                        //of REMOVED value might not get seen by thread holding
                        //valueRef's intrinsic lock
                        synchronized(valueRef)
                        {
                            valueRef.m_value = REMOVED;
                        }
                    }
                    //get rid of everything if we're a single invocation (not recursive)
                    if (recursiveInvocation == false)
                    {
                        m_lruMap.clear();
                    }
                }
                try
                {
                    if (executor != null)
                    {
                        executor.execute();
                    }
                }
                finally
                {
                    // Entries created by the executor are discarded too, so the map is empty
                    // afterwards.
                    if (recursiveInvocation == false)
                    {
                        m_lruMap.clear();
                    }
                }
            }
            finally
            {
                synchronized(m_globalLock)
                {
                    m_globalCount -= 1;
                    assert m_globalCount >= 0 : m_globalCount;
                }
            }
        }
    }
}

/**
@param priority The priority of least granularity.
priority >= 0 && priority <= lowestPriority.
*/
public void clear(int priority)
{
    try{
        execute(priority, (GlobalExecutor) null);
    }
    catch (InvocationTargetException exc){
        //no GlobalExecutor is given, so nothing can throw
        throw (InternalError) new InternalError().initCause(exc);
    }
}

//return object[] filled with new objects to synchronize on
static Object[] createPriorityLocks(int lowestPriority)
{
    // Index p - 1 serves priority p.
    Object[] priorityLocks = new Object[lowestPriority];
    for (int i = 0; i < lowestPriority; i++)
    {
        priorityLocks[i] = new Object();
    }
    return priorityLocks;
}

//different reference can be returned each time in the event of a removeEldestEntry
//callback
private ValueRef getValueRef(int priority, Object key)
{
    if (priority > 0)
    {
        priority -= 1;
        synchronized(m_priorityLocks[priority])
        {
            return getValueRef(priority, key);
        }
    }
    else
    {
        synchronized(m_lruMap)
        {
            // A new ValueRef starts with a null value, so the first executor loads it. This put
            // may evict the eldest entry.
            ValueRef valueRef = (ValueRef) m_lruMap.get(key);
            if (valueRef == null)
            {
                valueRef = new ValueRef(m_lowestPriority);
                m_lruMap.put(key, valueRef);
            }
            return valueRef;
        }
    }

}

//return true if executed, false if value not avail
private boolean executeOnValue(int priority, ValueExecutor executor,
                                       Object key, ValueRef valueRef)
    throws InvocationTargetException
{
    if (priority > 0)
    {
        priority -= 1;
        synchronized(valueRef.m_priorityLocks[priority])
        {
            return executeOnValue(priority, executor, key, valueRef);
        }
    }
    else
    {
        boolean removed;
        synchronized(valueRef)
        {
            //value has been removed from the map, need to retry
            if (valueRef.m_value == REMOVED)
            {
                return false;
            }
            synchronized(m_globalLock)
            {
                //global execution in progress - need to retry
                if ((m_globalCount > 0) && !Thread.holdsLock(m_lruMap))
                {
                    return false;
                }
            }
            if (valueRef.m_value == null)
            {
                // loadValue runs only for a new or invalidated value, and only under the
                // ValueRef's lock.
                valueRef.m_value = executor.loadValue(key);
            }
            executor.execute(valueRef);

            //check again since value could be nullified above
            removed = (valueRef.m_value == null);
            if (removed)
            {
                // REMOVED is set before the map removal, so a thread already holding this ValueRef
                // retries instead of using a dropped entry.
                valueRef.m_value = REMOVED;
            }
        }
        // The map lock is taken once the ValueRef's lock is released, as the global executor and
        // eviction take them the other way round. Only this ValueRef is removed, not one that
        // replaced it meanwhile.
        if (removed)
        {
            synchronized(m_lruMap)
            {
                m_lruMap.remove(key, valueRef);
            }
        }
        return true;
    }
}

private void setLowestPriority(int lowestPriority)
{
    // 0 means no priority locks. Negative values are rejected.
    if (lowestPriority < 0){
        throw new IllegalArgumentException();
    }
    m_lowestPriority = lowestPriority;
    if (lowestPriority > 0){
        m_priorityLocks = createPriorityLocks(lowestPriority);
    }
}

public interface GlobalExecutor{
    public void execute() throws InvocationTargetException;
}

public interface ValueExecutor
{
    public Object loadValue(Object key) throws InvocationTargetException;
    public void execute(ValueRef valueRef) throws InvocationTargetException;
}

public static final class ValueRef
{
    /**
     * ValueExecutor.execute receives the ValueRef while its lock is held. A null left there after
     * execute removes the key.
     */
    public void set(Object value)
    {
        m_value = value;
    }

    public Object get()
    {
        return m_value;
    }

    public void invalidate()
    {
        m_value = null;
    }

    Object m_value;
    /**
     * Per-value priority locks. executeOnValue takes them the way getValueRef takes the map-level
     * ones.
     */
    Object[] m_priorityLocks;

    ValueRef(int lowestPriority){
        if (lowestPriority > 0)
        {
            m_priorityLocks = createPriorityLocks(lowestPriority);
        }
    }
}

//Works like LruMap except additional processing is done within "removeEldestEntry".
//It marks the removed entry as removed so that it will be synchronized with executers
//that got a reference to it from the map before the removal.
private static final class SyncRemovalLruMap extends LruMap
{
    public SyncRemovalLruMap (int maxSize)
    {
        super(maxSize);
    }

    public SyncRemovalLruMap(int maxSize, int initialCapacity)
    {
        super(maxSize, initialCapacity);
    }

    public SyncRemovalLruMap(int maxSize, int initialCapacity, float loadFactor)
    {
        super(maxSize, initialCapacity, loadFactor);
    }

    protected boolean removeEldestEntry(Map.Entry eldest)
    {
        // Reached through put, which getValueRef only calls under the map lock.
        assert Thread.holdsLock(this);
        boolean remove = super.removeEldestEntry(eldest);
        if (remove)
        {
            ValueRef valueRef = (ValueRef) eldest.getValue();
            synchronized(valueRef)
            {
                // An evicted ValueRef still held by another thread is seen there as REMOVED, and
                // that thread retries with a new entry.
                valueRef.m_value = REMOVED;
            }
        }
        return remove;
    }
}

}
