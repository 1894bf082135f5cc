/*
 * Replacement for the ADS library's int holder, which a call fills with the length of its reply.
 */
package obvius.util;

public class OInteger {
	private int mValue;

	public OInteger(int aValue) {
		mValue = aValue;
	}

	public int getValue() {
		return mValue;
	}

	public void setValue(int aValue) {
		mValue = aValue;
	}
}
