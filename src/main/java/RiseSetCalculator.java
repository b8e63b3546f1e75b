/**
 * Computes the Moon's rise and set for one date and place. A Julian day is built from the calendar
 * date, and the Moon's right ascension, declination and distance are evaluated from trigonometric
 * series at three instants half a day apart. Hourly positions between those instants come from
 * quadratic interpolation. For each of 24 hours, a parabola is fitted to the altitude test value
 * at the hour's start, middle and end; its root gives the crossing minute and, through the local
 * atan2, the azimuth. Scratch arrays and results live in fields, so concurrent calls on one
 * instance would share them.
 */
public final class RiseSetCalculator {

  /**
   * Scratch state for computeRiseSet: the three-element arrays hold start, middle and end of the
   * current hour. riseTime and setTime hold hours then minutes, and siderealRate is in radians per
   * hour.
   */
  private double
      pi = Math.PI,
      radiansPerDegree = pi / 180.0,
      siderealRate = 15.0 * radiansPerDegree * 1.0027379,
      riseTime[] = {0.0, 0.0},
      setTime[] = {0.0, 0.0},
      riseAzimuth = 0.0,
      setAzimuth = 0.0,
      moonCoords[] = {0.0, 0.0, 0.0}, //right ascension, declination, distance
      rightAscension[] = {0.0, 0.0, 0.0},
      declination[] = {0.0, 0.0, 0.0},
      altitude[] = {0.0, 0.0, 0.0},
      riseSetTimes[][] = {{-1.0, -1.0, -1.0}, {-1.0, -1.0, -1.0}};

  /**
   * Row indices into the returned table, so rise is row 0 and set is row 1.
   */
  private int
      riseRow = 0, //row for rise time
      setRow = 1;    //row for set time

  /**
   * Reset at the start of each calculation and set when a crossing in the matching direction is
   * found.
   */
  private boolean hasRise = false, hasSet = false;

  /**
   * month is kept zero-based here and turned back to 1–12 before the Julian day is computed.
   */
  private int year, month, day;

  RiseSetCalculator() {}

  /**
   * Quadratic through (0, y1), (0.5, y2), (1, y3): n = 0 gives y1, n = 0.5 gives y1 + a = y2, and
   * n = 1 gives y1 + 2a + b = y3.
   */
  private static double interpolate(double y1, double y2, double y3, double n) {
    double a = y2 - y1,
        b = y3 - y2 - a;
    return (y1 + n * (a * 2.0 + b * (n * 2.0 - 1.0)));
  }

  /**
   * Only the sign matters here, so exact zero gets its own value and compares unequal to both
   * neighbours.
   */
  private static int sign(double d) {
    if (d > 0.0) return 1;
    if (d < 0.0) return -1;
    return 0;
  }

  //two-argument arc tangent built on ArcTangent.arcTangent
  private static double atan2(double y, double x) {
    // The special cases handle NaN, infinities and zeros before any division, returning multiples
    // of π/4 and π/2 directly.
    if (Double.isNaN(y) || Double.isNaN(x)) {
      return Double.NaN;
    }
    if (Double.isInfinite(y)) {
      if (y > 0.0) {
        if (Double.isInfinite(x)) {
          return x > 0.0 ? 0.7853981633974483 : 2.356194490192345;
        }
        if (x != 0.0) {
          return 1.5707963267948966;
        }
      } else {
        if (Double.isInfinite(x)) {
          return x > 0.0 ? -0.7853981633974483 : -2.356194490192345;
        }
        if (x != 0.0) {
          return -1.5707963267948966;
        }
      }
    } else if (y == 0.0) {
      if (x > 0.0) {
        return y;
      }
      if (x < 0.0) {
        return Math.PI;
      }
    } else if (Double.isInfinite(x)) {
      if (x > 0.0) {
        if (y > 0.0) {
          return 0.0;
        }
        if (y < 0.0) {
          return -0.0;
        }
      } else {
        if (y > 0.0) {
          return Math.PI;
        }
        if (y < 0.0) {
          return -Math.PI;
        }
      }
    } else if (x == 0.0) {
      if (y > 0.0) {
        return 1.5707963267948966;
      }
      if (y < 0.0) {
        return -1.5707963267948966;
      }
    }
    double angle;
    // The smaller magnitude is divided by the larger so the ratio stays within [-1, 1]. When
    // inverted, the result is reflected from ±π/2, and a negative x adds or subtracts π. For y =
    // 1, x = -1, if arcTangent(-1) is -π/4, this gives -π/2 + π/4 = -π/4, then +π = 3π/4.
    if (Math.abs(x) > Math.abs(y)) {
      angle = ArcTangent.arcTangent(y / x);
    } else {
      double inverse = ArcTangent.arcTangent(x / y);
      if (inverse < 0.0) {
        angle = -1.5707963267948966 - inverse;
      } else {
        angle = 1.5707963267948966 - inverse;
      }
    }
    if (x < 0.0) {
      if (y < 0.0) {
        angle -= Math.PI;
      } else {
        angle += Math.PI;
      }
    }
    return angle;
  }


