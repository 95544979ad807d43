/*
 * Builds a SecSignerDialogFactory whose context requires the init-verifier dialog. It checks how
 * createDialog maps ids to dialog classes, what its dialogId field holds afterwards, and what it
 * does with null and unknown ids. It then follows the dialog chain from DlgInitVerifier until an
 * id is null or empty, recording each title and the id it leads to.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The verifier's dialogs by id, the current dialog id and the flow from the init-verifier dialog
 * (the README's example).
 */
class SecSignerDialogFactoryTest {

    @Test
    void createsDialogsByIdKeepsTheCurrentIdAndChainsThem() throws Exception {
        SecSignerDialogFactory factory = new SecSignerDialogFactory(new DialogContext() {
            public boolean isInitVerifierRequired() {
                return true;
            }

            public void setSigningEnabled(Session session, boolean enabled) {
            }
        }, null, true);
        assertInstanceOf(SelectSignerDialog.class, factory.createDialog("DlgSelectSigner"));
        assertInstanceOf(OcspDialog.class, factory.createDialog("DlgOCSP"));
        // dialogId still holds DlgSelectSigner even after DlgOCSP was created.
        assertEquals("DlgSelectSigner", factory.dialogId);
        assertNull(factory.createDialog(null));
        assertThrows(NullPointerException.class, () -> factory.createDialog("DlgUnknown"));

        List<String> flow = new ArrayList<>();
        for (String id = "DlgInitVerifier"; id != null && !id.isEmpty(); ) {
            Dialog dialog = factory.createDialog(id);
            // A dialog without a next id supplies the following id through its text. The last
            // dialog's empty text ends the loop, as the final entry of the expected flow shows.
            id = dialog.getNextDialogId() != null ? dialog.getNextDialogId() : dialog.getText();
            flow.add(dialog.getTitle() + " -> " + id);
        }
        assertEquals(List.of("10270010 -> DlgVerifySignature", "91000053 -> DlgPDFAVerification", "10000015 -> "), flow);
    }
}
