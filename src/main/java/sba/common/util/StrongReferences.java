package sba.common.util;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import sba.common.logging.LoggerUtil;

//holds strong references to objects that must live for the life of VM
public final class StrongReferences
{

//add strong reference to the specified object
public static synchronized void add(Object obj)
{
    // indexOf compares with equals, so an object equal to one already held is not added again.
    int i = sm_instance.m_references.indexOf(obj);
    if (i < 0){
        log(Level.FINEST, "Adding reference", obj, false);
        sm_instance.m_references.add(obj);
    }
}

public static synchronized void remove(Object obj)
{
    int i = sm_instance.m_references.indexOf(obj);
    if (i >= 0){
        log(Level.FINEST, "Removing reference", obj, false);

        //move the last element into the freed slot
        int lastIndex = sm_instance.m_references.size() - 1;
        Object lastObj = sm_instance.m_references.remove(lastIndex);
        // Removal takes constant time but does not keep list order.
        if (i != lastIndex){
            sm_instance.m_references.set(i, lastObj);
        }
    }
}

protected void finalize()
    throws Throwable
{
    log(Level.FINEST, "Finalization", this, false);
    super.finalize();
}

private StrongReferences()
{
    log(Level.FINEST, "Initialization", this, true);
}

private final ArrayList m_references = new ArrayList(50);

private static void log(Level level, String msg, Object obj, boolean generateClSource)
{
    if (sm_logger.isLoggable(level)){
        StringBuffer sb = new StringBuffer(200);
        sb.append(msg);
        sb.append(": ");
        ClassUtil.appendClassLoaderList(sb, obj, generateClSource);
        sm_logger.log(level, sb.toString());
    }
}

private static final Logger sm_logger = LoggerUtil.getLogger(StrongReferences.class);

/**
 * Must stay below sm_logger, because static fields initialize in text order and the constructor
 * logs. The static block below needs both.
 */
private static final StrongReferences sm_instance = new StrongReferences();

static {
    //never remove the reference to LoggerUtil
    add(LoggerUtil.class);
}

}
