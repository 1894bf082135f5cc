/*
 * Parses one binary request per invoke call, answering control traffic (handshake, identification,
 * administrative verbs) itself or parsing a parameter list, sending a built message through
 * DravaLorInterface.execute and formatting the result. checkHeader validates the request, and
 * handleRequestInfo then finds the info block and leaves mOffs at the payload. Each response is
 * built in the reused mResponse buffer by buildResponseHeader, then a body, then a trailer that
 * patches the length fields at mark1, mark2 and mark3. The one cursor mOffs serves both request
 * parsing and response building, so after invoke it holds the length that generateOutput and
 * getResponseLength report. All state lives in fields, so calls on one instance must not overlap.
 */
package dravaLor;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

import obvius.sys.Association;
import obvius.util.OInteger;

public class RequestHandler {

	private static final int BROKER_MAGIC_LENGTH = 4;
	private static final byte BROKER_MAGIC_RESPST[] = {
		(byte)0x5C, (byte)0xC1, (byte)0xD5, (byte)0xE2 };

	private static final String BROKER_MAGIC_STRG_H = "EBFC";
	private static final String BROKER_MAGIC_STRG_L = "EBCF";
	private static final int BROKER_KEEPFLG_POS = 9;
	private static final int BROKER_CLI_ID_POSIT = 12;
	private static final int BROKER_CLI_ID_LEN = 28;
	/**
	 * Request offset where the payload area starts; the control size at 44 and the info-block
	 * location at 48 are both counted from here.
	 */
	private static final int BROKER_HEADER_SIZE = 40;
	private static final int BROKER_CTLSIZE_POS = 44;
	private static final int BROKER_INFOBLK_POS = 48;
	private static final int BROKER_INFOBLK_LEN = 192;

	/**
	 * Offsets from here to BRK_INB_CODE21_POS are relative to the start of the info block, both in
	 * the request and in its copy in the response; the 4-byte NFLDS length also serves as the
	 * generic field step when laying out the response header.
	 */
	private static final int BRK_INB_NFLDS_POS = 8;
	private static final int BRK_INB_NFLDS_LEN = 4;

	private static final int BRK_INB_ERR_CD_POS = 12;
	private static final int BRK_INB_ERR_CD_LEN = 5;

	private static final int BRK_INB_ERR_LIN_POS =17;
	private static final int BRK_INB_ERR_LIN_LEN = 4;

	private static final int BRK_INB_ERR_IND_POS = 21;

	private static final int BRK_INB_ERR_PRG_POS = 22;

	private static final int BRK_INB_LIBN_POS = 32;
	private static final int BRK_INB_LIBN_LEN = 8;

	private static final int BRK_INB_PRGN_POS = 40;
	private static final int BRK_INB_PRGN_LEN = 8;

	private static final int BRK_INB_USER_POS = 48;
	private static final int BRK_INB_USER_LEN = 8;

	private static final int BRK_INB_CODE21_POS = 64;

	private static final String BRK_SELF_ID_TEXT = "EC=%08d,TXT=Version 9.7.0.16 Platform Linux 2.6.32-5";
	private static final String BRK_RPC_SERV_TXT =
		".ST=7,NATURALMV=4,2030SV=5,6349 SP=26,LINUX   /NONE    /VIDEO   ";
	private static final String BRK_SEQ_CTRL_MASK = "EC=%08d,RETL=%010d,SEQID=%06d";
	private static final String BRK_END_TEXT_MASK = "EC=%08d,RETL=%08d";
	private static final String BRK_SUCCESS_RESP = "Successful response";
	private static final String BRK_END_MSG_TEXT =
		",TXT=" + BRK_SUCCESS_RESP + "                     ";
	private static final String BRK_END_STAT_TEXT =
		",UOWST=RECV_NONE";
	private static final String BRK_PING_CMD = "PING";
	public  static final String BRK_TERM_CMD = "TERMINATE";
	public  static final String BRK_CALN_CMD = "CALLNAT";

	public  static final String BRK_FIN_CMD = "FIN";
	public  static final String BRK_IDENT_CMD = "IDENTIFY";
	private static final String BRK_PING_RESP =
		".Natural RPC Server 6.1.1 on WNT-X86 (NAT622PL)    ";
	private static final String BRK_TERM_RESP =
		".Terminating Natural RPC Server 6.1.1 on WNT-X86   ";
	private static final String BRK_ELSE_RESP =
		".What an annoying thing these Broker stupid verbs  ";

