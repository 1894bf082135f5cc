/*
 * Replacement for the ADS wire-format library, which can't be had here. It writes the parameter
 * descriptors of an ADS message and turns values into their binary form and back. All numbers
 * are big-endian.
 */
package ads;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Date;

public class ADSWPBufferBuilder {
	// Dates count days, and times tenths of a second, from here.
	private static final LocalDateTime ORIGIN = LocalDateTime.of(0, 1, 1, 0, 0);

	private static final int FLAG_ARRAY = 1;
	private static final int FLAG_INPUT_ONLY = 2;
	private static final int FLAG_OUTPUT_ONLY = 4;

	public static void writeShort(OutputStream aOut, short aValue) throws IOException {
		aOut.write(ByteBuffer.allocate(2).putShort(aValue).array());
	}

	/**
	 * One 7-byte descriptor: type letter, flags, length (2 bytes), decimals, occurrences (2 bytes,
	 * 0 when not an array).
	 */
	private static void writeParam(OutputStream aOut, char aType, boolean aArray, boolean aInputOnly,
			boolean aOutputOnly, int aLength, int aDecimals, short aOcc) throws IOException {
		aOut.write(aType);
		aOut.write((aArray ? FLAG_ARRAY : 0) | (aInputOnly ? FLAG_INPUT_ONLY : 0) | (aOutputOnly ? FLAG_OUTPUT_ONLY : 0));
		writeShort(aOut, (short) aLength);
		aOut.write(aDecimals);
		writeShort(aOut, aArray ? aOcc : 0);
	}

	/** The count of an X descriptor multiplies the next descriptor's. */
	public static void writeParamArray(OutputStream aOut, boolean aInputOnly, boolean aOutputOnly, short aOcc) throws IOException {
		writeParam(aOut, 'X', true, aInputOnly, aOutputOnly, 0, 0, aOcc);
	}

	public static void writeParamAlpha(OutputStream aOut, boolean aArray, boolean aInputOnly, boolean aOutputOnly, short aLength, short aOcc) throws IOException {
		writeParam(aOut, 'A', aArray, aInputOnly, aOutputOnly, aLength, 0, aOcc);
	}

	public static void writeParamBinary(OutputStream aOut, boolean aArray, boolean aInputOnly, boolean aOutputOnly, short aLength, short aOcc) throws IOException {
		writeParam(aOut, 'B', aArray, aInputOnly, aOutputOnly, aLength, 0, aOcc);
	}

	public static void writeParamNumeric(OutputStream aOut, boolean aArray, boolean aInputOnly, boolean aOutputOnly, byte aLength, byte aDecimals, short aOcc) throws IOException {
		writeParam(aOut, 'N', aArray, aInputOnly, aOutputOnly, aLength, aDecimals, aOcc);
	}

	public static void writeParamPacked(OutputStream aOut, boolean aArray, boolean aInputOnly, boolean aOutputOnly, byte aLength, byte aDecimals, short aOcc) throws IOException {
		writeParam(aOut, 'P', aArray, aInputOnly, aOutputOnly, aLength, aDecimals, aOcc);
	}

	public static void writeParamInt(OutputStream aOut, boolean aArray, boolean aInputOnly, boolean aOutputOnly, byte aLength, short aOcc) throws IOException {
		writeParam(aOut, 'I', aArray, aInputOnly, aOutputOnly, aLength, 0, aOcc);
	}

	public static void writeParamFloat(OutputStream aOut, boolean aArray, boolean aInputOnly, boolean aOutputOnly, byte aLength, short aOcc) throws IOException {
		writeParam(aOut, 'F', aArray, aInputOnly, aOutputOnly, aLength, 0, aOcc);
	}

	public static void writeParamDate(OutputStream aOut, boolean aArray, boolean aInputOnly, boolean aOutputOnly, short aOcc) throws IOException {
		writeParam(aOut, 'D', aArray, aInputOnly, aOutputOnly, 0, 0, aOcc);
	}

	public static void writeParamTime(OutputStream aOut, boolean aArray, boolean aInputOnly, boolean aOutputOnly, short aOcc) throws IOException {
		writeParam(aOut, 'T', aArray, aInputOnly, aOutputOnly, 0, 0, aOcc);
	}

	public static void writeParamLogical(OutputStream aOut, boolean aArray, boolean aInputOnly, boolean aOutputOnly, short aOcc) throws IOException {
		writeParam(aOut, 'L', aArray, aInputOnly, aOutputOnly, 0, 0, aOcc);
	}

	/** A and B: blank-padded or cut to aSize bytes. */
	public static byte[] prepareStrBuffer(String aValue, int aSize) {
		byte[] result = new byte[aSize];
		byte[] value = aValue.getBytes();
		Arrays.fill(result, (byte) ' ');
		System.arraycopy(value, 0, result, 0, Math.min(aSize, value.length));
		return result;
	}

	public static byte[] prepareIntBuffer(byte aValue) {
		return new byte[] { aValue };
	}

	public static byte[] prepareIntBuffer(short aValue) {
		return ByteBuffer.allocate(2).putShort(aValue).array();
	}

	public static byte[] prepareIntBuffer(int aValue) {
		return ByteBuffer.allocate(4).putInt(aValue).array();
	}

	public static byte[] prepareFloatBuffer(float aValue) {
		return ByteBuffer.allocate(4).putFloat(aValue).array();
	}

	public static byte[] prepareFloatBuffer(double aValue) {
		return ByteBuffer.allocate(8).putDouble(aValue).array();
	}

	public static byte[] prepareLogicalBuffer(boolean aValue) {
		return new byte[] { (byte) (aValue ? 1 : 0) };
	}

