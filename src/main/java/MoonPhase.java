/**
 * Computes the moon's age in whole days for a date at noon. computeLunarAge turns the date into a
 * Julian date (jd) and a year fraction (je) and stores them with the date in fields. It then calls
 * truePhaseTime for phase fractions 0, 0.25, 0.5 and 0.75; each call returns the corrected Julian
 * date of that phase in the lunation near the date. The new-moon time, stepped back one month if
 * it falls after jd, anchors the age. truePhaseTime reads year and je from the fields, so it needs
 * computeLunarAge to set them first.
 */
final class MoonPhase
{
    private double day;
    private double month;
    private double year;
    private double hour;
    private double zone;
    /**
     * Degrees to radians, pi/180; every angle below is in degrees until multiplied by this.
     */
    private double degToRad = 0.017453292519943295;
    private double deltaT;
    private double jd;
    private double je;
    private int lunarDay;
    /**
     * Julian dates returned by truePhaseTime for pc 0, 0.25, 0.5 and 0.75, in that order, filled
     * by computeLunarAge.
     */
    private double phaseTime[] = new double[4];
    /**
     * Copies of phaseTime and its names, rotated by computeLunarAge so that the earliest phase
     * comes first.
     */
    private double ps[] = new double[4];
    private String psName[] = new String[4];
    private String nm[] = {"Nova","Cesc","Cheia","Ming"};
    
    
    MoonPhase()
    {
    }
    
