package sba.common.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import sba.common.logging.LoggerUtil;
import sba.common.resource.Environment;
import sba.common.resource.ResourceException;

/**
Location that can be queried for information on configuration parameters such as:
Is this a server side process?
Is this a single JVM system?

Note:  This should not be used for parameters that can be customized per user.
*/
public final class SystemFlags {

public static final String SERVER_SIDE_PROPERTY = "system.server.side";
public static final String SINGLE_JVM_PROPERTY = "system.jvm.single";

/**
 * Needs no environment load, unlike isSingleJvm.
 */
public static boolean isServerSide(){
    return sm_serverSide;
}

public static boolean isSingleJvm(){
    initEnv();
    return sm_singleJvm;
}

private SystemFlags(){
}

private static synchronized void initEnv()
{
    if (sm_init)
    {
        return;
    }
    // Set before loading, so a failed or reentrant load is not repeated. On ResourceException,
    // sm_singleJvm stays false.
    sm_init = true;
    Logger logger = LoggerUtil.getLogger(SystemFlags.class);
    String msg =
        StringUtil.concat("Sys. Property: ", SERVER_SIDE_PROPERTY, "=",
                                               Boolean.toString(sm_serverSide));
    logger.config(msg);
    try
    {
        Environment env = Environment.getInstance();
        sm_singleJvm = env.getBoolean(SINGLE_JVM_PROPERTY, sm_singleJvm);
        msg = StringUtil.concat("Env. Property: ", SINGLE_JVM_PROPERTY, "=",
                                                  Boolean.toString(sm_singleJvm));
        logger.config(msg);
    }
    catch (ResourceException exc)
    {
        logger.log(Level.SEVERE, null, exc);
    }
}

/**
 * Read once at class load. Boolean.getBoolean is true only for a system property equal to "true",
 * ignoring case. Later changes to the property are not seen.
 */
private static final boolean sm_serverSide =
    Boolean.getBoolean(SERVER_SIDE_PROPERTY);

private static boolean sm_singleJvm = false;

private static boolean sm_init = false;

}