	/** The digits of aValue scaled to aDecimals (half up), right-aligned in aCount places. */
	private static byte[] digits(BigDecimal aValue, int aCount, int aDecimals) throws IOException {
		String text = aValue.setScale(aDecimals, RoundingMode.HALF_UP).unscaledValue().abs().toString();
		if(text.length() > aCount)
			throw new IOException(aValue + " has more than " + aCount + " digits");
		byte[] result = new byte[aCount];
		for(int i = 0; i < text.length(); i++)
			result[aCount - text.length() + i] = (byte) (text.charAt(i) - '0');
		return result;
	}

	/** Zoned: one ASCII digit a byte; a negative value turns the last byte's high nibble to 7. */
	public static byte[] prepareNumericBuffer(BigDecimal aValue, int aLength, int aDecimals) throws IOException {
		byte[] result = digits(aValue, aLength + aDecimals, aDecimals);
		for(int i = 0; i < result.length; i++)
			result[i] |= 0x30;
		if(aValue.signum() < 0)
			result[result.length - 1] ^= 0x40;
		return result;
	}

	/** Packed: two digits a byte, right-aligned, the last nibble the sign (C plus, D minus). */
	public static byte[] preparePackedBuffer(BigDecimal aValue, int aLength, int aDecimals) throws IOException {
		byte[] digits = digits(aValue, aLength + aDecimals, aDecimals);
		byte[] result = new byte[(aLength + aDecimals) / 2 + 1];
		int nibble = 2 * result.length - 2;
		result[result.length - 1] = (byte) (aValue.signum() < 0 ? 0x0D : 0x0C);
		for(int i = digits.length - 1; i >= 0; i--, nibble--)
			result[nibble / 2] |= (nibble % 2 == 0) ? digits[i] << 4 : digits[i];
		return result;
	}

	private static LocalDateTime local(Date aDate) {
		return LocalDateTime.ofInstant(aDate.toInstant(), ZoneId.systemDefault());
	}

	private static Date date(LocalDateTime aTime) {
		return Date.from(aTime.atZone(ZoneId.systemDefault()).toInstant());
	}

	/** Packed P6 of the day count. */
	public static byte[] prepareDateBuffer(Date aDate, boolean aPacked) throws IOException {
		return preparePackedBuffer(BigDecimal.valueOf(ChronoUnit.DAYS.between(ORIGIN, local(aDate))), 6, 0);
	}

	/** Packed P12 of the tenths of a second. */
	public static byte[] prepareTimeBuffer(Date aDate, boolean aPacked) throws IOException {
		return preparePackedBuffer(BigDecimal.valueOf(ChronoUnit.MILLIS.between(ORIGIN, local(aDate)) / 100), 12, 0);
	}

	/** Exactly aSize bytes; a stream that ends first throws. */
	public static byte[] getString(InputStream aIn, int aSize) throws IOException {
		byte[] result = aIn.readNBytes(aSize);
		if(result.length < aSize)
			throw new EOFException("Expected " + aSize + " bytes, found " + result.length);
		return result;
	}

	public static String getStrBuffer(InputStream aIn, short aSize) throws IOException {
		return new String(getString(aIn, aSize));
	}

	public static byte getByteBuffer(InputStream aIn) throws IOException {
		return getString(aIn, 1)[0];
	}

	public static short getShortBuffer(InputStream aIn) throws IOException {
		return ByteBuffer.wrap(getString(aIn, 2)).getShort();
	}

	public static int getIntBuffer(InputStream aIn) throws IOException {
		return ByteBuffer.wrap(getString(aIn, 4)).getInt();
	}

	public static float getFloatBuffer(InputStream aIn) throws IOException {
		return ByteBuffer.wrap(getString(aIn, 4)).getFloat();
	}

	public static double getDoubleBuffer(InputStream aIn) throws IOException {
		return ByteBuffer.wrap(getString(aIn, 8)).getDouble();
	}

	public static boolean getLogicalBuffer(InputStream aIn) throws IOException {
		return getString(aIn, 1)[0] != 0;
	}

	public static BigDecimal getNumericBuffer(InputStream aIn, int aLength, int aDecimals) throws IOException {
		byte[] zoned = getString(aIn, aLength + aDecimals);
		StringBuilder text = new StringBuilder();
		for(byte b : zoned)
			text.append(Character.forDigit(b & 0x0F, 16));
		BigInteger value = new BigInteger(text.toString());
		return new BigDecimal(((zoned[zoned.length - 1] & 0xF0) == 0x70) ? value.negate() : value, aDecimals);
	}

	public static BigDecimal getPackedBuffer(InputStream aIn, int aLength, int aDecimals) throws IOException {
		byte[] packed = getString(aIn, (aLength + aDecimals) / 2 + 1);
		StringBuilder text = new StringBuilder();
		for(byte b : packed)
			text.append(Character.forDigit(b >> 4 & 0x0F, 16)).append(Character.forDigit(b & 0x0F, 16));
		BigInteger value = new BigInteger(text.substring(0, text.length() - 1));
		return new BigDecimal(((packed[packed.length - 1] & 0x0F) == 0x0D) ? value.negate() : value, aDecimals);
	}

	/** Seven packed digits of the day count, read as that day's midnight. */
	public static Date getDateBuffer(InputStream aIn, boolean aPacked) throws IOException {
		return date(ORIGIN.plusDays(getPackedBuffer(aIn, 7, 0).longValue()));
	}

	/** Thirteen packed digits of the tenths of a second. */
	public static Date getTimeBuffer(InputStream aIn, boolean aPacked) throws IOException {
		return date(ORIGIN.plus(getPackedBuffer(aIn, 13, 0).longValue() * 100, ChronoUnit.MILLIS));
	}
}
