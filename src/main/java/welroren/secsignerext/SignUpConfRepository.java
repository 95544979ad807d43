package welroren.secsignerext;

import welroren.user.bo.SignUpConf;

/**
 * The sign-up configurations; reached through the config services.
 */
@Implementation
public class SignUpConfRepository extends BusinessLogic<SignUpConf> {

    /**
     * @return a new default sign-up configuration, which is no public sign-up path.
     */
    public static SignUpConf findDefault() {
        SignUpConf conf = new SignUpConf();
        // A path of 0 is what pickPublicSignUpConf skips when it looks for a public config.
        conf.setPubSignUpPath(0L);
        return conf;
    }
}
