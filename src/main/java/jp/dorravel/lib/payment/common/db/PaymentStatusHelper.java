/*
 * Manages the SQLite database that holds purchase states and payment step logs through ORMLite.
 * Callers share one helper through retainInstance and releaseInstance, a reference count that
 * closes the database when the last holder lets go. A fresh install creates both tables from their
 * entity annotations. An upgrade from version 1 adds the two version-2 columns to the existing
 * purchase state table. reCreate, createAllIfNotExist and dropAll act on the same two tables
 * through the helper's connection source.
 */
package jp.dorravel.lib.payment.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import jp.dorravel.lib.payment.common.PurchaseLog;
import jp.dorravel.lib.payment.common.db.entity.PaymentState;
import jp.dorravel.lib.payment.common.db.entity.PaymentStepLog;

public class PaymentStatusHelper extends OrmLiteSqliteOpenHelper {

    /**
     * DB名
     */
    public static final String DATABASE_NAME = ".purchase_state.db";

    /**
     * DBのバージョン
     */
    public static final int DATABASE_VERSION = 2;

    /**
     * single instance
     */
    private static PaymentStatusHelper mInstance;
    /**
     * Number of retainInstance calls not yet matched by releaseInstance; it is reset to zero
     * whenever a new instance is made.
     */
    private static int count = 0;

    /**
     * Each call must be paired with one releaseInstance call. For example, two retains give count
     * 2. The first release drops it to 1 and keeps the database open. The second drops it to 0,
     * closes the helper and clears the instance, so the next retain opens a new one.
     */
    public static synchronized PaymentStatusHelper retainInstance(Context context) {
        if (mInstance == null) {
            count = 0;
            mInstance = new PaymentStatusHelper(context);
        }
        count++;
        return mInstance;
    }

    public static synchronized void releaseInstance() {
        if (mInstance != null) {
            if (count > 0) {
                count--;
            } else {
                // A release with the count already at zero keeps it at zero, so the helper is
                // still closed and cleared below.
                count = 0;
            }
            if (count == 0) {
                mInstance.close();
                mInstance = null;
            }
        }
    }

    /**
     * PaymentStatusHelperのコンストラクタ
     *
     * @param context
     */
    protected PaymentStatusHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * 新規にデータベースが作られるときに呼ばれるコールバック.
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource cs) {
        // A failure here is only printed, so the version is recorded without the tables having
        // been made.
        try {
            createAllIfNotExist();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * アップグレード時
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Only the step from 1 to 2 exists; any oldVersion of 2 or more leaves the schema as it
        // is.
        if (oldVersion < 2) {
            updateDatabaseV2();
        }
    }

    protected void updateDatabaseV2() {
        String table = DatabaseTableConfig.extractTableName(PaymentState.class);
        Dao<PaymentState, Integer> dao;
        String sql;
        try {
            dao = getDao(PaymentState.class);
            // Existing rows get database_version set to 1 and item_type set to 'inapp'. This tells
            // migrated rows apart from rows written by PaymentState.create, which stores version
            // 2.
            sql = String.format("ALTER TABLE `%s` ADD COLUMN %s INTEGER default %d;", table, PaymentState.KEY_DATABASE_VERSION, PaymentState.DEFAULT_VALUE_DATABASE_VERSION);
            execSql(dao, sql);
            sql = String.format("ALTER TABLE `%s` ADD COLUMN %s TEXT default '%s';", table, PaymentState.KEY_ITEM_TYPE, PaymentState.DEFAULT_VALUE_ITEM_TYPE);
            execSql(dao, sql);
        } catch (SQLException e) {
            PurchaseLog.loge("[error] cannot alter `%s` table to upgrade version 2", table);
            e.printStackTrace();
            // Unlike onCreate, a failed upgrade is rethrown, so it propagates out of onUpgrade.
            throw new IllegalStateException("[error] database upgrade v2 failed. : " + e.getMessage());
        }
    }

    private void execSql(Dao dao, String sql) throws SQLException {
        PurchaseLog.logd("[helper] execSql: %s", sql);
        dao.executeRaw(sql);
    }

    public void reCreate() {
        try {
            // Dropping ignores errors, so this also works when a table is already missing; all
            // stored states and logs are lost.
            dropAll();
            createAllIfNotExist();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void createAllIfNotExist() throws SQLException {
        TableUtils.createTableIfNotExists(connectionSource, PaymentState.class);
        TableUtils.createTableIfNotExists(connectionSource, PaymentStepLog.class);
    }

    public void dropAll() throws SQLException {
        TableUtils.dropTable(connectionSource, PaymentState.class, true);
        TableUtils.dropTable(connectionSource, PaymentStepLog.class, true);
    }

}
