package sba.common.resource;

import java.util.Map;

import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import sba.common.util.StringUtil;
import sba.common.xml.SimpleHandler;

/**
 * Clase que brinda servicios para leer un XML que contiene entradas para el
 * ambiente de ejecuci&oacute;n.
 * <p>
 */
class EnvironmentHandler
		extends SimpleHandler
{
	/**
	 * Constructor.
	 * <p>
	 *
	 * @param map donde se agregaran las entradas leidas del XML.
	 */
	public EnvironmentHandler(
	Map map)
	{
		// handleElement expects only the element names passed here; any other name fails its
		// assertion.
		super(DTD_SYSTEM_ID, null, DTD_RESOURCE_NAME, sm_elements);
		m_map = map;
	}

	@Override
	protected void handleElement(
	String qName,
	String data) throws SAXException
	{
		// Child elements end before their env-entry ends, so name, value and type are all
		// collected by the time ENV_ENTRY arrives.
		if (qName.equals(NAME))
			{
				m_name = data;
			}
		else if (qName.equals(VALUE))
			{
				m_value = data;
			}
		else if (qName.equals(TYPE))
			{
				m_type = data;
			}
		else if (qName.equals(ENV_ENTRY))
			{
				// Agrega la entrada al mapa
				if ((m_name != null) && (m_value != null) && (m_type != null))
					{
						// The first definition of a name wins; later duplicates, and keys already
						// in the caller's map, are not overwritten.
						if (!m_map.containsKey(m_name))
							{
								Object obj = getValue(
										m_type,
										m_value,
										getDocumentLocator());
								m_map.put(m_name, obj);
							}
					}

				// Reset after every entry, so parts of one entry never leak into the next. An
				// entry missing any part is dropped without error.
				m_name = null;
				m_value = null;
				m_type = null;
			}
		else
			{
				assert false : qName;
			}
	}

	/**
	 * Devuelve un valor segun el formato de un XML Environment.
	 *
	 * @param   type tipo a la clase (String) que representa el tipo.
	 * @param   value valor a convertir al tipo especificado.
	 * @param   locator para producir la informaci&oacute;n de posici&oacute;n
	 *          si se presenta un error.
	 *
	 * @return  objeto convertido al tipo especificado.
	 *
	 * @exception   SAXException si se produce algun error en la 'traduccion'
	 *              del valor.
	 */
	private static Object getValue(
	String type,
	String value,
	Locator locator) throws SAXException
	{
		// ret stays null for a Character value that is not exactly one character long, or when the
		// number does not parse.
		Object ret = null;

		try
			{
				// Convierte el valor al tipo solicitado
				if (type.equals("java.lang.String"))
					{
						ret = value;
					}
				else if (type.equals("java.lang.Character"))
					{
						if ((value != null) && (value.length() == 1))
							{
								ret = new Character(value.charAt(0));
							}
					}
				else if (type.equals("java.lang.Boolean"))
					{
						// Never fails: any text other than "true", in any case, gives false.
						ret = Boolean.valueOf(value);
					}
				else if (type.equals("java.lang.Byte"))
					{
						// Accepts -128 to 127 only; "200" throws NumberFormatException and is
						// reported below as incompatible.
						ret = new Byte(value);
					}
				else if (type.equals("java.lang.Double"))
					{
						ret = new Double(value);
					}
				else if (type.equals("java.lang.Float"))
					{
						ret = new Float(value);
					}
				else if (type.equals("java.lang.Integer"))
					{
						ret = new Integer(value);
					}
				else if (type.equals("java.lang.Long"))
					{
						ret = new Long(value);
					}
				else if (type.equals("java.lang.Short"))
					{
						ret = new Short(value);
					}
				else
					{
						String msg = StringUtil.concat(
									"Tipo no soportado: ", type);
						// Not caught by the NumberFormatException handler, so this message reaches
						// the caller unchanged.
						throw new SAXParseException(msg, locator);
					}
			}
		catch (NumberFormatException exc)
			{
				// 'ret' quedara en null
			}

		if (ret == null)
			{
				String msg = StringUtil.concat(
								"Valor incompatible con el tipo: tipo=", type,
											", valor=", value);
				throw new SAXParseException(msg, locator);
			}

		return ret;
	}

	/////////////////////////////////////////////////////////////////////////////
	private Map m_map;
	private String m_name;
	private String m_value;
	private String m_type;
	private static final String DTD_RESOURCE_NAME = "environment.dtd";
	/**
	 * Gives "file:/environment.dtd".
	 */
	private static final String DTD_SYSTEM_ID = "file:/" + DTD_RESOURCE_NAME;
	private static final String ENV_ENTRY = "env-entry";
	private static final String NAME = "env-entry-name";
	private static final String VALUE = "env-entry-value";
	private static final String TYPE = "env-entry-type";
	private static final String[] sm_elements =
	{
		ENV_ENTRY,
					NAME,
					VALUE,
					TYPE
	};
}
