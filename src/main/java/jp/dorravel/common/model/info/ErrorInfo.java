/*
 * Collects data for an error report: app info, user info, free-form extra data and the purchase
 * log list, each under its Gson serialized name. The constructor fills all but extraData at once
 * from the Context, so each instance holds the records PaymentStateModel.all returned at
 * construction. getPurchaseLogsJson serializes that list with the Gson builder PaymentState
 * provides.
 */
package jp.dorravel.common.model.info;

import android.content.Context;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import jp.dorravel.framework.maidengine.model.info.AppInfo;
import jp.dorravel.framework.maidengine.model.info.UserInfo;
import jp.dorravel.framework.maidengine.model.json.JsonSerializeObject;
import jp.dorravel.lib.payment.common.db.entity.PaymentState;
import jp.dorravel.lib.payment.common.db.model.PaymentStateModel;

public class ErrorInfo extends JsonSerializeObject {

	@Expose
	@SerializedName("appInfo")
	private AppInfo appInfo;
	public AppInfo getAppInfo() {
		return appInfo;
	}
	public void setAppInfo(AppInfo appInfo) {
		this.appInfo = appInfo;
	}

	@Expose
	@SerializedName("userInfo")
	protected UserInfo userInfo;
	public UserInfo getUserInfo() {
		return userInfo;
	}
	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	@Expose
	@SerializedName("extraData")
	private String extraData;
	public String getExtraData() {
		return extraData;
	}
	public void setExtraData(String extraData) {
		this.extraData = extraData;
	}

	@Expose
	@SerializedName("purchaseLogs")
	private List<PaymentState> purchaseLogs;
	public List<PaymentState> getPurchaseLogs() {
		return purchaseLogs;
	}
	public void setPurchaseLogs(List<PaymentState> purchaseLogs) {
		this.purchaseLogs = purchaseLogs;
	}
	
	private Context mContext;
	
	public ErrorInfo(Context context) {
		mContext = context;
		
		initData();
	}
	
	private void initData() {
		setUserInfo(new UserInfo(mContext));
		setAppInfo(new AppInfo(mContext));
		setPurchaseLogs(new PaymentStateModel(mContext).all());
	}
	
	public String getPurchaseLogsJson() {
		String json = getGsonBuilder().create().toJson(getPurchaseLogs());
		// Falls back to an empty array when Gson gives null, anything shorter than the two
		// characters of "[]", or a list holding only null; "[null]" and "[NULL]" both become "[]".
		if(json == null 
				|| json.length() < 2
				|| json.toLowerCase().equals("[null]")) {
			json = "[]";
		}
		return json;
	}
	
	public static GsonBuilder getGsonBuilder() {
		return PaymentState.createGsonBuilder();
	}
}
