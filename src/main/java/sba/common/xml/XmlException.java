package sba.common.xml;

/**
 * Error al leer un recurso XML: de SAX, de entrada/salida o de configuraci&oacute;n del parser.
 */
public class XmlException
		extends Exception
{
	public XmlException(
	String msg,
	Exception cause)
	{
		super(msg, cause);
	}
}
