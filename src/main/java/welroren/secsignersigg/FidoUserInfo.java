package welroren.secsignersigg;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import welroren.mobile.bo.SecSignID;
import welroren.secsignerext.*;

/**
 * Loads what a page answers about the user of a SecSign ID.
 */
public class FidoUserInfo {

    /**
     * The page argument is not stored, so the helper keeps no state.
     */
    public FidoUserInfo(AbstractPatternPage page) {
    }

    /**
     * @return the SecSign ID's name ({@code secsignid}), organization ({@code orgid}) and user
     *         ({@code userid}); nothing for an unknown SecSign ID.
     */
    public Map<String, Object> loadUserInfo(Long secSignIdId, boolean details, MailSender mailSender, Connection conn) throws Exception {
        Map<String, Object> info = new HashMap<>();
        SecSignID secSignId = DaoFactory.get(SecSignIdDao.class).findById(secSignIdId, conn);
        // An unknown id leaves the map empty instead of throwing, so callers can merge it
        // directly.
        if (secSignId != null) {
            info.put("secsignid", secSignId.getIdName());
            info.put("orgid", secSignId.getOrgId());
            info.put("userid", secSignId.getUserIdId());
        }
        return info;
    }
}
