package com.evvetro.core.network;

import android.os.Bundle;

import com.evvetro.core.internal.CoreActivity;

import java.util.ArrayList;
import java.util.Map;

/**
 * The network side of a CoreActivity: runs its requests and hands each answer to the activity
 * while it is started (answers arriving while it is stopped wait for onStart). Running requests
 * and waiting answers survive a configuration change; requests still running when the state is
 * saved are sent again by an activity re-created from that state.
 */
public class NetworkActivityWorker implements NetworkTask.NetworkListener {

	private static final String STATE_PENDING = "_pendingRequests";

	/** What a configuration change hands to the next activity instance. */
	public static class NetworkActivityRetainedData {
		private final ArrayList<NetworkTask> tasks = new ArrayList<NetworkTask>();
		private final ArrayList<Object[]> answers = new ArrayList<Object[]>();
		private Object customData;
	}

	private final CoreActivity activity;
	private final NetworkActivityRetainedData data;
	private boolean started = false;

	private NetworkActivityWorker(CoreActivity activity, NetworkActivityRetainedData data) {
		this.activity = activity;
		this.data = data;
		for (NetworkTask task : data.tasks)
			task.setListener(this);
	}

	@SuppressWarnings("unchecked")
	public static NetworkActivityWorker onCreate(CoreActivity activity, Bundle savedInstanceState) {
		Object retained = activity.getLastCustomNonConfigurationInstance();
		if (retained instanceof NetworkActivityRetainedData)
			return new NetworkActivityWorker(activity, (NetworkActivityRetainedData) retained);
		NetworkActivityWorker worker = new NetworkActivityWorker(activity, new NetworkActivityRetainedData());
		if (savedInstanceState != null && savedInstanceState.getSerializable(STATE_PENDING) != null) {
			for (NetworkRequest request : (ArrayList<NetworkRequest>) savedInstanceState.getSerializable(STATE_PENDING))
				worker.performRequest(request);
		}
		return worker;
	}

	public RequestInterface server() {
		return new RequestInterface() {
			@Override
			public NetworkRequest call(int requestCode, String path, Map<String, String> params) {
				NetworkRequest request = new NetworkRequest(requestCode, path, params);
				performRequest(request);
				return request;
			}
		};
	}

	public void performRequest(NetworkRequest request) {
		NetworkTask task = new NetworkTask(request, activity.getApp().getNetworkManager(), activity.getApp().getServerBasePath(), this);
		data.tasks.add(task);
		task.start();
	}

	public void onStart() {
		started = true;
		while (started && !data.answers.isEmpty()) {
			Object[] answer = data.answers.remove(0);
			deliver((NetworkRequest) answer[0], (NetworkResponse) answer[1]);
		}
	}

	public void onStop() {
		started = false;
	}

	public void onSaveInstanceState(Bundle outState) {
		ArrayList<NetworkRequest> pending = new ArrayList<NetworkRequest>();
		for (NetworkTask task : data.tasks)
			pending.add(task.getRequest());
		outState.putSerializable(STATE_PENDING, pending);
	}

	public NetworkActivityRetainedData onRetainNonConfigurationInstance() {
		data.customData = activity.onRetainCustomData();
		return data;
	}

	/** What the previous activity instance returned from onRetainCustomData, or null. */
	public Object getRetainedCustomData() {
		return data.customData;
	}

	@Override
	public void onServerResponse(NetworkRequest request, NetworkResponse response) {
		for (int i = 0; i < data.tasks.size(); i++) {
			if (data.tasks.get(i).getRequest() == request) {
				data.tasks.remove(i);
				break;
			}
		}
		if (started)
			deliver(request, response);
		else
			data.answers.add(new Object[] { request, response });
	}

	@Override
	public void onInvalidSession(NetworkRequest request, NetworkResponse response) {
		onServerResponse(request, response);
	}

	private void deliver(NetworkRequest request, NetworkResponse response) {
		if (response.isInvalidSession())
			activity.onInvalidSession(request, response);
		else
			activity.onServerResponse(request, response);
	}
}
