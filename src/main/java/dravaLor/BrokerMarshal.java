package dravaLor;

import ads.ADSWPBufferBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Date;

/**
 * A client call's data in canonic text, the fixed-width fields that BufferFormatter converts:
 * the parameters that go out, and the reply that comes back. Widths are those that
 * ParameterList.genFormatStream gives each format.
 */
public class BrokerMarshal {
	private ByteArrayOutputStream mOutput = new ByteArrayOutputStream();
	private ByteArrayInputStream mInput;

	public ByteArrayOutputStream getOutputStream() {
		return mOutput;
	}

	public void	setInputStream(ByteArrayInputStream aIn) {
		mInput = aIn;
	}

	/**
	 * A fresh output for the call that aList describes, genFormatStream having set its widths.
	 */
	public void	resetOutput(ParameterList aList) {
		// The size is only the starting capacity, so more data still fits.
		mOutput = new ByteArrayOutputStream(aList.getInputDataSize());
	}

	private void	addText(String aText, int aWidth) throws IOException {
		mOutput.write(ADSWPBufferBuilder.prepareStrBuffer(aText, aWidth));
	}

/**
 * A sign, then digits: aWidth bytes in all.
 */
	private void	addNumber(Object aValue, int aWidth) throws IOException {
		// aValue must be an integer type such as Integer or BigInteger, or format throws. The sign
		// counts in the width: -5 in 4 places is "-005".
		addText(String.format("%+0" + aWidth + "d", aValue), aWidth);
	}

	private String	getText(int aWidth) throws IOException {
		return ADSWPBufferBuilder.getStrBuffer(mInput, (short) aWidth);
	}

	private static int	integerWidth(int aSiz) {
		// A sign plus 3, 5 or 10 digits; any size other than 1 or 2 gets 11, which just holds
		// -2147483648.
		return (aSiz == 1) ? 4 : (aSiz == 2) ? 6 : 11;
	}

	public	String getDataA(int aSiz) throws IOException {
		return getText(aSiz);
	}

	public	byte[] getDataB(int aSiz) throws IOException {
		// Raw bytes, with no text conversion.
		return ADSWPBufferBuilder.getString(mInput, aSiz);
	}

	public	float getDataF4() throws IOException {
		return Float.parseFloat(getText(13));
	}

	public	double getDataF8() throws IOException {
		return Double.parseDouble(getText(22));
	}

	public	int getDataI1() throws IOException {
		return Integer.parseInt(getText(integerWidth(1)));
	}

	public	int getDataI2() throws IOException {
		return Integer.parseInt(getText(integerWidth(2)));
	}

	public	int getDataI4() throws IOException {
		return Integer.parseInt(getText(integerWidth(4)));
	}

/**
 * A date for 8, otherwise a time. The text counts days (or tenths of a second) as ADS does, so
 * it is read through ADS's packed form.
 */
	public	Date getDataD(int aSiz) throws IOException {
		boolean isDate = (aSiz == 8);
		// The date text is a sign and 7 digits, the time text a sign and 14.
		ByteArrayInputStream packed = new ByteArrayInputStream(ADSWPBufferBuilder.preparePackedBuffer(
				new BigDecimal(getText(isDate ? 8 : 15)), isDate ? 6 : 12, 0));
		return isDate ? ADSWPBufferBuilder.getDateBuffer(packed, true) : ADSWPBufferBuilder.getTimeBuffer(packed, true);
	}

	public BigDecimal getDataN(int aSiz, int aOffs) throws IOException {
		// The text holds the unscaled value, so "-0012345" with 5 digits and 2 decimals reads as
		// -123.45.
		return new BigDecimal(new BigInteger(getText(1 + aSiz + aOffs)), aOffs);
	}

	public BigDecimal getDataP(int aSiz, int aOffs) throws IOException {
		return getDataN(aSiz, aOffs);
	}

	public boolean getDataL() throws IOException {
		// Only "X" is true; a blank or any other byte is false.
		return getText(1).equals("X");
	}

	public	void addDataA(String aData, int aSiz) throws IOException {
		addText(aData, aSiz);
	}

	public	void addDataB(byte[] aData, int aSiz) throws IOException {
		// aData shorter than aSiz throws IndexOutOfBoundsException.
		mOutput.write(aData, 0, aSiz);
	}

	public	void addDataF(String aData, int aSiz) throws IOException {
		// Only 4 is a float; every other size is written as a double.
		if(aSiz == 4)
			addText(String.format("%+08.6E", Float.parseFloat(aData)), 13);
		else
			addText(String.format("%+08.15E", Double.parseDouble(aData)), 22);
	}

	public	void addDataI(String aData, int aSiz) throws IOException {
		addNumber(Integer.parseInt(aData), integerWidth(aSiz));
	}

/**
 * A date for 8, otherwise a time, counted as ADS counts it.
 */
	public	void addDataD(Date aData, int aSiz) throws IOException {
		byte[] packed = (aSiz == 8) ? ADSWPBufferBuilder.prepareDateBuffer(aData, true) : ADSWPBufferBuilder.prepareTimeBuffer(aData, true);
		// A packed buffer holds two digits a byte, less the sign nibble, so 4 bytes give 7 digits.
		addNumber(ADSWPBufferBuilder.getPackedBuffer(new ByteArrayInputStream(packed), 2 * packed.length - 1, 0).toBigInteger(),
				(aSiz == 8) ? 8 : 15);
	}

/**
 * The unscaled value: -123.45 with 5 digits and 2 decimals is "-0012345".
 */
	public	void addDataN(BigDecimal aData, int aSiz, int aDecs) throws IOException {
		// Rounds half up first: 12.345 with 2 decimals is sent as "+0001235" for 5 digits.
		addNumber(aData.setScale(aDecs, RoundingMode.HALF_UP).unscaledValue(), 1 + aSiz + aDecs);
	}

	public	void addDataP(BigDecimal aData, int aSiz, int aDecs) throws IOException {
		addDataN(aData, aSiz, aDecs);
	}
}