	private static final String BRK_ERR_PARSE = "Error parsing parameter list";
	private static final String BRK_ERR_ADMCD = "Ilegal parameter list for administrative message";
	private static final String BRK_ERR_ADSEX = "Unable to invoke ADS method - Fatal";
	private static final String BRK_ERR_GENMSG = "Error generating message for ADS";

	/**
	 * Levels are tested with >=, so each level includes the output of lower ones; client
	 * identification prints only at exactly BRK_TRACE_ALL.
	 */
	public  static final int BRK_TRACE_NONE = 0;
	public  static final int BRK_TRACE_EXCPT = 1;
	public  static final int BRK_TRACE_ERROR = 2;
	public  static final int BRK_TRACE_CALL = 3;
	public  static final int BRK_TRACE_REQS = 4;
	public  static final int BRK_TRACE_ALL = 9;

	private static final int BRK_CONN_ERROR = 7001;

	/**
	 * Current request, replaced on each invoke; every offset read by getInteger and
	 * handleRequestInfo points into it.
	 */
	private byte mData[];

	/**
	 * Reused for every response and zero-filled by buildResponseHeader, because putInteger skips
	 * high zero bytes and would otherwise leave stale data.
	 */
	private byte mResponse[] = new byte[80000];
	private byte mOutput[] = new byte[80000];
	/**
	 * Copy of the request's info block, pasted back into the response right after the header.
	 */
	private byte mBrkInfo[] = new byte[BROKER_INFOBLK_LEN];

	private boolean hasInfoBlk = true;
	/**
	 * Shared cursor: it is the read position while parsing and the write position while building,
	 * and -1 after handleRequestInfo marks a request outside the buffer.
	 */
	private int mOffs;
	/**
	 * Response offsets of length fields patched by setTrailer; mark2 and mark3 are -1 or 0 when
	 * the API code has no such field.
	 */
	private int mark1, mark2, mark3;
	/**
	 * startMsg is where the info block begins in the response, and it is the base of the RETL
	 * length and of error-code offsets.
	 */
	private int startMsg, mApiCod;
	private int mTraceLevel = BRK_TRACE_ERROR;
	private int mReqILen = 0;
	private String mErrorMsg;

	private String mVerbName = "";
	private String mProgName, mLibName, mUserName;

	private ParameterList mParmList = new ParameterList();
	private BufferFormatter mBuffFmt = new BufferFormatter();

	private int mReqCount;
	private long mRequestTime;
	private String mExecuting;
	
	public RequestHandler() {
		mReqCount = 0;
	}

	public RequestHandler(int aTrcLvl) {
		this();
		mTraceLevel = aTrcLvl;
	}

	/**
	 * Requires at least 52 bytes so the 4-byte reads at offsets 44 and 48 stay inside the request,
	 * then accepts either of the two tags.
	 */
	private boolean checkHeader() {
		if (mData.length < BROKER_INFOBLK_POS + 4) {
			return false;
		}
		String magic = new String(mData, mOffs, BROKER_MAGIC_LENGTH);
		if (	(!magic.contentEquals(BROKER_MAGIC_STRG_H))
			&&	(!magic.contentEquals(BROKER_MAGIC_STRG_L))) {
			return false;
		}
		return true;
	}

	// Writes up to 4 bytes little-endian, stopping once the remaining value is zero
	private void putInteger(int aOffs, int aValue) {
		int i=0;
		while ((i++ < 4) && (aValue != 0)) {
			mResponse[aOffs++] = (byte)(aValue & 0x000000ff);
			aValue >>= 8;
		}
	}

	private boolean isInRange(long aOffs, int aLen) {
		return (aOffs >= 0) && (aOffs + aLen <= mData.length);
	}

	// Reads a 4-byte little-endian integer from the request
	private int getInteger(int aOffs) {
		int i = (mData[aOffs+3] & 0xff);
		int l = 3;
		while (l-->0)
			i = (i<<8)+(mData[aOffs+l] & 0xff);
		return i;
	}

