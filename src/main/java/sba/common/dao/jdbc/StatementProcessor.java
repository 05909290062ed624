/*
 * Static helpers that run SQL over JDBC: queries returned as iterators, single-row and existence
 * checks, and updates run at once or added to a batch context. Each public entry first swaps a
 * null connection reference for the service context's own. Statements go through prepare, which
 * makes a callable statement when the SQL starts with '{', and then setParameters, which binds
 * each array element by its type and registers output parameters. After an update,
 * setOutParameters reads output values back into the OutParameter objects of the same array, so
 * that array must be the one passed to setParameters. SQL errors are rethrown as DaoException;
 * execute builds its exception through the database adapter of the connection.
 */
package sba.common.dao.jdbc;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import sba.common.dao.BatchContext;
import sba.common.dao.DaoException;
import sba.common.dao.DataIterator;
import sba.common.exc.SystemException;
import sba.common.logging.LoggerUtil;
import sba.common.resource.JdbcConnectionRef;
import sba.common.resource.ResourceException;
import sba.common.resource.ServiceContext;
import sba.common.util.DateUtil;
import sba.common.util.PlainJavaObjectConvertible;
import sba.common.util.StringUtil;

public final class StatementProcessor
{
	/**
	 * Fetch size used when a query passes zero or less. It is also the batch size used with a
	 * batch context when the caller asks for fewer than 2.
	 */
	static final int DEFAULT_PACKET_SIZE = 200;

	private static final Logger sm_logger =
		LoggerUtil.getLogger(StatementProcessor.class);


	/*****************************************************
	* Select
	*****************************************************/
	public static DataIterator select(
			JdbcConnectionRef connRef, String sql, Object[] params,
            RowMapper mapper)
		throws DaoException
	{
		// Each shorter overload passes 0 for fetchSize and maxRows and false for listIterator
		// where it has no argument for them, and defers to the full form.
		return select(connRef, sql, params, mapper, 0, 0, false);
	}

	public static DataIterator select(
			JdbcConnectionRef connRef, String sql, Object[] params,
            RowMapper mapper, boolean listIterator)
		throws DaoException
	{
		return select(connRef, sql, params, mapper, 0, 0, listIterator);
	}

	public static DataIterator select(
			JdbcConnectionRef connRef, String sql, Object[] params,
            RowMapper mapper, int fetchSize)
		throws DaoException
	{
		return select(connRef, sql, params, mapper, fetchSize, 0, false);
	}

	public static DataIterator select(
			JdbcConnectionRef connRef, String sql, Object[] params, RowMapper mapper,
            int fetchSize, boolean listIterator)
		throws DaoException
	{
		return select(connRef, sql, params, mapper, fetchSize, 0, listIterator);
	}

	public static DataIterator select(
			JdbcConnectionRef connRef, String sql, Object[] params, RowMapper mapper,
            int fetchSize, int maxRows, boolean listIterator)
		throws DaoException
	{
		// A list-backed iterator is not supported: passing true throws SystemException before any
		// connection is resolved.
		if (listIterator) {
			throw new SystemException("Not implemented");
		}

    	// No statement is prepared here; the iterator receives the resolved reference and the raw
    	// query with its parameters.
    	return new JdbcDataIterator(
    			getConnRef(connRef), sql, params, mapper, fetchSize, maxRows);
	}


