package com.taltalia.eye.publico.listener.impl;

import com.qing.mvpart.mvp.IView;
import com.taltalia.eye.publico.listener.LoadListener;

/** With a view, shows its loading indicator while the load runs; subclasses add the outcome. */
public class LoadListenerImpl implements LoadListener {
	private final IView view;

	public LoadListenerImpl() {
		this(null);
	}

	public LoadListenerImpl(IView view) {
		this.view = view;
	}

	@Override
	public void onStart() {
		if (view != null) {
			view.showLoading();
		}
	}

	@Override
	public void onSuccess(Object object) {
		if (view != null) {
			view.hideLoading();
		}
	}

	@Override
	public void onFailed(Object object) {
		if (view != null) {
			view.hideLoading();
		}
	}
}