	/**
	 * mReqILen is read at offset 4 (8 minus 4). With an info block the payload follows it, so for
	 * infoloc 100 the block spans 140..331 and mOffs becomes 332; without one the payload starts
	 * at 40 plus the control size.
	 */
	private void handleRequestInfo() {
		int ctlsiz = getInteger(BROKER_CTLSIZE_POS);
		int infoloc = getInteger(BROKER_INFOBLK_POS);
		mReqILen = getInteger(BRK_INB_NFLDS_POS-BRK_INB_NFLDS_LEN);
		if (hasInfoBlk = (infoloc != 0)) {
			if (!isInRange((long)BROKER_HEADER_SIZE + infoloc, BROKER_INFOBLK_LEN)) {
				mOffs = -1;
				mUserName = mLibName = mProgName = "";
				return;
			}
			mOffs = BROKER_HEADER_SIZE + infoloc;
			System.arraycopy(mData,mOffs,mBrkInfo,0,BROKER_INFOBLK_LEN);
			mProgName = new String(mData,mOffs+BRK_INB_PRGN_POS,BRK_INB_PRGN_LEN);
			mLibName = new String(mData,mOffs+BRK_INB_LIBN_POS,BRK_INB_LIBN_LEN);
			mUserName = new String(mData,mOffs+BRK_INB_USER_POS,BRK_INB_USER_LEN);
			mOffs += BROKER_INFOBLK_LEN;
		} else {
			mUserName = mLibName = mProgName = "";
			if (!isInRange((long)BROKER_HEADER_SIZE + ctlsiz, 0)) {
				mOffs = -1;
				return;
			}
			mOffs = BROKER_HEADER_SIZE + ctlsiz;
		}
	}

	/**
	 * Layout: tag at 0, bytes 1,1,0,2 at 8, four request bytes from offset 40 copied to 16, with
	 * the API code taken from their third byte. API 10 ends at 56 with marks at 20, 36 and 48; API
	 * 5 ends at 44; APIs 3 and 4 end at 40; API 2 ends at 32 with only mark1.
	 */
	private boolean buildResponseHeader() {
		mOffs = 0;
		mark3 = -1;
		Arrays.fill(mResponse, (byte)0);
		System.arraycopy(BROKER_MAGIC_STRG_L.getBytes(),0,mResponse,mOffs,BROKER_MAGIC_LENGTH);
		mOffs += BROKER_MAGIC_LENGTH + 4;
		mResponse[mOffs++] = 1;
		mResponse[mOffs++] = 1;
		mResponse[mOffs++] = 0;
		mResponse[mOffs++] = 2;
		mOffs += 4;
		System.arraycopy(mData,BROKER_HEADER_SIZE,mResponse,mOffs,BROKER_MAGIC_LENGTH);
		mApiCod = mResponse[mOffs+2];
		int svoffs = mOffs;
		mOffs += 4;
		mark1 = mOffs;
		mOffs += BRK_INB_NFLDS_LEN+BRK_INB_NFLDS_LEN;
		System.arraycopy(BROKER_MAGIC_RESPST,0,mResponse,mOffs,BROKER_MAGIC_LENGTH);
		switch (mApiCod) {
		case 10:
			mOffs += BROKER_MAGIC_LENGTH+4;
			mark2 = mOffs;
			mOffs += BRK_INB_NFLDS_LEN;
			mResponse[mOffs] = 3;
			mOffs += BRK_INB_NFLDS_LEN+BRK_INB_NFLDS_LEN;
			mark3 = mOffs;
			mOffs += BRK_INB_NFLDS_LEN+BRK_INB_NFLDS_LEN;
			break;
		case 5:
			mOffs += BROKER_MAGIC_LENGTH+4;
			mark2 = mOffs;
			mOffs += BRK_INB_NFLDS_LEN;
			mResponse[mOffs]  = 3;
			mOffs += BRK_INB_NFLDS_LEN;
			break;
		case 3:
		case 4:
			mOffs += BROKER_MAGIC_LENGTH+4;
			mark2 = mOffs;
			mOffs += BRK_INB_NFLDS_LEN;
			break;
		case 2:
			mOffs += BROKER_MAGIC_LENGTH;
			mark2 = -1;
			break;
		default:
			if (mTraceLevel >= BRK_TRACE_ERROR) {
				System.out.println("Unsupported broker API code " + mApiCod);
			}
			return false;
		}
		// Stores the header size counted from offset 16, e.g. 56 - 16 = 40 for API 10 or 16 for
		// API 2.
		mResponse[svoffs+BRK_INB_NFLDS_LEN+BRK_INB_ERR_CD_LEN-1] = (byte)(mOffs-svoffs);
		if (hasInfoBlk) {
			startMsg = mOffs;
			System.arraycopy(mBrkInfo,0,mResponse,startMsg,BROKER_INFOBLK_LEN);
			// Places the 8-byte program name at offset 22 inside the copied info block.
			System.arraycopy(mProgName.getBytes(),0,mResponse,mOffs+BRK_INB_ERR_PRG_POS,BRK_INB_PRGN_LEN);
			mOffs += BROKER_INFOBLK_LEN;
		}
		return true;
	}
	
