public final class ArcTangent {
	/**
	 * Return the inverse tangent of the specified floating-point value.
	 */
	public static double arcTangent(double d) { 
		final double EPRIME = 0.05160454;
		final double FPRIME = 0.55913709;
		final double GPRIME = 0.60310579;
		final double PI6 = 0.52359877559829887307;
		final double PI12 = 0.2617993877991494;
		final double RT3 = 1.732050807569;
		boolean inverted;
		boolean sign;
		int steps;
		double f;
		double ss;
		if(Double.isNaN(d)) return Double.NaN;
		if(d == 0.0) return d;
		sign = false;
		inverted = false;
		steps = 0;
		if(d < 0.0) {
			sign = true;
			d = -d;
		}
		// For values above 1, the result uses atan(d) = pi/2 - atan(1/d), undone at the end.
		if(d > 1.0) {
			d = 1.0 / d;
			inverted = true;
		}
		// reduce the argument by pi/6 until it is small enough for the series
		while(d > PI12) {
			// Each step applies tan(a - pi/6) = (d*sqrt3 - 1)/(d + sqrt3); the steps are added
			// back as pi/6 multiples.
			d = (d * RT3 - 1.0) * (1.0 / (d + RT3));
			steps++;
		}
		ss = d * d;
		f = (FPRIME / (ss + 1.4087812) + GPRIME - ss * EPRIME) * d;
		for(; steps > 0; steps--) f += PI6;
		if(inverted) f = Math.PI / 2.0 - f;
		if(sign) f = -f;
		
		return f;
	}
}
