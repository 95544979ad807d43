/*
 * Names four portfolio status codes and tests a raw status value against them.
 */
package welroren.secsignerext;

/**
 * The states of a workflow portfolio ({@code WorkflPortfolio.status}).
 */
public final class PortfolioStates {

    public static final int FINISHED = 3;

    public static final int DENIED = 4;

    public static final int ERROR = 5;

    public static final int DELETED = 6;

    private PortfolioStates() {
    }

    public static boolean isFinished(int status) {
        return status == FINISHED;
    }

    /**
     * Takes a boxed status, so a null status gives false instead of a NullPointerException from
     * unboxing.
     */
    public static boolean isDeleted(Integer status) {
        return status != null && status == DELETED;
    }

    /**
     * True for 4 and 5; the finished value 3 and the deleted value 6 give false.
     */
    public static boolean isDeniedOrError(int status) {
        return status == DENIED || status == ERROR;
    }
}
