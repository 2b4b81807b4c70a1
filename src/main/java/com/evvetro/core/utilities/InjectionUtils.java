/*
 * Fills and saves activity fields by reflection, driven by three runtime annotations: @Extra
 * fields take intent extras, @State fields take a saved-state Bundle, and @ViewById fields take
 * findViewById results. fields() walks the class chain up to, but not including, Activity, so
 * annotated fields declared in base classes are handled too. A key missing from a bundle leaves
 * its field untouched, and a null bundle makes the inject methods return at once.
 */
package com.evvetro.core.utilities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Fills annotated fields of an activity: @Extra from the intent extras, @State from the saved
 * state (and saves them), @ViewById from the content view.
 */
public class InjectionUtils {

	/** Intent extra of this key (the field name when empty). */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface Extra {
		String value() default "";
	}

	/** Kept in the saved instance state under the field name. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface State {
	}

	/** The view with this id. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface ViewById {
		int value();
	}

	@SuppressWarnings("deprecation")
	public static void injectExtraVars(Activity activity, Bundle extras) {
		if (extras == null)
			return;
		for (Field f : fields(activity, Extra.class)) {
			String key = f.getAnnotation(Extra.class).value();
			// For example, @Extra int count reads the extras key "count", while @Extra("id") long
			// x reads the key "id".
			key = key.isEmpty() ? f.getName() : key;
			if (extras.containsKey(key))
				set(f, activity, extras.get(key));
		}
	}

	@SuppressWarnings("deprecation")
	public static void injectStateVars(Activity activity, Bundle state) {
		if (state == null)
			return;
		for (Field f : fields(activity, State.class)) {
			// The keys are field names, the same ones saveInjectedVars writes.
			if (state.containsKey(f.getName()))
				set(f, activity, state.get(f.getName()));
		}
	}

	public static void injectViews(Activity activity) {
		// Must run after the content view is set; an id that findViewById does not find sets the
		// field to null.
		for (Field f : fields(activity, ViewById.class))
			set(f, activity, activity.findViewById(f.getAnnotation(ViewById.class).value()));
	}

	public static Bundle saveInjectedVars(Activity activity) {
		Bundle state = new Bundle();
		for (Field f : fields(activity, State.class)) {
			try {
				Object value = f.get(activity);
				// Parcelable is checked first, so a value that is both is stored as Parcelable; a
				// null value, or one of neither kind, is left out, so on restore its field keeps
				// its initial value.
				if (value instanceof Parcelable)
					state.putParcelable(f.getName(), (Parcelable) value);
				else if (value instanceof Serializable)
					state.putSerializable(f.getName(), (Serializable) value);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return state;
	}

	private static List<Field> fields(Activity activity, Class<? extends java.lang.annotation.Annotation> annotation) {
		List<Field> result = new ArrayList<Field>();
		for (Class<?> c = activity.getClass(); c != null && c != Activity.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.isAnnotationPresent(annotation)) {
					// This lets set() and saveInjectedVars reach private fields.
					f.setAccessible(true);
					result.add(f);
				}
			}
		}
		return result;
	}

	private static void set(Field f, Object target, Object value) {
		try {
			f.set(target, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
