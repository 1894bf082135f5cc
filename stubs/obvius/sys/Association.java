/*
 * Stand-in for the association to an ADS server, which these machines lack. It opens no
 * connection: it plays ADS's part of a call, answering in order every parameter that goes back,
 * an in/out one exactly as it came and an output-only one as its empty value. Input-only data is
 * read and dropped.
 */
package obvius.sys;

import ads.ADSWPBufferBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigDecimal;

public class Association {
	public static final int ERR_SHORT_REQUEST = 3001;
	public static final int ERR_UNKNOWN_FORMAT = 3002;
	public static final int ERR_REPLY_TOO_LONG = 3003;

	private int mErrorCode;

	/** aServer names the ADS server; the stand-in opens no connection to it. */
	public Association(String aServer) {
	}

	/** The code of the last call: 0 when it worked. */
	public int GetErrorCode() {
		return mErrorCode;
	}

	/**
	 * Runs the request of aLength bytes: program name, two zero bytes, parameter count, format
	 * length, the 7-byte descriptors, then the data. Gives the reply, or null when the call fails.
	 */
	public byte[] Execute(byte[] aRequest, int aLength, int aMaxReply) {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(aRequest, 0, aLength));
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		int times = 1;

		try {
			in.readFully(new byte[12]);
			DataInputStream format = new DataInputStream(new ByteArrayInputStream(ADSWPBufferBuilder.getString(in, in.readUnsignedShort())));
			while(format.available() > 0 && reply.size() <= aMaxReply) {
				int type = format.readUnsignedByte(), flags = format.readUnsignedByte();
				int length = format.readUnsignedShort(), decimals = format.readUnsignedByte();
				int count = format.readUnsignedShort();
				if(type == 'X') {
					times *= count;
					continue;
				}
				count = times * (((flags & 1) != 0) ? count : 1);
				times = 1;
				byte[] empty = emptyValue(type, length, decimals);
				if(empty == null)
					return fail(ERR_UNKNOWN_FORMAT);
				while(count-- > 0) {
					if((flags & 4) != 0)
						reply.write(empty);
					else if((flags & 2) != 0)
						ADSWPBufferBuilder.getString(in, empty.length);
					else
						reply.write(ADSWPBufferBuilder.getString(in, empty.length));
				}
			}
		} catch(IOException e) {
			return fail(ERR_SHORT_REQUEST);
		}
		if(reply.size() > aMaxReply)
			return fail(ERR_REPLY_TOO_LONG);
		mErrorCode = 0;
		return reply.toByteArray();
	}

	private byte[] fail(int aCode) {
		mErrorCode = aCode;
		return null;
	}

	/** The value an output-only parameter gets; its length is the binary size. */
	private static byte[] emptyValue(int aType, int aLength, int aDecimals) throws IOException {
		switch(aType) {
			case 'A':
				return ADSWPBufferBuilder.prepareStrBuffer("", aLength);
			case 'N':
				return ADSWPBufferBuilder.prepareNumericBuffer(BigDecimal.ZERO, aLength, aDecimals);
			case 'P':
				return ADSWPBufferBuilder.preparePackedBuffer(BigDecimal.ZERO, aLength, aDecimals);
			case 'D':
				return ADSWPBufferBuilder.preparePackedBuffer(BigDecimal.ZERO, 6, 0);
			case 'T':
				return ADSWPBufferBuilder.preparePackedBuffer(BigDecimal.ZERO, 12, 0);
			case 'B':
			case 'I':
			case 'F':
				return new byte[aLength];
			case 'L':
				return new byte[1];
		}
		return null;
	}
}
