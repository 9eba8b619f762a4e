package branovo;

/**
  result of a send or upload, with its progress
 */
public interface SendMsgCallBack {
    void onError(int errCode, java.lang.String errMsg);

    void onProgress(long progress);

    void onSuccess(java.lang.String message);
}
