/**
 * Holds mutable static layout numbers: page edges, row and column gaps, cell padding, then slot,
 * box and bar groups with sizes, offsets, limits, counts, indexes and steps, plus an extra offset
 * group. Fields are not final, so readers see whatever value was last assigned, and nothing here
 * derives or checks them.
 */
final class PanelLayout {
	
	static int leftEdge        = 50;
	
	static int topEdge         = 50;
	
	static int rowGap          = 60;
	
	static int columnGap       = 5;
	
	static int cellPadding     = 5;
	
	static int slotWidth = 108;
	
	static int slotHeight           = 378;
	
	static int slotSpacing     = 22;
	
	static int slotOffsetX       = 290;
	
	static int slotOffsetY    = 200;
	
	static int slotLimit     = 360;
	
	static int slotCount     = 160;
	
	static int slotIndex         = 9;

	/**
	 * Declared as byte, unlike its neighbors, so it can only hold values from -128 to 127.
	 */
	static byte slotStep    = 3;
	
	static int boxWidth       = 40;
	
	static int boxHeight     = 200;
		
	static int boxSpacing     = 220;
	
	static int boxOffsetX   = 100;
	
	static int boxOffsetY     = 60;
	
	static int boxLimit     = 300;
	
	static int boxIndex      = 45;
	
	static int boxCount     = 100;
	
	static int boxStep = 145;
	
	static int boxPadding     = 280;
	
	static int barWidth     = 135;
	
	static int barHeight     = 110;
	
	static int barOffsetX     = 90;
	
	static int barOffsetY    = 290;
	
	static int barSpacing     = 90;
	
	static int barLimit     = 200;
	
	static int barCount     = 180;
	
	static int barIndex     = 325;
	
	static int barStep      = 75;
	
	static int iconOffsetX       = 35;
		
	static int iconOffsetY    = 35;
	
	/**
	 * Every field of the extra group starts at zero.
	 */
	static int extraOffsetX  = 0;
	
	static int extraOffsetY = 0;
	
	static int extraCount = 0;
	
	static int extraIndex = 0;
	
	static int extraStep = 0;
		
}
