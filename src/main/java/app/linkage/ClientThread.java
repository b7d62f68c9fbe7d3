/*
 * Serves one socket on its own thread by passing it to a ConnectionHandler. Any IOException raised
 * while handling ends the thread silently.
 */
package app.linkage;

import java.io.IOException;
import java.net.Socket;

class ClientThread extends Thread {
  ConnectionHandler handler;
  Socket socket;

  public ClientThread(ConnectionHandler _handler, Socket _socket) {
    this.handler = _handler;
    this.socket = _socket;
  }

  @Override
  public void run() {
    try {
      this.handler.handle(this.socket);
    } catch (IOException iOException) {}
  }
}
