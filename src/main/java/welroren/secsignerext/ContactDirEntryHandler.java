/*
 * Serves contact directory entries over REST. A GET to
 * /rest/v1/ContactDirEntry/ContactDirectory/<n> loads all entries of directory n for the caller's
 * org and user, and a GET to /rest/v1/ContactDirEntry/<n> loads one entry. A POST to the
 * single-entry path updates that entry from the request body, and a DELETE removes the entries
 * given as ids. loadResource fills the inherited resultData, and render later turns it into HTML
 * by testing the same paths, so render relies on loadResource having run for the same request.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactDirEntryHandler extends BaseRestResource {
	@Override
	protected Set<Integer> getAllowedIds() {
		return userAllowedIds;
	}
	@Override
	protected void loadResource(ServerContext ctx, Connection con) throws ServiceException, SQLException, JobException {
		String servletUri = getRequestUri();
		
		// String.matches tests the whole URI, and "ContactDirectory" is not digits, so the two
		// patterns never both match and at most one branch sets resultData.
		if (servletUri.matches("/rest/v1/ContactDirEntry/ContactDirectory/\\d+")) {
			Long id = getPathId("ContactDirectory");
			
			if(id == null) throw new ServiceException("Error while fetching contact directory entries, contact directory id was null");
			
			List<ContactDirEntryDto> dtos = ctx.getContactDirectoryService().getContactDirectoryEntries(id, getOrgId(), getUserId());
			// Entries are keyed by their id as a string, because renderEntryList sorts by these
			// keys and writes each one back into its item map as "id".
			Map<String, Object> entries = new HashMap<>();

			for (ContactDirEntryDto dto : dtos) {
				entries.put(String.valueOf(dto.getId()), DtoMapper.entryToMap(dto));
			}
			
			resultData = entries;
		}
		if (servletUri.matches("/rest/v1/ContactDirEntry/\\d+")) {
			Long id = getPathId("ContactDirEntry");
			
			if (id == null) throw new ServiceException("Error while fetching contact directory entry details, contact directory entry id was null");
			
			ContactDirEntryDto dto = ctx.getContactDirectoryService().getContactDirectoryEntry(id, getOrgId(), getUserId());
			
			resultData = DtoMapper.entryToMap(dto);
		}
	}
	@Override
	protected void handlePost(ServerContext ctx, Connection con) throws SQLException, JobException, ServiceException {
		if (getRequestUri().matches("/rest/v1/ContactDirEntry/\\d+")) {
			Long id = getPathId("ContactDirEntry");
			// The id from the path is set after populate, so it overrides any id in the body and
			// the update targets the entry named in the URI.
			ContactDirEntryDto entry = DtoMapper.populate(getRequestBody(), new ContactDirEntryDto(), null);
			entry.setId(id);
			ctx.getContactDirectoryService().updateContactDirectoryEntry(entry, getOrgId(), getUserId());
		}
	}

	@Override
	protected void handleDelete(ServerContext ctx, Connection con) throws ServiceException {
		// Only a single id group is accepted. Its Long[] is passed as a list, so all ids in it are
		// deleted in one service call.
		if(getIdCount() != 1) throw invalidResourceId();
		Long[] ids = getIdsAt(0);
		ctx.getContactDirectoryService().deleteContactDirectoryEntries(getOrgId(), getUserId(), Arrays.asList(ids));
	}
	
	@Override
	public StringBuilder render() {
		
		String servletUri = getRequestUri();
		// These tests mirror the ones in loadResource. A URI matching neither pattern makes render
		// return null.
		if (servletUri.matches("/rest/v1/ContactDirEntry/ContactDirectory/\\d+")) return renderEntryList();
		if (servletUri.matches("/rest/v1/ContactDirEntry/\\d+")) return renderEntryDetails();
		
		return null;
	}
	
	private final StringBuilder renderEntryList() {
		StringBuilder result = startListView("contactdirentry");
		StringBuilder pattern = loadTemplate("pattern/pattern_contactdirentry_listitem.html");
		
		Map<String, Object> masterTemplate = new HashMap<String, Object>();
		fillListTemplate(masterTemplate, resultData);
		StringUtil.replacePlaceholders(result, masterTemplate);
		
		// dto.put changes the map stored in resultData in place, so the template sees the same id
		// the list is keyed and sorted by.
		for (String key : sortedKeys(resultData, "id")) {
			@SuppressWarnings("unchecked")
			Map<String, Object> dto = (Map<String, Object>) resultData.get(key);
			dto.put("id", key);
			Map<String, Object> templateOptions = toTemplateOptions(dto);
			
			StringBuilder temp = new StringBuilder(pattern);
			StringUtil.replacePlaceholders(temp, templateOptions);
			result.append(temp);
		}
		
		result.append(loadTemplate("pattern/pattern_listview_end.html"));
		
		return result;
	}
	
	private final StringBuilder renderEntryDetails() {
		StringBuilder pattern = loadTemplate("pattern/pattern_contactdirentry_details.html");
		StringUtil.replacePlaceholders(pattern, toTemplateOptions(resultData));
		return pattern;
	}
}
