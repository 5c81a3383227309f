// Stand-in for joda-time's ISOChronology (renamed org.a.a.b.u), handing on to joda-time.
package org.a.a.b;

import java.util.TimeZone;

import org.joda.time.Chronology;
import org.joda.time.DateTimeZone;
import org.joda.time.chrono.ISOChronology;

public class u {
    public final Chronology chronology;

    private u(Chronology chronology) {
        this.chronology = chronology;
    }

    /** The ISO chronology in the device's default time zone. */
    public static u O() {
        return new u(ISOChronology.getInstance(DateTimeZone.forTimeZone(TimeZone.getDefault())));
    }
}
