/*
 * Turns a SQLException into a specific DaoException subclass by its vendor error code, and hands
 * every code not listed here to the base adapter.
 */
package sba.common.dao.jdbc;

import java.sql.SQLException;

import sba.common.dao.DaoException;
import sba.common.dao.DataIntegrityException;
import sba.common.dao.UniqueConstraintException;

class MySqlAdapter extends DatabaseAdapter {

	public DaoException newDaoException(SQLException exc) {

		DaoException result = null;

		switch (exc.getErrorCode()) {

			case 1062: {// unique constraint violation (duplicate entry)
				result = new UniqueConstraintException(exc);
				break;
			}

			// Both codes produce DataIntegrityException.
			case 1451: // referenced parent row, constraint named
			case 1217: {// integrity constraint violation 
				result = new DataIntegrityException(exc);
				break;
			}

			default: {
				result = super.newDaoException(exc);
			}
		}

		return result;
	}
}
