package app.linkage;

import java.io.IOException;
import java.net.Socket;

// Serves one accepted connection (ClientThread runs one per socket).
public interface ConnectionHandler {

	void handle(Socket socket) throws IOException;
}
