package sba.common.util;

import java.io.Serializable;

/** Error asociado a un índice */
public class AppErrorListItem implements Serializable {
	/**
	 * Index and message are stored as given, without checks.
	 */
	public AppErrorListItem(int index, Message message) {
		m_index = index;
		m_message = message;
	}

	/** Índice asociado al error */
	public int getIndex() {
		return m_index;
	}

	/** Texto del error */
	public Message getMessage() {
		return m_message;
	}

	////////////////////////////////////////////////////////////////////////////

	private int m_index;

	/** Siempre serializable */
	private Message m_message;
}
