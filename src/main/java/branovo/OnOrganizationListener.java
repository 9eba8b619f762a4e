package branovo;

/**
  organization event listener
 */
public interface OnOrganizationListener {
    void onOrganizationUpdated();
}
