/*
 * Exercises StatementProcessor against a test database holding an account table, a ledger table
 * whose rows carry an account id, and an add_numbers procedure. Each test runs inside a service
 * context opened with REQUIRES_NEW, and the ledger is emptied first so inserted ids and row counts
 * start from nothing. The tests cover selects with fetch size and row limits, unique selects and
 * existence checks, update-count checks, batching, out parameters, the generic and CSV row
 * mappers, and the translation of SQL errors into DAO exceptions. One of them uses a faked
 * connection that reports a different database product.
 */
package sba.common.dao.jdbc;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import sba.common.dao.BatchContext;
import sba.common.dao.DaoException;
import sba.common.dao.DataIntegrityException;
import sba.common.dao.DataIterator;
import sba.common.dao.ReferentialIntegrityException;
import sba.common.dao.TruncatedDataIteratorException;
import sba.common.dao.UniqueConstraintException;
import sba.common.resource.ServiceContext;
import sba.common.resource.TransAttribute;

public class StatementProcessorTest {
  /**
   * Maps each row to its name column; shared by the selects below.
   */
  static final RowMapper NAME = new RowMapper() {
    public Object map(ResultSet rs) throws SQLException {
      return rs.getString("name");
    }
  };

  @Before
  public void open() throws DaoException {
    ServiceContext._openServiceContext(TransAttribute.REQUIRES_NEW, null);
    // Empties the ledger so ids inserted by one test never collide with another's and counts start
    // at zero.
    StatementProcessor.execute(null, "DELETE FROM ledger", null, null);
  }

  @After
  public void close() {
    // Runs after every test, failed ones included, so each context opened in open is closed again.
    ServiceContext._closeServiceContext(false);
  }

  /**
   * Returns a table's row count through selectUnique, reading column 1 as an int; the table name
   * is pasted into the SQL text, so only fixed names are passed.
   */
  static int count(String table) throws DaoException {
    return ((Number) StatementProcessor.selectUnique(null, "SELECT COUNT(*) FROM " + table, null, new RowMapper() {
      public Object map(ResultSet rs) throws SQLException {
        return Integer.valueOf(rs.getInt(1));
      }
    })).intValue();
  }

  @Test
  public void selectHonoursFetchSizeAndMaxRows() throws DaoException {
    // The last argument 2 comes back as the iterator's fetch size; it does not cap the rows, since
    // all four accounts after id 1 are returned.
    DataIterator itr = StatementProcessor.select(null, "SELECT name FROM account WHERE id > ? ORDER BY id",
        new Object[] {Integer.valueOf(1)}, NAME, 2);
    assertEquals(2, ((JdbcDataIterator) itr).getFetchSize());
    StringBuffer names = new StringBuffer();
    while (itr.hasNext())
      names.append(itr.next()).append(';');
    assertEquals("Bruno \"B\", Jr;Carla;Dario;Eva;", names.toString());

    // With a limit of 3 the iterator reports 3 as its maximum size.
    itr = StatementProcessor.select(null, "SELECT name FROM account ORDER BY id", null, NAME, 0, 3, false);
    assertEquals(3, itr.getMaxSize());
    for (int i = 0; i < 3; i++)
      itr.next();
    // A fourth row exists, so reading past the limit throws TruncatedDataIteratorException
    // carrying the limit, and afterwards hasNext is false.
    try {
      itr.next();
      fail();
    } catch (TruncatedDataIteratorException exc) {
      assertEquals(3, exc.getMaxSize());
    }
    assertFalse(itr.hasNext());
    // Exactly three rows match here: reaching the limit with nothing left over is not truncation,
    // so no exception is thrown.
    itr = StatementProcessor.select(null, "SELECT name FROM account WHERE id <= 3", null, NAME, 0, 3, false);
    for (int i = 0; i < 3; i++)
      itr.next();
    assertFalse(itr.hasNext());
  }

  @Test
  public void selectUniqueAndExists() throws DaoException {
    String sql = "SELECT name FROM account WHERE id >= ? AND id <= ?";
    // No account has id 9, which gives null rather than an exception.
    assertNull(StatementProcessor.selectUnique(null, sql, new Object[] {Integer.valueOf(9), Integer.valueOf(9)}, NAME));
    assertEquals("Carla", StatementProcessor.selectUnique(null, sql, new Object[] {Integer.valueOf(3), Integer.valueOf(3)}, NAME));
    // Ids 3 through 4 match two rows, which selectUnique rejects with UnexpectedRowCountException.
    try {
      StatementProcessor.selectUnique(null, sql, new Object[] {Integer.valueOf(3), Integer.valueOf(4)}, NAME);
      fail();
    } catch (UnexpectedRowCountException expected) {
    }
    // exists only asks whether the query yields any row: some account has a null balance, and none
    // bears the given name.
    assertTrue(StatementProcessor.exists(null, "SELECT 1 FROM account WHERE balance IS NULL", null));
    assertFalse(StatementProcessor.exists(null, "SELECT 1 FROM account WHERE name = ?", new Object[] {"Nadie"}));
  }

