package branovo;

/**
  result of a call: one of the two methods is called once
 */
public interface Base {
    void onError(int errCode, java.lang.String errMsg);

    void onSuccess(java.lang.String data);
}
