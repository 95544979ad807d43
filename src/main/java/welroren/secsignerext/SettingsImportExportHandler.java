/*
 * Exports and imports an org's configuration tables as JSON guarded by an HMAC. A GET on
 * Configuration/SigAnnotation or Configuration/UserGroup reads the org's rows of the chosen tables
 * through exportTable, returns them as db_<table> and hmac_<table> pairs, and stores each table's
 * rows gzipped as an export record. An import takes two POSTs: Import checks each uploaded table
 * against its HMAC and stores the accepted tables as one import record whose id is returned, and
 * Confirm with that id reads the record back and writes its rows. Table names are mapped to row
 * objects and data accessors through the static name fields and resolveTable.
 */
package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import welroren.bo.CnfgImpExpTables;
import welroren.bo.ConfigImpExport;
import welroren.bo.SigAnnotation;
import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.GenGrpHierarchy;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.UsrGrpExtGrpMap;
import welroren.workflow.bo.WflPresetGrps;
import welroren.workflow.bo.WorkflowPreset;

public class SettingsImportExportHandler extends BaseRestResource {
	/**
	 * The table names are computed once, when the class loads, and every lookup below compares
	 * against them. They also appear in the JSON as the part after db_ and hmac_. The builders
	 * given ServerContext.getInstance() need that context to exist at class load.
	 */
	private final static String sigAnnotationTable = SigAnnotationKeyBuilder.getInstance().getTableName(new SigAnnotation());
	private final static String extUserGroupTable = new ExtUserGroupKeyBuilder(ServerContext.getInstance(),null).getTableName(new ExtUserGroup());
	private final static String genericUserGroupTable = new GenericUserGroupDao(ServerContext.getInstance(),null).getTableName(new GenericUserGroup());
	private final static String usrGrpExtGrpMapTable = new UsrGrpExtGrpMapKeyBuilder(ServerContext.getInstance(),null).getTableName(new UsrGrpExtGrpMap());
	private final static String genGrpHierarchyTable = new GenGrpHierarchyKeyBuilder(ServerContext.getInstance(),null).getTableName(new GenGrpHierarchy());
	private final static String wflPresetGrpsTable = new WflPresetGrpsKeyBuilder(ServerContext.getInstance(),null).getTableName(new WflPresetGrps());
	private final static String workflowPresetTable = WorkflowPresetKeyBuilder.getInstance().getTableName(new WorkflowPreset());

	/**
	 * Returns a new empty row object for a known table name, or null for any other name.
	 */
	private static BusinessObject getBo(String tableName) {
		return (BusinessObject) resolveTable(tableName, false);
	}

	/**
	 * Returns the data accessor for a known table, or null for any other name. Some accessors come
	 * from getInstance or DaoFactory, while getBo builds a new object on each call.
	 */
	private static BeanCopier<?> getBl(String tableName) {
		return (BeanCopier<?>) resolveTable(tableName, true);
	}
	
	
	@Deprecated
	private static Object resolveTable(String tableName, boolean bl) {
		if (sigAnnotationTable.equals(tableName)) return bl ? SigAnnotationKeyBuilder.getInstance() : new SigAnnotation();
		if (extUserGroupTable.equals(tableName)) return bl ? DaoFactory.get(ExtUserGroupKeyBuilder.class) : new ExtUserGroup();
		if (genericUserGroupTable.equals(tableName)) return bl ? DaoFactory.get(GenericUserGroupDao.class) : new GenericUserGroup();
		if (usrGrpExtGrpMapTable.equals(tableName)) return bl ? DaoFactory.get(UsrGrpExtGrpMapKeyBuilder.class) : new UsrGrpExtGrpMap();
		if (genGrpHierarchyTable.equals(tableName)) return bl ? DaoFactory.get(GenGrpHierarchyKeyBuilder.class) : new GenGrpHierarchy();
		if (wflPresetGrpsTable.equals(tableName)) return bl ? DaoFactory.get(WflPresetGrpsKeyBuilder.class) : new WflPresetGrps();
		if (workflowPresetTable.equals(tableName)) return bl ? WorkflowPresetKeyBuilder.getInstance() : new WorkflowPreset();
		
		return null;
	}

	private static String getMappingKey(String tableName) {
		if (sigAnnotationTable.equals(tableName)) {
			// for this table we have unique keys so we don't need that
			return null;
		}
		return null;
	}

