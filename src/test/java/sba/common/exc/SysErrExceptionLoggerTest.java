package sba.common.exc;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SysErrExceptionLoggerTest {
  static {
    // Read once, when ExceptionLogger loads: this test class runs in a JVM of its own.
    System.setProperty(ExceptionLogger.LOGGER_PROPERTY, " sba.common.exc.SysErrExceptionLogger ");
  }

  @Test
  public void systemExceptionIsLoggedOnceWithItsId() {
    PrintStream err = System.err;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setErr(new PrintStream(buf, true));
    SystemException exc;
    try {
      exc = new SystemException("boom", new SystemException("cause"));
    } finally {
      System.setErr(err);
    }
    assertTrue(ExceptionLogger.getInstance() instanceof SysErrExceptionLogger);
    String logged = buf.toString();
    // only the innermost loggable exception gets an id and is logged
    assertEquals(logged, 1, logged.split("] sba.common.exc.SystemException").length - 1);
    String str = exc.getCause().toString();
    assertTrue(str, str.matches(
        "\\[\\S+ \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\] sba\\.common\\.exc\\.SystemException: Error de sistema: cause"));
    assertTrue(logged, logged.startsWith(str));
    assertFalse(exc.toString().startsWith("["));
  }
}
