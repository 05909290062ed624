/*
 * Three colours whose display names come from the sample catalog bundle under "colour." plus the
 * id, for example "colour.R" for RED.
 */
package sba.common.dao.sample;

import sba.common.util.Enum;
import sba.common.util.MessageFactory;

/** Test enumeration of the catalog's colour field. */
public final class Colour extends Enum {
  static final class Names extends MessageFactory {
    Names(String id) {
      super(id);
    }

    protected String getBundleName() {
      return "sba.common.dao.sample.Catalog";
    }
  }

  public static final Colour RED = new Colour("R");
  public static final Colour BLUE = new Colour("B");
  public static final Colour GREEN = new Colour("G");
  /**
   * getInstances returns this array, so R, B, G is the order the base class sees.
   */
  public static final Colour[] INSTANCES = {RED, BLUE, GREEN};

  private Colour(String id) {
    super(id, new Names("colour." + id));
  }

  protected Enum[] getInstances() {
    return INSTANCES;
  }
}
