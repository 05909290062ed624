package sba.common.util;

import java.io.IOException;
import java.util.MissingResourceException;

import sba.common.dao.query.GroupSharedObjectInput;
import sba.common.dao.query.GroupSharedObjectOutput;

/** Funcionalidad para clases amigas */
public final class Friends {
	// para Message
	public static final long Message_serialVersionUID = Message.serialVersionUID;
	/**
	 * Exposes the package-private shared-stream form. That form writes bundle and locale through
	 * the shared stream and omits parameters and submessages.
	 */
	public static final void Message_writeExternal(Message message, GroupSharedObjectOutput sharedOut) throws IOException {
		message.writeExternal(sharedOut);
	}
	public static final void Message_readExternal(Message message, GroupSharedObjectInput sharedIn) throws IOException,
			ClassNotFoundException {
		message.readExternal(sharedIn);
	}
	/** Crea un mensaje que falla con una excepción si no encuentra el recurso */
	public static final Message Message_getInstance(String bundleName, String messageId, Object[] params) throws MissingResourceException {
		// Unlike MessageFactory, passes failOnMissingResource as true, so a missing bundle or key
		// throws instead of yielding fallback text.
		return new Message(bundleName, messageId, params, true);
	}
}
