/*
 * Checks two custom UI parts under Robolectric. A grid layout manager built with two columns is
 * laid out at a set width: by default it picks its span count from that width, and with
 * adaptive_grid turned off it keeps its count. The custom checkbox preference, once bound, keeps
 * its title text and lets the title wrap past one line.
 */
package com.almenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class UiPartsTest {
    /**
     * Returns the span count after the view has been laid out, detached and attached again; idling
     * the main looper lets each pending layout pass run before the count is read.
     */
    private int spanCountInAGridTwiceTheGridWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);
        activity.setContentView(view, new ViewGroup.LayoutParams(2 * DisplayUtils.getGridWidth(activity), 400));
        shadowOf(Looper.getMainLooper()).idle();
        // detached and attached again, the view keeps its span count
        activity.setContentView(view, view.getLayoutParams());
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    public void anAdaptiveGridKeepsTheColumnWidthAndAFixedOneItsSpanCount() {
        assertEquals(4, spanCountInAGridTwiceTheGridWidth());
        // With adaptive_grid turned off in the default preferences, the manager keeps the 2
        // columns it was built with.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("adaptive_grid", false).commit();
        assertEquals(2, spanCountInAGridTwiceTheGridWidth());
    }

    @Test
    public void theCheckboxPreferencesTitleWraps() {
        // Wraps an activity context in the preference theme overlay, then inflates the preference
        // layout and its widget into the widget frame by hand and binds them through a holder
        // built by reflection.
        Context context = new ContextThemeWrapper(Robolectric.buildActivity(Activity.class).get(), android.support.v7.preference.R.style.PreferenceThemeOverlay);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to need a second line on a narrow screen");
        View view = LayoutInflater.from(context).inflate(preference.getLayoutResource(), new FrameLayout(context), false);
        LayoutInflater.from(context).inflate(preference.getWidgetLayoutResource(), (ViewGroup) view.findViewById(android.R.id.widget_frame));
        preference.onBindViewHolder(ReflectionHelpers.callConstructor(PreferenceViewHolder.class, ClassParameter.from(View.class, view)));
        TextView title = view.findViewById(android.R.id.title);
        assertEquals("A title long enough to need a second line on a narrow screen", title.getText().toString());
        // After binding, the title keeps its text and is allowed more than one line.
        assertTrue(title.getMaxLines() > 1);
    }
}
