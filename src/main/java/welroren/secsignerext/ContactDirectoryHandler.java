/*
 * Serves contact directories over REST. A GET with a numeric id after /rest/v1/ContactDirectory/
 * loads that directory, and any other GET loads all directories of the caller's org and user. A
 * POST with an id updates the directory from the request body, and a DELETE with an id removes it.
 * loadResource stores either one directory map or a map of directory maps in resultData, and
 * render picks the detail or list template by whether the request has a resource id.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactDirectoryHandler extends BaseRestResource {
	@Override
	protected Set<Integer> getAllowedIds() {
		return userAllowedIds;
	}
	@Override
	protected void loadResource(ServerContext ctx, Connection con) throws ServiceException, SQLException, JobException {
		if (getRequestUri().matches("/rest/v1/ContactDirectory/\\d+")) {
			Long id = getIdAt(0);
			ContactDirectoryDto dto = ctx.getContactDirectoryService().getContactDirectory(id, getOrgId(), getUserId());
			resultData = DtoMapper.directoryToMap(dto);
		} else {
			List<ContactDirectoryDto> dtos = ctx.getContactDirectoryService().getAllContactDirectoriesForUser(getOrgId(), getUserId());
			Map<String, Object> directories = new HashMap<>();

			for (ContactDirectoryDto dto : dtos) {
				// Directories are keyed by their id as a string. The list renderer sorts these
				// keys by "id" and writes each one back into its item as "id".
				directories.put(String.valueOf(dto.getId()), DtoMapper.directoryToMap(dto));
			}
			resultData = directories;
		}
	}
	@Override
	protected void handlePost(ServerContext ctx, Connection con) throws SQLException, JobException, ServiceException {
		if (getRequestUri().matches("/rest/v1/ContactDirectory/\\d+")) {
			Long id = getPathId("ContactDirectory");
			ContactDirectoryDto directory = DtoMapper.populate(getRequestBody(), new ContactDirectoryDto(), null);
			// The path id is set after populate, so it wins over any id in the body.
			directory.setId(id);
			ctx.getContactDirectoryService().updateContactDirectory(directory, getOrgId(), getUserId());
		}
	}

	@Override
	protected void handleDelete(ServerContext ctx, Connection con) throws ServiceException {
		if (getRequestUri().matches("/rest/v1/ContactDirectory/\\d+")) {
			Long id = getPathId("ContactDirectory");
			ctx.getContactDirectoryService().deleteContactDirectory(id, getOrgId(), getUserId());
		}
	}
	
	@Override
	public StringBuilder render() {
		// The choice here uses hasResourceId, while loadResource tests the URI pattern. Both must
		// agree, or a list map would reach the detail template or the reverse.
		if (hasResourceId()) return renderDirectoryDetails();
		return renderDirectoryList();
	}
	
	private final StringBuilder renderDirectoryList() {
		StringBuilder result = startListView("contactdirectory");
		StringBuilder pattern = loadTemplate("pattern/pattern_contactdirectory_listitem.html");
		
		Map<String, Object> masterTemplate = new HashMap<String, Object>();
		fillListTemplate(masterTemplate, resultData);
		StringUtil.replacePlaceholders(result, masterTemplate);
		
		for (String key : sortedKeys(resultData, "id")) {
			@SuppressWarnings("unchecked")
			Map<String, Object> dto = (Map<String, Object>) resultData.get(key);
			dto.put("id", key);
			Map<String, Object> templateOptions = toTemplateOptions(dto);
			
			// Each list item links to the path where ContactDirEntryHandler answers with the
			// entries of this directory id.
			templateOptions.put("%entries_url%", "/rest/v1/ContactDirEntry/ContactDirectory/" + key);
			
			StringBuilder temp = new StringBuilder(pattern);
			StringUtil.replacePlaceholders(temp, templateOptions);
			result.append(temp);
		}
		
		result.append(loadTemplate("pattern/pattern_listview_end.html"));
		
		return result;
	}
	
	private final StringBuilder renderDirectoryDetails() {
		StringBuilder pattern = loadTemplate("pattern/pattern_contactdirectory_details.html");
		StringUtil.replacePlaceholders(pattern, toTemplateOptions(resultData));
		return pattern;
	}
}
