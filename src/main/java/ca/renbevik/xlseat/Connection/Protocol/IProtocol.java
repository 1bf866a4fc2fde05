/*
 * Sets the contract between a connection layer and a protocol. The connection reports link events,
 * received bytes and periodic ticks, and it receives a writer back through connect; bound UI
 * listeners hear about changes in connection state.
 */
package ca.renbevik.xlseat.Connection.Protocol;

import java.io.IOException;

public interface IProtocol extends IProtocolBase {
    interface IUIListener {
        void onConnect(IProtocolBase protocol);
        void onConnecting(IProtocolBase protocol, int attemptNumber);
        void onConnectError(IProtocolBase protocol, Exception ex);
        void onDisconnect(IProtocolBase protocol);
    }

    /**
     * This is the writer handed over in connect; XLSeat sends each framed command through it from
     * ticks.
     */
    interface IProtocol_Reverse {
        void write(byte[] buffer) throws IOException;
    }

    void connect(IProtocol_Reverse protocol_Reverse);
    void connecting();
    void connectError(Exception ex);
    void disconnect();
    void received(byte[] buffer);
    void ticks(long delta_ms) throws IOException, InterruptedException;
    void bind(IUIListener uiGUI);
    void unBind(IUIListener uiGUI);

    // the connect / connectError / disconnect
    // from the GUI posted command
    void addCommand(Command command);
}
