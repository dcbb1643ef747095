package nxm.sys.lib;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

/**
 * A time as whole and fractional seconds since 1950-01-01 00:00 UTC (J1950), plus static clock
 * helpers. The fractional part is kept in [0,1).
 */
public class Time {

  /** seconds from 1950-01-01 to 1970-01-01 */
  public static final double J1970 = 631152000.0;

  private double wsec, fsec;

  public Time() { }

  public Time(double wholeSec, double fracSec) { wsec = wholeSec; fsec = fracSec; normalize(); }

  private void normalize() {
    double w = Math.floor(fsec);
    wsec += w; fsec -= w;
    w = wsec - Math.floor(wsec);
    wsec -= w; fsec += w;
    if (fsec >= 1) { wsec += 1; fsec -= 1; }
  }

  /** @return the current time in seconds (J1950) */
  public static double current() {
    Instant now = Instant.now();
    return now.getEpochSecond() + J1970 + now.getNano()*1e-9;
  }

  /** Sleeps for the given seconds (returns early, keeping the interrupt flag, when interrupted). */
  public static void sleep(double seconds) {
    if (seconds <= 0) return;
    try { Thread.sleep((long)(seconds*1000), (int)((seconds*1e9) % 1000000)); }
    catch (InterruptedException e) { Thread.currentThread().interrupt(); }
  }

  /** Sets this to the current time. */
  public void fromCurrent() {
    Instant now = Instant.now();
    wsec = now.getEpochSecond() + J1970;
    fsec = now.getNano()*1e-9;
  }

  /** @return the whole seconds */
  public double getWSec() { return wsec; }

  /** @return the fractional seconds */
  public double getFSec() { return fsec; }

  public void addSec(double sec) { fsec += sec; normalize(); }

  /** @return the time as yyyy:mm:dd::hh:mm:ss with the given number of fraction digits */
  public String toString(int digits) {
    long w = (long)wsec;
    double f = fsec;
    String frac = String.format("%." + Math.max(digits, 0) + "f", f);
    if (frac.startsWith("1")) { w++; frac = frac.substring(1); }
    else frac = frac.substring(1);
    LocalDateTime t = LocalDateTime.ofEpochSecond(w - (long)J1970, 0, ZoneOffset.UTC);
    return String.format("%04d:%02d:%02d::%02d:%02d:%02d", t.getYear(), t.getMonthValue(), t.getDayOfMonth(),
                         t.getHour(), t.getMinute(), t.getSecond()) + frac;
  }
}
