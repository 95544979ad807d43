package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * The verifier's dialogs by id, and the current dialog id.
 */
class SecSignerDialogFactoryTest {

    @Test
    void createsDialogsByIdAndKeepsTheCurrentId() throws Exception {
        boolean[] signing = {false};
        SecSignerDialogFactory factory = new SecSignerDialogFactory(new DialogContext() {
            public boolean isInitVerifierRequired() {
                return true;
            }

            public void setSigningEnabled(Session session, boolean enabled) {
                signing[0] = enabled;
            }
        }, null, true);
        assertInstanceOf(SelectSignerDialog.class, factory.createDialog("DlgSelectSigner"));
        assertInstanceOf(InfoDialog.class, factory.createDialog("Info"));
        assertInstanceOf(OcspDialog.class, factory.createDialog("DlgOCSP"));
        assertEquals("DlgSelectSigner", factory.dialogId);
        assertInstanceOf(SelectDocumentSignerDialog.class, factory.createDialog("ShowDocFromInit"));
        assertEquals("ShowDocFromInit", factory.dialogId);
        assertNull(factory.createDialog(null));
        assertThrows(NullPointerException.class, () -> factory.createDialog("DlgUnknown"));
        factory.setSigningEnabled(true);
        assertTrue(signing[0]);
    }
}
