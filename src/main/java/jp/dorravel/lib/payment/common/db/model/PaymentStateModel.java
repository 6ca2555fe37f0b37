/*
 * Stores PaymentState rows and defines which columns an update may overwrite, keeping stored
 * status, database version and item type when the incoming entity carries a default or
 * unrecognised value. It also queries for rows whose database_version is at least 2 and whose
 * status is not 200.
 */
package jp.dorravel.lib.payment.common.db.model;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.dorravel.lib.payment.common.db.entity.PaymentState;
import jp.dorravel.lib.payment.v3.PurchaseType;

public class PaymentStateModel extends EntityModel<PaymentState> {
    public PaymentStateModel(Context context) {
        super(context, PaymentState.class);
    }

    @Override
    void updateColumns(UpdateBuilder<PaymentState, Integer> builder, PaymentState paymentState) throws SQLException {
        // updated_at is always set to the current time; order_id, purchase_token, purchase_state
        // and original_data are overwritten unconditionally, even with null.
        builder.updateColumnValue("updated_at", new Date());
        builder.updateColumnValue("order_id", paymentState.getOrderId());
        builder.updateColumnValue("purchase_token", paymentState.getPurchaseToken());
        builder.updateColumnValue("purchase_state", paymentState.getPurchaseState());
        builder.updateColumnValue("original_data", paymentState.getOriginalData());
        // Status and database version are written only when they differ from the entity's default
        // constants, so an entity that leaves them unset does not reset the stored values.
        if (PaymentState.DEFAULT_VALUE_STATUS != paymentState.getStatus()) {
            builder.updateColumnValue("status", paymentState.getStatus());
        }
        if (PaymentState.DEFAULT_VALUE_DATABASE_VERSION != paymentState.getDatabaseVersion()) {
            builder.updateColumnValue("database_version", paymentState.getDatabaseVersion());
        }
        // item_type is written only when it equals the inapp or subs name; any other value,
        // including null, leaves the stored column unchanged.
        if (PurchaseType.inapp.toString().equals(paymentState.getItemType())
                || PurchaseType.subs.toString().equals(paymentState.getItemType())) {
            builder.updateColumnValue("item_type", paymentState.getItemType());
        }
    }

    public List<PaymentState> searchPurchaseStatusApiUnPassedResult() {
        List<PaymentState> resultList = run(new SqlExecutor<PaymentState, List<PaymentState>>() {
            @Override
            public List<PaymentState> run(Dao<PaymentState, Integer> dao) throws SQLException {
                // Matches rows with database_version of 2 or more and status other than 200; a row
                // with version 3 and status 500 is returned, one with version 1 is not.
                List<PaymentState> list = dao.queryBuilder()
                        .where().ge("database_version", 2)
                        .and().ne("status", 200)
                        .query();
                return list;
            }
        });

        // A failed query returns null from run, and that null is turned into an empty list.
        return resultList == null ? new ArrayList<PaymentState>() : resultList;
    }
}
