package branovo;

/**
  work moments event listener
 */
public interface OnWorkMomentsListener {
    void onRecvNewNotification();
}
