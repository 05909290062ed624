/*
 * Callback that receives the row count from an executed update.
 */
package sba.common.dao.jdbc;

import sba.common.dao.DaoException;

public interface UpdateCountHandler
{
	public void handle(int count) throws DaoException;
}
