/*
 * Holds a person's title, names and e-mail address and serves them through the ProfileData
 * getters, so code written against ProfileData can take a Person or an IdProfile alike.
 */
package welroren.user.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A person that an internal user of an org stands for.
 */
public class Person extends BusinessObject implements ProfileData {

    private String title;

    private String firstName;

    private String lastName;

    private String emailAddress;

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getFirstName() {
        return firstName;
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    @Override
    public String getEmailAddress() {
        return emailAddress;
    }
}
