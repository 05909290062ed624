/*
 * Subtype of the sample DAO interface that adds no methods of its own.
 */
package sba.common.dao.sample;

public interface OtherDao extends SampleDao {
}
