/*
 * OtherDao implementation reusing the JDBC sample DAO, but whose name() returns "redirected".
 */
package sba.common.dao.sample;

import sba.common.dao.sample.jdbc.SampleDaoJdbc;

public class OtherDaoRedirected extends SampleDaoJdbc implements OtherDao {
  public String name() {
    return "redirected";
  }
}
