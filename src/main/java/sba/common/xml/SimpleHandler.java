package sba.common.xml;

import java.io.InputStream;

import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handler que entrega a las subclases el texto de cada elemento de una lista
 * dada, al cerrarse el elemento. Los dem&aacute;s elementos se ignoran. El DTD
 * se lee como recurso; los errores de validaci&oacute;n son fatales.
 */
public abstract class SimpleHandler
		extends DefaultHandler
{
	/**
	 * Constructor.
	 *
	 * @param dtdSystemId system id con que los documentos declaran el DTD.
	 * @param dtdResourceClass clase en cuyo package est&aacute; el DTD;
	 *        <em>null</em> para la ra&iacute;z del classpath.
	 * @param dtdResourceName nombre del recurso del DTD.
	 * @param elements elementos que se entregan a {@link #handleElement}.
	 */
	protected SimpleHandler(
	String dtdSystemId,
	Class dtdResourceClass,
	String dtdResourceName,
	String[] elements)
	{
		m_dtdSystemId = dtdSystemId;
		m_dtdResourceClass = dtdResourceClass;
		m_dtdResourceName = dtdResourceName;
		m_elements = elements;
	}


	/**
	 * Llamado al comenzar el documento.
	 */
	protected void handleStartDocument() throws SAXException
	{
	}


	/**
	 * Llamado al cerrarse uno de los elementos indicados.
	 *
	 * @param qName nombre del elemento.
	 * @param text texto le&iacute;do desde el &uacute;ltimo elemento abierto o
	 *        cerrado, nunca <em>null</em>.
	 */
	protected abstract void handleElement(
	String qName,
	String text) throws SAXException;


	protected Locator getDocumentLocator()
	{
		return m_locator;
	}


	public void setDocumentLocator(
	Locator locator)
	{
		m_locator = locator;
	}


	public void startDocument() throws SAXException
	{
		handleStartDocument();
	}


	public void startElement(
	String uri,
	String localName,
	String qName,
	org.xml.sax.Attributes attributes)
	{
		m_text.setLength(0);
	}


	public void endElement(
	String uri,
	String localName,
	String qName) throws SAXException
	{
		for (int i = 0; i < m_elements.length; ++i)
			{
				if (m_elements[i].equals(qName))
					{
						handleElement(qName, m_text.toString());
						break;
					}
			}
		m_text.setLength(0);
	}


	public void characters(
	char[] ch,
	int start,
	int length)
	{
		m_text.append(ch, start, length);
	}


	public InputSource resolveEntity(
	String publicId,
	String systemId) throws SAXException
	{
		if (!m_dtdSystemId.equals(systemId))
			{
				return null;
			}

		InputStream in = (m_dtdResourceClass == null)
				? XmlParser.getClassLoader().getResourceAsStream(m_dtdResourceName)
				: m_dtdResourceClass.getResourceAsStream(m_dtdResourceName);
		if (in == null)
			{
				throw new SAXException("DTD no encontrado: " + m_dtdResourceName);
			}

		InputSource source = new InputSource(in);
		source.setSystemId(systemId);
		return source;
	}


	public void error(
	SAXParseException exc) throws SAXException
	{
		throw exc;
	}


	public void fatalError(
	SAXParseException exc) throws SAXException
	{
		throw exc;
	}

	/////////////////////////////////////////////////////////////////////////////
	private final String m_dtdSystemId;
	private final Class m_dtdResourceClass;
	private final String m_dtdResourceName;
	private final String[] m_elements;
	private final StringBuffer m_text = new StringBuffer();
	private Locator m_locator;
}
