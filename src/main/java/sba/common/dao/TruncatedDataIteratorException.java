package sba.common.dao;

/**
 * Excepci&oacute;n lanzada por un iterador al alcanzarse la cantidad 
 * m&aacute;xima de datos en la iteraci&oacute;n.
 * <p>La excepci&oacute;n lleva el valor m&aacute;ximo
 * establecido por el iterador.
 */
public class TruncatedDataIteratorException extends DaoException
{

    /**
     * Crea la excepci&oacute;n
     * @param maximumSize Valor m&aacute;ximo (alcanzado)
     */
    public TruncatedDataIteratorException( int maximumSize )
    {
        // The message is only the limit as decimal text; for example, 500 gives "500".
        super(Integer.toString(maximumSize));
        m_maxSize = maximumSize;
    }

    /**
     * Obtiene el valor m&aacute;ximo (l&iacute;mite) de elementos del iterador
     * @return L&iacute;mite establecido.
     */
    public int getMaxSize()
    {
        return m_maxSize;
    }


    private int m_maxSize;

}
