/*
 * Tests ServiceContext transaction handling against a ledger table through StatementProcessor.
 * Contexts are opened and closed in pairs; the underscored variants take a TransAttribute and an
 * optional TransactionSynchronization, and a true argument to _closeServiceContext reports a
 * failure so the work is rolled back. SYNC records its callbacks in sm_events, so tests assert the
 * exact order of begin, completion and outcome. clean empties the table in its own REQUIRES_NEW
 * context before each test, and noContextLeft checks afterwards that every context was closed.
 */
package sba.common.resource;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import sba.common.dao.DaoException;
import sba.common.dao.jdbc.RowMapper;
import sba.common.dao.jdbc.StatementProcessor;
import sba.common.exc.SystemException;

public class ServiceContextTest {
  /**
   * Log of SYNC's callbacks, cleared by clean before each test.
   */
  static final StringBuffer sm_events = new StringBuffer();

  static final TransactionSynchronization SYNC = new TransactionSynchronization() {
    public void afterBegin() {
      sm_events.append("begin;");
    }

    public void beforeCompletion() {
      sm_events.append("before;");
    }

    public void afterCompletion(boolean committed) {
      sm_events.append(committed ? "committed;" : "rolledback;");
    }
  };

  @Before
  public void clean() throws DaoException {
    // The delete runs in a transaction of its own, committed at close, so the table is empty
    // before the test opens its contexts.
    ServiceContext._openServiceContext(TransAttribute.REQUIRES_NEW, null);
    StatementProcessor.execute(null, "DELETE FROM ledger", null, null);
    ServiceContext.closeServiceContext();
    sm_events.setLength(0);
  }

  @After
  public void noContextLeft() {
    try {
      ServiceContext.getInstance();
      fail("a context is still open");
    } catch (IllegalStateException expected) {
    }
  }

  /**
   * Runs in whatever context is open, so the caller decides whether the row commits.
   */
  static void insert(int id) throws DaoException {
    StatementProcessor.execute(null, "INSERT INTO ledger (id, account_id, note) VALUES (?, 1, 'tx')",
        new Object[] {Integer.valueOf(id)}, null);
  }

  static String ids() throws DaoException {
    // Reads in a context of its own without a transaction, opened and closed around the query.
    ServiceContext._openServiceContext(TransAttribute.NOT_SUPPORTED, null);
    try {
      return (String) StatementProcessor.selectUnique(null,
          "SELECT COALESCE(GROUP_CONCAT(id ORDER BY id), '') FROM ledger", null, new RowMapper() {
            public Object map(ResultSet rs) throws SQLException {
              return rs.getString(1);
            }
          });
    } finally {
      ServiceContext.closeServiceContext();
    }
  }

  @Test
  public void userTransactionCommitsAndRollsBack() throws Exception {
    ServiceContext.openServiceContext();
    try {
      ServiceContext ctx = ServiceContext.getInstance();
      // The test drives the transaction itself, beginning, committing and rolling back through the
      // context's user transaction.
      SimpleUserTransaction ut = ctx.getUserTransaction();
      // Registered once, the synchronization is called for both transactions below.
      ut.registerSynchronization(SYNC);
      ut.begin();
      insert(1);
      ut.commit();
      ut.begin();
      insert(2);
      ut.rollback();
      assertEquals("tester", ctx.getCallerPrincipal().getName());
      try {
        // setRollbackOnly is refused in a context run through a user transaction.
        ctx.setRollbackOnly();
        fail();
      } catch (IllegalStateException expected) {
      }
    } finally {
      ServiceContext.closeServiceContext();
    }
    assertEquals("1", ids());
    // The rolled-back transaction gets no before-completion call.
    assertEquals("begin;before;committed;begin;rolledback;", sm_events.toString());
  }

  @Test
  public void containerStyleContextsCommitAtCloseUnlessFailedOrMarked() throws Exception {
    ServiceContext._openServiceContext(TransAttribute.REQUIRED, SYNC);
    insert(1);
    // false means the call ended normally, so the REQUIRED context commits row 1.
    ServiceContext._closeServiceContext(false);
    assertEquals("begin;before;committed;", sm_events.toString());

    ServiceContext._openServiceContext(TransAttribute.REQUIRES_NEW, null);
    insert(2);
    // true reports a failure, so row 2 is rolled back.
    ServiceContext._closeServiceContext(true);

    ServiceContext._openServiceContext(TransAttribute.REQUIRES_NEW, null);
    insert(3);
    // Marked rollback-only, row 3 is undone at close even though the close reports success.
    ServiceContext.getInstance().setRollbackOnly();
    assertTrue(ServiceContext.getInstance().getRollbackOnly());
    ServiceContext._closeServiceContext(false);
    // Of the three inserts only row 1 was committed.
    assertEquals("1", ids());

    // a commit that fails on a lost connection is reported as a rollback, and the context is gone
    sm_events.setLength(0);
    ServiceContext._openServiceContext(TransAttribute.REQUIRES_NEW, SYNC);
    insert(4);
    // Closing the JDBC connection under the context makes the commit at close fail.
    ServiceContext.getInstance().getJdbcConnectionRef().get().close();
    try {
      ServiceContext._closeServiceContext(false);
      fail();
    } catch (SystemException expected) {
    }
    assertEquals("begin;before;rolledback;", sm_events.toString());
  }

