/*
 * Checks that the factory hands out the default implementor for one DAO interface, a redirected
 * one for another, and a DAO carrying a batch context.
 */
package sba.common.dao;

import static org.junit.Assert.*;

import org.junit.Test;

import sba.common.dao.sample.OtherDao;
import sba.common.dao.sample.SampleDao;

public class DaoFactoryTest {
  @Test
  public void defaultAndRedirectedImplementors() throws DaoException {
    assertEquals("jdbc", ((SampleDao) DaoFactory.getInstance(SampleDao.class)).name());
    assertEquals("redirected", ((OtherDao) DaoFactory.getDao(OtherDao.class)).name());
    assertNotNull(DaoFactory.getDao(SampleDao.class).getBatchContext());
  }
}
