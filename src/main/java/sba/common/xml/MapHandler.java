package sba.common.xml;

import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Lee pares llave/valor de un XML: al cerrarse cada elemento
 * <em>enclosingTag</em> se agrega al mapa el texto de sus elementos
 * <em>keyTag</em> y <em>valueTag</em>.
 */
public class MapHandler
		extends SimpleHandler
{
	public MapHandler(
	String dtdSystemId,
	Class dtdResourceClass,
	String dtdResourceName,
	String keyTag,
	String valueTag,
	String enclosingTag,
	Map map)
	{
		super(dtdSystemId, dtdResourceClass, dtdResourceName,
				new String[] {keyTag, valueTag, enclosingTag});
		m_keyTag = keyTag;
		m_valueTag = valueTag;
		m_map = map;
	}


	protected void handleElement(
	String qName,
	String text) throws SAXException
	{
		if (qName.equals(m_keyTag))
			{
				m_key = text.trim();
			}
		else if (qName.equals(m_valueTag))
			{
				m_value = text.trim();
			}
		else
			{
				m_map.put(m_key, m_value);
				m_key = null;
				m_value = null;
			}
	}

	/////////////////////////////////////////////////////////////////////////////
	private final String m_keyTag;
	private final String m_valueTag;
	private final Map m_map;
	private String m_key;
	private String m_value;
}
