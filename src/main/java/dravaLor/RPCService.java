package dravaLor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
Facilities for broker conversation
 */
public class RPCService {
	private Broker mBroker;
	private String mServName;
	private String mLibName;
// A conversa est‡ conectada ?
	private boolean		mConnected;
// Que parametros os programas / subsistemas trocam
	private ParameterList	mParmLst;
// Transferindo bytes
	private ByteArrayOutputStream					mRequest;
// Parametros--Broker--(Transforma‡ao de canonico ADS para binario Broker ....) --Broker-parametros
	private BufferFormatter mBuffFmt = new BufferFormatter();// esse tamb‚m ˆ reutilizado!
/**
Broker data handling interface
 */
	public	BrokerMarshal marshal = new BrokerMarshal();

	/**
	 * Logs on only when the broker is not connected yet. A failed logon is ignored, and mConnected
	 * stays false.
	 */
	public RPCService(Broker aBroker,String aNamedService,String aLibraryName) {
		mBroker = aBroker;
		mServName = aNamedService;
		mLibName = aLibraryName;
		if(mBroker != null)
			if(!(mConnected = mBroker.isConnected()))
				try {
					mBroker.logon();
					mConnected = mBroker.isConnected();
				} catch(Exception e) { }
	}
/**
 * 
 * @param aBroker connection
 * @param aNamedService the program call
 * @param aLibraryName useless at all
 * @param aSystemLibrary  . . . (useless ?)
 */
	public RPCService(Broker aBroker,String aNamedService,String aLibraryName,boolean aSystemLibrary) {
		this(aBroker,aNamedService,aLibraryName);
	}

	public RPCService() {
	}
	public Broker getBroker() { 
		return mBroker;
	}
	/**
	 * Logs off only when this service believes it is connected, but always clears the flag
	 * afterwards.
	 */
	public void	closeConversation() throws Exception {
		if(mConnected) {
			try {
				mBroker.logoff();
			} finally {
				mConnected = false;
				mBroker.disconnect();
			}
		}
	}
	public void	endallConversations() throws Exception {
		closeConversation();
	}
	public String getServerName() {
		return mServName;
	}
/**
Progress based informations
 */
	public String getServiceName() {
		return "AdsIntegration";
	}
/**
Progress based informations
 */
	public String getServerClass() {
		return "J";
	}
/**
Progress based informations
 */
	public String getLibraryName() {
		return mLibName;
	}
/**
 * Sync call to broker 
 * @return true if all's ok
 */
	public boolean callServer() throws BrokerException {
		// Indexed by format code to rebuild the format letter for error messages. It covers codes
		// up to 20 only.
		String	tipo[] = { "","A","B","","D","","F","","","I","","","L","","N","","P","","","","T" };
		String	lista;
		byte[]	in = marshal.getOutputStream().toByteArray();

		try {
// Bytes received from broker
			byte[] ioBuffer = new byte[64000];

//Parametros editados
			if(!mBuffFmt.addMessageParameters(in,0,mParmLst,mRequest))
				throw new Exception();
			in = mRequest.toByteArray();
// CALL !
			int oLen = mBroker.invoke(in,in.length,ioBuffer,ioBuffer.length);
			// An empty reply counts as success, and marshal keeps its previous input.
			if(oLen <= 0)
				return true;
			byte[] aux = new byte[64000];
// Informa o buffer de destino e torna a alterar a por o stream que ele retornou
			oLen = mBuffFmt.buildResultParms(mParmLst,aux,0,ioBuffer);
			marshal.setInputStream(new ByteArrayInputStream(aux,0,oLen));
		} catch(Exception e) {
// Error message: program name and parameter formats
			lista = new String(mRequest.toByteArray(),0,8) + "(";
			for ( ParameterInfo parm : mParmLst ) {
				if(lista.length() > 9)
					lista += ",";
				lista += tipo[parm.format] + parm.length;
				if(parm.occurrs > 0)
					lista += "/" + parm.occurrs;
			}
			lista += ")" + e.getMessage();
			lista = mBroker.getBrokerID() + ":" + lista;
			throw new BrokerException("Error calling server:" + lista);
		}
		return true;
	}

	private void	buildHeader(byte[] aFormat,String aSubProg) {
		// Each call replaces the request stream and the parameter list. The formatter is reused.
		mRequest = new ByteArrayOutputStream();
		mParmLst = new ParameterList();
		if(mParmLst.parse(aFormat,0) < 0 || !mParmLst.generateMessageHeader(mRequest, aSubProg))
			throw new IllegalArgumentException("Bad parameter format for " + aSubProg);
		marshal.resetOutput(mParmLst);
	}
/**
 *
 * @param aFormat   byte[] with RPC format
 * @param aPCount   <strong>Not Implemented</strong>
 * @param aPSize    <strong>Not Implemented</strong>
 * @param aFlag     <strong>Not Implemented</strong>
 * @param aSubProg  RPC's Server program name.<br>
 *                  It is a good idea to pad the string with blanks to avoid problems with environment constantes.
 * @param aBool1    <strong>Not Implemented</strong>
 * @param aVers     <strong>Not Implemented</strong>
 * @param aBool2    <strong>Not Implemented</strong>
 * @param aBool3    <strong>Not Implemented</strong>
 */
	public void	buildHeader(byte[] aFormat,String aPCount,int aPSize,int aFlag,String aSubProg,boolean aBool1,int aVers, boolean aBool2,boolean aBool3) {
		buildHeader(aFormat,aSubProg);
	}


/**
 *
 * @param aFormat   byte[] with RPC format
 * @param aSubProg  RPC's Server program name.<br>
 *                  It is a good idea to pad the string with blanks to avoid problems with environment constantes.
 * @param aPSize    <strong>Not Implemented</strong>
 * @param aFlag     <strong>Not Implemented</strong>
 * @param aVers     <strong>Not Implemented</strong>
 * @param aPCount   <strong>Not Implemented</strong>
 * @param aBool1    <strong>Not Implemented</strong>
 */
	public void	buildHeader(byte[] aFormat,String aSubProg,int aPSize,int aFlag,int aVers,String aPCount,boolean aBool1) {
		buildHeader(aFormat,aSubProg);		
	}


}