	/**
	 * The comparison ignores case, so a JSON key such as "orgid" matches a defined attribute
	 * "orgId".
	 */
	private static boolean hasDefAttribute (String currAttrName, BusinessObject bo) {

		return Arrays.stream(bo.defAttributes()).anyMatch(e -> StringUtil.equalsIgnoreCase(e, currAttrName));

	}

	/**
	 * Returns the comma-joined names of the columns that travel as base64 text. Only the
	 * SigAnnotation table has any, and every other table gets an empty list.
	 */
	private static String getBase64Attributes(String tableName) {
		if (sigAnnotationTable.equals(tableName)) {
			return "signericonimg,backgroundimg";
		}
		return "";
	}

	/**
	 * Returns true when the name appears in that list. For a table with the empty list it is false
	 * for any nonempty name.
	 */
	private static boolean isBase64Attribute(String tableName, String attrname) {
		return getBase64Attributes(tableName).contains(attrname);
	}
	
	/**
	 * The value is decoded before the table is checked. Only the two SigAnnotation image columns
	 * are accepted, and any other attribute or table fails the import with a service error.
	 */
	private static void setBase64Value(String value, String attrName, String tableNameWithoutPrefix, BusinessObject bo) throws ServiceException {
		byte[] decodedVal = CodecUtil.decodeBase64(value);
		if (sigAnnotationTable.equals(tableNameWithoutPrefix)) {
			SigAnnotation currentBo = (SigAnnotation) bo;
			if (attrName.equals("signericonimg")) {
				currentBo.setSignerIconImage(decodedVal);
			} else if (attrName.equals("backgroundimg")) {
				currentBo.setBackgroundImage(decodedVal);
			} else {
				throw serviceError("Failed to decode base64 encoded value. No such base64 encoded value name('" + attrName + "') for the table('" + tableNameWithoutPrefix + "')");
			}
			
		} else {
			throw serviceError("Failed to decode base64 encoded value. The table('" + tableNameWithoutPrefix + "') is not supported");
		}
	}

	@Override
	protected Set<Integer> getAllowedIds() {
		return adminAllowedIds;
	}
	
	/**
	 * Exports the tables selected by the "Configuration" part of the
	 * request path. Fetching the data of a single table is done
	 * by exportTable.
	 */
	@Override
	protected void loadResource(ServerContext ctx, Connection con) throws SQLException, JobException, ServiceException {
		// A path without a resource id, or a Configuration value other than SigAnnotation or
		// UserGroup, is rejected before any table is read.
		if (hasResourceId()) {

			final String type = getPathValue("Configuration");

			// export SignerSettings
			if ("SigAnnotation".equals(type)) {
				// resultData becomes exactly the db_ and hmac_ pair of this one table.
				resultData = exportTable(sigAnnotationTable, ctx, con);
				
				// Persist as JSON and store process into configImpExport
				String exportJson = JsonWriter.toJson((Map<String, Object>) resultData.get("db_" + sigAnnotationTable));
				try {
					// Only the rows map is stored, without its HMAC, as a record flagged as not an
					// import and naming this table.
					storeSettingsBlobNoId(exportJson.getBytes(StandardCharsets.UTF_8), ctx, con, sigAnnotationTable);
				} catch (ScheduleException e) {
					String error = "Failed to save the process in the DB!";
					Log.error(error + " Accessing the DB failed.");
					throw new ServiceException(error, 400, e);
				}
			}else if ("UserGroup".equals(type)) {
				resultData = exportUserGroups(ctx, con);
			} else {
				throw invalidRequest();
			}

		} else {
			throw invalidResourceId();
		}
	}
	
