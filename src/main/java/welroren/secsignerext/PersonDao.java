package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.user.bo.Person;

/**
 * The persons of the internal users (table Person).
 */
public class PersonDao extends BusinessLogic<Person> {

    /**
     * Looks up by primary key only; a JobException passes to the caller.
     */
    public Person findPerson(Long id, Connection con) throws SQLException, JobException {
        return findById(id, con);
    }
}
