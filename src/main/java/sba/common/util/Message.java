package sba.common.util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import sba.common.dao.query.GroupSharedObjectInput;
import sba.common.dao.query.GroupSharedObjectOutput;
import sba.common.io.SerialUtil;

/** Mensaje localizable, cuyo texto se almacena asociada a una llave y tiene un número variable de parámetros.
 * @see ResourceBundle */
public class Message implements Externalizable {
	/** Submensajes asociados, o null si no hay */
	public Message[] getSubMessages() {
		return m_subMessages;
	}

	/** Constructor requerido por Externalizable */
	public Message() {}

	/** Contenido según el locale por defecto del proceso. */
	public String getMessage() {
		return getMessage(Locale.getDefault());
	}

	/** Contenido que depende de un locale definido en ese momento.  Si el locale dado es null, o no se encuentra el recurso,
	 * retorna el mensaje formateado al crear la instancia. */
	public String getMessage(Locale locale) {
		String message = null;
		// Reformats only for a locale other than the construction one. Null, the same locale or a
		// missing resource return the text fixed at construction.
		if (locale != null && !locale.equals(m_defaultMessageLocale))
			message = formatMessage(locale, false);
		return message != null ? message : m_defaultMessage;
	}

	/** Mensaje formateado con el locale por defecto al momento de crear la instancia */
	public String toString() {
		return m_defaultMessage;
	}

	/** Permite asociar submensajes al mensaje en curso */
	public void setSubMessages(List subMessages) {
		if (subMessages == null || subMessages.size() == 0)
			m_subMessages = null;
		else {
			m_subMessages = new Message[subMessages.size()];
			subMessages.toArray(m_subMessages);
		}
	}

	/** Método indicado por el contrato de Externalizable. NO optimiza mediante GroupSharedObjectOutput. */
	public void writeExternal(ObjectOutput out) throws IOException {
		writeExternal(out, null);
	}

	/** Método indicado por el contrato de Externalizable. NO optimiza mediante GroupSharedObjectInput. */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		readExternal(in, null);
	}

	/** Escribe el resto de propiedades de esta clase optimizando GroupSharedObjectOutput. */
	void writeExternal(GroupSharedObjectOutput sharedOut) throws IOException {
		writeExternal(sharedOut.getObjectOutput(), sharedOut);
	}

	/** Lee el resto de propiedades de esta clase optimizando GroupSharedObjectInput. */
	void readExternal(GroupSharedObjectInput sharedIn) throws IOException, ClassNotFoundException {
		readExternal(sharedIn.getObjectInput(), sharedIn);
	}

	/** @param failOnMissingResource
	 *            Si no localiza un recurso informa con una excepción */
	Message(String bundleName, String messageId, Object[] params, boolean failOnMissingResource)
			throws MissingResourceException {
		m_bundleName = bundleName;
		m_messageId = messageId;
		m_params = params;
		m_defaultMessageLocale = Locale.getDefault();
		// ATENCION: ojo que no usa #getMessage() porque lee el mensaje desde la inicialización
		m_defaultMessage = formatMessage(m_defaultMessageLocale, failOnMissingResource);

		// Fallback text is "bundle.id: p1, p2": bundle "errs", id "E1", params {5, "x"} give
		// "errs.E1: 5, x".
		if (m_defaultMessage == null) {
			// construir un mensaje con toda la información necesaria
			StringBuffer buf = new StringBuffer(100);
			buf.append(m_bundleName);
			buf.append('.');
			buf.append(m_messageId);
			buf.append(": ");
			if (m_params != null)
				for (int i = 0; i < m_params.length; i++) {
					if (i > 0)
						buf.append(", ");
					buf.append(m_params[i]);
				}
			m_defaultMessage = buf.toString();
		}
	}

	private String formatMessage(Locale locale, boolean failOnMissingResource) throws MissingResourceException {
		try {
			ResourceBundle bundle = ResourceBundle.getBundle(m_bundleName, locale);
			String pattern = bundle.getString(m_messageId);
			// Patterns without "{0" are returned raw, so MessageFormat quoting rules never apply
			// to them.
			if (m_params == null || m_params.length == 0 || pattern.indexOf("{0") < 0)
				return pattern;

			return new MessageFormat(pattern, locale).format(m_params);
		} catch (MissingResourceException exc) {
			// Only MissingResourceException is handled here. A malformed pattern still propagates
			// from MessageFormat.
			if (failOnMissingResource)
				throw exc;
		}
		return null;
	}

	///////////////////////////////////////////////////////////////////////////

	/** Escritura común, opcionalmente optimizada con GroupSharedObjectOutput */
	private void writeExternal(ObjectOutput out, GroupSharedObjectOutput sharedOut) throws IOException {
		// Field order must match readExternal exactly: id, default text, bundle, locale, then
		// parameters and submessages.
		SerialUtil.writeString(out, m_messageId);
		SerialUtil.writeString(out, m_defaultMessage);
		// The shared form ends after bundle and locale, so parameters and submessages are null
		// after reading. Another locale then formats without parameters.
		if (sharedOut != null) {
			sharedOut.writeString(m_bundleName);
			sharedOut.writeLocale(m_defaultMessageLocale);
			return;
		}

		SerialUtil.writeString(out, m_bundleName);
		SerialUtil.writeLocale(out, m_defaultMessageLocale);
		if (m_params == null || m_params.length == 0)
			out.writeByte(0);
		else {
			// Count is read back as an unsigned byte, so only up to 255 parameters round-trip.
			out.writeByte(m_params.length);
			for (int i = 0; i < m_params.length; i++)
				out.writeObject(m_params[i]);
		}
		// esto es recursivo hasta definir un sub-sub-sub... mensaje nulo
		if (m_subMessages == null)
			SerialUtil.writeSmallUnsignedInt(out, 0);
		else {
			SerialUtil.writeSmallUnsignedInt(out, m_subMessages.length);
			for (int i = 0; i < m_subMessages.length; i++)
				m_subMessages[i].writeExternal(out);
		}
	}

	/** Lectura común, opcionalmente optimizada con GroupSharedObjectInput */
	private void readExternal(ObjectInput in, GroupSharedObjectInput sharedIn) throws IOException, ClassNotFoundException {
		m_messageId = SerialUtil.readString(in);
		m_defaultMessage = SerialUtil.readString(in);
		if (sharedIn != null) {
			m_bundleName = sharedIn.readString();
			m_defaultMessageLocale = sharedIn.readLocale();
			return;
		}

		m_bundleName = SerialUtil.readString(in);
		m_defaultMessageLocale = SerialUtil.readLocale(in);

		int len = in.readUnsignedByte();
		if (len != 0) {
			m_params = new Object[len];
			for (int i = 0; i < len; i++)
				m_params[i] = in.readObject();
		}
		// esto es recursivo hasta recibir un sub-mensaje nulo
		len = SerialUtil.readSmallUnsignedInt(in);
		if (len != 0) {
			m_subMessages = new Message[len];
			for (int i = 0; i < len; i++) {
				// Each submessage is read with the plain form, mirroring how writeExternal wrote
				// it, its own submessages included.
				Message message = new Message();
				message.readExternal(in);
				m_subMessages[i] = message;
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////

	private String m_bundleName;

	private String m_messageId;

	private Object[] m_params;

	private String m_defaultMessage;

	private Locale m_defaultMessageLocale;

	private Message[] m_subMessages;

	/**
	 * Exposed to other packages through Friends.Message_serialVersionUID.
	 */
	static final long serialVersionUID = 1L;
}
