/*
 * Checks the payment database through PaymentStateModel. A database left at schema version 1 is
 * upgraded when first opened, and its rows survive. An insert that breaks the unique order id
 * gives -1 instead of throwing, and the row count stays unchanged.
 */
package jp.dorravel.lib.payment.common.db;

import static jp.dorravel.lib.payment.Purchases.json;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import jp.dorravel.lib.payment.common.db.entity.PaymentState;
import jp.dorravel.lib.payment.common.db.model.PaymentStateModel;
import jp.dorravel.lib.payment.v3.PurchaseData;

@RunWith(RobolectricTestRunner.class)
public class PaymentStatusHelperTest {

    @Test
    public void upgradeFromVersionOneKeepsTheRows() {
        Application app = RuntimeEnvironment.getApplication();
        // A version-1 database, before the database version and item type columns.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(PaymentStatusHelper.DATABASE_NAME), null);
        // Creates only the version-1 columns. The upgrade must add the rest and fill them in for
        // rows that already exist.
        db.execSQL("CREATE TABLE `paymentstate` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `created_at` VARCHAR, `status` INTEGER,"
                + " `order_id` VARCHAR UNIQUE, `purchase_token` VARCHAR, `purchase_state` INTEGER, `original_data` VARCHAR, `updated_at` VARCHAR)");
        ContentValues row = new ContentValues();
        row.put("status", 500);
        row.put("order_id", "GPA.old-1");
        row.put("original_data", "{\"orderId\":\"GPA.old-1\"}");
        db.insert("paymentstate", null, row);
        // Stamping the file with version 1 before closing it means that opening it through the
        // model has to run the upgrade step from version 1.
        db.setVersion(1);
        db.close();

        PaymentStateModel model = new PaymentStateModel(app);
        List<PaymentState> states = model.all();

        assertEquals(1, states.size());
        PaymentState state = states.get(0);
        // Compared as one string so that a failure shows every field at once. The old row keeps
        // order id GPA.old-1 and status 500, and the upgrade gives it database version 1 and item
        // type "inapp".
        assertEquals("GPA.old-1 500 1 inapp", state.getOrderId() + " " + state.getStatus() + " "
                + state.getDatabaseVersion() + " " + state.getItemType());
        // Rows of version 1 are not re-posted.
        assertEquals(0, model.searchPurchaseStatusApiUnPassedResult().size());
    }

    @Test
    public void aFailedWriteReturnsMinusOne() throws Exception {
        PaymentStateModel model = new PaymentStateModel(RuntimeEnvironment.getApplication());
        String order = json("GPA.twice-1", "item");
        // The first insert into the empty table gives 1.
        assertEquals(1, model.insert(PaymentState.create(new PurchaseData("inapp", order, ""), 500)));
        // The order id is unique, so a second row of the same order fails.
        assertEquals(-1, model.insert(PaymentState.create(new PurchaseData("inapp", order, ""), 500)));
        // The failed second insert leaves exactly the one row.
        assertEquals(1L, model.countAll());
    }
}
