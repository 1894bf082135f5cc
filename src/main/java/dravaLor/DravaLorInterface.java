package dravaLor;

import obvius.sys.Association;
import obvius.util.OInteger;

/**
 * Runs an ADS request on an association.
 */
public class DravaLorInterface {
	/**
	 * Puts the reply into aOut and its length into aOutLen; false when the call fails, and then
	 * the association's GetErrorCode() tells why.
	 */
	public static boolean execute(Association aAssoc, byte[] aIn, int aInLen, byte[] aOut, OInteger aOutLen, int aOutMax) {
		// aOutMax limits the reply's size.
		byte[] reply = aAssoc.Execute(aIn, aInLen, aOutMax);

		// On failure aOut and aOutLen keep their old contents.
		if(reply == null)
			return false;
		// aOut must hold the reply, or arraycopy throws.
		System.arraycopy(reply, 0, aOut, 0, reply.length);
		aOutLen.setValue(reply.length);
		return true;
	}
}
