package sba.common.util;

/** Localiza el texto dependiendo de un locale.  Todo mensaje puede tener parámetros específicos según una llave única concreta.
 * @see Message */
public abstract class MessageFactory {
	/** Obtiene un mensaje sin parámetros */
	public final Message getMessage() {
		// No parameters, so the pattern is returned unformatted.
		return getMessage(null);
	}

	/** Obtiene un mensaje con parámetros */
	public final Message getMessage(Object[] params) {
		// failOnMissingResource is false, so a missing bundle or key gives the "bundle.id: params"
		// fallback instead of an exception.
		return new Message(getBundleName(), m_messageId, params, false);
	}

	///////////////////////////////////////////////////////////////////////////

	/** Asocia la llave del mensaje */
	protected MessageFactory(String messageId) {
		m_messageId = messageId;
	}

	/** Nombre del bundle que contiene la llave de este mensaje. Invocado cada vez que se crea un mensaje. */
	protected abstract String getBundleName();

	///////////////////////////////////////////////////////////////////////////

	private String m_messageId;
}
