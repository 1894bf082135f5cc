package dravaLor;

import ads.ADSWPBufferBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;

/**
Facade class to acess ADS protocol 
 *
 */
public class ParameterHandler {
/**
Data around
 */
	private ByteArrayInputStream mADSData;
/**
Data to broker
 */
	private ByteArrayOutputStream mRPCData = new ByteArrayOutputStream();
	private ParameterList mParmLst = new ParameterList() ;

	/**
	 * The format is parsed before the header is written, because the header includes the parameter
	 * count and format.
	 * @throws IllegalArgumentException when the format doesn't parse or the header can't be written
	 */
	public ParameterHandler(String aSubProg, byte[] aParmFmt) {
		if(mParmLst.parse(aParmFmt,0) < 0 || !mParmLst.generateMessageHeader(mRPCData,aSubProg))
			throw new IllegalArgumentException("Bad parameter format for " + aSubProg);
	}

	public ByteArrayOutputStream getOutputStream() {
		return mRPCData;
	}

	public void	setInputStream(ByteArrayInputStream aIn) {
		mADSData = aIn;
	}

/**
Type A (String aData)
*/
	public	String getDataA(int aSiz) throws IOException {
		// The size is cast to short, so values above 32767 wrap around.
		return ADSWPBufferBuilder.getStrBuffer(mADSData,(short) aSiz);
	}

/**
Type B (byte[] aData)
 */
	public	byte[] getDataB(int aSiz) throws IOException {
		return ADSWPBufferBuilder.getString(mADSData,aSiz);
	}

/**
Type F with 4 bytes.
 */
	public	float getDataF4() throws IOException {
		return ADSWPBufferBuilder.getFloatBuffer(mADSData);
	}
/**
Type F with 8 bytes.
 */

	public	double getDataF8() throws IOException {
		return ADSWPBufferBuilder.getDoubleBuffer(mADSData);
	}

/**
Type I with 1 byte
 *
 */
		public	int getDataI1() throws IOException {
		return ADSWPBufferBuilder.getByteBuffer(mADSData);
	}
/**
Type I with 2 bytes
 */

	public	int getDataI2() throws IOException {
		return ADSWPBufferBuilder.getShortBuffer(mADSData);
	}

/**
Type I with 4 bytes
 */

	public	int getDataI4() throws IOException {
		return ADSWPBufferBuilder.getIntBuffer(mADSData);
	}
/**
Type D
 */

	public	Date getDataD(int aSiz) throws IOException {
		// A size of exactly 8 means a date. Any other size is read as a time, as addDataD writes it.
		if(aSiz == 8)
			return ADSWPBufferBuilder.getDateBuffer(mADSData,true);
		return ADSWPBufferBuilder.getTimeBuffer(mADSData,true);
	}
/**
Type N
 *
 */

	public BigDecimal getDataN(int aSiz, int aOffs) throws IOException {
		return ADSWPBufferBuilder.getNumericBuffer(mADSData,aSiz,aOffs);
	}

/**
Type P
 */

	public BigDecimal getDataP(int aSiz, int aOffs) throws IOException {
		return ADSWPBufferBuilder.getPackedBuffer(mADSData,aSiz,aOffs);
	}

/**
	Type L, boolean data
	*/
	public boolean getDataL() throws IOException {
		return ADSWPBufferBuilder.getLogicalBuffer(mADSData);
	}

/**
	Type A, String data
	*/
	public	void addDataA(String aData, int aSiz) throws IOException {
		mRPCData.write(ADSWPBufferBuilder.prepareStrBuffer(aData,aSiz));
	}
	/**
	 * Writes the first aSiz bytes as they are, with no padding. aSiz larger than aData.length
	 * throws.
	 */
	public	void addDataB(byte[] aData, int aSiz) throws IOException {
		mRPCData.write(aData,0,aSiz);
	}
/**
	Type F, 4- or 8-bytes, transmits floating point data.
	*/
	public	void addDataF(String aData, int aSiz) throws IOException {
		if(aSiz == 4)
			mRPCData.write(ADSWPBufferBuilder.prepareFloatBuffer(Float.parseFloat(aData)));
		else
			mRPCData.write(ADSWPBufferBuilder.prepareFloatBuffer(Double.parseDouble(aData)));
	}
/**
	Type I, 1-, 2 - o 4-bytes, transmits integer numbers.
	*/
	public	void addDataI(String aData, int aSiz) throws IOException {
		int value;
		
		try {
		 // Any parse failure becomes a plain IOException with no message.
		 value = Integer.parseInt(aData);
		} catch(Exception e) {
			throw new IOException();
		}
		// A 1-byte value writes only the low 8 bits.
		if(aSiz == 1)
			mRPCData.write((byte)value);
		else if(aSiz == 2)
			mRPCData.write(ADSWPBufferBuilder.prepareIntBuffer((short)value));
		else
			mRPCData.write(ADSWPBufferBuilder.prepareIntBuffer(value));
	}
/**
	Type D, 8-bytes Date, otherwise Time data.
	*/
	public	void addDataD(Date aData, int aSiz) throws IOException {
		// A size of exactly 8 means a date. Any other size is sent as a time.
		if(aSiz == 8)
			mRPCData.write(ADSWPBufferBuilder.prepareDateBuffer(aData,true));
		else
			mRPCData.write(ADSWPBufferBuilder.prepareTimeBuffer(aData,true));
	}
/**
	Type N, DECIMAL.
	*/
	public	void addDataN(BigDecimal aData, int aSiz, int aDecs) throws IOException {
		mRPCData.write(ADSWPBufferBuilder.prepareNumericBuffer(aData,aSiz,aDecs));
	}
/**
Type P, DECIMAL.
 *
 * @param aData
 * @param aSiz
 * @param aDecs
 * @throws IOException
 */
	public	void addDataP(BigDecimal aData, int aSiz, int aDecs) throws IOException {
		mRPCData.write(ADSWPBufferBuilder.preparePackedBuffer(aData,aSiz,aDecs));
	}
}