	/**
	 * Each length field gets an end offset minus 16: mark1 the offset before the trailer, mark3
	 * the offset where aux starts, mark2 the final end. aux is written only when the header
	 * reserved mark3, i.e. for API 10.
	 */
	private boolean setTrailer(StringBuffer sb, String aux) {
		sb.append('.');
		int trailen = sb.length();
		System.arraycopy(sb.toString().getBytes(),0,mResponse,mOffs,trailen);
		putInteger(mark1,mOffs-4*BRK_INB_NFLDS_LEN);
		mOffs += trailen;
		if ((mark3 > 0) && (aux != null) && (!aux.isEmpty())) {
			putInteger(mark3,mOffs-4*BRK_INB_NFLDS_LEN);
			System.arraycopy(aux.getBytes(),0,mResponse,mOffs,aux.length());
			mOffs += aux.length();
		}
		if (mark2 > 0) {
			putInteger(mark2,mOffs-4*BRK_INB_NFLDS_LEN);
		}
		return true;
	}

	/**
	 * resplen counts the info block plus body. API 10 uses the sequence format with the request
	 * count and a 71-column status text; the others add the status suffix only for codes above 3.
	 */
	private boolean buildResponseTrailer() {
		int resplen = mOffs - startMsg;
		StringBuffer sb = new StringBuffer();
		if (mApiCod == 10) {
			sb.append(String.format(BRK_SEQ_CTRL_MASK,0,resplen,mReqCount) + BRK_END_STAT_TEXT);
			return setTrailer(sb, String.format("%-71s", BRK_SUCCESS_RESP));
		}
		sb.append(String.format(BRK_END_TEXT_MASK,0,resplen));
		sb.append(BRK_END_MSG_TEXT);
		if (mApiCod > 3) {
			sb.append(BRK_END_STAT_TEXT);
		}
		return setTrailer(sb, null);
	}

	private boolean setErrorMessage(String aMsg) {
		mErrorMsg = aMsg;
		return false;
	}
	
	private boolean generateErrorLog(String aErrMsg) {
		if (mTraceLevel >= BRK_TRACE_ERROR) {
			System.out.println("Error captured: " + aErrMsg);
			System.out.println("Command: " + mVerbName);
			if (mVerbName.equalsIgnoreCase(BRK_CALN_CMD)) {
				System.out.println("Program: " + mProgName);
				System.out.println("Library: " + mLibName);
			}
			System.out.println("For user: " + mUserName);
		}
		return setErrorMessage(aErrMsg);
	}

	/**
	 * Example: 7001 gives "070019999O", which fills the error code, line and indicator fields from
	 * offset 12; 123456 becomes 3456 and negative codes lose their sign. The '1' lands just before
	 * the library name field.
	 */
	private boolean buildErrorResponse(int errco) {
		if (!buildResponseHeader()) {
			return false;
		}
		String s = String.format("%05d9999O", Math.abs(errco%10000));
		System.arraycopy(s.getBytes(),0,mResponse,startMsg+BRK_INB_ERR_CD_POS,s.length());
		mResponse[startMsg+BRK_INB_LIBN_POS-1] = '1';
		if (mTraceLevel >= BRK_TRACE_ERROR) {
			System.out.println("Building error message for RC = " + errco);
			if (mVerbName.equalsIgnoreCase(BRK_CALN_CMD)) {
				System.out.println("Calling subprogram " + mProgName + " in library " + mLibName);
			}
		}
		return buildResponseTrailer();
	}

	/**
	 * Echoes the request's parameter section, then appends results from mOutput. A negative
	 * formatter offset restarts the whole response as error 9999, since buildResponseHeader resets
	 * mOffs.
	 */
	private boolean buildNormalResponse(int poffs, int plen) {
		if (!buildResponseHeader()) {
			return false;
		}
		System.arraycopy(mData,poffs,mResponse,mOffs,plen);
		mOffs += plen;
		mOffs = mBuffFmt.buildResultParms(mParmList, mResponse, mOffs, mOutput);
		if (mOffs < 0) {
			return buildErrorResponse(9999);
		}
		return buildResponseTrailer();
	}

