package welroren.secsignerext;

import java.util.List;

import welroren.secpki.bo.SmtpInboxClient;

/**
 * The SMTP clients allowed to deliver to an inbox, on the request's connection.
 */
@Service(module = Module.IDSERVER, scope = ScopeType.REQUEST)
public class SmtpInboxClientRepository extends BusinessLogic<SmtpInboxClient> {

    /**
     * One insert per client; a DbException stops the loop after the earlier clients have already
     * been inserted.
     */
    public void insertAll(List<SmtpInboxClient> clients) throws DbException {
        for (SmtpInboxClient client : clients) insert(client);
    }
}
