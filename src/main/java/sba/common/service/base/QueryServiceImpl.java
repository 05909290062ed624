package sba.common.service.base;

import sba.common.dao.DaoException;
import sba.common.dao.jdbc.query.QueryProcessor;
import sba.common.dao.query.Group;
import sba.common.dao.query.Query;
import sba.common.dao.query.QueryResult;
import sba.common.exc.SystemException;

/**
 * Implementor of QueryService built by the service handler: the catalog of query.xml and its
 * queries over JDBC.
 */
public class QueryServiceImpl implements QueryService {
  public Group getGroup() {
    return QueryProcessor.getGroup();
  }

  public QueryResult getQueryResult(Query query) {
    try {
      return QueryProcessor.getQueryResult(query);
    }
    catch(DaoException exc) {
      throw new SystemException(exc);
    }
  }

  public void close() {
  }
}