	private boolean buildAdministrativeResponse(String aText) {
		int tl = aText.length();
		// Must come before buildResponseHeader, which copies mBrkInfo into the response.
		mBrkInfo[BRK_INB_CODE21_POS] = '2';
		mBrkInfo[BRK_INB_CODE21_POS+1] = '1';
		if (!buildResponseHeader()) {
			return false;
		}
		System.arraycopy(aText.getBytes(),0,mResponse,mOffs,tl);
		mOffs += tl;
		return buildResponseTrailer();
	}

	private boolean buildResponseText() {
		StringBuffer sb = new StringBuffer();

		// Overwrites the header-size byte at mark1+4 and the byte at mark1+11, the last byte of
		// the BROKER_MAGIC_RESPST copy.
		mResponse[mark1+4] = 0;
		mResponse[mark1+BRK_INB_NFLDS_LEN+BRK_INB_ERR_CD_LEN+2] = 8;
		sb.append(String.format(BRK_SELF_ID_TEXT,0));
		sb.append(",API=10,PU=17Mar13-111238-000000-000443");

		return setTrailer(sb,null);
	}

	private boolean handleHandShake() {
		// A zero keep flag yields no response at all; false with verb FIN tells the caller the
		// client is finishing.
		if ( mData[BROKER_KEEPFLG_POS] == 0) {
			mVerbName = BRK_FIN_CMD;
			return false;
		}
		if (!buildResponseHeader()) {
			return false;
		}
		return buildResponseText();
	}

	private boolean handleIdentification() {
		mVerbName = BRK_IDENT_CMD;
		if (!buildResponseHeader()) {
			return false;
		}
		System.arraycopy(
				BRK_RPC_SERV_TXT.getBytes(),0,mResponse,mOffs,BRK_RPC_SERV_TXT.length());
		mOffs += BRK_RPC_SERV_TXT.length();
		int resplen = mOffs - startMsg;
		StringBuffer sb = new StringBuffer();
		sb.append(String.format(BRK_SEQ_CTRL_MASK,0,resplen,mReqCount));
		if (mApiCod > 3) {
			sb.append(BRK_END_STAT_TEXT);
		}
		return setTrailer(sb, String.format("%-71s", BRK_SUCCESS_RESP));
	}

	/**
	 * The verb runs from after an optional leading '.' up to the first space or the end of the
	 * request. Without the dot it is still answered, but an error message is recorded first.
	 */
	private boolean handleAdministrativeRequest() {
		String respMsg;
		boolean inErr = (mData[mOffs] != '.');
		if (!inErr) mOffs++;
		int svOffs = mOffs;
		while ((mOffs < mData.length) && (mData[mOffs] != ' ')) {
			mOffs++;
		}
		mVerbName = new String(mData,svOffs,mOffs-svOffs);
		if (mVerbName.equalsIgnoreCase(BRK_PING_CMD)) {
			respMsg = BRK_PING_RESP;
		} else
		if (mVerbName.equalsIgnoreCase(BRK_TERM_CMD)) {
			respMsg = BRK_TERM_RESP;
		} else {
			respMsg = BRK_ELSE_RESP;
		}
		if (inErr) {
			generateErrorLog(BRK_ERR_ADMCD);
		}
		return buildAdministrativeResponse(respMsg);
	}
	
	private boolean handleControlCommands() {
		if (!hasInfoBlk) {
			return handleHandShake();
		}
		// Needs two bytes available; a '.' followed by anything but 'L' is an administrative verb,
		// and everything else gets the identification reply.
		if ((mOffs + 1 < mData.length) && (mData[mOffs] == '.') && (mData[mOffs+1] != 'L')) {
			return handleAdministrativeRequest();
		} else {
			return handleIdentification();
		}
	}
	
