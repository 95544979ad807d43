/*
 * Gives BeanCopier a fresh EmailSignCon for each newEntity call, passing the context and
 * repository to its constructor.
 */
package welroren.secsignerext;

import welroren.secpki.bo.EmailSignCon;

public class EmailSignConFactory extends BeanCopier<EmailSignCon> {

    public EmailSignConFactory(ServerContext ctx, RepositoryAccess repo) {
        super(ctx, repo);
    }

    @Override
    protected EmailSignCon newEntity() {
        return new EmailSignCon();
    }

}