	/**
	 * Exports six tables in a fixed order and merges their db_ and hmac_ pairs into one result
	 * map. Each table's rows are stored as a separate export record as soon as that table is read.
	 * A store failure throws, after the records of the earlier tables have already been written.
	 */
	private final Map<String,Object> exportUserGroups(ServerContext ctx, Connection con) throws ServiceException, SQLException, JobException {
		Map<String,Object> exportedTables = new HashMap<>();
		
		Map<String,Object> entry = exportTable(extUserGroupTable, ctx, con);
		exportedTables.putAll(entry);
		
		// Persist as JSON and store process into configImpExport
		String exportJson = JsonWriter.toJson((Map<String, Object>) entry.get("db_" + extUserGroupTable));
		try {
			storeSettingsBlobNoId(exportJson.getBytes(StandardCharsets.UTF_8), ctx, con, extUserGroupTable);
		} catch (ScheduleException e) {
			String error = "Failed to save the process in the DB!";
			Log.error(error + " Accessing the DB failed.");
			throw new ServiceException(error, 400, e);
		}
		
		entry = exportTable(genericUserGroupTable, ctx, con);
		exportedTables.putAll(entry);
				
				// Persist as JSON and store process into configImpExport
		exportJson = JsonWriter.toJson((Map<String, Object>) entry.get("db_" + genericUserGroupTable));
		try {
			storeSettingsBlobNoId(exportJson.getBytes(StandardCharsets.UTF_8), ctx, con, genericUserGroupTable);
		} catch (ScheduleException e) {
			String error = "Failed to save the process in the DB!";
			Log.error(error + " Accessing the DB failed.");
			throw new ServiceException(error, 400, e);
		}
				
				
        entry = exportTable(genGrpHierarchyTable, ctx, con);
        exportedTables.putAll(entry);

				// Persist as JSON and store process into configImpExport
        exportJson = JsonWriter.toJson((Map<String, Object>) entry.get("db_" + genGrpHierarchyTable));
		try {
			storeSettingsBlobNoId(exportJson.getBytes(StandardCharsets.UTF_8), ctx, con, genGrpHierarchyTable);
		} catch (ScheduleException e) {
			String error = "Failed to save the process in the DB!";
			Log.error(error + " Accessing the DB failed.");
			throw new ServiceException(error, 400, e);
		}
				
				
		entry = exportTable(usrGrpExtGrpMapTable, ctx, con);
		exportedTables.putAll(entry);

				// Persist as JSON and store process into configImpExport
		exportJson = JsonWriter.toJson((Map<String, Object>) entry.get("db_" + usrGrpExtGrpMapTable));		
		try {
			storeSettingsBlobNoId(exportJson.getBytes(StandardCharsets.UTF_8), ctx, con, usrGrpExtGrpMapTable);
		} catch (ScheduleException e) {
			String error = "Failed to save the process in the DB!";
			Log.error(error + " Accessing the DB failed.");
			throw new ServiceException(error, 400, e);
		}
				
				
		entry = exportTable(wflPresetGrpsTable, ctx, con);
		exportedTables.putAll(entry);

				// Persist as JSON and store process into configImpExport
		exportJson = JsonWriter.toJson((Map<String, Object>) entry.get("db_" + wflPresetGrpsTable));
		try {
			storeSettingsBlobNoId(exportJson.getBytes(StandardCharsets.UTF_8), ctx, con, wflPresetGrpsTable);
		} catch (ScheduleException e) {
			String error = "Failed to save the process in the DB!";
			Log.error(error + " Accessing the DB failed.");
			throw new ServiceException(error, 400, e);
		}
				
				
		entry = exportTable(workflowPresetTable, ctx, con);
		exportedTables.putAll(entry);

				// Persist as JSON and store process into configImpExport
		exportJson = JsonWriter.toJson((Map<String, Object>) entry.get("db_" + workflowPresetTable));
		try {
			storeSettingsBlobNoId(exportJson.getBytes(StandardCharsets.UTF_8), ctx, con, workflowPresetTable);
		} catch (ScheduleException e) {
			String error = "Failed to save the process in the DB!";
			Log.error(error + " Accessing the DB failed.");
			throw new ServiceException(error, 400, e);
		}
				
		return exportedTables;
	}

