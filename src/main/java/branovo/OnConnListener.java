/*
 * Connection callbacks; only onConnectFailed carries data, an int code and a message.
 */
package branovo;

/**
  connection event listener
 */
public interface OnConnListener {
    void onConnectFailed(int errCode, java.lang.String errMsg);

    void onConnectSuccess();

    void onConnecting();

    void onKickedOffline();

    void onUserTokenExpired();
}
