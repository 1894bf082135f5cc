package dravaLor;

/**
 * A broker call that failed.
 */
public class BrokerException extends Exception {
	/**
	 * The message is all it carries; no cause is kept.
	 */
	public BrokerException(String aMessage) {
		super(aMessage);
	}
}
