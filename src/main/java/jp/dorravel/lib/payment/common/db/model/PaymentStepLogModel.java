/*
 * Stores PaymentStepLog rows as an append-only log: update and insertOrUpdate throw
 * IllegalAccessError, so rows can only be added through insert and removed with delete or
 * deleteAll. updateColumns is empty because the overridden update never calls it.
 */
package jp.dorravel.lib.payment.common.db.model;

import android.content.Context;

import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;

import jp.dorravel.lib.payment.common.db.entity.PaymentStepLog;

public class PaymentStepLogModel extends EntityModel<PaymentStepLog> {
    public PaymentStepLogModel(Context context) {
        super(context, PaymentStepLog.class);
    }

    @Override
    public int update(PaymentStepLog t, Integer id) {
        throw new IllegalAccessError("update method is not allowed with payment step log.");
    }

    @Override
    public int insertOrUpdate(PaymentStepLog t) {
        throw new IllegalAccessError("insertOrUpdate method is not allowed with payment step log.");
    }

    @Override
    void updateColumns(UpdateBuilder<PaymentStepLog, Integer> builder, PaymentStepLog paymentStepLog) throws SQLException {
        // DO nothing.
    }
}
