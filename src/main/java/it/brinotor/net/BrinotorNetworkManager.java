package it.brinotor.net;

import com.evvetro.core.network.NetworkManager;
import com.evvetro.core.network.NetworkRequest;

import it.brinotor.ApplicationCommonCostants;

import java.util.HashMap;
import java.util.Map;

/** The app's network manager: every request also carries the platform and the device id. */
public class BrinotorNetworkManager extends NetworkManager {

	@Override
	protected Map<String, String> params(NetworkRequest request) {
		Map<String, String> params = new HashMap<String, String>(request.getParams());
		params.put("platform", "Android");
		String deviceId = ApplicationCommonCostants.getDeviceId();
		if (deviceId != null)
			params.put("device_id", deviceId);
		return params;
	}
}
