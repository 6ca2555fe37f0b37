/*
 * Wraps ORMLite DAO calls for one JsonEntity type so that subclasses only decide which columns an
 * update writes. Every public operation passes a SqlExecutor callback to run, which retains the
 * shared PaymentStatusHelper, gets the DAO for the entity class, runs the callback and releases
 * the helper. insertOrUpdate first looks up an existing row through the entity's representative
 * key, then updates that id or creates a new row. A SQLException is not thrown to the caller; it
 * is turned into a fallback value such as -1 or null.
 */
package jp.dorravel.lib.payment.common.db.model;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jp.dorravel.lib.payment.common.PurchaseLog;
import jp.dorravel.lib.payment.common.db.PaymentStatusHelper;
import jp.dorravel.lib.payment.common.db.entity.JsonEntity;

/**
 * 永続化モデル基本クラス
 *
 * @param <T>
 */
public abstract class EntityModel<T extends JsonEntity> {
    private Context context;
    /**
     * Entity class handed to helper.getDao in run to pick the DAO for this model.
     */
    private Class<T> clazz;

    protected Context getContext() {
        return context;
    }

    public Class<T> getClazz() {
        return clazz;
    }

    public EntityModel(Context context, Class<T> clazz) {
        this.context = context;
        this.clazz = clazz;
    }

    /**
     * An id of 0 or more counts as an existing row, so getExistId returning 5 leads to update(t,
     * 5) and returning -1 leads to insert(t).
     */
    public int insertOrUpdate(final T t) {
        final int id = getExistId(t);
        return id >= 0 ? update(t, id) : insert(t);
    }

    /**
     * Returns the number of rows changed, or -1 on failure; the where clause is set first and the
     * subclass then adds the column values through updateColumns.
     */
    public int update(final T t, final Integer id) {
        return run(new SqlExecutor<T, Integer>() {
            @Override
            public Integer run(Dao<T, Integer> dao) throws SQLException {
                UpdateBuilder<T, Integer> builder = dao.updateBuilder();
                builder.where().eq("id", id);
                updateColumns(builder, t);
                return builder.update();
            }
        }, -1);
    }

    /**
     * Returns the row count that dao.create reports, or -1 when the DAO cannot be obtained or a
     * SQLException occurs.
     */
    public int insert(final T t) {
        return run(new SqlExecutor<T, Integer>() {
            @Override
            public Integer run(Dao<T, Integer> dao) throws SQLException {
                return dao.create(t);
            }
        }, -1);
    }

    public int delete(final Integer id) {
        return run(new SqlExecutor<T, Integer>() {
            @Override
            public Integer run(Dao<T, Integer> dao) throws SQLException {
                return dao.deleteById(id);
            }
        }, -1);
    }

    public int deleteAll() {
        return run(new SqlExecutor<T, Integer>() {
            @Override
            public Integer run(Dao<T, Integer> dao) throws SQLException {
                // No where clause is added, so every row of the entity's table is deleted and the
                // deleted count is returned.
                DeleteBuilder<T, Integer> builder = dao.deleteBuilder();
                // 削除件数
                return builder.delete();
            }
        }, -1);
    }

    /**
     * The fallback is -1L rather than 0, so a failure can be told apart from an empty table.
     */
    public long countAll() {
        return run(new SqlExecutor<T, Long>() {
            @Override
            public Long run(Dao<T, Integer> dao) throws SQLException {
                return dao.countOf();
            }
        }, -1L);
    }

    /**
     * 登録済みデータチェック 代表キーにて既存データチェックする
     *
     * @param t
     * @return 既存データならID、無ければ-1
     */
    public int getExistId(final T t) {
        // A null representative value returns -1 without opening the database, so such an entity
        // always goes down the insert path; when several rows match, only the first row's id is
        // used.
        return t.getRepresentativeValue() == null ? -1 : run(new SqlExecutor<T, Integer>() {
            @Override
            public Integer run(Dao<T, Integer> dao) throws SQLException {
                List<T> list = dao.queryForEq(t.getRepresentativeKey(), t.getRepresentativeValue());

                if (null != list && !list.isEmpty()) {
                    final T result = list.get(0);
                    return result == null ? new Integer(-1) : result.getId();
                }
                return new Integer(-1);
            }
        }, -1);
    }

    /**
     * Returns null both when no row has this id and when the query fails.
     */
    public T getById(final Integer id) {
        return run(new SqlExecutor<T, T>() {
            @Override
            public T run(Dao<T, Integer> dao) throws SQLException {
                return dao.queryForId(id);
            }
        });
    }

    public List<T> all() {
        List<T> list = run(new SqlExecutor<T, List<T>>() {
            @Override
            public List<T> run(Dao<T, Integer> dao) throws SQLException {
                return dao.queryForAll();
            }
        });
        // A failed query gives null from run, which is replaced by an empty list so callers can
        // iterate without a null check.
        return list == null ? new ArrayList<T>() : list;
    }

    /**
     * Called from update after the id condition is set; implementations add updateColumnValue
     * calls for the columns to overwrite.
     */
    abstract void updateColumns(UpdateBuilder<T, Integer> builder, T t) throws SQLException;

    /**
     * Callback that receives the DAO for entity type T and returns a result of type J.
     */
    public interface SqlExecutor<T, J> {
        J run(Dao<T, Integer> dao) throws SQLException;
    }

    /**
     * QueryBuilderに対して実際のクエリ作成処理を記述
     *
     * @param exec
     * @return 実行結果、失敗時はnull
     */
    public <J> J run(SqlExecutor<T, J> exec) {
        return run(exec, null);
    }

    /**
     * QueryBuilderに対して実際のクエリ作成処理を記述
     *
     * @param exec
     * @param fail 失敗時に返す値
     * @return 実行結果、失敗時はfail
     */
    public <J> J run(SqlExecutor<T, J> exec, J fail) {
        // The finally block calls releaseInstance on every exit, including the early return when
        // the DAO is null and the caught SQLException, so each retainInstance is matched by a
        // release.
        PaymentStatusHelper helper = null;
        try {
            helper = PaymentStatusHelper.retainInstance(getContext());
            Dao<T, Integer> dao = helper.getDao(getClazz());
            if (dao == null) {
                PurchaseLog.loge("[entity] helper cannot get writable object");
                return fail;
            }
            return exec.run(dao);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            PaymentStatusHelper.releaseInstance();
        }
        return fail;
    }
}
