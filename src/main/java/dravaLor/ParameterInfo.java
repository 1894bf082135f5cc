/*
 * Describes one parameter parsed from a format string: format code, byte length, decimals, up to
 * two array dimensions, direction flags and the width of its text form.
 */
package dravaLor;

public class ParameterInfo {
	public short length;
	public byte format;
	public short occurrs;
	public short secondd = 0;
	/**
	 * Width in bytes of one occurrence in the fixed-length text buffer; stays zero until
	 * ParameterList.genFormatStream sets it.
	 */
	public short esize;
// Broker semnantics
	public byte decimals;
	public boolean	inputOnly;
	public boolean	outputOnly;

	public static final byte PARAM_FORMAT_ALPHA =1;  /* 01000001 */
	public static final byte PARAM_FORMAT_BINARY = 2;  /* 01000010 */
	public static final byte PARAM_FORMAT_DATE =  4;  /* 01000100 */
	public static final byte PARAM_FORMAT_FLOAT =  6;  /* 01000110 */
	public static final byte PARAM_FORMAT_INTEGER =  9;  /* 01001001 */
	public static final byte PARAM_FORMAT_LOGICAL =  12;  /* 01001100 */
	public static final byte PARAM_FORMAT_NUMERIC =  14;  /* 01001110 */
	public static final byte PARAM_FORMAT_PACKED =  16;  /* 01010000 */
	public static final byte PARAM_FORMAT_TIME =  20;  /* 01010100 */
	/**
	 * Bit n is set for each format code n, so ALPHA sets bit 1; parseParameter rejects any code
	 * whose bit is clear.
	 */
	public static final int	VALID_TYPES_MASK = ((1 << PARAM_FORMAT_ALPHA)|
							  (1 << PARAM_FORMAT_BINARY)|
							  (1 << PARAM_FORMAT_DATE)|
							  (1 << PARAM_FORMAT_FLOAT)|
							  (1 << PARAM_FORMAT_INTEGER)|
							  (1 << PARAM_FORMAT_LOGICAL)|
							  (1 << PARAM_FORMAT_NUMERIC)|
							  (1 << PARAM_FORMAT_PACKED)|
							  (1 << PARAM_FORMAT_TIME));

	
}