  @Test
  public void nestedContextsShareOrRefuseTheTransaction() throws Exception {
    try {
      // MANDATORY with no open context has no transaction to join and is refused.
      ServiceContext._openServiceContext(TransAttribute.MANDATORY, null);
      fail();
    } catch (SystemException expected) {
    }

    // a joined context commits with its parent
    ServiceContext._openServiceContext(TransAttribute.REQUIRED, null);
    insert(1);
    ServiceContext._openServiceContext(TransAttribute.REQUIRED, null);
    insert(2);
    // The inner close leaves row 2 pending; all three rows commit at the outer close.
    ServiceContext._closeServiceContext(false);
    insert(3);
    ServiceContext._closeServiceContext(false);
    assertEquals("1,2,3", ids());
    ServiceContext._openServiceContext(TransAttribute.REQUIRES_NEW, null);
    // Empties the table in a separate transaction before the rollback case.
    StatementProcessor.execute(null, "DELETE FROM ledger", null, null);
    ServiceContext._closeServiceContext(false);

    // and is rolled back with it
    ServiceContext._openServiceContext(TransAttribute.REQUIRED, null);
    insert(1);
    ServiceContext._openServiceContext(TransAttribute.MANDATORY, null);
    insert(2);
    try {
      // NEVER inside a transaction is refused, and the failed open leaves the two open contexts as
      // they were.
      ServiceContext._openServiceContext(TransAttribute.NEVER, null);
      fail();
    } catch (SystemException expected) {
    }
    try {
      // A failed close of the joined context throws TransactionRolledbackException yet still
      // closes it; the outer close below then finds the transaction rolled back.
      ServiceContext._closeServiceContext(true);
      fail();
    } catch (TransactionRolledbackException expected) {
    }
    ServiceContext._closeServiceContext(false);
    assertEquals("", ids());

    // a joined SUPPORTS context opening the connection first takes the outer transaction's mode
    ServiceContext._openServiceContext(TransAttribute.REQUIRED, SYNC);
    ServiceContext._openServiceContext(TransAttribute.SUPPORTS, null);
    insert(3);
    ServiceContext._closeServiceContext(false);
    insert(2);
    ServiceContext.getInstance().setRollbackOnly();
    ServiceContext._closeServiceContext(false);
    // begin is logged once, and with rollback-only set there is no before-completion call; both
    // inserts are undone.
    assertEquals("begin;rolledback;", sm_events.toString());
    assertEquals("", ids());
  }

  @Test
  public void connectionsAreConfiguredAndSharedById() throws Exception {
    ServiceContext.openServiceContext();
    try {
      ServiceContext ctx = ServiceContext.getInstance();
      // Read-only and isolation are set before the connection is first fetched, and show on the
      // JDBC connection it yields.
      ctx.setReadOnly(true);
      ctx.setIsolationLevel(IsolationLevel.SERIALIZABLE);
      JdbcConnectionRef ref = ctx.getJdbcConnectionRef();
      // The no-argument getter gives the reference for DEFAULT_CONN_ID_JDBC, the same object on
      // each call.
      assertSame(ref, ctx.getJdbcConnectionRef(ServiceContext.DEFAULT_CONN_ID_JDBC));
      Connection conn = ref.get();
      assertTrue(conn.isReadOnly());
      assertEquals(Connection.TRANSACTION_SERIALIZABLE, conn.getTransactionIsolation());
      // Auto-commit is off, so statements wait for the context's commit or rollback.
      assertFalse(conn.getAutoCommit());
      try {
        // An id with no configuration fails with UndefinedPropertyException naming it.
        ctx.getJdbcConnectionRef("connection.unknown");
        fail();
      } catch (UndefinedPropertyException exc) {
        assertEquals("connection.unknown", exc.getKey());
      }
    } finally {
      ServiceContext.closeServiceContext();
    }
  }
}
