/*
 * Stores one log entry per payment step: the message, and the class, method and line of the code
 * that logged it. create takes that location from SourceInfo at a stack position the caller
 * chooses. The generated id stays the representative key.
 */
package jp.dorravel.lib.payment.common.db.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import jp.dorravel.lib.payment.common.SourceInfo;

@DatabaseTable
public class PaymentStepLog extends JsonEntity {

    public static final String KEY_MESSAGE = "message";
    public static final String KEY_CLASS = "class";
    public static final String KEY_METHOD = "method";
    public static final String KEY_LINE = "line";

    /**
     * A Java field cannot be named class, so the field is clazz while both the column and the JSON
     * key are "class".
     */
    @Expose
    @SerializedName(KEY_CLASS)
    @DatabaseField(columnName = KEY_CLASS)
    private String clazz;

    @Expose
    @DatabaseField(columnName = KEY_METHOD)
    private String method;

    @Expose
    @DatabaseField(columnName = KEY_LINE)
    private Integer line;


    @Expose
    @DatabaseField(columnName = KEY_MESSAGE)
    private String message;

    public String getClazz() {
        return clazz;
    }

    public void setClazz(String clazz) {
        this.clazz = clazz;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Integer getLine() {
        return line;
    }

    public void setLine(Integer line) {
        this.line = line;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public static PaymentStepLog create(String message, int posOfCallIn) {
        PaymentStepLog stepLog = new PaymentStepLog();
        // Overwrites the time from JsonEntity's initializer with the moment create runs.
        stepLog.setCreatedAt(new Date());
        // posOfCallIn is handed to SourceInfo increased by one, and the class, method and line are
        // then read from that SourceInfo.
        SourceInfo srcinfo = new SourceInfo(posOfCallIn + 1);
        stepLog.setClazz(srcinfo.getClassName());
        stepLog.setMethod(srcinfo.getMethodName());
        stepLog.setLine(srcinfo.getLineNumber());
        stepLog.setMessage(message);
        return stepLog;
    }

    /*
     * implements MatchEntityInterface
     */
    @Override
    public String getRepresentativeKey() {
        return KEY_ID;
    }

    @Override
    public Object getRepresentativeValue() {
        return getId();
    }

}
