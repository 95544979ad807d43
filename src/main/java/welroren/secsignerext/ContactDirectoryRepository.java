package welroren.secsignerext;

import welroren.secpki.bo.ContactDirectory;

/**
 * The address books, on the request's connection.
 */
@Service(module = Module.IDSERVER, scope = ScopeType.REQUEST)
public class ContactDirectoryRepository extends BusinessLogic<ContactDirectory> {
}
