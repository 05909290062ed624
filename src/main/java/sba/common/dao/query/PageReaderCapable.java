/*
 * Lets an object receive the PageReader that decodes its result pages.
 */
package sba.common.dao.query;

public interface PageReaderCapable {
    void setPageReader(PageReader pageReader);
}
