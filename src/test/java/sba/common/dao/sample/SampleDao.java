/*
 * Sample DAO interface whose only method returns a label naming the implementation in use.
 */
package sba.common.dao.sample;

import sba.common.dao.Dao;

public interface SampleDao extends Dao {
  String name();
}
