package dravaLor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class ParameterListTest {
	@Test
	public void twoDimensionalArrayCountsInSizesAndHeader() {
		ParameterList list = new ParameterList();
		ByteArrayOutputStream header = new ByteArrayOutputStream();

		// 15 is the offset just past the closing '.', the whole format.
		assertEquals(15, list.parse("MA2,0,3,4OI4,0.".getBytes(), 0));
		assertTrue(list.generateMessageHeader(header, "PROG"));
		// name, two zero bytes, 2 parameters, 21 format bytes: the array, A and I descriptors
		assertArrayEquals("PROG    \0\0\0\2\0\25".getBytes(), Arrays.copyOf(header.toByteArray(), 14));
		// The A2 array, 3 by 4, is 24 bytes of text, and the I4 adds 11: 35.
		assertEquals(35, list.getInputDataSize());
		// Only the A2 array; the O parameter adds nothing here.
		assertEquals(24, list.getOutputDataSize());
	}

	@Test
	public void malformedFormatsDoNotParse() {
		// bad direction letter, bad format letter, no length, missing comma, no closing '.'
		for(String format : new String[] { "XA2,0.", "MC2,0.", "MA,0.", "MA2.", "MA2,0" })
			assertEquals(format, -1, new ParameterList().parse(format.getBytes(), 0));
	}
}
