/*
 * Creates empty EmailPart instances for the BeanCopier base, which receives the context and
 * repository unchanged.
 */
package welroren.secsignerext;

import welroren.secpki.bo.EmailPart;

public class EmailPartFactory extends BeanCopier<EmailPart> {

    public EmailPartFactory(ServerContext ctx, RepositoryAccess repo) {
        super(ctx, repo);
    }

    @Override
    protected EmailPart newEntity() {
        return new EmailPart();
    }

}
