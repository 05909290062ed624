/*
 * Carries the undefined key as its exception message, and getKey reads it back from there.
 */
package sba.common.resource;

public class UndefinedPropertyException
    extends ResourceException
{

//
// XXTors
//

  public UndefinedPropertyException(String key, Exception exc)
  {
    super(key, exc);
  }


  public String getKey()
  {
    return this.getMessage();
  }

}
