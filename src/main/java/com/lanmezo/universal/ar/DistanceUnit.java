/*
 * Formats a distance given in meters as display text. METRIC shows whole centimeters or meters,
 * while IMPERIAL shows feet and inches with an eighth-inch fraction symbol, using the prime (′)
 * and double prime (″) marks.
 */
package com.lanmezo.universal.ar;

import java.util.Locale;

public
enum DistanceUnit {
	METRIC {
		
		@Override
		public String format(final Locale locale, final double gapMeters) {
			// Rounds to the nearest centimeter first. For example, 0.456 m gives 46 cm, shown as
			// "46 cm", and 1.234 m gives 123 cm, shown as "1.23 m".
			final int centimeters = (int) Math.round(gapMeters * 100);
			if (centimeters < 100.0) {
				return String.format(locale, "%d cm", centimeters);
			}
			else {
				return String.format(locale, "%.2f m", centimeters / 100f);
			}
		}
	},
	IMPERIAL {
		
		@Override
		public String format(final Locale locale, final double gapMeters) {
			// Splits the distance into whole feet, whole inches and the leftover fraction of an
			// inch. For example, 1 m gives 3.2808 ft, so feet is 3, inches is 0.2808/0.08333 ≈
			// 3.370, so f_inches is 3 and f_f ≈ 0.370. That prints as 3′ 3 ⅜″.
			final double gapFeet = gapMeters / .3048;
			int feet = (int) gapFeet;
			double f_f = (gapFeet - feet) / .08333; // 1/12
			int f_inches = (int) f_f;
			f_f -= f_inches;
			
			// Handle roundings first.
			if (roundsUp(f_f)) {
				// Carry.
				if (f_inches == 11) {
					feet++;
				}
				// A remainder of 15/16 or more rounds up to the next inch. From 11 inches, feet is
				// carried and % 12 wraps inches to 0. f_f keeps its value, and fractionSymbol then
				// returns null for it.
				f_inches++;
				f_inches = f_inches % 12;
			}
			
			// Clamps negative parts, as produced by a negative distance, to zero.
			feet = Math.max(0, feet);
			f_inches = Math.max(0, f_inches);
			final String fractionSymbol = fractionSymbol(f_f);
			
			// Leaves out zero parts. Zero feet drops the feet mark, zero inches with no fraction
			// shows feet only, and an all-zero distance prints "0″".
			if (feet == 0) {
				if (f_inches == 0) {
					if (fractionSymbol == null) {
						return String.format(locale, "%d\u2033", 0);
					}
					else {
						return String.format(locale, "%s\u2033", fractionSymbol);
					}
				}
				else if (fractionSymbol == null) {
					return String.format(locale, "%d\u2033", f_inches);
				}
				else {
					return String.format(locale, "%d %s\u2033", f_inches, fractionSymbol);
				}
			}
			else if (f_inches == 0) {
				if (fractionSymbol == null) {
					return String.format(locale, "%d\u2032", feet);
				}
				else {
					return String.format(locale, "%d\u2032 %s\u2033", feet, fractionSymbol);
				}
			}
			else if (fractionSymbol == null) {
				return String.format(locale, "%d\u2032 %d\u2033", feet, f_inches);
			}
			else {
				return String.format(locale, "%d\u2032 %d %s\u2033", feet, f_inches, fractionSymbol);
			}
		}
		
		/**
		 * Maps the fraction of an inch to the nearest eighth symbol, or null.
		 */
		private String fractionSymbol(double f_f) {
			// Bins the fraction to the nearest eighth, each bin being 1/8 wide and centered on its
			// eighth. Values under 1/16 round down to no fraction, and values of 15/16 or more are
			// handled by roundsUp. For example, 0.370 is at least 0.3125 but below 0.4375, so it
			// gives ⅜.
			if (f_f >= (1 - 0.0625)) {
				return null;
			}
			else if (f_f >= (1 - (0.0625 * 3))) {
				return "\u215e"; // 7/8
			}
			else if (f_f >= (1 - (0.0625 * 5))) {
				return "\u00be"; // 3/4
			}
			else if (f_f >= (1 - (0.0625 * 7))) {
				return "\u215d"; // 5/8
			}
			else if (f_f >= (1 - (0.0625 * 9))) {
				return "\u00bd"; // 1/2
			}
			else if (f_f >= (1 - (0.0625 * 11))) {
				return "\u215c"; // 3/8
			}
			else if (f_f >= (1 - (0.0625 * 13))) {
				return "\u00bc"; // 1/4
			}
			else if (f_f >= (1 - (0.0625 * 15))) {
				return "\u215b"; // 1/8
			}
			else {
				return null;
			}
		}
		
		private boolean roundsUp(final double left) {
			return left >= (1 - 0.0625);
		}
	},
	;
	
	public abstract String format(final Locale locale, final double gapMeters);
}
