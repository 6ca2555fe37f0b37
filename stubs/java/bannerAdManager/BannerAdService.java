// Stand-in for the banner ad SDK's BannerAdService (bannerAdManager). The class comment below says what it does.
package bannerAdManager;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the banner ad SDK's BannerAdService (bannerAdManager), with the members
 * BannerAdClient calls. No network: each run is recorded in calls().
 */
public class BannerAdService {

	private static final List<String> sCalls = Collections.synchronizedList(new ArrayList<String>());

	public static List<String> calls() {
		return sCalls;
	}

	public BannerAdService(Context context) {
	}

	public void process() {
		sCalls.add("process");
	}
}
