/*
 * Base DAO that gives subclasses the JDBC connection reference of the current service context and
 * a per-class packet size read once from the environment. getBatchContext hands out an independent
 * batch context.
 */
package sba.common.dao.jdbc;

import java.util.logging.Level;

import sba.common.dao.BatchContext;
import sba.common.dao.Dao;
import sba.common.dao.DaoException;
import sba.common.logging.LoggerUtil;
import sba.common.resource.Environment;
import sba.common.resource.JdbcConnectionRef;
import sba.common.resource.ResourceException;
import sba.common.resource.ServiceContext;
import sba.common.util.StringUtil;

public class JdbcDao implements Dao {

	/**
	 * Each call returns a new context, so batches started from separate calls never share
	 * statements.
	 */
	public final BatchContext getBatchContext() {
		return new JdbcBatchContext();
	}

	//*****************************************************************************
	// *  protected 
	//*****************************************************************************

	/**
	 * Lee la referencia a la conn jdbc del contexto invocat
	 * 
	 * @see ServiceContext#getJdbcConnectionRef()
	 */
	protected final JdbcConnectionRef getConnRef() throws DaoException {
		try {
			return ServiceContext.getInstance().getJdbcConnectionRef();
		} catch (ResourceException exc) {
			// Wrapped so callers of DAO methods deal only with DaoException.
			throw new DaoException(exc);
		}
	}

	/**
	 * Lee el valor de la propiedad de entorno
	 *   class-name.packet.size
	 * (0 por defecto).
	 */
	protected final int getPacketSize() {

		// -1 marks "not read yet"; the lookup happens once per instance and its result is cached.
		if (m_packetSize == -1) {
			// Set before the lookup so a failed lookup leaves 0 and is not retried.
			m_packetSize = 0; //default value for packet-size

			String daoClassName = getClass().getName();
			// The key uses the runtime subclass name, so a subclass a.b.MyDao reads
			// "a.b.MyDao.packet.size".
			String envName = StringUtil.concat(daoClassName, ".packet.size");

			try {
				m_packetSize = Environment.getInstance().getInt(envName,
						m_packetSize);
			} catch (ResourceException exc) {
				LoggerUtil.getLogger(getClass()).log(Level.SEVERE, null, exc);
			}
		}
		return m_packetSize;
	}

	//*****************************************************************************
	// *  private 
	//*****************************************************************************

	private int m_packetSize = -1;

}
