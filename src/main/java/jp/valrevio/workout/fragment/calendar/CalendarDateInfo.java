/*
 * Holds one calendar cell: its day of month and whether that day falls in the previous, shown or
 * next month.
 */
package jp.valrevio.workout.fragment.calendar;

import android.annotation.SuppressLint;

public class CalendarDateInfo {
    public static final int TYPE_PREV = 0;     //!< 前月
    public static final int TYPE_CURRENT = 1;  //!< 当月
    public static final int TYPE_NEXT = 2;     //!< 翌月


    private int type;
    private Integer date;

    public CalendarDateInfo(int date, int type) {
        this.date = date;
        this.type = type;
    }

    public boolean isCurrentMonth() {
        return (type == TYPE_CURRENT);
    }

    public int getType() {
        return type;
    }

    public String getStrDate() {
        return date.toString();
    }

    @SuppressLint("DefaultLocale")
	public String getDataKey() {
        // Zero-pads the day to two digits, so day 5 gives "05" and day 12 stays "12".
        return String.format("%02d", date);
    }

    public int getDate() {
        return date;
    }
}
