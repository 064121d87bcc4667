/*
 * Stand-in for the watch face's widget library (not available here): what the watch face tells
 * its widgets about how to draw.
 */
package cz.evnovex.bokehwatchfacewidgets;

public class WatchfaceWidgetConfiguration {
    /** The colour that widgets draw their content in. */
    public final int colorDark;
    /** A SimpleDateFormat pattern for times of day. */
    public final String timeFormat;

    public WatchfaceWidgetConfiguration(int colorDark, String timeFormat) {
        this.colorDark = colorDark;
        this.timeFormat = timeFormat;
    }
}