  @Test
  public void executeChecksTheUpdateCount() throws DaoException {
    // NullArgument carries the SQL type, here VARCHAR, so a typed NULL is bound; the check after
    // it finds the note stored as NULL.
    StatementProcessor.execute(null, "INSERT INTO ledger (id, account_id, note) VALUES (?, ?, ?)",
        new Object[] {Integer.valueOf(1), Integer.valueOf(1), NullArgument.getInstance(Types.VARCHAR)},
        ExpectedUpdateCountHandler.EXACTLY_1);
    assertTrue(StatementProcessor.exists(null, "SELECT 1 FROM ledger WHERE note IS NULL", null));
    // The ledger holds only id 1, so this update touches 0 rows and EXACTLY_1 raises
    // UnexpectedRowCountException.
    try {
      StatementProcessor.execute(null, "UPDATE ledger SET note = 'x' WHERE id = ?",
          new Object[] {Integer.valueOf(2)}, ExpectedUpdateCountHandler.EXACTLY_1);
      fail();
    } catch (UnexpectedRowCountException expected) {
    }
  }

  @Test
  public void batchExecutesEveryRow() throws DaoException {
    BatchContext batch = StatementProcessor.getBatchContext();
    final int[] counts = {0};
    // Sums every update count reported, to prove each batched row is accounted for.
    UpdateCountHandler handler = new UpdateCountHandler() {
      public void handle(int count) {
        counts[0] += count;
      }
    };
    batch.begin();
    // With a batch size of 2, rows 1-2 and 3-4 are sent as each pair fills up, so 4 rows are
    // visible while row 5 still waits in the batch.
    for (int i = 1; i <= 5; i++)
      StatementProcessor.execute(null, "INSERT INTO ledger (id, account_id, note) VALUES (?, 2, 'batch')",
          new Object[] {Integer.valueOf(i)}, handler, batch, 2);
    assertEquals(4, count("ledger"));
    // end sends the pending row, giving 5 rows and counts summing to 5.
    batch.end();
    assertEquals(5, count("ledger"));
    assertEquals(5, counts[0]);

    // the same context again, with the same SQL, and a duplicate row translated by the adapter
    batch.begin();
    // Row 6 only half fills a new batch; adding id 1 completes it, so the batch runs at once and
    // the duplicate of row 1 surfaces as UniqueConstraintException from that second call.
    StatementProcessor.execute(null, "INSERT INTO ledger (id, account_id, note) VALUES (?, 2, 'batch')",
        new Object[] {Integer.valueOf(6)}, handler, batch, 2);
    try {
      StatementProcessor.execute(null, "INSERT INTO ledger (id, account_id, note) VALUES (?, 2, 'batch')",
          new Object[] {Integer.valueOf(1)}, handler, batch, 2);
      fail();
    } catch (UniqueConstraintException expected) {
    }
  }

  @Test
  public void storedProcedureFillsItsOutParameter() throws DaoException {
    // The out parameter sits among the arguments like any value and holds the procedure's result
    // after the call: 20 and 22 give 42.
    OutParameter total = new OutParameter(Types.INTEGER);
    StatementProcessor.execute(null, "{call add_numbers(?, ?, ?)}",
        new Object[] {Integer.valueOf(20), Integer.valueOf(22), total}, null);
    assertEquals(42, ((Number) total.getValue()).intValue());
  }

  @Test
  public void genericRowMapperMapsColumnNames() throws DaoException {
    // The generic mapper yields a Map keyed by column name; balance keeps its decimal scale, so it
    // equals 10.50 and would not equal 10.5.
    Map row = (Map) StatementProcessor.selectUnique(null, "SELECT id, balance FROM account WHERE id = 1", null,
        new GenericRowMapper());
    assertEquals(Integer.valueOf(1), row.get("id"));
    assertEquals(new BigDecimal("10.50"), row.get("balance"));
  }

