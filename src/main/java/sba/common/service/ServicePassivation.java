package sba.common.service;

/**
 * Service passivation interface.
 * The methods of this interface correspond to ejb.SessionBeans passivation
 * methods.
 *
 */
public interface ServicePassivation {

  /**
   * Called from ejbPassivate before the iterators are passivated.
   */
  public void passivate();

  /**
   * Called from ejbActivate after the bean info and handler are restored.
   */
  public void activate();
}
