/*
 * Fans each lifecycle call out to every added controller, one after another in insertion order,
 * and lets callers iterate over them. The group is itself a Controller, so it can be nested or
 * passed wherever a single controller is expected.
 */
package com.belvonex.controlcenter.service.controls;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Wrapper class that operates multiple {@link Controller} objects at once.
 * 
 * 
 * @param <T>
 *            Class or superclass of the encapsulated objects.
 */
public final class ControllerGroup<T extends Controller> implements Controller,
		Iterable<T> {
	private final ArrayList<T> controllers;

	public ControllerGroup() {
		controllers = new ArrayList<T>();
	}

	/**
	 * Returns the group itself so that calls can be chained, for example group.add(a).add(b).
	 */
	public <E extends T> ControllerGroup add(E controller) {
		controllers.add(controller);
		return this;
	}

	/**
	 * Each element has type E, which extends T, so the cast to T cannot fail. Duplicates are kept,
	 * so a controller added twice receives every lifecycle call twice.
	 */
	public final <E extends T> ControllerGroup addAll(E... controllers) {
		for (Controller ctrl : controllers)
			this.controllers.add((T) ctrl);
		return this;
	}

	@Override
	public void onCreate() {
		for (T controller : controllers)
			controller.onCreate();
	}

	@Override
	public void onStart() {
		for (T controller : controllers)
			controller.onStart();
	}

	@Override
	public void onResume() {
		for (T controller : controllers)
			controller.onResume();
	}

	@Override
	public void onPause() {
		for (T controller : controllers)
			controller.onPause();
	}

	@Override
	public void onStop() {
		for (T controller : controllers)
			controller.onStop();
	}

	@Override
	public Iterator<T> iterator() {
		// The iterator comes straight from the backing list, so removing through it removes
		// controllers from the group.
		return controllers.iterator();
	}
}
