/*
 * DaoException signalling that a query returned more rows than expected.
 */
package sba.common.dao.jdbc;

import sba.common.dao.DaoException;

public class UnexpectedRowCountException
	extends DaoException
{
	public UnexpectedRowCountException(String msg)
	{
		super(msg);
	}
}
