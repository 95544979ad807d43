package welroren.secsignerext;

/**
 * Is told how far a long task got: status 0 working, 1 done, 2 failed.
 */
public interface ProgressListener {
    void setStatus(int status, String text);

    /**
     * Reports the number of the step reached, without a total.
     */
    void setProgress(int step);
}
