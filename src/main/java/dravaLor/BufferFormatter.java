package dravaLor;

import ads.ADSWPBufferBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Converts between fixed-width text fields, where every value has a set size, and the binary
 * parameter stream. Targets and sources are kept in fields, so one instance serves one call at a
 * time.
 */
public class BufferFormatter {
	private byte[] sourceData = null;
	private byte[] targetData = null;
	private int sourceOffset = 0;
	private int targetOffset = 0;

	private void	editInteger(int iV,int esiz) {
		boolean neg = iV < 0;
		// For esiz 4 the mask becomes "+%03d", so 7 is written as "+007". The sign always takes
		// the first byte.
		String mask = String.format("+%%0%dd",esiz - 1);
		// The value is made positive so the sign byte can be set by hand; as a long, so that
		// Integer.MIN_VALUE turns positive too.
		byte[] val = String.format(mask,Math.abs((long)iV)).getBytes(); // coordenad e formatador java n‹o combinam
		if(neg)
			val[0] = '-';
		// Copies exactly esiz bytes. A longer formatted value is cut short, and a shorter one
		// makes arraycopy throw.
		System.arraycopy(val, 0, targetData, targetOffset, esiz);
		targetOffset += esiz;
	}

	private void	editBigDecimal(BigDecimal d,int esiz) {
		// One byte is kept for the sign, so esiz 6 gives the pattern "00000" with five digits.
		byte[] mask = new byte[esiz - 1];
		Arrays.fill(mask,(byte)'0');
		if(d.signum() == -1) {
			targetData[targetOffset++] = '-';
			d = d.abs();
		} else
			targetData[targetOffset++] = '+';
		DecimalFormat df = new DecimalFormat(new String(mask));

		// DecimalFormat drops the fraction here because the pattern has no decimal point. A result
		// shorter than esiz - 1 makes arraycopy throw.
		System.arraycopy(df.format(d).getBytes(), 0, targetData, targetOffset, esiz - 1);
		targetOffset += esiz - 1;
	}

/**
 * Deals the return data (message) transformation from
 * binary format to the
 * canonic one (fixed data length, ASCII strings, etc) 
 * @param aFrom
 * @param p
 * @throws IOException
 */
	private void	handleReturn(ByteArrayInputStream aFrom, ParameterInfo p) throws IOException {
		BigDecimal	b;
		byte[]	src;
		String	aPVal;
		int		iV;

		switch(p.format) {
			case ParameterInfo.PARAM_FORMAT_INTEGER:
				// The width (1, 2 or 4 bytes) is taken from p.length. Any length other than 1 or 2
				// reads four bytes.
				if(p.length == 1)
					iV = ADSWPBufferBuilder.getByteBuffer(aFrom);
				else if(p.length == 2)
					iV = ADSWPBufferBuilder.getShortBuffer(aFrom);
				else
					iV = ADSWPBufferBuilder.getIntBuffer(aFrom);
				editInteger(iV, p.esize);
				return;

			case ParameterInfo.PARAM_FORMAT_NUMERIC:
				// The digit count passed in is length plus decimals.
				b = ADSWPBufferBuilder.getNumericBuffer(aFrom, p.length + p.decimals, 0);
				editBigDecimal(b, p.esize);
				return;

			case ParameterInfo.PARAM_FORMAT_PACKED:
				b = ADSWPBufferBuilder.getPackedBuffer(aFrom, p.length + p.decimals, 0);
				editBigDecimal(b, p.esize);
				return;

			case ParameterInfo.PARAM_FORMAT_ALPHA:
			case ParameterInfo.PARAM_FORMAT_BINARY:
				src = ADSWPBufferBuilder.getString(aFrom,p.length);
				System.arraycopy(src, 0, targetData, targetOffset, p.length);
				targetOffset += p.length;
				return;

			case ParameterInfo.PARAM_FORMAT_FLOAT:
				if(p.length == 4)
					aPVal = String.format("%+08.6E", ADSWPBufferBuilder.getFloatBuffer(aFrom));
				else
					aPVal = String.format("%+08.15E", ADSWPBufferBuilder.getDoubleBuffer(aFrom));
				// Only len bytes are written, but the offset moves by esize. Any gap is left with
				// whatever the buffer already holds.
				int len = aPVal.length();
				// Tem que dar pad se o n‹o tem tamanho certo
				System.arraycopy(aPVal.getBytes(), 0,targetData, targetOffset, len);
				targetOffset += p.esize;
				return;

			case ParameterInfo.PARAM_FORMAT_DATE:
				// Dates are read as 7 packed digits and times as 13.
				b = ADSWPBufferBuilder.getPackedBuffer(aFrom, 7, 0);
				editBigDecimal(b, p.esize);
				return;

			case ParameterInfo.PARAM_FORMAT_TIME:
				b = ADSWPBufferBuilder.getPackedBuffer(aFrom, 13, 0);
				editBigDecimal(b, p.esize);
				return;

			case ParameterInfo.PARAM_FORMAT_LOGICAL:
				if(ADSWPBufferBuilder.getLogicalBuffer(aFrom))
					targetData[targetOffset++] = 'X';
				else
					targetData[targetOffset++] = ' ';
				return;
		}
		// Reached only for a format that no case handles.
		throw new IOException("Invalid parameter detected");
	}