    /*****************************************************
     * Ordinary select
     * <p>Executes the provided query and returns the single row,
     * as mapped by <code>mapper</code>.
     *
     * @param connRef A <code>JdbcConnectionRef</code>.
     *                If <code>null</code>, the connection ref of the
     *                <code>ServiceContext</code> is used.
	 * @return <code>null</code> if the <code>ResultSet</code> does
	 *         not have any records.
	 * @throws IllegalArgumentException if <code>sql</code> or
	 *         <code>mapper</code> is <code>null</code>.
     * @throws UnexpectedRowCountException if more than one record is returned
     */
    public static Object selectUnique(
    		JdbcConnectionRef connRef, String sql,
    		Object[] params, RowMapper mapper)
		throws
			DaoException, UnexpectedRowCountException
    {
    	if ((sql == null) || (mapper == null)) {
    		throw new IllegalArgumentException();
    	}

		connRef = getConnRef(connRef);

		ResultSet rs = null;
    	Object result;
		try {
			// two rows are enough to detect a non-unique result
			rs = getResultSet(connRef, null, sql, params, 2, 2);
			// With no rows the method returns null, and the finally block still closes the result
			// set.
			if (rs.next()) {
				result = mapper.map(rs);
			} else {
				return null;
			}

			// A second row makes the result non-unique, and the already mapped first row is
			// discarded.
			if (rs.next()) {
				throw new UnexpectedRowCountException("Non unique record");
			}
		} catch (SQLException exc) {
			throw new DaoException(exc);
		} finally {
			JdbcUtil.close(rs);
		}

		return result;
    }


    /*****************************************************
     * Comparatively efficient way to test for the existence of rows
     * meeting some condition
     *****************************************************/
    private static final int EXISTS_FETCH_SIZE = 1;
    /**
     * With a row limit of 1, the query yields at most one row, and rs.next() is true exactly when
     * a matching row exists.
     */
    private static final int EXISTS_MAX_ROWS = 1;
    public static boolean exists(JdbcConnectionRef connRef,
    		String sql, Object[] params)
    	throws DaoException
    {
    	if (sql == null) {
    		throw new IllegalArgumentException();
    	}

		connRef = getConnRef(connRef);

		ResultSet rs = null;
		try {
			rs = getResultSet(
					connRef, null, sql, params,
					EXISTS_FETCH_SIZE, EXISTS_MAX_ROWS);

			return rs.next();
		} catch (SQLException exc) {
			throw new DaoException(exc);
		} finally {
			JdbcUtil.close(rs);
		}
    }


	/*****************************************************
	* Ordinary non-batched execute
	*****************************************************/
	public static void execute(
			JdbcConnectionRef connRef, String sql, Object[] params,
			UpdateCountHandler handler)
		throws DaoException
	{
		if (sql == null) {
			throw new IllegalArgumentException();
		}

		connRef = getConnRef(connRef);

		PreparedStatement stmt = null;
		try {
			stmt = prepare(connRef, sql);
			// True only if the array holds an OutParameter, which also means stmt is a
			// CallableStatement.
			boolean outParameters =
					setParameters(stmt, params, sql);

			// The update runs before output values are read, because a callable statement has them
			// only after execution.
			int count = stmt.executeUpdate();

			if (outParameters) {
				setOutParameters(stmt, params);
			}

			if (handler != null) {
				handler.handle(count);
			}
		} catch (SQLException exc) {
			// Unlike the query paths, this error is converted by the adapter for the current
			// connection.
			throw DatabaseAdapter.getInstance(connRef.get())
					.newDaoException(exc);
		} finally {
			JdbcUtil.close(stmt);
		}
	}


	/*****************************************************
	* This method is suitable for use by both non-batched and batched executions.
	*****************************************************/
	public static void execute(
			JdbcConnectionRef connRef, String sql, Object[] params,
			UpdateCountHandler handler,
			BatchContext batchCtx, int batchSize)
		throws DaoException
	{
		if (sql == null) {
			throw new IllegalArgumentException();
		}

		connRef = getConnRef(connRef);

		JdbcBatchContext jdbcBatchCtx = null;
		// Only a JdbcBatchContext turns on batching; a null or any other BatchContext runs the
		// statement immediately. A batch size below 2 becomes 200, so for example 1 becomes 200.
		if (batchCtx instanceof JdbcBatchContext) {
			jdbcBatchCtx = (JdbcBatchContext)batchCtx;

			if (batchSize < 2) {
				batchSize = DEFAULT_PACKET_SIZE;
			}
		}

		if (jdbcBatchCtx == null) {
			execute(connRef, sql, params, handler);
		} else {
			// The handler travels with the batched statement, so it is not called here.
			jdbcBatchCtx.addBatch(connRef, sql, params, handler, batchSize);
		}
	}


