package sba.common.util;

import java.io.Serializable;
import java.util.List;

/** Contenedor de {@link AppErrorListItem} */
public class AppErrorList implements Serializable {
	public AppErrorList(List appErrorListItems) {
		// A null or empty list leaves the array null, so callers get null, never a zero-length
		// array.
		if (appErrorListItems != null && appErrorListItems.size() != 0) {
			m_appErrorListItems = new AppErrorListItem[appErrorListItems.size()];
			appErrorListItems.toArray(m_appErrorListItems);
		}
	}

	/** Items de error, o null si no hay ninguno */
	public AppErrorListItem[] getAppErrorListItems() {
		return m_appErrorListItems;
	}

	////////////////////////////////////////////////////////////////////////////

	/** Siempre serializable */
	private AppErrorListItem[] m_appErrorListItems;
}
