package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import welroren.user.bo.SignUpItem;

/**
 * The form items of the sign-up configurations.
 */
public class SignUpItemDao extends BusinessLogic<SignUpItem> {

    /**
     * Finds the items like the example; with the sort order "columnIndex" they come by column.
     */
    @Override
    public List<SignUpItem> findByPattern(SignUpItem pattern, Connection con) throws SQLException {
        // The list is sorted in place below, so for the columnIndex sort order the base finder's
        // list must be modifiable.
        List<SignUpItem> items = super.findByPattern(pattern, con);
        if ("columnIndex".equals(pattern.getSortOrder())) {
            // Items with no column index come last. Items with equal indexes keep the order the
            // base finder returned, because List.sort is stable.
            items.sort(Comparator.comparing(SignUpItem::getColumnIndex, Comparator.nullsLast(Comparator.naturalOrder())));
        }
        return items;
    }

    /**
     * The deleted count is whatever deleteByPattern returns for a pattern holding only the
     * configuration id.
     */
    public long deleteBySignUpConfId(Long signUpConfId, Connection con) throws SQLException {
        SignUpItem pattern = new SignUpItem();
        pattern.setSignUpConfId(signUpConfId);
        return deleteByPattern(pattern, con);
    }

    /**
     * @return the items of a sign-up form that no configuration names: e-mail, first and last name.
     */
    public static List<SignUpItem> createDefaultItems() {
        List<SignUpItem> items = new ArrayList<>();
        // Under the columnIndex sort, the indexes 0, 1 and 2 put e-mail first, then first name,
        // then last name.
        items.add(new SignUpItem("email", 0));
        items.add(new SignUpItem("firstname", 1));
        items.add(new SignUpItem("lastname", 2));
        return items;
    }
}