	/*****************************************************
	* Factory method
	*****************************************************/
	public static BatchContext getBatchContext()
	{
		return new JdbcBatchContext();
	}


	/*****************************************************
	 * Implementation
	 *****************************************************/
	static PreparedStatement prepare(JdbcConnectionRef connRef, String sql)
		throws DaoException
	{
		return prepare(connRef.get(), sql);
	}

	static PreparedStatement prepare(Connection conn, String sql)
		throws DaoException
	{
		// An empty string is rejected here, which also keeps the charAt(0) below in range.
		if ((sql == null) || (sql.length() < 1)) {
			throw new IllegalArgumentException(sql);
		}

		try {
			// statements in JDBC call escape syntax start with '{'
			return (sql.charAt(0) == '{')
				? conn.prepareCall(sql,
						ResultSet.TYPE_FORWARD_ONLY,
						ResultSet.CONCUR_READ_ONLY)
				: conn.prepareStatement(sql,
						ResultSet.TYPE_FORWARD_ONLY,
						ResultSet.CONCUR_READ_ONLY);
		} catch (SQLException exc) {
			throw new DaoException(exc);
		} finally {
			// Connection warnings are checked in the finally block, so they are checked whether or
			// not preparation succeeds.
			JdbcUtil.checkWarnings(conn);
		}
	}

	/*
	 * Returns true iff some OutParameter has been registered
	 */
	static boolean setParameters(
			PreparedStatement stmt, Object[] params, String sql)
		throws DaoException, IllegalArgumentException
	{
		// The log message is built only when FINER is enabled, so the string work is skipped
		// otherwise.
		if (sm_logger.isLoggable(Level.FINER)) {
			String msg = StringUtil.concat("SQL: ", StringUtil.squeeze(sql),
					"; Parameters: ", StringUtil.toString(params));

			sm_logger.finer(msg);
		}

		try {
			if (params == null) {
				return false;
			}

			boolean outParametersFlag = false;
			CallableStatement callStmt = null;

			Object value = null;
			// i indexes the array and j is the 1-based JDBC parameter index, so params[0] binds
			// parameter 1.
			for (int i = 0, j = 1;  i < params.length;  ++i, ++j) {
				value = params[i];
				// A plain null is rejected; a NullArgument binds SQL NULL with an explicit JDBC
				// type.
				if (value == null) {
					String msg = StringUtil.concat(
							"params[", Integer.toString(i), "]: null");

					throw new IllegalArgumentException(msg);
				}

				if (value instanceof OutParameter) {
					// The first OutParameter checks that the statement is callable, that is, that
					// the SQL began with '{'; later ones reuse the cast.
					if (! outParametersFlag) {
						if (! (stmt instanceof CallableStatement)) {
							throw new IllegalArgumentException();
						}
						outParametersFlag = true;
						callStmt = (CallableStatement)stmt;
					}

					OutParameter param = (OutParameter)value;

					// A negative scale registers the output type without a scale.
					if (param.getScale() < 0) {
						callStmt.registerOutParameter(
								j, param.getJdbcType());
					} else {
						callStmt.registerOutParameter(
								j, param.getJdbcType(), param.getScale());
					}

					// An InOutParameter also binds its input value through the type dispatch
					// below, or setNull with its JDBC type when that value is null. A pure
					// OutParameter binds nothing.
					if (value instanceof InOutParameter) {
						value = param.getValue();
						if (value == null) {
							stmt.setNull(j, param.getJdbcType());
							continue;
						}
					} else {
						continue;
					}
				}

				if (value instanceof NullArgument) {
					stmt.setNull(j, ((NullArgument)value).getJdbcType());
				} else if (value instanceof Calendar) {
					stmt.setTimestamp(j,
						DateUtil.toTimestamp((Calendar)value));
				} else if (value.getClass() == Date.class) {
					stmt.setTimestamp(j,
						DateUtil.toTimestamp((Date)value));
				} else {
					// Convertible values are unwrapped first, so the type dispatch below sees the
					// plain Java object.
					if (value instanceof PlainJavaObjectConvertible) {
						value = ((PlainJavaObjectConvertible)value)
								.toPlainJavaObject();
					}

					// Byte and Short get their own setters, and a BigInteger is widened to
					// BigDecimal, so 12 binds as BigDecimal 12. Every other value goes to
					// setObject.
					if (value instanceof Number) {
						if (value instanceof Byte) {
							stmt.setByte(j, ((Byte)value).byteValue());
						} else if (value instanceof Short) {
							stmt.setShort(j, ((Short)value).shortValue());
						} else if (value instanceof BigInteger) {
							stmt.setBigDecimal(
									j, new BigDecimal((BigInteger)value));
						} else {
							stmt.setObject(j, value);
						}
					} else {
						stmt.setObject(j, value);
					}
				}
			}

			return outParametersFlag;
		} catch (SQLException exc) {
			throw new DaoException(exc);
		}
	}


