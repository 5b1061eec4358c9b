package com.taltalia.eye.publico.listener;

/** Steps of a load: it starts, then succeeds or fails with an object (a result or a reason). */
public interface LoadListener {
	void onStart();

	void onSuccess(Object object);

	void onFailed(Object object);
}
