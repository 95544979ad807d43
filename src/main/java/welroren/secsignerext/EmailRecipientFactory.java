/*
 * Supplies new, empty EmailRecipient objects to BeanCopier and hands the context and repository to
 * its constructor.
 */
package welroren.secsignerext;

import welroren.secpki.bo.EmailRecipient;

public class EmailRecipientFactory extends BeanCopier<EmailRecipient> {

    public EmailRecipientFactory(ServerContext ctx, RepositoryAccess repo) {
        super(ctx, repo);
    }

    @Override
    protected EmailRecipient newEntity() {
        return new EmailRecipient();
    }

}