	/*
	 * If supplied statement is a callable statemet and if the parameter
	 * array contains some number of OutParameters, the method retrieves
	 * and stores the output values.
	 */
	static void setOutParameters(PreparedStatement stmt, Object[] params)
		throws DaoException
	{
		// Nothing is read for a non-callable statement. For a callable one, each OutParameter at
		// array position i takes its value from parameter i+1, the same numbering setParameters
		// used.
		if (params == null) return;

		if (stmt instanceof CallableStatement) {
			CallableStatement callStmt = (CallableStatement)stmt;
			try {
				OutParameter param = null;
				for (int i = 0;  i < params.length;  ++i) {
					if (params[i] instanceof OutParameter) {
						param = (OutParameter)params[i];
						param.setValue(callStmt.getObject(i + 1));
					}
				}
			} catch (SQLException exc) {
				throw new DaoException(exc);
			}
		}
	}


	static ResultSet getResultSet(
			JdbcConnectionRef connRef, DataIterator iterator,
			String sql, Object[] params, int fetchSize, int maxRows)
		throws DaoException
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// When an iterator is given, the connection is obtained through _get with that
			// iterator instead of get.
			if (iterator == null) {
				conn = connRef.get();
			} else {
				conn = connRef._get(iterator);
			}

			stmt = prepare(conn, sql);
			setParameters(stmt, params, sql);

			// Fetch size is defaulted and then capped by the row limit. For example,
			// selectUnique's 2 and 2 stay at 2, while a fetch size of 0 with a limit of 2 becomes
			// 200 and is then capped to 2.
			if (fetchSize <= 0) {
				fetchSize = StatementProcessor.DEFAULT_PACKET_SIZE;
			}

			if (maxRows > 0) {
				stmt.setMaxRows(maxRows);
				if (fetchSize > maxRows) {
					fetchSize = maxRows;
				}
			}

			// The statement stays open behind the returned ResultSet, and is closed when no
			// ResultSet is returned.
			rs = stmt.executeQuery();

            if (fetchSize > 0) {
                JdbcUtil.setFetchSize(rs, fetchSize);
            }

            return rs;
		} catch (SQLException exc) {
			throw new DaoException(exc);
		} finally {
			// Both connection and statement warnings are checked before the statement might be
			// closed.
			JdbcUtil.checkWarnings(conn);
			JdbcUtil.checkWarnings(stmt);
			if (rs == null) {
				JdbcUtil.close(stmt);
			}
		}
	}


	/**
	 * Only static methods exist, so the class cannot be instantiated.
	 */
	private StatementProcessor() {}


	private static JdbcConnectionRef getConnRef(
			JdbcConnectionRef connRef)
		throws DaoException
	{
		// A null reference resolves to the current ServiceContext's JDBC connection reference; a
		// ResourceException from that lookup becomes a DaoException.
		if (connRef == null) {
			try {
				connRef = ServiceContext.getInstance().getJdbcConnectionRef();
			} catch (ResourceException exc) {
				throw new DaoException(exc);
			}
		}

		return connRef;
	}
}
