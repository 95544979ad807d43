package welroren.workflow.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;

/**
 * A workflow portfolio: documents that pass the steps of a workflow.
 */
public class WorkflPortfolio extends BusinessObject {

    private String name;

    private Date startedDate;

    /**
     * The state ({@code PortfolioStates}).
     */
    private Integer status;

    private String transactionId;

    public String getName() {
        return name;
    }

    public Date getStartedDate() {
        return startedDate;
    }

    public int getStatus() {
        // A null status reads as 0 instead of throwing when it is unboxed.
        return status == null ? 0 : status;
    }

    public String getTransactionId() {
        return transactionId;
    }
}