  @Test
  public void sqlErrorsAreTranslatedByProduct() throws Exception {
    String insert = "INSERT INTO ledger (id, account_id) VALUES (?, ?)";
    // The first insert of id 7 succeeds; repeating it violates the key and must come back as
    // UniqueConstraintException.
    StatementProcessor.execute(null, insert, new Object[] {Integer.valueOf(7), Integer.valueOf(1)}, null);
    try {
      StatementProcessor.execute(null, insert, new Object[] {Integer.valueOf(7), Integer.valueOf(1)}, null);
      fail();
    } catch (UniqueConstraintException expected) {
    }
    try {
      // Deleting account 1, which the new ledger row refers to, must fail with an integrity
      // exception that is not the unique-key kind.
      StatementProcessor.execute(null, "DELETE FROM account WHERE id = 1", null, null);
      fail();
    } catch (DataIntegrityException expected) {
      assertFalse(expected instanceof UniqueConstraintException);
    }

    // getMetaData returns a metadata proxy that answers every call with the same product string,
    // and any other connection call throws, so the test fails if choosing the adapter needs more
    // than the metadata.
    Connection oracle = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class[] {Connection.class}, new InvocationHandler() {
          public Object invoke(Object proxy, Method method, Object[] args) {
            if (method.getName().equals("getMetaData"))
              return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {DatabaseMetaData.class},
                  new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                      return "Oracle";
                    }
                  });
            throw new UnsupportedOperationException(method.getName());
          }
        });
    DatabaseAdapter adapter = DatabaseAdapter.getInstance(oracle);
    // The first three errors share SQL state 23000 and differ only in message and vendor code: 1
    // must map to a unique violation, 2292 to a referential one, 1400 to a plain integrity error,
    // while 942 with state 42000 is no integrity error at all.
    assertTrue(adapter.newDaoException(new SQLException("ORA-00001", "23000", 1)) instanceof UniqueConstraintException);
    assertTrue(adapter.newDaoException(new SQLException("ORA-02292", "23000", 2292)) instanceof ReferentialIntegrityException);
    DaoException other = adapter.newDaoException(new SQLException("ORA-01400", "23000", 1400));
    assertTrue(other instanceof DataIntegrityException && !(other instanceof UniqueConstraintException));
    assertFalse(adapter.newDaoException(new SQLException("ORA-00942", "42000", 942)) instanceof DataIntegrityException);
  }

  @Test
  public void csvWriterRowMapperWritesTheLoaderFiles() throws Exception {
    File dir = new File("target/csv");
    dir.mkdirs();
    CsvWriterRowMapper mapper = new CsvWriterRowMapper();
    mapper.open("account", dir.getPath(), "account");
    // Rows reach the files only as the iterator is drained, and close must run before the files
    // are read.
    DataIterator itr = StatementProcessor.select(null,
        "SELECT id, name, balance, opened, opens_at FROM account WHERE id <= 3 ORDER BY id", null, mapper);
    while (itr.hasNext())
      itr.next();
    mapper.close();

    // A value holding a comma or quote is quoted with inner quotes doubled, decimals keep their
    // scale, nulls become empty fields, dates get a time of day and times are written alone.
    assertEquals("1,Ana,10.50,2026-01-15 00:00:00,09:30:00\n"
        + "2,\"Bruno \"\"B\"\", Jr\",-3.25,2025-12-01 00:00:00,18:00:05\n"
        + "3,Carla,,,\n", read(new File(dir, "account.csv")));
    // Beside the data file the mapper writes a parameter file naming the control, log and bad
    // files, and a control file with one typed line per column.
    assertEquals("control = account.ctl\nlog     = account.log\nbad     = account.bad\n",
        read(new File(dir, "account.par")));
    String ctl = read(new File(dir, "account.ctl"));
    assertTrue(ctl, ctl.startsWith("load data\ninfile 'account.csv'\n"));
    assertTrue(ctl, ctl.contains("into table account\n"));
    assertTrue(ctl, ctl.contains("\tid integer external nullif (id=blanks),\n"));
    assertTrue(ctl, ctl.contains("\tname char(255) nullif (name=blanks),\n"));
    assertTrue(ctl, ctl.contains("\tbalance decimal external nullif (balance=blanks),\n"));
    // A time-only value has length 8, so the control file's decode prefixes it with a fixed date
    // before loading it as a timestamp; longer values pass unchanged.
    assertTrue(ctl, ctl.contains("\topens_at timestamp \"yyyy-mm-dd hh24:mi:ss\" nullif (opens_at=blanks)\n"
        + "\t\t\"decode(length(:opens_at), 8, '1970-01-01 '||:opens_at, :opens_at)\"\n)\n"));

    mapper = new CsvWriterRowMapper();
    mapper.open("notes", dir.getPath(), "notes");
    // The SQL literal holds a backslash escape, but the value arrives with a real newline, which
    // the writer must keep inside quotes.
    itr = StatementProcessor.select(null, "SELECT CAST(2.5 AS FLOAT) AS ratio, CAST('a\\nb' AS CHAR(300)) AS body, "
        + "'\\n' AS nl", null, mapper);
    itr.next();
    mapper.close();
    // The float prints as 2.5, and each value holding a newline is quoted, even a lone newline.
    assertEquals("2.5,\"a\nb\",\"\n\"\n", read(new File(dir, "notes.csv")));
    ctl = read(new File(dir, "notes.ctl"));
    // The CHAR(300) column is declared char(300), where the account name column got char(255).
    assertTrue(ctl, ctl.contains("\tbody char(300) nullif (body=blanks),\n"));
  }

  static String read(File file) throws Exception {
    // Decodes the whole file as UTF-8, the encoding the expected strings assume.
    return new String(Files.readAllBytes(file.toPath()), "UTF-8");
  }
}
