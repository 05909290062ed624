/*
 * JDBC-based sample DAO whose name() returns "jdbc", telling it apart from other implementations.
 */
package sba.common.dao.sample.jdbc;

import sba.common.dao.jdbc.JdbcDao;
import sba.common.dao.sample.SampleDao;

public class SampleDaoJdbc extends JdbcDao implements SampleDao {
  public String name() {
    return "jdbc";
  }
}
