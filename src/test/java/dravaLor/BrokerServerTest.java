/*
 * Starts BrokerServer.main on a free port in a thread of its own and talks to it over loopback
 * sockets, framing each message with a 4-byte length. request builds the binary message the server
 * reads: a 52-byte header, an optional 192-byte info block naming the program, then the text body.
 * One test takes a connection through the handshake, a CALC call, PING and TERMINATE, and checks
 * that TERMINATE ends the server thread. The other test checks the answers to a refused handshake,
 * to replies that are too large, to an unparsable format and from a server with no association.
 */
package dravaLor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import obvius.sys.Association;
import org.junit.Test;

public class BrokerServerTest {
	private static final String FORMAT = "MA5,0OL1,0MI4,0MP3,1,2,2SN3,1SD8,0ST15,0MF4,0.";

	/** Starts the server with these command-line arguments, in a thread of its own. */
	private static Thread start(String... args) {
		Thread server = new Thread(() -> {
			try {
				BrokerServer.main(args);
			} catch(IOException e) {
				throw new RuntimeException(e);
			}
		});
		// main blocks in listen, so it runs on a daemon thread; a server that never stops then
		// doesn't keep the test JVM alive. A Runnable can't throw a checked exception, so the
		// IOException is wrapped.
		server.setDaemon(true);
		server.start();
		return server;
	}

	private static int freePort() throws IOException {
		// Port 0 lets the system choose a free port. The probe is closed at once so that the
		// server can bind the same port.
		try(ServerSocket probe = new ServerSocket(0)) {
			return probe.getLocalPort();
		}
	}

	private static Socket connect(int aPort) throws Exception {
		// The server binds its port on its own thread, so a refused connection is retried up to 51
		// times, 100 ms apart, about five seconds in all.
		for(int tries = 0; ; tries++) {
			try {
				Socket s = new Socket(InetAddress.getLoopbackAddress(), aPort);
				// A read timeout makes a server that never answers fail the test instead of
				// hanging it.
				s.setSoTimeout(10000);
				return s;
			} catch(ConnectException e) {
				if(tries == 50)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	/**
	 * A request with API code 10: an info block naming aProgram (blank for a command), or none
	 * when aProgram is null, then aBody.
	 */
	static byte[] request(int aKeep, String aProgram, String aBody) {
		byte[] body = aBody.getBytes(StandardCharsets.ISO_8859_1);
		int infoSize = (aProgram == null) ? 0 : 192;
		ByteBuffer b = ByteBuffer.allocate(52 + infoSize + body.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put("EBFC".getBytes()).putInt(body.length);
		// With a keep byte of 0 the server closes the connection without an answer, as the first
		// block of errorAnswers expects.
		b.put(9, (byte) aKeep);
		b.put(12, "TEST-CLIENT".getBytes());
		b.put(42, (byte) 10);
		b.putInt(44, 12);
		b.putInt(48, (aProgram == null) ? 0 : 12);
		if(aProgram != null)
			b.put(52, String.format("%-40s%-8sTESTER  ", "", aProgram).getBytes());
		b.put(52 + infoSize, body);
		return b.array();
	}

	/** Sends a framed request; gives the answer, or null when the server closes the connection. */
	private static String exchange(Socket aSocket, byte[] aRequest) throws IOException {
		DataOutputStream out = new DataOutputStream(aSocket.getOutputStream());
		DataInputStream in = new DataInputStream(aSocket.getInputStream());
		// The length counts its own four bytes, just as BrokerServer reads it.
		out.writeInt(aRequest.length + 4);
		out.write(aRequest);
		try {
			byte[] answer = new byte[in.readInt() - 4];
			in.readFully(answer);
			return new String(answer, StandardCharsets.ISO_8859_1);
		} catch(EOFException e) {
			return null;
		}
	}

	@Test
	public void serverAnswersHandshakeCallPingAndTerminate() throws Exception {
		int port = freePort();
		Thread server = start(Integer.toString(port), "ADS1", "0");

		try(Socket s = connect(port)) {
			assertTrue(exchange(s, request(1, null, "")).contains("TXT=Version 9.7.0.16"));
			// O parameters are sent but not answered: the L's "X" is missing from the answer. S
			// parameters are answered but not sent: SN3,1, SD8 and ST15 come back as zeros in
			// their widths of 5, 8 and 15. M parameters come back exactly as they went.
			String answer = exchange(s, request(1, "CALC", FORMAT
					+ "HELLO" + "X" + "-2147483648" + "+1234-0005+0000-9999" + "+1.500000E+00"));
			assertTrue(answer, answer.contains(FORMAT + "HELLO" + "-2147483648" + "+1234-0005+0000-9999"
					+ "+0000" + "+0000000" + "+00000000000000" + "+1.500000E+00"));
			assertTrue(exchange(s, request(1, "", ".PING ")).contains(".Natural RPC Server"));
			assertTrue(exchange(s, request(1, "", ".TERMINATE ")).contains(".Terminating"));
		}
		// TERMINATE closes the listener, so accept throws, listen and main return, and the thread
		// ends.
		server.join(10000);
		assertFalse(server.isAlive());
	}

	@Test
	public void errorAnswers() throws Exception {
		int port = freePort(), portWithoutAds = freePort();
		start(Integer.toString(port), "ADS1", "0");
		start(Integer.toString(portWithoutAds));
		byte[] unparsable = request(1, "CALC", "MC5,0.HELLO");

		try(Socket s = connect(port)) {
			assertNull(exchange(s, request(0, null, "")));
		}
		// SA30000,0,3 asks for 90000 output bytes. SI4,0,10000 asks for 40000 bytes from ADS,
		// which become 110000 characters at 11 per I4.
		try(Socket s = connect(port)) {
			// ADS refuses a reply larger than the server's buffer with its own code
			assertTrue(exchange(s, request(1, "CALC", "SA30000,0,3.")).contains(String.format("%05d9999O", Association.ERR_REPLY_TOO_LONG)));
			// a reply too large for the answer once converted to text
			assertTrue(exchange(s, request(1, "CALC", "SI4,0,10000.")).contains("099999999O"));
			// C is not a format letter, so the handler gives up and the server closes the
			// connection without an answer.
			assertNull(exchange(s, unparsable));
		}
		try(Socket s = connect(portWithoutAds)) {
			assertTrue(exchange(s, request(1, "CALC", "MI1,0.+007")).contains("070019999O"));
		}
		RequestHandler handler = new RequestHandler(RequestHandler.BRK_TRACE_NONE);
		assertFalse(handler.invoke(new Association("ADS1"), unparsable));
		assertEquals("Error parsing parameter list", handler.getErrorMessage());
	}
}
