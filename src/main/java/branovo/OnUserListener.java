package branovo;

/**
  own profile event listener
 */
public interface OnUserListener {
    void onSelfInfoUpdated(java.lang.String userInfo);
}
