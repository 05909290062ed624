package sba.common.resource;

import java.security.Principal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJBContext;
import javax.transaction.Status;

import sba.common.dao.jdbc.JdbcUtil;
import sba.common.exc.SystemException;
import sba.common.logging.LoggerUtil;
import sba.common.util.TinyMap;

/**
 * Base for the per-thread service contexts. Each thread keeps a stack of open contexts and
 * getInstance returns the innermost one. Managed (EJB) and unmanaged contexts are never mixed on
 * one thread's stack. Connection references are cached per context, keyed by connection id.
 */
public abstract class ServiceContext
    implements Cloneable
{

//
// Constants
//

  public static final String DEFAULT_CONN_ID_JDBC = "connection.jdbc_default";
  public static final String DEFAULT_CONN_ID_JCA = "connection.jca_default";


//
// Attributes
//

  private Boolean          m_readOnly;
  private IsolationLevel   m_isolationLevel;
  private Map              m_connections;
  private boolean          m_sharedConnections;


//
// Particular behavior
//

  public abstract SimpleUserTransaction getUserTransaction();

  public abstract void setRollbackOnly();

  public abstract boolean getRollbackOnly();


//
// Particular behavior (JDBC and JCA)
//

  public final void setReadOnly(boolean readOnly)
  {
    // Kept as a Boolean rather than a boolean so that null can mean "not set". configure only
    // touches the connection's read-only flag once this has been called.
    m_readOnly = readOnly ? Boolean.TRUE : Boolean.FALSE;
  }

  public final void setIsolationLevel(IsolationLevel isolationLevel)
  {
    m_isolationLevel = isolationLevel;
  }

  public final JdbcConnectionRef getJdbcConnectionRef()
      throws ResourceException
  {
    return getJdbcConnectionRef(DEFAULT_CONN_ID_JDBC);
  }

  public final JdbcConnectionRef getJdbcConnectionRef(String connectionId)
      throws ResourceException
  {
    if (connectionId == null)
      throw new IllegalArgumentException();

    return (JdbcConnectionRef) getConnectionRef(connectionId, JdbcConnectionRef.class);
  }

  public final JcaConnectionRef getJcaConnectionRef()
      throws ResourceException
  {
    return getJcaConnectionRef(DEFAULT_CONN_ID_JCA);
  }

  public final JcaConnectionRef getJcaConnectionRef(String connectionId)
      throws ResourceException
  {
    if (connectionId == null)
      throw new IllegalArgumentException();

    return (JcaConnectionRef) getConnectionRef(connectionId, JcaConnectionRef.class);
  }


//
// Particular behavior (security)
//

  public abstract Principal getCallerPrincipal();

  public abstract boolean isCallerInRole(String role);


//
// Static state
//

  private static final int CONTEXTS_INIT_CAPACITY = 2;
  private static final int CONNECTIONS_INIT_CAPACITY = 1;


//
// Static behavior
//

  public static ServiceContext getInstance()
  {
    // The top of the stack is the most recently opened context. Calling this with nothing open is
    // an error, not a null result.
    ArrayList serviceContexts = (ArrayList) sm_serviceContexts.get();
    int lastIndex = serviceContexts.size() - 1;
    if (lastIndex < 0)
      throw new IllegalStateException("No open ServiceContext");

    return (ServiceContext) serviceContexts.get(lastIndex);
  }

  public static void openServiceContext()
  {
    _openServiceContext(TransAttribute.USER_TRANSACTION, null);
  }

  public static void closeServiceContext()
  {
    _closeServiceContext(false);
  }

  /**
   * A standalone context may only be nested inside another unmanaged context or open at the root.
   * The transaction attribute decides from the parent whether to reuse its transaction. If
   * newServiceContext throws, nothing is pushed.
   */
  public static void _openServiceContext(TransAttribute transAttribute,
                                         TransactionSynchronization transSync)
  {
    sm_logger.finest("Opening ServiceContext (Standalone)");

    ArrayList serviceContexts = (ArrayList) sm_serviceContexts.get();
    ServiceContext parentCtx = null;
    {
      int parentIdx = serviceContexts.size() - 1;
      if (parentIdx >= 0)
      {
        parentCtx = (ServiceContext) serviceContexts.get(parentIdx);
        if (!(parentCtx instanceof UnmanagedServiceContext))
          throw new IllegalStateException("Illegal Service combination: EJB and Standalone");
      }
    }

    ServiceContext ctx = transAttribute.newServiceContext((UnmanagedServiceContext)parentCtx, transSync);
    serviceContexts.add(ctx);
  }

  /**
   * Mirror of the standalone case: an EJB context may only nest inside another managed context.
   */
  public static void _openServiceContext(EJBContext ejbContext)
  {
    sm_logger.finest("Opening ServiceContext (EJB)");

    ArrayList serviceContexts = (ArrayList) sm_serviceContexts.get();
    ServiceContext parentCtx = null;
    {
      int parentIdx = serviceContexts.size() - 1;
      if (parentIdx >= 0)
      {
        parentCtx = (ServiceContext) serviceContexts.get(parentIdx);
        if (!(parentCtx instanceof ManagedServiceContext))
          throw new IllegalStateException("Illegal Service combination: EJB and Standalone");
      }
    }

    ServiceContext ctx = new ManagedServiceContext(ejbContext);
    serviceContexts.add(ctx);
  }

  public static void _closeServiceContext(boolean raisedSysExc)
  {
    sm_logger.finest("Closing ServiceContext");

    ArrayList serviceContexts = (ArrayList) sm_serviceContexts.get();
    int lastIndex = serviceContexts.size() - 1;
    if (lastIndex < 0)
      throw new IllegalStateException("No open ServiceContext");

    // The context is popped even when closing throws, so a dead context never stays on the stack.
    ServiceContext ctx = (ServiceContext) serviceContexts.get(lastIndex);
    try
    {
      ctx.close(raisedSysExc);
    }
    finally
    {
      serviceContexts.remove(lastIndex);
    }
  }


//
// Cloneable implementation
//

  //
  // Sub-contexts may be created as clones of their parent, so that the
  // parent's transaction and connections are reused.
  //
  protected Object clone()
  {
    // Object.clone is shallow, so a clone shares the parent's connection map, created here when
    // still missing. Connections opened through the child then land in the parent's map, take part
    // in its transaction and are closed by the parent, not by the child.
    if (m_connections == null)
      m_connections = new TinyMap(CONNECTIONS_INIT_CAPACITY);
    try
    {
      ServiceContext ctx = (ServiceContext) super.clone();
      ctx.m_sharedConnections = true;
      return ctx;
    }
    catch (CloneNotSupportedException exc)
    {
      // Should never occur
      throw new SystemException(exc);
    }
  }


//
// Implementation only constructor
//

  ServiceContext()
  {
  }


//
// Implementation only abstract behavior
//

  abstract Connection doGetJdbcConnectionRef(String connectionId)
      throws ResourceException;

  abstract javax.resource.cci.Connection doGetJcaConnectionRef(String connectionId)
      throws ResourceException;

  final Map getConnections()
  {
    return m_connections;
  }

  abstract void closeTransaction(boolean raisedSysExc);

  // Whether a transaction of this context is in progress, for the TransAttributes of a sub-context
  boolean hasTransactionContext()
  {
    return false;
  }


//
// Implementation only behavior
//

  final ConnectionRef getConnectionRef(String connectionId, Class connRefClass)
      throws ResourceException
  {
    assert connectionId != null;
    ConnectionRef connRef = null;

    // (1) A ConnectionRef can be reused across several sub-contexts
    if (m_connections != null)
    {
      // The cache is checked before the type is. A ref cached for an id is returned even if it was
      // created for the other kind of connection, and the caller's cast then fails.
      connRef = (ConnectionRef) m_connections.get(connectionId);
      if (connRef != null)
      {
        sm_logger.log(Level.FINEST, "Reutilizing ConnectionRef: id={0}", connectionId);
        return connRef;
      }
    }
    sm_logger.log(Level.FINEST, "Creating ConnectionRef: id={0}", connectionId);


    // (2) Create the appropriate connection reference
    if (connRefClass == JdbcConnectionRef.class)
    {
      Connection conn = doGetJdbcConnectionRef(connectionId);
      // The read-only and isolation settings are applied only to fresh JDBC connections. Cached
      // refs keep whatever was set when they were created.
      configure(conn);
      connRef = new JdbcConnectionRef(conn);
    }
    else if (connRefClass == JcaConnectionRef.class)
    {
      javax.resource.cci.Connection conn = doGetJcaConnectionRef(connectionId);
      connRef = new JcaConnectionRef(conn);
    }
    else
      assert false: connRefClass.getName();


    // (3) Add connReference to 'connections' - So that it can be reused in subsequent calls of 'getConnectionRef(..)'
    if (m_connections == null)
      m_connections = new TinyMap(CONNECTIONS_INIT_CAPACITY);
    m_connections.put(connectionId, connRef);

    return connRef;
  }

  final void close(boolean raisedSysExc)
  {
    // The transaction is ended first, so commit or rollback still sees the connections open. They
    // are closed even when ending it fails.
    try
    {
      closeTransaction(raisedSysExc);
    }
    finally
    {
      if (!m_sharedConnections)
        closeConnections();
    }
  }

  final void closeConnections()
  {
    if (m_connections == null)
    {
      sm_logger.finest("No connections");
      return;
    }

    Iterator connRefs = m_connections.values().iterator();
    while (connRefs.hasNext())
    {
      ConnectionRef connRef = (ConnectionRef) connRefs.next();
      connRef.close();
    }
    // Emptying the map makes the next getConnectionRef open fresh connections rather than
    // returning closed refs.
    m_connections.clear();
  }

  final static void ensureUserTransactionIsClosed(SimpleUserTransaction simpleUserTrans)
  {
    // End transactions of current context
    if (simpleUserTrans == null)
      return;

    // Roll back any transaction that is still open
    try
    {
      // Any status other than "no transaction" triggers a rollback, including a transaction
      // already marked rollback-only.
      if (simpleUserTrans.getStatus() != Status.STATUS_NO_TRANSACTION)
        simpleUserTrans.rollback();
    }
    catch (UserTransactionException exc)
    {
      throw new SystemException(exc);
    }
  }


//
// Initialization code - to configure connections
//

  private void configure(Connection conn)
      throws ResourceException
  {
    try
    {
      // Only explicitly set values are applied. Otherwise the connection keeps its pool or driver
      // defaults.
      if (m_readOnly != null)
        conn.setReadOnly(m_readOnly.booleanValue());
      if (m_isolationLevel != null)
        conn.setTransactionIsolation(m_isolationLevel.getJdbcIsolationLevel());

      // Check if the setReadOnly()/setTransactionIsolation() methods
      // could not be applied to the ConnectionRef
      JdbcUtil.checkWarnings(conn);
    }
    catch (SQLException exc)
    {
      // Close the connection so that it does not leak
      JdbcUtil.close(conn);
      throw new ResourceException(exc);
    }
  }

//
// Static state
//

  private static final ThreadLocal  sm_serviceContexts = new ThreadLocal() {
                                                            protected Object initialValue() {
                                                              // Each thread starts with its own empty stack. A
                                                              // depth of 2 covers one nested context without
                                                              // resizing.
                                                              return new ArrayList(CONTEXTS_INIT_CAPACITY);
                                                            }
                                                          };

  private static final Logger  sm_logger = LoggerUtil.getLogger(ServiceContext.class);

}
