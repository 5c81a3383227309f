// Stand-in for joda-time's IslamicChronology (renamed org.a.a.b.w), handing on to joda-time.
package org.a.a.b;

import java.util.TimeZone;

import org.joda.time.Chronology;
import org.joda.time.DateTimeZone;
import org.joda.time.chrono.IslamicChronology;

public class w {
    public final Chronology chronology;

    private w(Chronology chronology) {
        this.chronology = chronology;
    }

    /** The Islamic chronology in the device's default time zone. */
    public static w Z() {
        return new w(IslamicChronology.getInstance(DateTimeZone.forTimeZone(TimeZone.getDefault())));
    }
}