  public final double[][] computeRiseSet(int day, int month, int year, double latDegrees,
                                         double latMinutes, double lonDegrees, double lonMinutes,
                                         boolean isNorth, boolean isEast) {
    // The date is copied into fields and read back below, so callers pass a 1-based month.
    this.year = year;
    this.month = month - 1;
    this.day = day;

    double latitude = latDegrees + latMinutes / 60.0;
    double longitude = lonDegrees + lonMinutes / 60.0;

    //south latitudes and west longitudes are negative
    if (!isNorth) latitude = -latitude;
    if (!isEast) longitude = -longitude;

    // Fixed offset in hours, used both in the start sidereal time and to shift the three sample
    // instants.
    double hourOffset = 3.0;

    int
        n = this.month + 1,
        dayOfMonth = this.day,
        k = this.year;
    int gregorian = k >= 1583 ? 1 : 0; //Uses the Julian calendar before 1583
    // January and February count as months 13 and 14 of the previous year. For 1 Jan 2000, k =
    // 1999, n = 13, century = 19 and the correction is -13, giving julianDay 2451544.5 and j =
    // -0.5.
    if (n == 1 || n == 2) {
      k--;
      n += 12;
    }
    double century = Math.floor(k / 100),
        calendarCorrection = gregorian != 0 ? 2.0 - century + Math.floor(century / 4.0) : 0.0,
        julianDay = Math.floor(365.25 * (k + 4716)) + Math.floor(30.6001 * (n + 1)) + dayOfMonth + calendarCorrection - 1524.5,
        j = julianDay - 2451545.0;

    double coords[][] = new double[3][3];
    double longitudeInHours = longitude / 360.0;
    double timeZoneCorrection = hourOffset / 24.0;
    double s0 = (24110.5 + 8640184.813 * j / 36525.0 + 86636.6 * timeZoneCorrection + 86400.0 * longitudeInHours) / 86400.0;
    s0 = 360.0 * (s0 - Math.floor(s0)) * radiansPerDegree;

    final double HALF_DAY = 0.5; //coordinates are computed at three instants half a day apart
    // With the fixed offset of 3, samples fall at j + 0.125, j + 0.625 and j + 1.125.
    j += hourOffset / 24.0;
    for (int i = 0; i < 3; i++) {
      double t = j,
          l = 0.606434 + 0.03660110129 * t,
          m = 0.374897 + 0.03629164709 * t,
          f = 0.259091 + 0.0367481952 * t,
          d = 0.827362 + 0.03386319198 * t,
          node = 0.347343 - 0.00014709391 * t,
          g = 0.993126 + 0.0027377785 * t;

      // Each argument is reduced to a fraction of a revolution before scaling by 2π, keeping the
      // sines' arguments small.
      l -= Math.floor(l);
      m -= Math.floor(m);
      f -= Math.floor(f);
      d -= Math.floor(d);
      node -= Math.floor(node);
      g -= Math.floor(g);

      l *= 2.0 * pi;
      m *= 2.0 * pi;
      f *= 2.0 * pi;
      d *= 2.0 * pi;
      node *= 2.0 * pi;
      g *= 2.0 * pi;

      double v, u, w;
      v = 0.39558 * Math.sin(f + node)
          + 0.082 * Math.sin(f)
          + 0.03257 * Math.sin(m - f - node)
          + 0.01092 * Math.sin(m + f + node)
          + 0.00666 * Math.sin(m - f)
          - 0.00644 * Math.sin(m + f - 2.0 * d + node)
          - 0.00331 * Math.sin(f - 2.0 * d + node)
          - 0.00304 * Math.sin(f - 2.0 * d)
          - 0.0024 * Math.sin(m - f - 2.0 * d - node)
          + 0.00226 * Math.sin(m + f)
          - 0.00108 * Math.sin(m + f - 2.0 * d)
          - 0.00079 * Math.sin(f - node)
          + 0.00078 * Math.sin(f + 2.0 * d + node);

      u = 1.0 - 0.10828 * Math.cos(m)
          - 0.0188 * Math.cos(m - 2.0 * d)
          - 0.01479 * Math.cos(2.0 * d)
          + 0.00181 * Math.cos(2.0 * m - 2.0 * d)
          - 0.00147 * Math.cos(2.0 * m)
          - 0.00105 * Math.cos(2.0 * d - g)
          - 0.00075 * Math.cos(m - 2.0 * d + g);

      w = 0.10478 * Math.sin(m)
          - 0.04105 * Math.sin(2.0 * f + 2.0 * node)
          - 0.0213 * Math.sin(m - 2.0 * d)
          - 0.01779 * Math.sin(2.0 * f + node)
          + 0.01774 * Math.sin(node)
          + 0.00987 * Math.sin(2.0 * d)
          - 0.00338 * Math.sin(m - 2.0 * f - 2.0 * node)
          - 0.00309 * Math.sin(g)
          - 0.0019 * Math.sin(2.0 * f)
          - 0.00144 * Math.sin(m + node)
          - 0.00144 * Math.sin(m - 2.0 * f - node)
          - 0.00113 * Math.sin(m + 2.0 * f + 2.0 * node)
          - 0.00094 * Math.sin(m - 2.0 * d + g)
          - 0.00092 * Math.sin(2.0 * m - 2.0 * d);

      // s is a sine; s / sqrt(1 - s*s) is the tangent of the same angle, so the arc tangent yields
      // the angle itself when |s| < 1.
      double s = w / Math.sqrt(u - v * v);

      moonCoords[0] = l + ArcTangent.arcTangent(s / Math.sqrt(1.0 - s * s)); //right ascension in radians
      s = v / Math.sqrt(u);
      moonCoords[1] = ArcTangent.arcTangent(s / Math.sqrt(1.0 - s * s)); //declination
      moonCoords[2] = 60.40974 * Math.sqrt(u); //distance
      coords[i][0] = moonCoords[0];
      coords[i][1] = moonCoords[1];
      coords[i][2] = moonCoords[2];
      j += HALF_DAY;
    }
    /***********************************************************************
     *
     * the Moon's right ascension and declination are computed at three
     * epochs, one at time j, a second at j + 0.5 (12 hours later), and a
     * third at j + 1.0 (a day later). The hourly values in between are
     * interpolated to find where the altitude changes sign.
     *
     ************************************************************************/
    if (coords[1][0] <= coords[0][0]) {
      // Right ascension wraps at 2π. Adding a turn keeps the samples increasing so interpolation
      // does not jump across the wrap, e.g. 6.2 followed by 0.1 becomes 6.2 then about 6.38.
      coords[1][0] += 2.0 * pi;
    }
    if (coords[2][0] <= coords[1][0]) {
      coords[2][0] += 2.0 * pi;
    }
    rightAscension[0] = coords[0][0];
    declination[0] = coords[0][1];
    hasRise = false;
    hasSet = false;
    for (int i = 0; i < 24; i++) {
      double n0 = (i + 1) / 24.0;
      rightAscension[2] = interpolate(coords[0][0], coords[1][0], coords[2][0], n0);
      declination[2] = interpolate(coords[0][1], coords[1][1], coords[2][1], n0);
      altitude[2] = coords[1][2];
      double hourAngle[] = {0.0, 0.0, 0.0};

      if (rightAscension[2] < rightAscension[0]) {
        rightAscension[2] = rightAscension[2] + 2.0 * pi;
      }

      //hour angle
      hourAngle[0] = s0 - rightAscension[0] + i * siderealRate;
      // The end-of-hour angle is one extra siderealRate ahead of the start angle.
      hourAngle[2] = s0 - rightAscension[2] + i * siderealRate + siderealRate;
      hourAngle[1] = (hourAngle[2] + hourAngle[0]) / 2.0;

      declination[1] = (declination[2] + declination[0]) / 2.0;

      double latitudeSin = Math.sin(radiansPerDegree * latitude),
          latitudeCos = Math.cos(radiansPerDegree * latitude),
          cosTheta0 = Math.cos(radiansPerDegree * (90.567 - 41.685 / altitude[2])); //horizon correction from the moon's distance

      if (i <= 0) {
        altitude[0] = latitudeSin * Math.sin(declination[0]) +
            latitudeCos * Math.cos(declination[0]) * Math.cos(hourAngle[0]) - cosTheta0;
      }
      altitude[2] = latitudeSin * Math.sin(declination[2]) +
          latitudeCos * Math.cos(declination[2]) * Math.cos(hourAngle[2]) - cosTheta0;
      if (sign(altitude[0]) != sign(altitude[2])) {
        altitude[1] = latitudeSin * Math.sin(declination[1]) +
            latitudeCos * Math.cos(declination[1]) * Math.cos(hourAngle[1]) - cosTheta0;
        // a and b define f(e) = a·e² + b·e + altitude[0], matching the start, middle and end
        // values at e = 0, 0.5 and 1.
        double a = 2.0 * altitude[2] - 4.0 * altitude[1] + 2.0 * altitude[0];
        double b = 4.0 * altitude[1] - 3.0 * altitude[0] - altitude[2];
        double d = b * b - 4.0 * a * altitude[0];
        // A negative discriminant records nothing for this hour even though the signs differ.
        if (!(d < 0.0)) {
          d = Math.sqrt(d);
          double e = (-b + d) / (2.0 * a);
          // The other root is taken when the first lies outside the hour.
          if (e > 1.0 || e < 0.0) {
            e = (-b - d) / (2.0 * a);
          }
          // For i = 5 and e = 0.75, time is 5.75, giving 5 hours 45 minutes.
          double time = i + e,
              hours = Math.floor(time),
              minutes = Math.floor(60.0 * (time - hours));
          // The hour angle at the crossing is interpolated linearly, and the middle declination is
          // used for the azimuth.
          double azimuth = Math.sin(hourAngle[0] + e * (hourAngle[2] - hourAngle[0])),
              other = Math.cos(hourAngle[0] + e * (hourAngle[2] - hourAngle[0]));
          azimuth = -Math.cos(declination[1]) * azimuth;
          other = latitudeCos * Math.sin(declination[1]) -
              latitudeSin * Math.cos(declination[1]) * other;

          // Degrees from atan2 fall in (-180, 180], and negatives are shifted into [0, 360).
          double azimuthDeg = atan2(azimuth, other) / radiansPerDegree;
          if (azimuthDeg < 0.0) {
            azimuthDeg += 360.0;
          }
          // A later crossing in the same direction overwrites an earlier one, so the last rise and
          // last set of the day are kept. An exact zero at either end matches neither test.
          if (altitude[0] < 0.0 && altitude[2] > 0.0) {
            riseTime[0] = hours;
            riseTime[1] = minutes;
            riseAzimuth = azimuthDeg;
            hasRise = true;
          }

          if (altitude[0] > 0.0 && altitude[2] < 0.0) {
            setTime[0] = hours;
            setTime[1] = minutes;
            setAzimuth = azimuthDeg;
            hasSet = true;
          }

        }
      }
      // The end of this hour becomes the start of the next.
      rightAscension[0] = rightAscension[2];
      declination[0] = declination[2];
      altitude[0] = altitude[2];
    }

    // A fresh table is built on every call, so the field's initial values never reach the caller.
    riseSetTimes = new double[2][3];
    riseSetTimes[riseRow][0] = riseTime[0];
    riseSetTimes[riseRow][1] = riseTime[1];
    riseSetTimes[riseRow][2] = riseAzimuth;
    riseSetTimes[setRow][0] = setTime[0];
    riseSetTimes[setRow][1] = setTime[1];
    riseSetTimes[setRow][2] = setAzimuth;

    // Both rows can end up referencing the same noEvent array instance.
    final double[] noEvent = {-1.0, -1.0}, upAllDay = {1000.0, 1000.0};

    // Replacement rows hold only two entries, not three.
    if (hasRise || hasSet) {
      if (!hasRise) {
        riseSetTimes[riseRow] = noEvent;
      }
      if (!hasSet) {
        riseSetTimes[setRow] = noEvent;
      }
    } else {
      // With no crossing at all, the final end-of-day value decides: below the horizon marks set
      // as absent, otherwise the set row gets 1000 values.
      if (altitude[2] < 0.0) {
        riseSetTimes[setRow] = noEvent;
      } else {
        riseSetTimes[setRow] = upAllDay;
      }
      riseSetTimes[riseRow] = noEvent;
    }
    return riseSetTimes;
  }
}
