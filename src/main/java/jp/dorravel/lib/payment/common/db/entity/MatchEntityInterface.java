/*
 * Gives a column name and this entity's value in that column.
 */
package jp.dorravel.lib.payment.common.db.entity;

public interface MatchEntityInterface {
    public String getRepresentativeKey();
    public Object getRepresentativeValue();
}
