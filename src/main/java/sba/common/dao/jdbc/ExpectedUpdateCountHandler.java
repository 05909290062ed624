package sba.common.dao.jdbc;

/**
 * Controlador que arroja una excepci&oacute;n si la 
 * cantidad de actualizaciones ejecutadas sobre la tabla difiere
 * de la esperada.
 */
public class ExpectedUpdateCountHandler implements UpdateCountHandler
{


 

   /**
    * Constructor para cantidad de actualizaciones exactas
    * @param exactCount Cuenta exacta.
    */
   public ExpectedUpdateCountHandler( int exactCount )
   {
      this(exactCount, exactCount);
   }


   /**
    * Constructor con cuentas m&iacute;nima y m&aacute;xima. 
    * @param minCount Cuenta m&iacute;nima. En cero no plantea validaci&oacute;n
    * de tener un valor m&iacute;nimo. En vez de cero se usa el alias <b>-1</b>.
    * @param maxCount Cuenta m&aacute;xima. En Integer.MAX_VALUE no plantea validaci&oacute;n
    * de tener un valor m&aacute;ximo. En vez de Integer.MAX_VALUE se usa el alias
    * <b>-1</b>.
    * @throws IllegalArgumentException Valores fuera de rango.
    */
   public ExpectedUpdateCountHandler( int minCount, int maxCount )
   {
      // -1 is the only negative accepted and stands for "no bound" on that side.
      if (minCount < -1 || maxCount < -1)
      {
         throw new IllegalArgumentException();
      }

      // For example, (1, -1) becomes 1..Integer.MAX_VALUE, while (3, 2) is rejected below.
      m_minCount = (minCount == -1) ? 0 : minCount;
      m_maxCount = (maxCount == -1) ? Integer.MAX_VALUE : maxCount;
      if (m_minCount > m_maxCount)
      {
         throw new IllegalArgumentException();
      }
   }


   public void handle( int updateCount ) throws UnexpectedRowCountException
   {
      // Both bounds are inclusive. With min 0 and no max, this never throws.
      if (updateCount < m_minCount || updateCount > m_maxCount)
      {
         StringBuffer msg = new StringBuffer(200);
         msg.append("update-count distinto al esperado: ");
         msg.append(updateCount);
         msg.append(" (");

         // For example, EXACTLY_1 receiving 0 gives "update-count distinto al esperado: 0
         // (cantidad esperada: 1)".
         if (m_minCount == m_maxCount)
         {
            msg.append("cantidad esperada: ");
            msg.append(m_minCount);
         }
         else
         {
            // A bound left open (min 0 or max MAX_VALUE) is omitted from the message.
            if (m_minCount > 0) 
            {
               msg.append("cantidad mínima esperada: ");
               msg.append(m_minCount);
            }
            if (m_maxCount < Integer.MAX_VALUE)
            {
               if (m_minCount > 0)
               {
                  msg.append(", ");
               }
               msg.append("cantidad máxima esperada: ");
               msg.append(m_maxCount);
            }
         }
         msg.append(')');

         throw new UnexpectedRowCountException(msg.toString());
      }
   }


   private int m_minCount;
   private int m_maxCount;

   // --------  configuraciones predeterminadas  --------

   public static final ExpectedUpdateCountHandler EXACTLY_1 = 
      new ExpectedUpdateCountHandler(1);

   /**
    * Fields are set only in the constructor, so these shared instances can be reused freely.
    */
   public static final ExpectedUpdateCountHandler MINIMUM_1  = 
      new ExpectedUpdateCountHandler(1, -1);

}
