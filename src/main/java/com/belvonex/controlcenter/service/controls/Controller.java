/*
 * Lifecycle contract for the panel's controllers, with BaseController supplying empty lifecycle
 * methods and access to the host's context, service and views.
 */
package com.belvonex.controlcenter.service.controls;

import android.content.Context;
import android.view.View;

import com.belvonex.controlcenter.service.SlideOutContent;
import com.belvonex.controlcenter.service.SlideOutService;

public interface Controller {

	public abstract void onResume();

	public abstract void onPause();

	public abstract void onStart();

	public abstract void onStop();

	public abstract void onCreate();

	abstract class BaseController implements Controller {
		/**
		 * Package-visible so that subclasses can call host methods such as close and
		 * setOverlayView directly.
		 */
		final SlideOutContent host;

		public BaseController(SlideOutContent host) {
			this.host = host;
		}

		@Override
		public void onCreate() {
		}

		@Override
		public void onStart() {
		}

		@Override
		public void onResume() {
		}

		@Override
		public void onPause() {
		}

		@Override
		public void onStop() {
		}

		public Context getContext() {
			return host.getContext();
		}

		public SlideOutService getService() {
			return host.getService();
		}

		/**
		 * The cast is unchecked, so T comes from the assignment target. A view of the wrong type
		 * fails with ClassCastException at the caller's assignment, not here.
		 */
		public <T extends View> T findView(int id) {
			return (T) host.findViewById(id);
		}
	}
}
