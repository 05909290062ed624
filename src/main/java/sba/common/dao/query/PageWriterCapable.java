package sba.common.dao.query;

/** The PageWriterCapable interface is thought to be implemented by
 * iterators which can be serialized through a PageWriter.
 * @see PageWriter */

public interface PageWriterCapable{
	// <editor-fold defaultstate="collapsed" desc="PageWriterCapable signature">

	/** Returns true in case that PageWriter based serialization
	 * is possible.
	 * @return True if PageWriter based serialization is possible */

	boolean isPageWriterCapable();

	/** Sets the PageWriter instance to be used for serialization.
	 * @param pageWriter The PageWriter instance */

	void setPageWriter(PageWriter pageWriter);

	// </editor-fold>
}
