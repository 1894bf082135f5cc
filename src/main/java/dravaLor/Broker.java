package dravaLor;

import obvius.sys.Association;
import obvius.util.OInteger;

/**
 * The client's link to ADS: an association to the ADS server that the broker ID names.
 */
public class Broker {
	/**
	 * Named once at construction; logon opens an association to this server.
	 */
	private String mBrokerID;
	private Association mAssoc;

	public Broker(String aBrokerID) {
		mBrokerID = aBrokerID;
	}

	public void	logon() {
		// Each logon replaces any earlier association.
		mAssoc = new Association(mBrokerID);
	}

	public boolean isConnected() {
		return mAssoc != null;
	}

	public void	logoff() {
		disconnect();
	}

	public void	disconnect() {
		// Only drops the association; invoke then throws until the next logon.
		mAssoc = null;
	}

	public String getBrokerID() {
		return mBrokerID;
	}

/**
 * Runs an ADS request.
 * @return the length of the reply in aOut
 */
	public int invoke(byte[] aIn, int aInLen, byte[] aOut, int aOutLen) throws BrokerException {
		OInteger len = new OInteger(0);

		if(mAssoc == null)
			throw new BrokerException("Not connected to " + mBrokerID);
		if(!DravaLorInterface.execute(mAssoc, aIn, aInLen, aOut, len, aOutLen))
			throw new BrokerException("ADS error " + mAssoc.GetErrorCode());
		return len.getValue();
	}
}
