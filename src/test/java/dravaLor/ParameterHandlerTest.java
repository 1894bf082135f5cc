package dravaLor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import obvius.sys.Association;
import obvius.util.OInteger;
import org.junit.Test;

public class ParameterHandlerTest {
	/**
	 * Uses the system zone, as ADSWPBufferBuilder's conversions do, so the midnight date and the
	 * time of day both survive the round trip.
	 */
	static Date local(LocalDateTime aTime) {
		return Date.from(aTime.atZone(ZoneId.systemDefault()).toInstant());
	}

	@Test
	public void requestRunsOnAdsAndReplyReadsBack() throws Exception {
		Date day = local(LocalDateTime.of(2024, 2, 29, 0, 0));
		Date time = local(LocalDateTime.of(2024, 2, 29, 13, 45, 12, 300_000_000));
		ParameterHandler handler = new ParameterHandler("CALC",
				"MA5,0MI2,0MN5,2MP3,1MD8,0MT15,0MF8,0MI4,0,2OI1,0SN2,0.".getBytes());
		handler.addDataA("ABC", 5);
		handler.addDataI("-300", 2);
		handler.addDataN(new BigDecimal("123.45"), 5, 2);
		handler.addDataP(new BigDecimal("-12.3"), 3, 1);
		handler.addDataD(day, 8);
		handler.addDataD(time, 15);
		handler.addDataF("1.25", 8);
		handler.addDataI("7", 4);
		handler.addDataI("-8", 4);
		handler.addDataI("9", 1);
		byte[] request = handler.getOutputStream().toByteArray();
		byte[] reply = new byte[1000];
		OInteger replyLength = new OInteger(0);
		Association assoc = new Association("ADS1");

		assertTrue(DravaLorInterface.execute(assoc, request, request.length, reply, replyLength, reply.length));
		handler.setInputStream(new ByteArrayInputStream(reply, 0, replyLength.getValue()));
		assertEquals("ABC  ", handler.getDataA(5));
		assertEquals(-300, handler.getDataI2());
		// BigDecimal.equals compares scale, so each expected value carries exactly its format's
		// decimals: 2 for N5,2 and 1 for P3,1.
		assertEquals(new BigDecimal("123.45"), handler.getDataN(5, 2));
		assertEquals(new BigDecimal("-12.3"), handler.getDataP(3, 1));
		assertEquals(day, handler.getDataD(8));
		assertEquals(time, handler.getDataD(15));
		assertEquals(1.25, handler.getDataF8(), 0);
		assertEquals(7, handler.getDataI4());
		assertEquals(-8, handler.getDataI4());
		assertEquals(BigDecimal.ZERO, handler.getDataN(2, 0));

		// With one byte missing, the input-only I1 can't be read in full, so execute gives false
		// and the association keeps a nonzero code.
		assertFalse(DravaLorInterface.execute(assoc, request, request.length - 1, reply, replyLength, reply.length));
		assertNotEquals(0, assoc.GetErrorCode());
	}
}
