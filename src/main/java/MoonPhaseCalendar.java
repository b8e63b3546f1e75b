/**
 * Lists the moon phases that fall in one month. The result is built from three months of
 * calculated phases, so that a phase near a month boundary is not lost.
 */
final class MoonPhaseCalendar {
  private String mPhaseName[];
  private String mDat[];
  private String mTim[];
  private int mMont[];
  private int mDay[];
  private int mLastLine;
  private String mLines[];
  private int mLineDay[];
  public MoonPhaseCalendar() {
    // Eight names cover two lunations of four phases each, in the order calcPhases fills slots 0
    // to 7.
    mPhaseName=new String[8];
    mPhaseName[0]="NOVA";
    mPhaseName[1]="Crescente Quarto";
    mPhaseName[2]="CHEIA";
    mPhaseName[3]="Minguante Quarto";
    mPhaseName[4]="NOVA";
    mPhaseName[5]="Crescente Quarto";
    mPhaseName[6]="CHEIA";
    mPhaseName[7]="Minguante Quarto";
    mDat=new String[8];
    mTim=new String[8];
    mMont=new int[8];
    mDay=new int[8];
    // mLastLine is the last filled index in mLines; -1 means none yet.
    mLastLine=-1;
    mLines=new String[5];
    mLineDay=new int[5];
  }
  /**
   * Appends each phase that falls in the given month unless its day is already listed. At most five
   * entries fit in mLines.
   */
  private void loadPhase(int month) {
    for (int i=0;i<8;i++){
      if (mMont[i]==month){
        int day=mDay[i];
        boolean sameday=false;
        // Neighbouring months' lunations overlap, so the same phase can appear in more than one
        // pass. Comparing days is enough because every kept entry shares that month. Days are never
        // 0, so cleared slots never match.
        for (int j=0;j<mLines.length;j++) {
          if (day==mLineDay[j]) sameday=true;
        }
        if (!sameday){
          mLastLine++;
          // For example "05/07 (14:03) - CHEIA".
          mLines[mLastLine]=mDat[i]+" ("+mTim[i]+") - "+mPhaseName[i];
          mLineDay[mLastLine]=mDay[i];
        }
      }
    }
  }
	/**
	 * theMonth is 1 to 12. Unused slots of the result stay "". The returned array is the
	 * instance's own field and is overwritten by the next call.
	 */
	public final String[] getPhases(int theMonth, int theYear) {
		int month=theMonth;
		int year=theYear;
		for (int i=0; i<mLines.length; i++) {
			mLines[i]="";
      mLineDay[i]=0;
		}
    theMonth--;
    int nextMonth=month+1;
    int nextYear=year;
    // January's previous month is December of the prior year, and December's next month is January
    // of the following year.
    if (theMonth==0) {
      theMonth=12;
      theYear--;
    }
    if (nextMonth==13) {
      nextMonth=1;
      nextYear++;
    }
    mLastLine=-1;
    // Each calcPhases call replaces all eight slots, so loadPhase must run right after it.
    calcPhases(theMonth, theYear);
    loadPhase(month);
		calcPhases(month, year);
		loadPhase(month);
		calcPhases(nextMonth, nextYear);
		loadPhase(month);
		return mLines;
	}