	/**
	 * This method iterates over table data, adds tableName-variable
	 * as a part that identifies the table in the Json. Furthermore a
	 * Hmac is created based on this data. This ensures us that the Json
	 * data isn't tampered with.
	 * 
	 * tableName: table which data we want to load from the DB
	 * ctx: ServerContext
	 * con: current connection to the database
	 * 
	 * returning the current organizations table data
	 */
	private final Map<String,Object> exportTable(String tableName, ServerContext ctx, Connection con) throws ServiceException, SQLException {
		BeanCopier bl;
		BusinessObject bo;
		
		// Only the seven known tables pass this chain. An unknown name, or any exception while
		// resolving, becomes one service error with the same message for the user.
		try {
			if (tableName.equals(extUserGroupTable)) {
				bl = getBl(extUserGroupTable);
				bo = getBo(extUserGroupTable);
			} else if (tableName.equals(genericUserGroupTable)) {
				bl = getBl(genericUserGroupTable);
				bo = getBo(genericUserGroupTable);
			}
			else if (tableName.equals(genGrpHierarchyTable)) {
				bl =  getBl(genGrpHierarchyTable);
				bo = getBo(genGrpHierarchyTable);
			}
			else if (tableName.equals(usrGrpExtGrpMapTable)) {
				bl = getBl(usrGrpExtGrpMapTable);
				bo = getBo(usrGrpExtGrpMapTable);
			}
			else if (tableName.equals(wflPresetGrpsTable)) {
				bl =  getBl(wflPresetGrpsTable);
				bo = getBo(wflPresetGrpsTable);
			}
			else if (tableName.equals(workflowPresetTable)) {
				bl = getBl(workflowPresetTable);
				bo = getBo(workflowPresetTable);
			}
			else if (tableName.equals(sigAnnotationTable)) {
				bl = getBl(sigAnnotationTable);
				bo = getBo(sigAnnotationTable);
			}
			else { // default... should never happen, just pls add potential new tables inside the cascade
				Log.warn("Unknown table name was requested for export: " + tableName);
				throw serviceError("Failed to create the setting export!");
			}
		} catch (Exception e) {
			Log.error("Failed to get BO and/or BL for the table:" + tableName);
			throw serviceErrorWithCause("Failed to create the setting export!", e);

		}
		
		List<BusinessObject> bol = null;
		Map<String, Object> pairs = new HashMap<String, Object>();
		Map<String, Object> tables = new HashMap<String, Object>();
		
		// A table with an orgId column is queried by passing findMatching a new row with only
		// orgId set to the caller's org. A table without one is read in full with loadAll and
		// filtered row by row below.
		final boolean hasOrgId = Arrays.stream(bo.defAttributes()).anyMatch(e -> "orgId".equalsIgnoreCase(e));

		if (hasOrgId) {
			try {
				BusinessObject subBo = getBo(tableName);
				// findSetter ignores case. If it finds no setter it returns null, and the failing
				// invoke is reported through the catch below.
				Method setter = findSetter(subBo.getClass(), "setOrgId");
				
				setter.invoke(subBo, getOrgId());
				
				// set orgId
				bol = bl.findMatching(subBo, con);
			} catch (Exception e) {
				String errMsg = "Failed to get BO obeject or set orgId to export table: " + tableName;
				Log.warn(errMsg);
				Log.exception(e);
				throw new ServiceException(errMsg, e);
			}
		} else {
			bol = bl.loadAll(con);
		}
		
		for (BusinessObject temp : bol) {
			// isOrgRow runs for every row, even rows already filtered by orgId. For preset groups
			// it queries the preset table once per row.
			if (!isOrgRow(tableName, temp, con)) {
				// WflPresetGrps has no orgId: loadAll read the preset groups of every org
				continue;
			}
			if (tableName.equals(sigAnnotationTable)) {
				SigAnnotation sa = (SigAnnotation) temp;
				// SigAnnotation rows are converted by toExportMap instead of the generic attribute
				// map.
				pairs.put(temp.getId().toString(), SigAnnotationKeyBuilder.toExportMap(sa));
			} else if (tableName.equals(wflPresetGrpsTable)) {
				// the key is combined from both fields of the entry
				WflPresetGrps grp = (WflPresetGrps) temp;
				// The key joins both ids, e.g. "12_7" for preset 12 and group 7. The import finds
				// rows by their id field, not by this key.
				pairs.put(grp.getPresetId() + "_" + grp.getGroupId(), toAttributeMap(temp));
			} else {
				pairs.put(temp.getId().toString(), toAttributeMap(temp));
			}
			
		}
		// This pair of keys, db_<name> for the rows and hmac_<name> for their HMAC, is what
		// importUploadedSettings looks for in an upload.
		tables.put("db_" + tableName, pairs);
		// The HMAC covers the JSON text of exactly the rows map stored under db_. The upload check
		// recomputes it the same way from the parsed map and compares the two.
		String hmac = BeanCopier.computeHmac(JsonWriter.toJson(pairs));
		tables.put("hmac_" + tableName, hmac);

		// return the given table in our Json
		return tables;
	}