	private BigDecimal	getValue(String aData, ParameterInfo p) {
		BigInteger value;

		// When decimals is nonzero, the text is taken as an unscaled integer. With 2 decimals,
		// "+12345" becomes 123.45.
		if(p.decimals == 0)
			return new BigDecimal(aData);

		if(aData.startsWith("+"))
			aData = aData.substring(1);

		value = new BigInteger(aData);
		return new BigDecimal(value, p.decimals);
	}

/**
 * @param aList the list of parameters
 * @param aOutBuff
 * @param aOffs
 * @param aInput binary data 
 * @return
 */
	public int buildResultParms(ArrayList<ParameterInfo> aList, byte[] aOutBuff, int aOffs, byte[] aInput) {
		int		count;
		ByteArrayInputStream lInp;

// informa o destino
		targetData = aOutBuff;
		targetOffset = aOffs;
		lInp = new ByteArrayInputStream(aInput);

		for(ParameterInfo p : aList) {
// filter out input parameters... You bastard !
			if(p.inputOnly)
				continue;
			count = p.occurrs;
			// A scalar counts as one occurrence. A two-dimensional array counts as occurrs times
			// secondd, so 3 by 4 gives 12.
			if(count == 0)
				count = 1;
			else if(p.secondd != 0)
				count = count * p.secondd;
// for each occurrence
			while(count-- > 0) {
				try {
// transform them (broker's response)
					handleReturn(lInp,p);
				} catch(Exception e) {
					return -1;
				}
			}
		}
		return targetOffset;
	}


	/**
	 * Every field takes esize bytes of source, even if parsing it fails later.
	 */
	private void	handleData(OutputStream aOut, ParameterInfo p) throws Exception {
		String aV;
		int psz,iV;

		psz = p.esize;
		aV = new String(sourceData, sourceOffset, psz);
		sourceOffset += psz;
		switch(p.format) {
// STRING processing
			case ParameterInfo.PARAM_FORMAT_ALPHA:
			case ParameterInfo.PARAM_FORMAT_BINARY:
				aOut.write(ADSWPBufferBuilder.prepareStrBuffer(aV, p.length));
				break;
// FIXED POINT DATE
			case ParameterInfo.PARAM_FORMAT_DATE:
				aOut.write(ADSWPBufferBuilder.preparePackedBuffer(new BigDecimal(aV),6,0));
				break;
// FLOAT number
			case ParameterInfo.PARAM_FORMAT_FLOAT:
				if(aV.startsWith("+"))
					aV = aV.substring(1);
				if(p.length == 4)
					aOut.write(ADSWPBufferBuilder.prepareFloatBuffer(Float.parseFloat(aV)));
				else
					aOut.write(ADSWPBufferBuilder.prepareFloatBuffer(Double.parseDouble(aV)));
				break;
// INTEGER
			case ParameterInfo.PARAM_FORMAT_INTEGER:
				if(aV.startsWith("+"))
					aV = aV.substring(1);
				iV = Integer.parseInt(aV);
				if(p.length == 1)
					aOut.write(ADSWPBufferBuilder.prepareIntBuffer((byte)iV));
				else if(p.length == 2)
					aOut.write(ADSWPBufferBuilder.prepareIntBuffer((short)iV));
				else
					aOut.write(ADSWPBufferBuilder.prepareIntBuffer(iV));
				break;

// LOGICAL
			case ParameterInfo.PARAM_FORMAT_LOGICAL:
				// Only a single blank byte counts as false.
				aOut.write(ADSWPBufferBuilder.prepareLogicalBuffer(aV.compareTo(" ") != 0));
				break;
// NUMERIC
			case ParameterInfo.PARAM_FORMAT_NUMERIC:
				aOut.write(ADSWPBufferBuilder.prepareNumericBuffer(getValue(aV, p), p.length, p.decimals));
				break;
// PACKED DECIMAL
			case ParameterInfo.PARAM_FORMAT_PACKED:
				aOut.write(ADSWPBufferBuilder.preparePackedBuffer(getValue(aV, p), p.length, p.decimals));
				break;
// TIME
			case ParameterInfo.PARAM_FORMAT_TIME:
				aOut.write(ADSWPBufferBuilder.preparePackedBuffer(new BigDecimal(aV), 12,0));
				break;
			default:
				throw new IOException();
		}
	}
	/**
	 * Adds parameters to message (sendings) transforming canonic data to binary data
	 * @param source
	 * @param offset
	 * @param aList
	 * @param aOut
	 * @return
	 * @throws Exception
	 */
	public boolean addMessageParameters(byte[] source, int offset, ArrayList<ParameterInfo> aList, OutputStream aOut) throws Exception {
		sourceData = source;
		sourceOffset = offset;
		int count;
		for(ParameterInfo p : aList) {
// filter out output parameters... You bastard !
// BROKER is no mirror
			if(p.outputOnly)
				continue;
			count = p.occurrs;
			if(count == 0)
				count = 1;
			else if(p.secondd != 0)
				count = count * p.secondd;
// for each occurrence
			while(count-- > 0)
// filter the data
				handleData(aOut, p);
		}
		return true;
	}

	public void reset () {
		targetData = null;
	}
}
