/*
 * Gives BeanCopier a fresh EmailSignUserId for each newEntity call, passing the context and
 * repository to its constructor.
 */
package welroren.secsignerext;

import welroren.secpki.bo.EmailSignUserId;

public class EmailSignUserIdFactory extends BeanCopier<EmailSignUserId> {

    public EmailSignUserIdFactory(ServerContext ctx, RepositoryAccess repo) {
        super(ctx, repo);
    }

    @Override
    protected EmailSignUserId newEntity() {
        return new EmailSignUserId();
    }

}
