package br.zenrotec.util;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A date as OLE Automation keeps it: days since 1899-12-30 00:00 local time, the fraction being the
 * time of day.
 */
public class OleDate {

    private static final LocalDateTime ORIGEM = LocalDateTime.of(1899, 12, 30, 0, 0);
    private static final double MILIS_DIA = 24d * 60 * 60 * 1000;

    private final double valor;

    /** Now. */
    public OleDate() {
        valor = ChronoUnit.MILLIS.between(ORIGEM, LocalDateTime.now()) / MILIS_DIA;
    }

    public Calendar getCalendar() {
        LocalDateTime data = ORIGEM.plus(Math.round(valor * MILIS_DIA), ChronoUnit.MILLIS);
        return GregorianCalendar.from(data.atZone(ZoneId.systemDefault()));
    }
}