	/* Calculates the dates and times of the phases of the moon around the
		given month. */
	private void calcPhases(int monthR, int yearR) {

		double DT[] = new double[20];
		double DT1[] = new double[20];
		double DT2[] = new double[20];
		double DT3[] = new double[20];
		double DT4[] = new double[20];
		double DT5[] = new double[20];
		double DT6[] = new double[20];
		double K[] = new double[5];
		double K0[] = new double[5];
		double T, T2, T3, JD, M, M1, F, O, Mrad, M1rad, Frad;
		double lunation;
		int N0;
		/* Indexes 0 thru 4 hold the lunation before the one nearest to the
			month, indexes 10 thru 14 hold the nearest one. Within each lunation
			0 is new moon, 1 first quarter, 2 full moon, 3 last quarter and
			4 the following new moon.
			DT holds the Julian Day of the phase, DT1 to DT6 its day, month,
			year, hour, minute and second
		*/
		double TT,V1,V2,V3,V,X,A;
		double del[] = new double [5];
		double dr = 57.29577951; // converts degrees to radians
		for(int l1 = 0; l1<=4; l1++)
		{
			K[l1] = yearR + (monthR - 1.0)/12.0 - 1900.0;
			// EG: July 2001 yields K = 101.5
			K0[l1] = 12.3685*K[l1];

			// JD: is the Julian Day Number
			// each phase is a quarter of a lunation after the previous one
			N0 = (int) (K0[l1]+ 0.5);
			// N0 rounds K0 to the nearest lunation count; this pass uses the lunation before it.
			// For July 2001 K0 = 1255.40 and N0 = 1255, so lunations 1254 and 1255 are used.
			lunation = (N0 - 1) + 0.25 * l1;
			T = lunation/1236.85;
			T2 = T * T;
			T3 = T2 * T;
			JD = 2415020.75933 + 29.53058868 * lunation +
									0.0001178 * T2 - 0.000000155 * T3 + 0.00033 * Math.sin((166.56 +
									132.87 *T - 0.009173 * T2)/dr);

			// M: is Sun's mean anomaly
			M = 359.2242 + 29.10535608 * lunation - 0.0000333*T2 - 0.00000347 *T3;

			// M1: is Moon's mean anomaly
			M1 = 306.0253 + 385.81691806 * lunation + 0.0107306*T2 + 0.00001236*T3;

			// F: is Moon's argument of latitude
			F = 21.2964 + 390.67050646 * lunation - 0.0016528*T2 - 0.00000239 *T3;

			// Corrections for New and Full Moons
			Mrad = M/dr;
			M1rad = M1/dr;
			Frad = F/dr;
			V1 = (0.1734 - 0.000393*T) * Math.sin(Mrad) + 0.0021 * Math.sin(2 * Mrad);
			V2 =  V1 - 0.4068 * Math.sin(M1rad) + 0.0161 * Math.sin(2*M1rad);
			V3 =  V2 - 0.0004 * Math.sin(3*M1rad) + 0.0104 * Math.sin(2*Frad);
			O =  V3 - 0.0051*Math.sin(Mrad + M1rad) - 0.0074 *
									Math.sin(Mrad - M1rad);
			V =  O + 0.0004 * Math.sin(2*Frad+Mrad) - 0.0004 *
									 Math.sin(2*Frad-Mrad);
			X =  V - 0.0006 * Math.sin(2*Frad+M1rad) + 0.0010 *
										Math.sin(2*Frad-M1rad);
			A =  X + 0.0005 * Math.sin(Mrad + 2*M1rad);

			// Corrections for First and Third Quarters
			V1 = (0.1721 - 0.0004*T)* Math.sin(Mrad) + .0021* Math.sin(2*Mrad);
			V2 =  V1 - 0.6280 * Math.sin(M1rad) + 0.0089 * Math.sin(2*M1rad);
			V3 =  V2 - 0.0004* Math.sin(3*M1rad) + 0.0079 * Math.sin(2*Frad);
			O =  V3 - 0.0119*Math.sin(Mrad + M1rad) - 0.0047 *
									Math.sin(Mrad - M1rad);
			V =  O + 0.0003 * Math.sin(2*Frad+Mrad) - 0.0004 *
									 Math.sin(2*Frad-Mrad);
			X =  V - 0.0006 * Math.sin(2*Frad+M1rad) + 0.0021 *
										Math.sin(2*Frad-M1rad);
			TT =  X + 0.0003 * Math.sin(Mrad + 2*M1rad) +
					 0.0004 * Math.sin(Mrad - 2*M1rad) - 0.0003 * Math.sin(2*Mrad + M1rad);
			del[l1] = 0.0028 - 0.0004 * Math.cos(Mrad) + 0.0003 * Math.cos(M1rad);

			// 0.125 day is three hours, so every phase time is shifted three hours earlier. First
			// quarter adds del and last quarter subtracts it.
			if(l1==0) JD = JD + A - 0.125;
			if(l1==1) JD = JD + TT + del[l1] - 0.125;
			if(l1==2) JD = JD + A - 0.125;
			if(l1==3) JD = JD + TT - del[l1] - 0.125;

			/*************************************************************************************************************
			Convert Julian Day to Gregorian date and time
			**************************************************************************************************************/
			int gregorian = 1;
			// Dates before the Gregorian reform are converted without the century correction, as
			// Julian calendar dates.
			if (JD < 2299160.5) gregorian = 0;
			int F1 = (int)JD;
			// F is reused for the day fraction, which is safe because Frad has already been taken
			// from it. Julian days start at noon, so adding 0.5 moves the start to midnight. A
			// fraction reaching 1 carries into the next day.
			F = (JD - F1) + 0.5;
			if (F >= 1)	{
				F = F - 1;
				F1 = F1 + 1;
			}
			int A1, B, C, D, E;
			if(gregorian == 0)
			  A1 = F1;
			else {
				int Z = F1;
				// This overwrites A after it has been added to JD. The second half of the loop
				// recomputes A before using it.
				A = (int)(Z/36524.25 - 51.12264);
				A1 = (int)(Z + 1 + A - (int)(A/4.0));
			}
			B = A1 + 1524;
			C = (int)(B/365.25 - 0.3343);
			D = (int)(365.25 * C);
			E = (int)((B - D)/30.61);
			double DAY1 = ((B - D) - (int)(30.61*E)) + F;
			int MONTH = E - 1;
			int YEAR1 = C - 4716;
			// E of 14 or 15 gives January or February, which count in the following year.
			if (E>13.5) MONTH = MONTH - 12;
			if (MONTH < 2.5) YEAR1 = YEAR1 + 1;
			// Hour and minute are truncated; only the seconds are rounded.
			int HOUR1 = (int)((DAY1 - (int)DAY1)*24);
			int MIN1 = (int)((((DAY1 - (int)DAY1)*24)-
									 (int)(((DAY1 - (int)DAY1)*24)))*60);

			DT[l1] = JD;
			DT1[l1] = (int)DAY1;
			DT2[l1] = MONTH;
			DT3[l1] = YEAR1;
			DT4[l1] = HOUR1;
			DT5[l1] = MIN1;
			DT6[l1] = (int)(((((((DAY1 - (int)DAY1)*24)-
								 (int)(((DAY1 - (int)DAY1)*24)))*60)-
									(int)((((((DAY1 - (int)DAY1)*
										 24)-(int)(((DAY1 - (int)DAY1)*24)))*
													60)))*60) + .5));

			// Same calculation for the following lunation
			lunation = N0 + 0.25 * l1;
			T = lunation/1236.85;
			T2 = T * T;
			T3 = T2 * T;
			JD = 2415020.75933 + 29.53058868 * lunation +
									0.0001178 * T2 - 0.000000155 * T3 + 0.00033 * Math.sin((166.56 +
									132.87 *T - 0.009173 * T2)/dr);

			M = 359.2242 + 29.10535608 * lunation - 0.0000333*T2 - 0.00000347 *T3;
			M1 = 306.0253 + 385.81691806 * lunation + 0.0107306*T2 + 0.00001236*T3;
			F = 21.2964 + 390.67050646 * lunation - 0.0016528*T2 - 0.00000239 *T3;

			Mrad = M/dr;
			M1rad = M1/dr;
			Frad = F/dr;
			V1 = (0.1734 - 0.000393*T) * Math.sin(Mrad) + 0.0021 * Math.sin(2 * Mrad);
			V2 =  V1 - 0.4068 * Math.sin(M1rad) + 0.0161 * Math.sin(2*M1rad);
			V3 =  V2 - 0.0004 * Math.sin(3*M1rad) + 0.0104 * Math.sin(2*Frad);
			O =  V3 - 0.0051*Math.sin(Mrad + M1rad) - 0.0074 *
									Math.sin(Mrad - M1rad);
			V =  O + 0.0004 * Math.sin(2*Frad+Mrad) - 0.0004 *
									 Math.sin(2*Frad-Mrad);
			X =  V - 0.0006 * Math.sin(2*Frad+M1rad) + 0.0010 *
										Math.sin(2*Frad-M1rad);
			A =  X + 0.0005 * Math.sin(Mrad + 2*M1rad);

			V1 = (0.1721 - 0.0004*T)* Math.sin(Mrad) + .0021* Math.sin(2*Mrad);
			V2 =  V1 - 0.6280 * Math.sin(M1rad) + 0.0089 * Math.sin(2*M1rad);
			V3 =  V2 - 0.0004* Math.sin(3*M1rad) + 0.0079 * Math.sin(2*Frad);
			O =  V3 - 0.0119*Math.sin(Mrad + M1rad) - 0.0047 *
									Math.sin(Mrad - M1rad);
			V =  O + 0.0003 * Math.sin(2*Frad+Mrad) - 0.0004 *
									 Math.sin(2*Frad-Mrad);
			X =  V - 0.0006 * Math.sin(2*Frad+M1rad) + 0.0021 *
										Math.sin(2*Frad-M1rad);
			TT =  X + 0.0003 * Math.sin(Mrad + 2*M1rad) +
					 0.0004 * Math.sin(Mrad - 2*M1rad) - 0.0003 * Math.sin(2*Mrad + M1rad);
			del[l1] = 0.0028 - 0.0004 * Math.cos(Mrad) + 0.0003 * Math.cos(M1rad);

			if(l1==0) JD = JD + A - 0.125;
			if(l1==1) JD = JD + TT + del[l1] - 0.125;
			if(l1==2) JD = JD + A - 0.125;
			if(l1==3) JD = JD + TT - del[l1] - 0.125;

			gregorian = 1;
			if (JD < 2299160.5) gregorian = 0;
			F1 = (int)JD;
			F = (JD - F1) + 0.5;
			if (F >= 1)	{
				F = F - 1;
				F1 = F1 + 1;
			}
			if(gregorian == 0)
			  A1 = F1;
			else {
				int Z = F1;
				A = (int)(Z/36524.25 - 51.12264);
				A1 = (int)(Z + 1 + A - (int)(A/4.0));
			}
			B = A1 + 1524;
			C = (int)(B/365.25 - 0.3343);
			D = (int)(365.25 * C);
			E = (int)((B - D)/30.61);
			DAY1 = ((B - D) - (int)(30.61*E)) + F;
			MONTH = E - 1;
			YEAR1 = C - 4716;
			if (E>13.5) MONTH = MONTH - 12;
			if (MONTH < 2.5) YEAR1 = YEAR1 + 1;
			HOUR1 = (int)((DAY1 - (int)DAY1)*24);
			MIN1 = (int)((((DAY1 - (int)DAY1)*24)-
									 (int)(((DAY1 - (int)DAY1)*24)))*60);

			DT[l1 + 10] = JD;
			DT1[l1 + 10] = (int)DAY1;
			DT2[l1 + 10] = MONTH;
			DT3[l1 + 10] = YEAR1;
			DT4[l1 + 10] = HOUR1;
			DT5[l1 + 10] = MIN1;
			DT6[l1 + 10] = (int)(((((((DAY1 - (int)DAY1)*24)-
								 (int)(((DAY1 - (int)DAY1)*24)))*60)-
									(int)((((((DAY1 - (int)DAY1)*
										 24)-(int)(((DAY1 - (int)DAY1)*24)))*
													60)))*60) + .5));
		}
		// Format the dates and times of the phases
		mDat[0]=formatTwoDigits(DT1[0])+
				"/"+formatTwoDigits(DT2[0]);
		// Slots 0 to 3 take the earlier lunation and slots 4 to 7 the nearer one.
		mTim[0]=formatTwoDigits(DT4[0])+":"+formatTwoDigits(DT5[0]);
		mDay[0]=(int)DT1[0];
		mMont[0]=(int)DT2[0];
		mDat[1]=formatTwoDigits(DT1[1])+
				"/"+formatTwoDigits(DT2[1]);
		mTim[1]=formatTwoDigits(DT4[1])+":"+formatTwoDigits(DT5[1]);
		mDay[1]=(int)DT1[1];
		mMont[1]=(int)DT2[1];
		mDat[2]=formatTwoDigits(DT1[2])+
				"/"+formatTwoDigits(DT2[2]);
		mTim[2]=formatTwoDigits(DT4[2])+":"+formatTwoDigits(DT5[2]);
		mDay[2]=(int)DT1[2];
		mMont[2]=(int)DT2[2];
		mDat[3]=formatTwoDigits(DT1[3])+
				"/"+formatTwoDigits(DT2[3]);
		mTim[3]=formatTwoDigits(DT4[3])+":"+formatTwoDigits(DT5[3]);
		mDay[3]=(int)DT1[3];
		mMont[3]=(int)DT2[3];
		mDat[4]=formatTwoDigits(DT1[10])+
				"/"+formatTwoDigits(DT2[10]);
		mTim[4]=formatTwoDigits(DT4[10])+":"+formatTwoDigits(DT5[10]);
		mDay[4]=(int)DT1[10];
		mMont[4]=(int)DT2[10];
		mDat[5]=formatTwoDigits(DT1[11])+
				"/"+formatTwoDigits(DT2[11]);
		mTim[5]=formatTwoDigits(DT4[11])+":"+formatTwoDigits(DT5[11]);
		mDay[5]=(int)DT1[11];
		mMont[5]=(int)DT2[11];
		mDat[6]=formatTwoDigits(DT1[12])+
				"/"+formatTwoDigits(DT2[12]);
		mTim[6]=formatTwoDigits(DT4[12])+":"+formatTwoDigits(DT5[12]);
		mDay[6]=(int)DT1[12];
		mMont[6]=(int)DT2[12];
		mDat[7]=formatTwoDigits(DT1[13])+
				"/"+formatTwoDigits(DT2[13]);
		mTim[7]=formatTwoDigits(DT4[13])+":"+formatTwoDigits(DT5[13]);
		mDay[7]=(int)DT1[13];
		mMont[7]=(int)DT2[13];
	}	// end calcPhases
  /**
   * Truncates toward zero and pads with one zero below 10: 7 gives "07", 12.9 gives "12".
   */
  private static String formatTwoDigits(double n){
    if (((int) n)<10) return "0"+((int)n);
    else return ""+((int)n);
  }
}
