/*
 * Gives BeanCopier a fresh EmailSignConHist for each newEntity call, passing the context and
 * repository to its constructor.
 */
package welroren.secsignerext;

import welroren.secpki.bo.EmailSignConHist;

public class EmailSignConHistFactory extends BeanCopier<EmailSignConHist> {

    public EmailSignConHistFactory(ServerContext ctx, RepositoryAccess repo) {
        super(ctx, repo);
    }

    @Override
    protected EmailSignConHist newEntity() {
        return new EmailSignConHist();
    }

}
