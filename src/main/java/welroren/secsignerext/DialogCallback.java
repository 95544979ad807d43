/*
 * Receives a dialog's outcome: a result code, or a cancel notice.
 */
package welroren.secsignerext;

import welroren.secsignersigg.SecSignerConstants;

public interface DialogCallback extends SecSignerConstants
{
    void onResult(int resultCode);
    void onCancel();
}
