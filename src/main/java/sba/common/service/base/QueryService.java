package sba.common.service.base;

import sba.common.dao.query.Group;
import sba.common.dao.query.Query;
import sba.common.dao.query.QueryResult;
import sba.common.service.Service;

/**
 * Queries non-persistent groups; persistent groups are queried through their dao instances, not
 * this service.
 */
public interface QueryService extends Service {
  /**
   * Get Group object holding query aliases values.
   * @return group holding query aliases values
   */
  public Group getGroup();

  /**
   * Execute the query on non-persistent data and wrap the results in a 
   * <i>QueryResult</i> object.
   * <p>
   * This method is particularly useful when user needs to filter some data
   * (not only globally) and/or to join it with some global persistent data
   * (through <i>QueryTranslator</i>).
   * <p>
   * Multiple calls to this method with the same <i>query</i> and groups content
   * <u>may</u> lead to (internal) reuse of the same query result (or its
   * fractions, e.g. projections).
   * <p>
   * Parameter <i>query</i> is defined (using <i>QueryLiteral</i> instances)
   * independently of any (persistent) dao instance but over logical fields of
   * its groups (or ids). It must also be self-consistent, i.e. a condition on
   * a field from a particular group (or id) can only be defined if another
   * condition on the same directly-underlying group (or id) (or it's immediate
   * subgroup/foreign group field) is defined earlier.
   * <p>
   * This service relies on group's alias values to determine which groups are
   * non-persistent (returns <i>QueryResult</i>) and which are persistent
   * (these should not be executed through this service but using
   * <i>getQueryResult</i> method of their resp. dao instance).
   * @param query defined using non-persistent logical group fields values
   * @return query result
   */
  public QueryResult getQueryResult(Query query);
}
