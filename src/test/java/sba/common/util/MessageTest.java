/*
 * Checks that messages and enum descriptions are read from resource bundles and formatted in the
 * default locale or in a locale passed in. When a key is missing, the message text is built from
 * the bundle name, the id and the parameters.
 */
package sba.common.util;

import static org.junit.Assert.*;

import java.util.Locale;

import org.junit.Test;

import sba.common.dao.query.FieldOperator;
import sba.common.dao.query.FieldType;
import sba.common.dao.query.LogicalOperator;

public class MessageTest {
  static {
    // this class runs in a JVM of its own
    Locale.setDefault(new Locale("es", "AR"));
  }

  /**
   * Message ids for a test bundle; getBundleName names the bundle that their keys are looked up
   * in.
   */
  static final class TestMessages extends MessageFactory {
    static final TestMessages GREETING = new TestMessages("GREETING");
    static final TestMessages MISSING = new TestMessages("MISSING");

    private TestMessages(String id) {
      super(id);
    }

    protected String getBundleName() {
      return "sba.common.util.TestMessages";
    }
  }

  @Test
  public void descriptionsComeFromTheBundles() {
    assertEquals("Fecha y hora", FieldType.DATE_TIME.getDescription().getMessage());
    assertEquals("contiene", FieldOperator.CONTAINS.getDescription().getMessage());
    assertEquals("o", LogicalOperator.OR.getDescription().toString());
    Message greeting = TestMessages.GREETING.getMessage(new Object[] {"Ana", Double.valueOf(1234.5)});
    // The default es_AR locale formats 1234.5 as 1.234,50, while English gives 1,234.50.
    assertEquals("Hola Ana, saldo 1.234,50", greeting.getMessage());
    assertEquals("Hello Ana, balance 1,234.50", greeting.getMessage(Locale.ENGLISH));
  }

  @Test
  public void missingKeyFallsBackToBundleIdAndParameters() {
    Message missing = TestMessages.MISSING.getMessage(new Object[] {Integer.valueOf(5), "x"});
    // The missing key falls back to bundle name, a dot and the id, followed by the parameters
    // joined by a comma and a space, whatever the locale.
    assertEquals("sba.common.util.TestMessages.MISSING: 5, x", missing.getMessage());
    assertEquals("sba.common.util.TestMessages.MISSING: 5, x", missing.getMessage(Locale.ENGLISH));
  }
}
