/*
 * A checkbox preference that works like the support library's CheckBoxPreference, except that
 * after each bind its title text may wrap over several lines instead of being cut to one.
 */
package com.almenix.app;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

@SuppressWarnings("unused")
public class CustomCheckboxPreference extends CheckBoxPreference {
	public CustomCheckboxPreference(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context) {
		super(context);
	}

	/**
	 * The superclass bind runs first so the title view exists and holds its text; the null check
	 * skips layouts that have no android.R.id.title view.
	 */
	@Override
	public final void onBindViewHolder(PreferenceViewHolder preferenceViewHolder) {
		super.onBindViewHolder(preferenceViewHolder);
		final TextView titleView = (TextView) preferenceViewHolder
				.findViewById(android.R.id.title);
		if (titleView != null) {
			titleView.setSingleLine(false);
		}
	}
}
