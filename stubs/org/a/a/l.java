// Stand-in for joda-time's DateTime (renamed org.a.a.l), handing on to joda-time.
package org.a.a;

import org.a.a.b.u;
import org.a.a.b.w;
import org.joda.time.DateTime;

public class l {
    private final DateTime dateTime;

    /** instant: a java.util.Date or a Long of milliseconds. */
    public l(Object instant, u chronology) {
        dateTime = new DateTime(instant, chronology.chronology);
    }

    public l(Object instant, w chronology) {
        dateTime = new DateTime(instant, chronology.chronology);
    }

    public long d() {
        return dateTime.getMillis();
    }

    public int e() {
        return dateTime.getYear();
    }

    public int f() {
        return dateTime.getMonthOfYear();
    }

    public int g() {
        return dateTime.getDayOfMonth();
    }

    /** Day of the week, 1 = Monday to 7 = Sunday. */
    public int h() {
        return dateTime.getDayOfWeek();
    }
}
