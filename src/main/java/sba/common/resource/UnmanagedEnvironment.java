/*
 * Serves configuration values parsed once, at class initialisation, from the environment.xml
 * resource into a static map shared by every instance. An XmlException from that parse is kept and
 * rethrown by each constructor call, so no instance is ever built after a failed load. get(key)
 * throws UndefinedPropertyException for a missing key, while get(key, default) returns the default
 * instead.
 */
package sba.common.resource;

import java.util.HashMap;

import sba.common.xml.XmlException;
import sba.common.xml.XmlParser;

public class UnmanagedEnvironment
    extends Environment
{

//
// Constants
//

  private static final String RESOURCE_NAME = "environment.xml";


//
// Public behavior
//

  public Object get(String key)
      throws ResourceException, UndefinedPropertyException
  {
    if (key == null)
      throw new IllegalArgumentException();

    Object object = sm_values.get(key);
    // A key mapped to null counts as undefined, the same as an absent key.
    if (object == null)
      throw new UndefinedPropertyException(key, null);

    return object;
  }

  public Object get(String key, Object defaultValue)
  {
    if (key == null)
      throw new IllegalArgumentException();

    Object object = sm_values.get(key);
    return object==null ? defaultValue : object;
  }


//
// XXTors
//

  UnmanagedEnvironment()
    throws ResourceException
  {
    if (sm_startupException != null)
      throw sm_startupException;
  }


//
// Static state
//

  private static final HashMap sm_values = new HashMap();
  private static final ResourceException sm_startupException;

  static
  {
    ResourceException startupException = null;
    try
    {
      EnvironmentHandler handler = new EnvironmentHandler(sm_values);
      XmlParser.parse(handler, RESOURCE_NAME, null);
    }
    catch (XmlException exc)
    {
      startupException = new ResourceException(exc);
    }
    finally
    {
      // Assigned in finally, so the final field gets exactly one value on both the success path
      // and the XmlException path.
      sm_startupException = startupException;
    }
  }

}
