package welroren.secsignerext;

import welroren.mobile.bo.StripeConfig;

/**
 * The Stripe configurations of the orgs; reached through the config services.
 */
@Implementation
public class StripeConfigRepository extends BusinessLogic<StripeConfig> {
}
