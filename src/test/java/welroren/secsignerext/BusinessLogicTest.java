/*
 * Drives BusinessLogic for UserConfig rows through one pass over an in-memory H2 database built
 * from /schema.sql: insert, find by an example object, update and delete by example, then sorted
 * finds. An example object filters only on the fields it sets, which the config helper keeps to
 * org id and days.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import welroren.user.bo.UserConfig;

class BusinessLogicTest {

    @Test
    void insertSelectUpdateAndDeleteByExample() throws Exception {
        Properties settings = new Properties();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections for as long as
        // the JVM runs.
        settings.setProperty("database.main.url", "jdbc:h2:mem:bl;DB_CLOSE_DELAY=-1");
        ConnectionPool db = ConnectionPool.open(settings, "main", "/schema.sql");
        Connection con = db.getConnection();
        try {
            BusinessLogic<UserConfig> configs = new BusinessLogic<>(UserConfig.class);
            UserConfig first = config(1L, 30);
            first.setDelExtUserAftrIna(30);
            configs.insert(first, con);
            configs.insert(config(2L, 30), con);
            assertEquals(first.getId(), configs.findByPattern(config(1L, null), con).get(0).getId());
            UserConfig values = config(null, 7);
            values.setNullAttributes(new String[] {"delExtUserAftrIna"});
            // The update sets delProfileAftrIna to 7, writes null into delExtUserAftrIna only
            // because setNullAttributes names it, and leaves orgId alone despite its null, since
            // the delete below still finds the row by org 1.
            assertEquals(1, configs.update(values, config(1L, null), con));
            UserConfig changed = configs.findById(first.getId(), con);
            assertEquals(7, changed.getDelProfileAftrIna());
            assertNull(changed.getDelExtUserAftrIna());
            assertEquals(1, configs.deleteByPattern(config(1L, null), con));
            // With org 1's row deleted, the empty example matches only org 2's row, whose period
            // is 30.
            assertEquals(30, configs.findByPattern(new UserConfig(), con).get(0).getDelProfileAftrIna());
            configs.insert(config(3L, 40), con);
            UserConfig sorted = new UserConfig();
            sorted.setOrderBy("delProfileAftrIna desc, id");
            assertEquals(40, configs.findByPattern(sorted, con).get(0).getDelProfileAftrIna());
            // Each order text must fail with SQLException: an expression with a subquery, a quote
            // that breaks out of a column name, an extra LIMIT clause and an unknown field, while
            // field names with a direction, as above, pass.
            for (String order : new String[] {"orgId || CASE WHEN (SELECT 1) = 1 THEN id END", "orgId\" DESC, \"ID", "orgId ASC LIMIT 1", "noSuchField"}) {
                sorted.setOrderBy(order);
                assertThrows(SQLException.class, () -> configs.findByPattern(sorted, con), order);
            }
        } finally {
            db.release(con);
            db.close();
        }
    }

    private static UserConfig config(Long orgId, Integer days) {
        UserConfig config = new UserConfig();
        config.setOrgId(orgId);
        config.setDelProfileAftrIna(days);
        return config;
    }
}
