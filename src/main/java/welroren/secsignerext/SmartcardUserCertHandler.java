/*
 * Supplies new SmartcardUserCrt instances to the generic entity task, which gets its server
 * context and repository through the constructor.
 */
package welroren.secsignerext;

import welroren.ca.certmanage.bo.SmartcardUserCrt;

/**
 * Entity task for SmartcardUserCrt entities.
 */
public class SmartcardUserCertHandler extends AbstractEntityTask<SmartcardUserCrt> {

	public SmartcardUserCertHandler(ServerContext context, RepositoryAccess repo) {
		super(context, repo);
	}

	@Override
	protected SmartcardUserCrt createEntity() {
		return new SmartcardUserCrt();
	}

}
