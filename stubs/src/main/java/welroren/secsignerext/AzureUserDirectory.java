package welroren.secsignerext;

import java.util.Arrays;

/**
 * STAND-IN for the user directory of an Azure AD tenant (a sign-in service that cannot be had
 * here): the e-mail addresses that it is given.
 */
public class AzureUserDirectory {

    private final String[] emailAddresses;

    public AzureUserDirectory(String... emailAddresses) {
        this.emailAddresses = emailAddresses;
    }

    /**
     * @return the addresses that start with the text, in any case.
     */
    public String[] findEmailAddresses(String startsWith) {
        return Arrays.stream(emailAddresses).filter(a -> a.regionMatches(true, 0, startsWith, 0, startsWith.length())).toArray(String[]::new);
    }
}
