package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * The verifier's dialogs by id, and the current dialog id.
 */
class SecSignerDialogFactoryTest {

    @Test
    void createsDialogsByIdAndKeepsTheCurrentId() throws Exception {
        SecSignerDialogFactory factory = new SecSignerDialogFactory(new DialogContext() {
            public boolean isInitVerifierRequired() {
                return true;
            }

            public void setSigningEnabled(Session session, boolean enabled) {
            }
        }, null, true);
        assertInstanceOf(SelectSignerDialog.class, factory.createDialog("DlgSelectSigner"));
        assertInstanceOf(OcspDialog.class, factory.createDialog("DlgOCSP"));
        assertEquals("DlgSelectSigner", factory.dialogId);
        assertNull(factory.createDialog(null));
        assertThrows(NullPointerException.class, () -> factory.createDialog("DlgUnknown"));
    }
}