	private boolean remoteProcedureCall(
			Association aAssoc, byte[] aInput, byte[] aOutput) throws Exception {

		OInteger siz = new OInteger(0);
		boolean result;

		if ( ! (result = DravaLorInterface.execute(
			aAssoc, aInput, aInput.length, aOutput, siz, aOutput.length)) ) {

			// Greater than EXCPT, so this prints from BRK_TRACE_ERROR upward.
			if (mTraceLevel > BRK_TRACE_EXCPT) {
				System.out.println(String.format(
					"Exception code %d executing %s",
					aAssoc.GetErrorCode(), mProgName));
			}
			
		} else {
			if (mTraceLevel >= BRK_TRACE_CALL) {
				long elapsed = System.currentTimeMillis() - mRequestTime;
				System.out.println(String.format(
					"Request completed for %s(%s) in %d ms",
					mProgName, mLibName, elapsed));
			}
		}
		return result;
	}

	// Writes a 4-byte big-endian length prefix (including itself) followed by the response
	public void generateOutput(OutputStream foS) throws Exception {
        int i = 0;
        int j = mOffs + 4;
        while (i++ < 4) {
        	foS.write((j & 0xff000000) >> 24);
        	j <<= 8;
        }
		foS.write(mResponse,0,mOffs);
	}

	/**
	 * The buffer is shared and only its first getResponseLength() bytes belong to the last
	 * response.
	 */
	public byte [] getResponse() {
		return mResponse;
	}
	
	public int getResponseLength() {
		return mOffs;
	}

	public String getLastCommand() {
		return mVerbName;
	}

	public String getLastExecuted() {
		return mExecuting;
	}

	public String getErrorMessage() {
		return mErrorMsg;
	}

	public int getTraceLevel() {
		return mTraceLevel;
	}
	
	public void setTraceLevel(int aNewLev) {
		mTraceLevel = aNewLev;
	}

	public int getRequestCount() {
		return mReqCount;
	}
	
	/**
	 * Returns false when no response was built (bad header, out-of-range info block, parse or
	 * message errors, exceptions, FIN); a built error response still returns true. mReqCount
	 * counts every call, including rejected ones.
	 */
	public boolean invoke(Association aAssoc, byte[] aData) {
		int prmlen, svparm;
		ByteArrayOutputStream oMBuff = new ByteArrayOutputStream();

		mData = aData;
		mOffs = 0;
		mReqCount++;
		mRequestTime = System.currentTimeMillis();

		if (!checkHeader()) {
			return false;
		}
		String cliId = new String(mData,BROKER_CLI_ID_POSIT,BROKER_CLI_ID_LEN);
		if (mTraceLevel == BRK_TRACE_ALL) {
			System.out.println("Client Identification:" + cliId);
		}
		handleRequestInfo();
		if (mOffs < 0) {
			return false;
		}
		
		// No parameter count or a blank program name means a control command rather than a
		// subprogram call.
		if ((mReqILen == 0) || (mProgName.trim().isEmpty())) {
			return handleControlCommands();
		}

		mVerbName = BRK_CALN_CMD;

		mParmList.reset();
		mExecuting = mProgName.trim();
		svparm = mOffs;
		if (mTraceLevel >= BRK_TRACE_CALL) {
			System.out.println("Invoking RPC Subprogram " + mExecuting);
		}
		
		// On success mOffs moves past the parameter list, so svparm..mOffs is the section echoed
		// back later.
		if ((mOffs = mParmList.parse(mData,mOffs)) < 0) {
			return generateErrorLog(BRK_ERR_PARSE);
		}

		try {
			if (aAssoc == null) {
				// With no association the client still gets a formatted error response, with code
				// 7001.
				return buildErrorResponse(BRK_CONN_ERROR);
			}

			// Reset so the elapsed time logged by remoteProcedureCall covers only message building
			// and execution.
			mRequestTime = System.currentTimeMillis();

			prmlen = mOffs - svparm;
			if (( !mParmList.generateMessageHeader(oMBuff, mProgName)) ||
				( !mBuffFmt.addMessageParameters(mData, mOffs, mParmList, oMBuff))) {
				return setErrorMessage(BRK_ERR_GENMSG);
			}

			if ( remoteProcedureCall(aAssoc, oMBuff.toByteArray(), mOutput)) {
				return buildNormalResponse(svparm,prmlen);
			} else {
				return buildErrorResponse(aAssoc.GetErrorCode());
			}
			
		} catch (Exception e) {
			if (mTraceLevel > BRK_TRACE_NONE) {
				e.printStackTrace();
			}
			return setErrorMessage(BRK_ERR_ADSEX);
		}
	}

}
