package sba.common.dao.jdbc;

import java.sql.SQLException;

import sba.common.dao.DaoException;
import sba.common.dao.DataIntegrityException;
import sba.common.dao.ReferentialIntegrityException;
import sba.common.dao.UniqueConstraintException;

class OracleAdapter extends DatabaseAdapter {

	public DaoException newDaoException(SQLException exc) {

		DaoException result = null;

		// Keyed on the vendor error code. Codes not listed fall back to the generic translation.
		switch (exc.getErrorCode()) {

			case 1: {// unique constraint violation
				result = new UniqueConstraintException(exc);
				break;
			}

			// Value-level violations all map to DataIntegrityException.
			case 1400: // NOT NULL
			case 1407: // NULL en un campo NOT NULL al hacer update
			case 1722: // invalid number
			case 2290: // CHECK constraint violated 
			{
				result = new DataIntegrityException(exc);
				break;
			}
			// Foreign-key errors in both directions get their own exception type,
			// ReferentialIntegrityException.
			case 2291: // integrity constraint violated (parent not found)
			case 2292: // integrity constraint violated (child found)
			{
				result = new ReferentialIntegrityException(exc);
				break;
			}

			default: {
				result = super.newDaoException(exc);
			}
		}

		return result;
	}

}
