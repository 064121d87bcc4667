/*
 * Checks the settings screen against the data layer that HostTestBase prepares. It covers the app
 * font and the defaults shown, the buttons checked from a stored /configuration item, a single
 * write per tap, items from the data layer moving the buttons without a write back, and a failed
 * write. Each opening runs the main looper once, so work posted during setup is done before any
 * check.
 */
package cz.evnovex.bwfeweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.graphics.Typeface;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cz.evnovex.bwfeweather.common.Configuration;
import cz.evnovex.bwfeweather.common.TemperatureUnit;
import cz.evnovex.bwfeweather.common.WidgetType;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ConfigurationActivityTest extends HostTestBase {
    private ActivityController<ConfigurationActivity> open() {
        final ActivityController<ConfigurationActivity> controller = Robolectric.buildActivity(ConfigurationActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private int checked(ConfigurationActivity activity, int groupId) {
        return ((RadioGroup) activity.findViewById(groupId)).getCheckedRadioButtonId();
    }

    @Test
    public void showsTheDefaultInTheAppFontWithoutWritingIt() {
        final ConfigurationActivity activity = open().get();
        final Typeface font = ((RadioButton) activity.findViewById(R.id.radioForecast2Icons)).getTypeface();
        assertEquals("RobotoCondensed-Regular.ttf", shadowOf(font).getFontDescription().getFamilyName());
        // With no stored item the screen shows Fahrenheit and the three-icon forecast; puts
        // staying empty shows these defaults are not written.
        assertEquals(R.id.radioFahrenheit, checked(activity, R.id.rgroupTempretureUnits));
        assertEquals(R.id.radioForecast3Icons, checked(activity, R.id.rgroupForecastIcons));
        assertTrue(puts.isEmpty());
    }

    @Test
    public void showsTheStoredOneAndATapWritesIt() {
        put("/configuration", configuration(TemperatureUnit.Celsius, WidgetType.CurrentWeatherComplex));
        // Drops the record of the seeding put, so the count below sees only the tap's write.
        puts.clear();
        final ConfigurationActivity activity = open().get();
        assertEquals(R.id.radioCelsius, checked(activity, R.id.rgroupTempretureUnits));
        assertEquals(R.id.radioCurrentComplex, checked(activity, R.id.rgroupForecastIcons));

        activity.findViewById(R.id.radioForecast5Icons).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, putsTo("/configuration").size());
        // The written map carries both fields: the unit read from the stored item and the type
        // from the tap, where radioForecast5Icons gives Forecast15Hours.
        final Configuration written = Configuration.fromDataMap(putsTo("/configuration").get(0));
        assertEquals(TemperatureUnit.Celsius, written.temperatureUnit);
        assertEquals(WidgetType.Forecast15Hours, written.widgetType);
    }

    @Test
    public void changesFromTheDataLayerRedrawWithoutWritingBack() {
        final ConfigurationActivity activity = open().get();
        // Two quick taps, so that the first write comes back after the second tap.
        activity.findViewById(R.id.radioCelsius).performClick();
        activity.findViewById(R.id.radioCurrentSimple).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        put("/configuration", configuration(TemperatureUnit.Fahrenheit, WidgetType.Forecast6Hours));
        // The two taps and this test's own put make three. A write back on receiving the put would
        // have made four.
        assertEquals(3, putsTo("/configuration").size());
        assertEquals(R.id.radioFahrenheit, checked(activity, R.id.rgroupTempretureUnits));
        assertEquals(R.id.radioForecast2Icons, checked(activity, R.id.rgroupForecastIcons));
    }

    @Test
    public void aFailedWriteShowsItsMessageAndCloses() {
        final ActivityController<ConfigurationActivity> controller = open();
        // After pause and stop, the activity's client is no longer connected, so the tap's write
        // fails with the message checked below.
        controller.pause().stop();
        controller.get().findViewById(R.id.radioCelsius).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GoogleApiClient is not connected", ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
    }
}
