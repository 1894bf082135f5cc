package dravaLor;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import obvius.sys.Association;

/**
 * The server's start: listens for broker clients and gives each connection its own
 * RequestHandler, on its own thread, until a client's TERMINATE is answered.
 * Every message, both ways, is framed by a 4-byte big-endian length that counts itself.
 */
public class BrokerServer {
	private ServerSocket mListener;
	private Association mAssoc;
	private int mTraceLevel;

	private BrokerServer(ServerSocket aListener, Association aAssoc, int aTraceLevel) {
		mListener = aListener;
		mAssoc = aAssoc;
		mTraceLevel = aTraceLevel;
	}

/**
 * Usage: BrokerServer port [ADS server] [trace level]. Without an ADS server there is no
 * association, and every call is answered with the connection error.
 */
	public static void main(String[] args) throws IOException {
		// args[0], the port, is required.
		new BrokerServer(new ServerSocket(Integer.parseInt(args[0])),
				(args.length > 1) ? new Association(args[1]) : null,
				(args.length > 2) ? Integer.parseInt(args[2]) : RequestHandler.BRK_TRACE_ERROR).listen();
	}

	private void	listen() throws IOException {
		try {
			while(true) {
				Socket client = mListener.accept();
				Thread t = new Thread(() -> serve(client));
				// Connection threads don't keep the JVM alive once listen returns.
				t.setDaemon(true);
				t.start();
			}
		} catch(SocketException e) {
			// Closing the listener after TERMINATE makes accept throw; that ends listen, and any
			// other socket error is rethrown.
			if(!mListener.isClosed())
				throw e;
		}
	}

/**
 * Answers the connection's requests until the handler gives up on one (FIN, a bad header, a
 * format that doesn't parse), the client leaves, or TERMINATE closes the port.
 */
	private void	serve(Socket aClient) {
		RequestHandler handler = new RequestHandler(mTraceLevel);
		boolean answer;

		try(Socket s = aClient) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = new BufferedOutputStream(s.getOutputStream());
			while(true) {
				// The length counts its own 4 bytes. Below 4 the array size is negative, which
				// throws and ends the connection.
				byte[] request = new byte[in.readInt() - 4];
				in.readFully(request);
				// One association serves every connection, one call at a time.
				synchronized(this) {
					answer = handler.invoke(mAssoc, request);
				}
				// The connection closes with no answer.
				if(!answer)
					return;
				handler.generateOutput(out);
				out.flush();
				// The answer is flushed before the listener closes, so the client still gets it.
				if(RequestHandler.BRK_TERM_CMD.equalsIgnoreCase(handler.getLastCommand())) {
					mListener.close();
					return;
				}
			}
		} catch(Exception e) {
			// EOF is the client closing between requests and is never traced.
			if(!(e instanceof EOFException) && mTraceLevel >= RequestHandler.BRK_TRACE_EXCPT)
				e.printStackTrace();
		}
	}
}
