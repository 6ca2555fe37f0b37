/*
 * Test helper standing in for the store app being installed on a phone: registers the store
 * billing stand-in (StoreBillingService) for the billing bind intent under Robolectric.
 */
package stubs.store;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import org.robolectric.Robolectric;

public class StoreInstaller {

	/**
	 * Makes the bind intent resolve to, and bind, a fresh StoreBillingService. Returns its binder.
	 */
	public static IBinder install(Application app) {
		Intent intent = new Intent(StoreBillingService.ACTION_BIND).setPackage(StoreBillingService.STORE_PACKAGE);
		ComponentName name = new ComponentName(StoreBillingService.STORE_PACKAGE, StoreBillingService.class.getName());
		IBinder binder = Robolectric.setupService(StoreBillingService.class).onBind(intent);

		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = name.getPackageName();
		info.serviceInfo.name = name.getClassName();
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
		return binder;
	}
}
