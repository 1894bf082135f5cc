package dravaLor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Date;

import org.junit.Test;

public class RPCServiceTest {
	@Test
	public void clientCallGoesOutAndComesBack() throws Exception {
		Date day = ParameterHandlerTest.local(LocalDateTime.of(2024, 2, 29, 0, 0));
		Date time = ParameterHandlerTest.local(LocalDateTime.of(2024, 2, 29, 13, 45, 12, 300_000_000));
		Broker broker = new Broker("ADS1");
		RPCService service = new RPCService(broker, "CALC", "LIB");
		service.buildHeader("MA10,0OI2,0MN5,2MP5,2MD8,0MT15,0MF8,0MI4,0,3SL1,0SA3,0SI1,0.".getBytes(),
				"CALC", 0, 0, 0, "", false);
		service.marshal.addDataA("HELLO", 10);
		service.marshal.addDataI("-42", 2);
		service.marshal.addDataN(new BigDecimal("-123.45"), 5, 2);
		// -7.5 is scaled to 2 decimals and written unscaled as "-0000750" in 8 characters, so it
		// reads back as -7.50.
		service.marshal.addDataP(new BigDecimal("-7.5"), 5, 2);
		service.marshal.addDataD(day, 8);
		service.marshal.addDataD(time, 15);
		service.marshal.addDataF("2.5", 8);
		for(String value : new String[] { "1", "-2147483648", "3" })
			service.marshal.addDataI(value, 4);

		assertTrue(service.callServer());
		assertEquals("HELLO     ", service.marshal.getDataA(10));
		assertEquals(new BigDecimal("-123.45"), service.marshal.getDataN(5, 2));
		assertEquals(new BigDecimal("-7.50"), service.marshal.getDataP(5, 2));
		assertEquals(day, service.marshal.getDataD(8));
		assertEquals(time, service.marshal.getDataD(15));
		assertEquals(2.5, service.marshal.getDataF8(), 0);
		assertEquals(1, service.marshal.getDataI4());
		// Integer.MIN_VALUE formats as "-2147483648", exactly the 11 characters an I4 takes.
		assertEquals(Integer.MIN_VALUE, service.marshal.getDataI4());
		assertEquals(3, service.marshal.getDataI4());
		// The S parameters come back as their empty values: false, blanks and zero. OI2 was sent
		// only, so nothing is read for it.
		assertFalse(service.marshal.getDataL());
		assertEquals("   ", service.marshal.getDataA(3));
		assertEquals(0, service.marshal.getDataI1());
		service.closeConversation();
		assertFalse(broker.isConnected());
	}

	@Test
	public void failingCallNamesBrokerProgramAndFormats() throws Exception {
		RPCService service = new RPCService(new Broker("ADS1"), "CALC", "LIB");

		service.buildHeader("MA10,0MI4,0.".getBytes(), "CALC", 0, 0, 0, "", false);
		service.marshal.addDataA("SHORT", 10);
		try {
			service.callServer();
			fail("the I4 has no data");
		} catch(BrokerException e) {
			// The message names the broker, the program padded to eight characters and the formats
			// of the call.
			assertTrue(e.getMessage(), e.getMessage().contains("ADS1:CALC    (A10,I4)"));
		}

		// Calling buildHeader again reuses the service for a new call. Its 90000 output bytes are
		// larger than the client's reply buffer, so Broker.invoke throws with ADS's error code.
		service.buildHeader("SA30000,0,3.".getBytes(), "CALC", 0, 0, 0, "", false);
		try {
			service.callServer();
			fail("the reply is larger than the client's buffer");
		} catch(BrokerException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("ADS error"));
		}
	}
}
