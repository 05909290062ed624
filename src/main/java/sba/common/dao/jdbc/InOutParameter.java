package sba.common.dao.jdbc;

/**
 * Par&aacute;metro de entrada y salida.
 * @see OutParameter
 */
public class InOutParameter extends OutParameter
{


   /**
    * Constructor para par&aacute;metro de entrada y salida
    * @param jdbcType Tipo JDBC del dato (ver Types.java).
    */
   public InOutParameter( int jdbcType )
   {
      // No initial value is set; the parameter starts with only its JDBC type.
      super(jdbcType);
   }


   /**
    * Constructor para par&aacute;metro de entrada y salida
    * @param jdbcType Tipo JDBC del dato (ver Types.java).
    * @param scale scaling (igual que el constructor de OutParameter)
    */
   public InOutParameter( int jdbcType, int scale )
   {
      // Scale is handed to OutParameter unchanged.
      super(jdbcType, scale);
   }


   /**
    * Constructor para par&aacute;metro de entrada y salida con valor inicial
    * @param val Valor del par&aacute;metro de entrada, debe ser distinto de <code>null</code>.
    * @param jdbcType Tipo JDBC del dato (ver Types.java).
    * @throws IllegalArgumentException Valor <code>null</code>.
    */
   public InOutParameter( Object val, int jdbcType )
   {
      super(jdbcType);
      // The type is stored first, then a null value is rejected. Use the constructors without a
      // value to start unset.
      if (val == null) throw new IllegalArgumentException();
      setValue(val);
   }


   /**
    * Constructor para par&aacute;metro de entrada y salida con valor inicial
    * @param val Valor del par&aacute;metro de entrada, debe ser distinto de <code>null</code>.
    * @param jdbcType Tipo JDBC del dato (ver Types.java).
    * @param scale scaling
    * @throws IllegalArgumentException Valor <code>null</code>.
    */
   public InOutParameter( Object val, int jdbcType, int scale )
   {
      // Same rule as the two-argument value constructor, with the scale also passed on.
      super(jdbcType, scale);
      if (val == null) throw new IllegalArgumentException();
      setValue(val);
   }

}