    /**
     * pc is the phase as a fraction of a lunation. Only 0, 0.25, 0.5 and 0.75 get periodic
     * corrections; any other value returns the uncorrected mean time.
     */
    private double truePhaseTime (double pc)
    {
        // Procura Pela Estimação do k
        double k = Math.floor((year + je - 1900)*12.3685 + 0.5) + pc;
        // t is k measured in centuries of 1236.85 lunations; it drives the slow polynomial drift
        // terms.
        double t = k/1236.85;
        double t2 = t*t;
        double t3 = t2*t;
        
        // Mean Julian date of the phase;
        double phaseJd = 2415020.75933 + 29.53058868*k + 0.0001178 * t2 - 0.000000155*t3 + 0.00033 * Math.sin((166.56 + 132.87 * t - 0.009173 * t2)*degToRad);
        
        // Sun's Mean Anomally;
        double ms = 359.2242 + 29.10535608 * k - 0.0000333 * t2 - 0.00000347 * t3;
        // Moon's Mean Anomally;
        double m = 306.0253 + 385.81691806 * k + 0.0107306*t2+0.00001236 * t3;
        // Moon'd Argument Of Latitude;
        double ft = 21.2964 + 390.67050646 * k -0.0016528*t2-0.00000239  *t3;
        
        
        // New and full moon share one correction series. The quarters use the series below,
        // followed by a constant term whose sign depends on the quarter.
        if((pc == 0) || (pc == 0.5))
        {
            phaseJd = phaseJd + (0.17340 - 0.000393 * t) * Math.sin(ms*degToRad);
            phaseJd = phaseJd + 0.00210 * Math.sin((2*ms)*degToRad);
            phaseJd = phaseJd - 0.40680 * Math.sin(m*degToRad);
            phaseJd = phaseJd + 0.01610 * Math.sin((2*m)*degToRad);
            phaseJd = phaseJd - 0.00040 * Math.sin((3*m)*degToRad);
            phaseJd = phaseJd + 0.01040 * Math.sin((2*ft)*degToRad);
            phaseJd = phaseJd - 0.00510 * Math.sin((ms + m)*degToRad);
            phaseJd = phaseJd - 0.00740 * Math.sin((ms - m)*degToRad);
            phaseJd = phaseJd + 0.00040 * Math.sin((2*ft + ms)*degToRad);
            phaseJd = phaseJd - 0.00040 * Math.sin((2*ft - ms)*degToRad);
            phaseJd = phaseJd - 0.00060 * Math.sin((2*ft + m)*degToRad);
            phaseJd = phaseJd + 0.00100 * Math.sin((2*ft -m)*degToRad);
            phaseJd = phaseJd + 0.00050 * Math.sin((ms + 2 * m)*degToRad);
        }
        /* de quadratura */
        if((pc == 0.25) || (pc == 0.75))
        {
            phaseJd = phaseJd + (0.17210 - 0.00040 * t) * Math.sin(ms*degToRad);
            phaseJd = phaseJd + 0.00210 * Math.sin((2 * ms)*degToRad);
            phaseJd = phaseJd - 0.62800 * Math.sin(m*degToRad);
            phaseJd = phaseJd + 0.00890 * Math.sin((2*m)*degToRad);
            phaseJd = phaseJd - 0.00040 * Math.sin((3*m)*degToRad);
            phaseJd = phaseJd + 0.00790 * Math.sin((ft*2)*degToRad);
            phaseJd = phaseJd - 0.01190 * Math.sin((ms + m)*degToRad);
            phaseJd = phaseJd - 0.00470 * Math.sin((ms - m)*degToRad);
            phaseJd = phaseJd + 0.00030 * Math.sin((2*ft + ms)*degToRad);
            phaseJd = phaseJd - 0.00040 * Math.sin((2*ft - ms)*degToRad);
            phaseJd = phaseJd - 0.00060 * Math.sin((2*ft + m)*degToRad);
            phaseJd = phaseJd + 0.00210 * Math.sin((2*ft - m)*degToRad);
            phaseJd = phaseJd + 0.00030 * Math.sin((ms + 2 * m)*degToRad);
            phaseJd = phaseJd + 0.00040 * Math.sin((ms - 2 * m)*degToRad);
            phaseJd = phaseJd - 0.00030 * Math.sin((2 * ms + m)*degToRad);
        }
        // The first quarter adds, and the last quarter subtracts, the same small term.
        if(pc == 0.25)
        {
            phaseJd += 0.00280 - 0.00040 * Math.cos(ms*degToRad) + 0.00030 * Math.cos(m*degToRad);
        }
        else if(pc == 0.75)
        {
            phaseJd += -0.00280 + 0.00040 * Math.cos(ms*degToRad) - 0.00030 * Math.cos(m*degToRad);
        }
        return (phaseJd);
    }
    
    
    public int computeLunarAge(int d, int m, int y)
    {
        this.day = d;
        this.month = m;
        this.year = y;
        this.hour = 12;
        this.zone = 0;
        this.deltaT = 0;
        int greg = 1; //  greg = 1: O calendário Gregoriano aplicado; greg= 0:  Calendário Juliano
        
        // Gregorian Calendar/Count
        if (year < 1582)
        {greg = 0;}
        // Dates before 5 October 1582 use the Julian calendar, which drops the century correction
        // and the +2 from jd.
        if ((year <= 1582) && (month < 10))
        {greg = 0;}
        if ((year <= 1582) && (month == 10) && (day < 5))
        {greg = 0;}
        
        //Julian Calendar
        double yearTerm = -1.0 * Math.floor(7.0 * (Math.floor((month + 9.0) / 12.0) + year) / 4.0);
        double sign = 1.0;
        if (month - 9.0 < 0.0)
        {sign = -1.0;}
        double monthDistance = Math.abs(month - 9.0);
        double centuryTerm = -1.0 * Math.floor((Math.floor(Math.floor(year + sign * Math.floor(monthDistance / 7.0)) / 100.0) + 1.0) * 3.0 / 4.0);
        // hour/24 adds the time of day, so the fixed hour 12 places jd at noon of the date.
        jd = yearTerm + Math.floor(275.0 * month / 9.0 + day + greg * centuryTerm) + 1721027.0 + greg * 2.0 + 367.0 * year - 0.5 + hour / 24.0;
        // je approximates the fraction of the year already elapsed: 1 March gives (91 - 2 + 1 -
        // 30)/365 = 60/365.
        je = (Math.floor(275.0 * month / 9.0) - 2.0 * Math.floor((month + 9.0) / 12.0) + day - 30.0) / 365.0;
        
        double pc = 0;
        // pc steps 0, 0.25, 0.5, 0.75, so phaseTime[t] gets the phase with fraction t/4.
        for (int t = 0; t < 4; t++)
        {
            // ajuste de je aplicado somente quando jd < -14
            if (0.0 - jd > 14.0)
            {
                // je is shifted only around this call and restored right after, so later
                // iterations see the unshifted value.
                je = je - 0.0397;
                phaseTime[t] = truePhaseTime(pc);
                je = je + 0.0397;
            }
            else
            {
                phaseTime[t] = truePhaseTime(pc);
            }
            
            pc = pc +.25;
        }
        
        double lastNewMoon = phaseTime[0];
        // lastNewMoon must be a new moon at or before jd. A single step back of one synodic month is
        // assumed to be enough.
        if (lastNewMoon > jd)
        {
            lastNewMoon = lastNewMoon - 29.530588853;
        }
        
        ps[0] = phaseTime[0];
        ps[1] = phaseTime[1];
        ps[2] = phaseTime[2];
        ps[3] = phaseTime[3];
        
        psName[0] = nm[0];
        psName[1] = nm[1];
        psName[2] = nm[2];
        psName[3] = nm[3];
                
        //Sort Phases In Julian Day Order;
        if (ps[0] > ps[1])
        {
            ps[0] = phaseTime[1];
            ps[1] = phaseTime[2];
            ps[2] = phaseTime[3];
            ps[3] = phaseTime[0];
            
            psName[0] = nm[1];
            psName[1] = nm[2];
            psName[2] = nm[3];
            psName[3] = nm[0];
        }
        
        // The second rotation starts again from phaseTime, not from the first rotation's result,
        // and moves the pc 0.5 phase to the front.
        if (ps[1] > ps[2])
        {
            ps[0] = phaseTime[2];
            ps[1] = phaseTime[3];
            ps[2] = phaseTime[0];
            ps[3] = phaseTime[1];
            
            psName[0] = nm[2];
            psName[1] = nm[3];
            psName[2] = nm[0];
            psName[3] = nm[1];
        }
        
        // Phase Time Calculation
        double pp = (jd - lastNewMoon)/ 29.530588853;
        //Lunar age percent
        double age = pp - Math.floor(pp);
        if (age < 0)
        {
            age = age + 1;
        }
        
        // p is the age in days, from 0 up to about 29.53; multiplying by 100 and dividing by 100
        // leaves it unchanged.
        double p = age * 29.53058868 * 100.0 / 100.0;
        int rounded;
        
        // Rounds half up: 14.5 gives 15 and 14.4 gives 14.
        if (p < (int) p + 0.5 )
        {
            rounded = (int) p;
        }
        else
        {
            rounded = (int) p + 1;
        }
            
        // Day count shifted down by one. An age under half a day gives -1, which wraps to 28, so
        // the result runs from 0 to 29.
        lunarDay = rounded - 1;
        if (lunarDay < 0) {lunarDay = 28;}
            
        return (lunarDay);
            
    }
}
