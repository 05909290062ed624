package sba.common.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import sba.common.util.StringUtil;

/**
 * Lee recursos XML con un {@link SimpleHandler}, validando contra su DTD.
 */
public final class XmlParser
{
	/**
	 * Lee un recurso XML.
	 *
	 * @param handler recibe los elementos del documento.
	 * @param resourceName nombre del recurso.
	 * @param resourceClass clase junto a la cual se busca el recurso; si es
	 *        <em>null</em>, se busca en la ra&iacute;z del classpath.
	 *
	 * @exception XmlException si el documento no es v&aacute;lido o no se
	 *            puede leer. Un recurso ausente no es un error: el handler
	 *            no recibe nada y rigen los valores por defecto.
	 */
	public static void parse(
	SimpleHandler handler,
	String resourceName,
	Class resourceClass) throws XmlException
	{
		InputStream in = (resourceClass == null)
				? getClassLoader().getResourceAsStream(resourceName)
				: resourceClass.getResourceAsStream(resourceName);
		if (in == null)
			{
				return;
			}

		try
			{
				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setValidating(true);
				InputSource source = new InputSource(in);
				source.setSystemId(resourceName);
				factory.newSAXParser().parse(source, handler);
			}
		catch (SAXParseException exc)
			{
				String msg = StringUtil.concat(resourceName, ":",
						Integer.toString(exc.getLineNumber()), ":",
						Integer.toString(exc.getColumnNumber()), ": ",
						exc.getMessage());
				throw new XmlException(msg, exc);
			}
		catch (SAXException exc)
			{
				throw new XmlException(StringUtil.concat(resourceName, ": ", exc.getMessage()), exc);
			}
		catch (IOException exc)
			{
				throw new XmlException(StringUtil.concat(resourceName, ": ", exc.toString()), exc);
			}
		catch (ParserConfigurationException exc)
			{
				throw new XmlException(StringUtil.concat(resourceName, ": ", exc.toString()), exc);
			}
		finally
			{
				try
					{
						in.close();
					}
				catch (IOException ignore)
					{
					}
			}
	}


	/**
	 * El de la aplicaci&oacute;n (contexto del thread), o el de esta clase.
	 */
	static ClassLoader getClassLoader()
	{
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		return (loader == null) ? XmlParser.class.getClassLoader() : loader;
	}


	private XmlParser()
	{
	}
}