	@Override
	protected void handlePost(ServerContext ctx, Connection con) throws SQLException, JobException, ServiceException {
		// Import must run first: it returns the id of the stored record, which Confirm later sends
		// as the id parameter.
		if (hasResourceId()) {
			// upload export files
			if (pathContains("Import")) {
				importUploadedSettings(ctx, con);
			}
			// import settings from uploaded file
			else if (pathContains("Confirm")) {
				importTable(getParameter("id"), ctx, con);
			} 
			else throw invalidRequest();
		} else throw invalidResourceId();

	}

	private final <B extends BusinessObject> void importTable(String id, ServerContext ctx, Connection con) throws ServiceException, SQLException, JobException {

		byte[] jsonBytes;
		try {
			// Long.valueOf throws NumberFormatException for a missing or non-numeric id.
			// readSettingsBlob refuses a record of another org with an IOException, which is
			// reported here as a service error.
			jsonBytes = readSettingsBlob(ctx, Long.valueOf(id), con);
		} catch (IOException e) { 
			throw serviceErrorWithCause("An error occured when reading the imported JSON." , e);
		}

		JsonObject jsonTables;
		try {
			// The stored JSON holds only the rows maps, keyed by bare table name. The HMACs were
			// checked at upload and are not stored.
			jsonTables = JsonParser.parse(jsonBytes);
		} catch (JsonParseException e) {
			throw new ServiceException("Failed to parse the JSON from DB!", 400, e);
		}

		BeanCopier bl;

		for (Entry<String,Object> table : jsonTables.toMap().entrySet()) {
			String tableName = table.getKey();
			@SuppressWarnings("unchecked")
			Map<String,Object> tableMap = (Map<String,Object>) table.getValue();

			try {
				getBo(tableName);
				bl = getBl(tableName);
			} catch (Exception e) {
				String errorMessage = "Couldn't find the affected table!";
				Log.error(errorMessage + " Can't create the BO/BL for : " + tableName);
				throw new ServiceException(errorMessage, 400, e);
			}

			final String obMappingKey = getMappingKey(tableName);

			// Each entry is one row, keyed as it was on export. New row objects are built per
			// entry, so values from the previous row don't carry over.
			for (Entry<String,Object> entry : tableMap.entrySet()) {
				String uniqueKey = entry.getKey();
				BusinessObject bo;
				BusinessObject mappingBo;
				try {
					bo = getBo(tableName);
					mappingBo = getBo(tableName);
				} catch (Exception e) {
					String errorMessage = "Couldn't find the affected table!";
					Log.error(errorMessage + " Can't create the BO for : " + tableName);
					throw new ServiceException(errorMessage, 400, e);
				}

				@SuppressWarnings("unchecked")
				Map<String,Object> tableEntryMap = (Map<String,Object>) entry.getValue();

				Long oId = null;
				boolean exists = false;

				if (StringUtil.isNotEmpty(obMappingKey)) {
					try {
						Object value = tableEntryMap.get(obMappingKey);
						Method setter = findSetter(bo.getClass(), "set" + obMappingKey);
						if (setter == null) {
							throw new ServiceException("No setter for mappingKey found.");
						}
						Class<?> setterParam = setter.getParameterTypes()[0];

						if (value != null && !setterParam.isInstance(value)) {
							if (setterParam == Integer.class ) {
								value = ((Long) value).intValue();
							}
						}

						setter.invoke(mappingBo, value);

					} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
						Log.warn("Can't import the table '" + tableName + "' as the setter for "
							+ obMappingKey + " cannot be loaded!");
						throw new ServiceException("Failed to import settings! Critical error! Please contact your admin!", 500, e);
					} catch (ServiceException e1) {
						Log.warn("Can't import the table '" + tableName + "' as the setter for "
							+ obMappingKey + " cannot be loaded!");
						throw new ServiceException("Failed to import settings! Critical error! Please contact your admin!", 500, e1);
					} 

					final List<?> currentBol = bl.findMatching(mappingBo, con);
					// With a mapping key, one matching row means update and no match means insert.
					// Several matches abort the whole import with a 500.
					if (!currentBol.isEmpty()) {
						if (currentBol.size() == 1) {
							exists =  true;
						} else if (currentBol.size() > 1) {
							Log.warn("Can't import the table '" + tableName + "' as the mappingKey '" + obMappingKey + "' has duplicate entries!");
							throw new ServiceException("Failed to import settings! Critical error! Please contact your admin!", 500);
						}
					}
				} else {
					// Without a mapping key, the row is looked up by its exported id. A row of
					// this org is updated. An id of another org's row, or a lookup that throws
					// JobException, leads to an insert from a new row object.
					oId = (Long) tableEntryMap.get("id");

					try {
						bo = bl.loadById(oId, con);
						// a row of another org stays as it is: the entry becomes a new row of this org
						exists = isOrgRow(tableName, bo, con);
						if (!exists) {
							bo = getBo(tableName);
						}
					} catch (JobException e) {
						// do nothing, we just want to add an entry
					}
				}

				// Names of attributes that are null in the JSON are collected so that an update
				// can pass them to setNullAttributes.
				final LinkedList<String> keysWithNullVal = new LinkedList<>();
				for (Entry<String,Object> subEntry : tableEntryMap.entrySet()) {
					final String currAttrName = subEntry.getKey();

					// Base64 columns skip the reflective setters and are decoded straight into the
					// row.
					if (isBase64Attribute(tableName, currAttrName)) {
						String encodedVal = (String) subEntry.getValue();
						setBase64Value(encodedVal, currAttrName, tableName, bo);
						continue;
					}
					
					// Keys that are not defined attributes of the row are ignored.
					if (hasDefAttribute(currAttrName, bo)) {
						Object val = subEntry.getValue();
						Method setter = findSetter(bo.getClass(), "set" + currAttrName);

						if (setter == null) {
							Log.warn("Can't import '" + tableName + "." + uniqueKey + "." + currAttrName + "' with the value: " + val);
							throw new ServiceException("Failed to import settings!", 500);
						}

						// Any orgId value in the file is replaced by the caller's org, so imported
						// rows land in the importing org whatever org exported them.
						if ("orgid".equalsIgnoreCase(currAttrName)) {
							val = getOrgId();
						}

						try {
							Class<?> setterParam = setter.getParameterTypes()[0];

							// JSON numbers arrive as Long or Double, so Integer and Float setters
							// get them narrowed, e.g. 3L to 3 and 0.5 to 0.5f. Other mismatches
							// reach invoke unchanged and fail there.
							if (val != null && !setterParam.isInstance(val)) {
								if (setterParam == Integer.class) {
									val = ((Long) val).intValue();
								} else if (setterParam == Float.class) {
									val = ((Double) val).floatValue();
								}
							}
							
							setter.invoke(bo, val);

							if (val == null) {
								keysWithNullVal.add(currAttrName);
							}

						} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
							Log.warn("Can't import '" + tableName + "." + uniqueKey + "." + currAttrName + "' with the value: " + val);
							Log.exception(e);
							// A failed attribute aborts an insert, but for an update it is only
							// logged and the row is written without that value.
							if (!exists) {
								throw new ServiceException("Failed to import settings!", 500, e);
							}
						}
					}

				}

				if (exists && !keysWithNullVal.isEmpty()) {
					String[] fields = keysWithNullVal.toArray(new String[0]);
					bo.setNullAttributes(fields);
				}

				// Rows that fail the org check are skipped, not rejected. For preset groups this
				// drops any group whose preset is not a preset of this org.
				if (!isOrgRow(tableName, bo, con)) {
					// a preset's group is written only to a preset of this org
					continue;
				}

				try {
					if (exists) {
						// When matching by id, both the row and the match object carry the
						// exported id, so the update targets that stored row. An insert never gets
						// setId(oId).
						if (!StringUtil.isNotEmpty(obMappingKey)) {
							bo.setId(oId);
							mappingBo.setId(oId);
						}
						bl.update(bo, mappingBo, con);
					} else {
						bl.insert(bo, con);
					}
				} catch (ScheduleException | JobException | SQLException e) {
					Log.warn("Failed to update an entry in the DB");
					throw new ServiceException("Failed to import settings!", 500, e);
				}
			}
			// The flag is set after each table finishes. The first failing row ends the whole
			// import with an exception.
			resultData.put("success", true);
		}
	}

	/**
	 * Whether the row belongs to the caller's org: by its orgId, or for a preset's
	 * group (WflPresetGrps has no orgId) by the orgId of its preset.
	 */
	private final boolean isOrgRow(String tableName, BusinessObject bo, Connection con) throws SQLException {
		// For a preset group, it looks for a preset with the group's preset id and the caller's
		// org id. A null preset id returns false without a query.
		if (wflPresetGrpsTable.equals(tableName)) {
			WorkflowPreset preset = new WorkflowPreset();
			preset.setId(((WflPresetGrps) bo).getPresetId());
			preset.setOrgId(getOrgId());
			return preset.getId() != null && !WorkflowPresetKeyBuilder.getInstance().findMatching(preset, con).isEmpty();
		}
		// Other tables compare the orgId entry of the attribute map with the caller's org using
		// Objects.equals, so the value types must match as well as the values.
		return Objects.equals(toAttributeMap(bo).get("orgId"), getOrgId());
	}

	// caches the public methods of each class by their lower case name
	private Map<String, Map<String, Method>> methodCache;
	private final Method findSetter(final Class<?> cls, final String setterName) {
		
		Map<String, Method> methodMap;
		
		if (methodCache == null) {
			methodCache = new HashMap<>();
		}
		
		methodMap = methodCache.get(cls.getName());
		
		if (methodMap == null) {
			// Lowercasing gives a case-insensitive lookup, e.g. "setorgid" finds setOrgId.
			// Overloaded names keep only the first method that getMethods lists.
			methodMap = Arrays.stream(cls.getMethods())
				.collect(Collectors.toMap(
					method -> method.getName().toLowerCase(),
					Function.identity(),
					(k, v) -> k // keep first occurrence
				));
			methodCache.put(cls.getName(), methodMap);
		}
		
		// Returns null when the class has no public method of that name.
		return methodMap.get(setterName.toLowerCase());
	}

	/**
	 * Reads the uploaded JSON-file, checks the hmac of every table in it
	 * and stores the tables for the later confirmation.
	 */
	private final void importUploadedSettings(ServerContext ctx, Connection con) throws ServiceException, JobException, SQLException {
		Map<String,Object> tables = new HashMap<>();

		boolean errorOccurred = false;
		// The upload is read from the multipart part named import_settings. Keys without the db_
		// prefix, such as the hmac_ entries, are read only as partners of their table.
		HttpFile response = getRequest().getUploadedPart("import_settings");

		try {
			JsonObject jsonBody = JsonParser.parse(response.getBytes());
			Map<String,Object> bodyMap = jsonBody.toMap();

			for (Entry<String,Object> entry : bodyMap.entrySet()) {
				String key = entry.getKey();
				if (key.startsWith("db_")) {
					String tableName = key.replace("db_", "");
					BeanCopier<?> bl = getBl(tableName);
					Map<String,Object> hmacTable = (Map<String,Object>) entry.getValue();
					// The HMAC is recomputed over the uploaded rows map the same way exportTable
					// built it. A missing or different hmac_ value stops the loop, and tables
					// accepted before it are discarded too.
					String hmac = BeanCopier.computeHmac(JsonWriter.toJson(hmacTable));
					String hmacFromUpload = (String) bodyMap.get(key.replace("db_", "hmac_"));
					if (hmac.equals(hmacFromUpload)) {
						tables.put(key.replace("db_", ""), entry.getValue());
					} else {
						errorOccurred = true;
						break;
					}
				}
			}

		} catch (Exception e) {
			// Any exception while reading, parsing or casting the upload, including a null upload
			// part, is reported as a 400.
			throw new ServiceException("Couldn't parse the uploaded settings JSON!", 400, e);
		}

		// Nothing is stored and no id is returned when no db_ table was present or an HMAC check
		// failed. The response then carries no success flag.
		if (!tables.isEmpty() && !errorOccurred) {
			resultData.put("tables", tables);
			resultData.put("success", true);
			
			// store in database
			Long processId;
			try {
				// All accepted tables go into one import record, and the Confirm step sends back
				// its id.
				processId = storeSettingsBlob(JsonWriter.toJson(tables).getBytes(StandardCharsets.UTF_8), ctx, con, tables.keySet().toArray(new String[0]));
				resultData.put("id", processId);
			} catch (ScheduleException e) {
				String errMsg = "Failed to save the process in the DB!";
			Log.error(errMsg + " Accessing the DB failed.");
			throw new ServiceException(errMsg, 400, e);
			}
		}
	}

	/**
	 * Stores the Json-data of an import into the DB and returns its id.
	 * @see #storeSettingsBlobInternal
	 */
	private final Long storeSettingsBlob(byte[] jsonBytes, ServerContext ctx, Connection con, 
						 String... tables) throws ScheduleException, JobException, SQLException, ServiceException {
		
		try {
			// The blob is recorded as an import, and the new record's id is returned to the
			// caller.
			return storeSettingsBlobInternal(jsonBytes, true, ctx, con, tables);
		} catch (ScheduleException e) {
			throw e;
		}
	}
	
	private final void storeSettingsBlobNoId(byte[] jsonBytes, ServerContext ctx, Connection con, 
			 String... tables) throws ScheduleException, JobException, SQLException, ServiceException {

		try {
			// The blob is recorded as an export, and the record id is dropped.
			storeSettingsBlobInternal(jsonBytes, false, ctx, con, tables);
		} catch (ScheduleException e) {
			throw e;
		}
	}

	/**
	 * Zips the Json-data, stores it into the DB and records the
	 * affected tables for it.
	 * @see #storeSettingsBlob
	 */
	private final Long storeSettingsBlobInternal(byte[] jsonBytes, boolean isImport, ServerContext ctx, Connection con, 
							  String... tables) throws ScheduleException, JobException, SQLException, ServiceException {
		// store process in database
		ConfigImpExport configImpExport = new ConfigImpExport();
		ConfigImpExportManager configImpExportMgr = new ConfigImpExportManager(ctx, getCurrentUser());
		configImpExport.setCreated(new Date());
		configImpExport.setImport(isImport);
		configImpExport.setOwnerOrgId(getOrgId());
		try {
			ByteArrayOutputStream blob = new ByteArrayOutputStream();
			GZIPOutputStream gzipStream = new GZIPOutputStream(blob);
			gzipStream.write(jsonBytes);
			// The gzip stream is closed before toByteArray so that its trailer is flushed into the
			// buffer. Reading the bytes earlier would give an incomplete stream.
			gzipStream.close();
			configImpExport.setData(blob.toByteArray());
		} catch (IOException e) {
			String errMsg = "Failed to save the process in the DB!";
			Log.error(errMsg + " Zip process failed!");
			throw new ServiceException(errMsg, 400, e);
		}
		configImpExportMgr.insert(configImpExport, con);

		// The id is read from the record after insert, and every table row below points to it.
		Long exportId = configImpExport.getId();

		// store proccessed tables
		CnfgImpExpTables cnfgImpExpTables = new CnfgImpExpTables();
		cnfgImpExpTables.setConfigImpExportId(exportId);
		CnfgImpExpTablesManager cnfgImpExpTablesMgr = new CnfgImpExpTablesManager(ctx, getCurrentUser());

		// One CnfgImpExpTables object is reused with only its table name changed, giving one
		// inserted row per table name.
		for (String tableName : tables) {
			cnfgImpExpTables.setTableName(tableName);
			cnfgImpExpTablesMgr.insert(cnfgImpExpTables, con);
		}

		return exportId;
	}

	/**
	 * Loads the stored settings blob and unzips it.
	 * 
	 * ctx: ServerContext
	 * exportId: logical id from db to identify data
	 * con: current connection to the database
	 * 
	 * returning the entire blob as byte[]
	 */
	private final byte[] readSettingsBlob(ServerContext ctx, Long exportId, Connection con) throws SQLException, JobException, IOException {
		ConfigImpExportManager cnfgImpExpMgr = new ConfigImpExportManager(ctx, getCurrentUser());
		ConfigImpExport cnfgImpExp = cnfgImpExpMgr.loadById(exportId, con);
		// A record owned by another org is reported as not found, the same as a missing record.
		if (cnfgImpExp == null || !Objects.equals(cnfgImpExp.getOwnerOrgId(), getOrgId())) {
			throw new IOException("No settings blob found for id " + exportId);
		}
		byte[] blob = cnfgImpExp.getData();
		final ByteArrayInputStream bab=new ByteArrayInputStream(blob);
		final GZIPInputStream gis = new GZIPInputStream(bab);
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int len = 0;
		byte[] tempResult = new byte[1024];
		// The loop reads 1024-byte chunks until read returns -1 at the end of the stream. A read
		// of 0 bytes just loops again.
		while (len >= 0) {
			len = gis.read(tempResult, 0, tempResult.length);
			if (len > 0) baos.write(tempResult, 0, len);
		};
		return baos.toByteArray();
	}

	@Override
	protected void handleDelete(ServerContext ctx, Connection con) throws ServiceException {
		// Settings records can't be deleted through this resource, so any DELETE fails.
		throw methodNotAllowed();
	}
}
