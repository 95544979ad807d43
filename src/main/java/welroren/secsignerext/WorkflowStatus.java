/*
 * Maps a portfolio's numeric status to a display status that carries a translation code.
 */
package welroren.secsignerext;

public enum WorkflowStatus {
  UNKNOWN("90002314"),
  IN_PROGRESS("90002315"),
  STEP_UPDATE("90002316"),
  FINISHED("90002317"),
  DENIED_ERROR("90002318"),
  DELETED("90002319");

  private final String code;

  WorkflowStatus(String code) {this.code = code;}

  public String getCode() {
    return code;
  }

  /**
   * The checks run in order: finished, deleted, then denied or error, and everything else becomes
   * IN_PROGRESS. UNKNOWN and STEP_UPDATE are never returned here, and a value matching several
   * checks takes the first match.
   */
  public static WorkflowStatus fromStatusValue(int status) {
    if (PortfolioStates.isFinished(status)) {
      return FINISHED;
    } else if (PortfolioStates.isDeleted(Integer.valueOf(status))) {
      return DELETED;
    } else if (PortfolioStates.isDeniedOrError(status)) {
      return DENIED_ERROR;
    } else {
      return IN_PROGRESS;
    }
  }

  /**
   * toString gives the translation code, not the constant name; PortfolioView uses name() for the
   * raw status.
   */
  @Override
  public String toString() {
    return code;
  }
}
