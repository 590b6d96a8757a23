/*
 * Builds OU tree nodes for a domain from the RMPOUInfo table as JSON arrays of nodes carrying
 * text, id, state, li_attr and children. doGet parses the "req" JSON and the session login. getOU
 * then either builds the root node with its first level when guid is "-1", or returns the children
 * of the given OU. getOUChildren selects child rows and hands each to getchildData, which recurses
 * back into getOUChildren for backup-settings calls when isOpen finds a differing TO_BACKUP flag.
 * In ADMP-integrated mode, a reflectively loaded getOUList method narrows the tree to the OUs it
 * returns for the login.
 */
package com.calvodex.rmp.oumanager;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.ClientUtil;
import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.common.RMPCommonUtil;
import com.calvodex.rmp.constants.RMPCommonFlags;
import com.calvodex.rmp.util.GeneralUtil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetOU extends HttpServlet
{
	/**
	 * Holds getOUList(String, Long), resolved once in the static block. It stays null when the
	 * product is not integrated or the lookup fails. getOUChildren invokes it with a null target,
	 * so it is used as a static method.
	 */
	public static Method oUDelegationMethod = null;

	static
	{
		try
		{
			Logger.getLogger("BackupSettings").log(Level.INFO, "static called for getou//");
			String oUDelegationClassname = "com.adventnet.sym.adsm.common.server.util.HelpdeskUtil";

			// The class name is fixed, so only the integration check decides whether the
			// reflective lookup runs.
			if (GeneralUtil.isRMPIntegratedToADMP() && StringUtils.isNotBlank(oUDelegationClassname))
			{
				Class<?> oUDelegationClass = Class.forName(oUDelegationClassname);
				Class<?> argTypes[] = new Class<?>[] { String.class, Long.class };
				oUDelegationMethod = oUDelegationClass.getMethod("getOUList", argTypes);
			}
		} catch (Exception e)
		{
			Logger.getLogger("BackupSettings").log(Level.SEVERE, e.toString());
			e.printStackTrace();
		}
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		try
		{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject request = new JSONObject(req.getParameter("req"));
			HttpSession session = req.getSession();
			// In integrated mode the login id comes from SESSION_LOGIN_ID instead. Either value
			// may be null and is passed on unchanged to the delegation call.
			Long sessionLoginId = (Long) session.getAttribute("LOGIN_ID");
			if (GeneralUtil.isRMPIntegratedToADMP())
			{
				sessionLoginId = (Long) session.getAttribute("SESSION_LOGIN_ID");
			}
			String ouGuid = (String) request.get("guid");
			// domainId is read as an int and widened to long.
			long domainId = request.getInt("domainId");
			// By default deleted OUs are included, backup-settings expansion is off and system
			// container names are not filtered; the request can override each of these.
			Boolean retriveDeleted = true;
			boolean isBackupSettingsCall = false;
			boolean isExcldSystmOu = false;
			if (request.has("retriveDeleted"))
			{
				retriveDeleted = request.getBoolean("retriveDeleted");
			}
			if (request.has("isBackupSettingsCall"))
			{
				isBackupSettingsCall = request.getBoolean("isBackupSettingsCall");
			}
			if (request.has("isExcldSystmOu"))
			{
				isExcldSystmOu = request.getBoolean("isExcldSystmOu");
			}
			
			// With "isInitial" present the tree is never built. Nothing is written while the
			// initial OU sync is incomplete, and "{}" is written once it has completed.
			if (request.has("isInitial")) {
				
				if (RMPCommonUtil.getCommonOperationsStatus(domainId, RMPCommonFlags.InitialOUSync.value) == RMPCommonFlags.OperationCompleted.value)
				{
					
				}
				else
				{
					return;
				}
			
				resp.getWriter().print("{}");
				return;
			}

			JSONArray retval = getOU(ouGuid, domainId, retriveDeleted, isBackupSettingsCall, isExcldSystmOu, sessionLoginId);
			resp.getWriter().print(retval.toString());
		} catch (Exception ex)
		{
			// Failures are only logged, so the client receives an empty body.
			Logger.getLogger("BackupSettings").log(Level.SEVERE, ex.getMessage());
			ex.printStackTrace();
		}
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		doGet(req, resp);
	}

	/**
	 * Loads every RMPOUInfo row of the domain once, sorted by CANONICAL_NAME, and reuses that
	 * DataObject for all later in-memory filtering, including recursive calls. An ouGuid of "-1"
	 * returns the root node in a one-element array with its first level under "children"; any
	 * other value returns that OU's children directly. An exception is logged and the array built
	 * so far is returned, which for a root request may already hold the root node.
	 */
	public static JSONArray getOU(String ouGuid, long domainId, Boolean retriveDeleted, boolean isBackupSettingsCall, boolean isExcldSystmOu, Long loginId)
	{
		JSONObject retval = new JSONObject();
		DataObject dataObject = null;
		JSONArray retVal = new JSONArray();
		try
		{
			JSONObject root = new JSONObject();
			SelectQuery sel = new SelectQueryImpl(Table.getTable("RMPOUInfo"));
			sel.addSelectColumn(Column.getColumn("RMPOUInfo", "*"));		
			sel.addSortColumn(new SortColumn(Column.getColumn("RMPOUInfo", "CANONICAL_NAME"), true));
			Criteria crit = new Criteria(Column.getColumn("RMPOUInfo", "DOMAIN_ID"), domainId, 0);
			sel.setCriteria(crit);
			dataObject = CommonUtil.getPersistence().get(sel);

			// The root row is the one whose PARENT_GUID equals BackupUtil.emptyGuid; crit still
			// carries the domain filter.
			Criteria rootCriteria = new Criteria(Column.getColumn("RMPOUInfo", "PARENT_GUID"), BackupUtil.emptyGuid.toString(), 0);
			crit = crit.and(rootCriteria);
			if (!retriveDeleted)
			{
				crit = crit.and(new Criteria(Column.getColumn("RMPOUInfo", "IS_DELETED"), false, 0));
			}

			sel.setCriteria(crit);
			// getRows filters the rows already fetched; setting the criteria on sel afterwards
			// does not change what was loaded. next() is called without hasNext, so a domain with
			// no root row throws and ends in the catch with an empty array.
			Iterator iter = dataObject.getRows("RMPOUInfo", crit);
			Row row = (Row) iter.next();
			// The root's canonical name serves as the domain name for the label and for the
			// CANONICAL_NAME criterion in getOUChildren.
			String domainName = row.get("CANONICAL_NAME").toString();
			if (ouGuid.compareTo("-1") == 0)
			{
				String rootGuid = row.get("OBJECT_GUID").toString();
				String rootDN = row.get("DISTINGUISHED_NAME").toString();
				// The text is HTML-escaped for display, while title keeps the raw name.
				root.put("text", ClientUtil.htmlEscape(domainName));
				JSONObject attr = new JSONObject();
				attr.put("title", domainName);
				attr.put("dn", rootDN);
				root.put("id", rootGuid);
				Integer childtype = Integer.valueOf(Integer.parseInt(row.get("SELECTION_TYPE").toString()));

				JSONObject stateObj = new JSONObject();
				// The root is always shown opened, and its checked state mirrors TO_BACKUP.
				stateObj.put("opened", true);

				if (!Boolean.parseBoolean(row.get("TO_BACKUP").toString()))
				{
					stateObj.put("checked", false);
				} else
				{
					stateObj.put("checked", true);
				}
				attr.put("first_load", true);
				root.put("li_attr", attr);
				root.put("state", stateObj);
				retVal.put(root);
				ouGuid = rootGuid;
				// isExcldSystmOu and isrootOu apply only at this first level; the non-root branch
				// below passes false for both.
				root.put("children", getOUChildren(ouGuid, domainId, retriveDeleted, isBackupSettingsCall, dataObject, domainName, isExcldSystmOu, loginId, true));
				retval.put("d", root);
				return retVal;
			} else
			{
				return getOUChildren(ouGuid, domainId, retriveDeleted, isBackupSettingsCall, dataObject, domainName, false, loginId, false);
			}
		} catch (Exception ex)
		{
			Logger.getLogger("BackupSettings").log(Level.SEVERE, ex.getMessage());
			ex.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Selects rows whose PARENT_GUID is ouGuid and, optionally, drops deleted rows. It can also
	 * add OBJECT_NAME criteria for System, DomainDnsZones and ForestDnsZones, plus a
	 * CANONICAL_NAME criterion built from domainName + "/". Rows are read from dataObject when
	 * given, otherwise from a fresh query sorted by OBJECT_NAME. Exceptions are logged and the
	 * children gathered so far are returned.
	 */
	public static JSONArray getOUChildren(String ouGuid, long domainId, Boolean retriveDeleted, boolean isBackupSettingsCall, DataObject dataObject, String domainName, boolean isExcldSystmOu, Long loginId, boolean isrootOu)
	{
		JSONArray children = new JSONArray();
		ArrayList childWithoutParent = new ArrayList();
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPOUInfo"));
			query.addSelectColumn(Column.getColumn("RMPOUInfo", "*"));

			query.addSortColumn(new SortColumn(Column.getColumn("RMPOUInfo", "OBJECT_NAME"), true));
			Criteria criteria = new Criteria(Column.getColumn("RMPOUInfo", "PARENT_GUID"), ouGuid, 0);
			if (!retriveDeleted)
			{
				criteria = criteria.and(new Criteria(Column.getColumn("RMPOUInfo", "IS_DELETED"), false, 0));
			}
			if (isExcldSystmOu)
			{
				criteria = criteria.and(new Criteria(Column.getColumn("RMPOUInfo", "OBJECT_NAME"), "System", 1));
				criteria = criteria.and(new Criteria(Column.getColumn("RMPOUInfo", "OBJECT_NAME"), "DomainDnsZones", 1));
				criteria = criteria.and(new Criteria(Column.getColumn("RMPOUInfo", "OBJECT_NAME"), "ForestDnsZones", 1));
			}
			criteria = criteria.and(new Criteria(Column.getColumn("RMPOUInfo", "CANONICAL_NAME"), domainName + "/", 10));

			if (GeneralUtil.isRMPIntegratedToADMP())
			{
				// The delegation call returns distinguished names for domainName and the login. An
				// empty list leaves the criteria unrestricted.
				Object resultantOUList = oUDelegationMethod.invoke(null, domainName, loginId);
				ArrayList ouList = (ArrayList) resultantOUList;

				if (ouList.size() != 0)
				{

					OUManager ouManager = new OUManager();
					ArrayList childOU = ouManager.getChildrenFromParent(domainId, ouList, true);
					// Rows are then kept only if their DN is in ouList or their GUID is among
					// childOU, which getChildrenFromParent built from that list.
					Criteria ouCrit = new Criteria(Column.getColumn("RMPOUInfo", "DISTINGUISHED_NAME"), ouList.toArray(), 8);
					ouCrit = ouCrit.or(new Criteria(Column.getColumn("RMPOUInfo", "OBJECT_GUID"), childOU.toArray(), 8));
					criteria = criteria.and(ouCrit);
					// At the root level, a delegated OU whose parent is neither this root nor in
					// childOU is collected so it can be appended directly under the root. Example:
					// delegated OU=B,OU=A,DC=x, whose parent A is neither delegated nor in
					// childOU, is listed under the root.
					if (isrootOu)
					{

						for (int i = 0; i < ouList.size(); i++)
						{
							String parentGUID = ouManager.getParentGUID(domainId, ouList.get(i).toString());
							if (!parentGUID.equalsIgnoreCase(ouGuid) && !childOU.contains(parentGUID))
							{
								childWithoutParent.add(ouList.get(i));
							}
						}

					}
				}
			}
			Iterator iterator;
			if (dataObject == null)
			{

				// Reached only when the caller passes a null dataObject; the callers in this class
				// pass the one loaded by getOU.
				iterator = CommonUtil.getPersistence().get(query).getRows("RMPOUInfo", criteria);
			} else
				iterator = dataObject.getRows("RMPOUInfo", criteria);
			while (iterator.hasNext())
			{
				// getchildData advances the iterator itself, so each loop pass consumes exactly
				// one row.
				children.put(getchildData(iterator, isBackupSettingsCall, dataObject, domainId, retriveDeleted, loginId, domainName));
			}
			if (!childWithoutParent.isEmpty())
			{
				SelectQueryImpl childQuery = new SelectQueryImpl(Table.getTable("RMPOUInfo"));
				childQuery.addSelectColumn(Column.getColumn("RMPOUInfo", "*"));
				childQuery.addSortColumn(new SortColumn(Column.getColumn("RMPOUInfo", "OBJECT_NAME"), true));
				Criteria crit = new Criteria(Column.getColumn("RMPOUInfo", "DISTINGUISHED_NAME"), childWithoutParent.toArray(), 8);
				childQuery.setCriteria(crit);
				// These extra rows come from a separate query matched only by DN. They skip the
				// deleted, name and canonical-name criteria above and are added after the regular
				// children.
				Iterator itr = CommonUtil.getPersistence().get(childQuery).getRows("RMPOUInfo");
				while (itr.hasNext())
				{
					children.put(getchildData(itr, isBackupSettingsCall, dataObject, domainId, retriveDeleted, loginId, domainName));
				}
			}
		} catch (Exception e)
		{
			Logger.getLogger("BackupSettings").log(Level.SEVERE, e.getMessage(), e);
		}
		return children;
	}

	/**
	 * Consumes the next row from iterator, so the caller must have checked hasNext. Turns that row
	 * into one node: escaped text, GUID id, raw title and DN in li_attr, checked from TO_BACKUP, a
	 * deleted flag, and "children" as true, false or a nested array. A failing row yields a partly
	 * filled or empty object rather than an exception.
	 */
	private static JSONObject getchildData(Iterator iterator, boolean isBackupSettingsCall, DataObject dataObject, Long domainId, boolean retriveDeleted, Long loginId, String domainName)
	{
		JSONObject child = new JSONObject();
		try
		{
			JSONObject attr = new JSONObject();
			Row row = (Row) iterator.next();
			String objectName = row.get("OBJECT_NAME").toString();
			child.put("text", ClientUtil.htmlEscape(objectName));
			attr.put("title", objectName);
			String childGuid = row.get("OBJECT_GUID").toString();
			child.put("id", childGuid);
			String canonicalName = row.get("DISTINGUISHED_NAME").toString();
			attr.put("dn", canonicalName);
			Integer childtype = Integer.valueOf(Integer.parseInt(row.get("SELECTION_TYPE").toString()));

			JSONObject stateObj = new JSONObject();
			stateObj.put("opened", false);

			Boolean toBackup = Boolean.parseBoolean(row.get("TO_BACKUP").toString());

			if (toBackup)
			{
				stateObj.put("checked", true);
			} else
			{
				stateObj.put("checked", false);
			}

			// HAS_CHILDREN and IS_DELETED are cast directly to Boolean, while TO_BACKUP is parsed
			// from its string form.
			boolean hasChild = (Boolean) row.get("HAS_CHILDREN");
			if (hasChild)
			{
				// true marks the node as having children without loading them. It is replaced by
				// the real child array, and the node is opened, only for backup-settings calls
				// where isOpen reports a mismatch.
				child.put("children", true);
				if (isBackupSettingsCall && isOpen(String.valueOf(domainId), childGuid, dataObject, toBackup))
				{
					child.put("children", getOUChildren(childGuid, domainId, retriveDeleted, isBackupSettingsCall, dataObject, domainName, false, loginId, false));
					stateObj.put("opened", true);
				}
			} else
			{
				child.put("children", false);
			}

			if ((Boolean) row.get("IS_DELETED"))
			{
				attr.put("deleted", true);
			} else
			{
				attr.put("deleted", false);
			}
			child.put("state", stateObj);
			attr.put("first_load", true);
			attr.put("isChecked", toBackup);

			child.put("li_attr", attr);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return child;
	}

	/**
	 * Returns true as soon as any non-deleted row matched by the DN criterion from getDNFromGuid
	 * has a TO_BACKUP value different from toBackup. Example: a checked node (true) with one
	 * matched row whose TO_BACKUP is false gives true. No mismatch, or any error, gives false.
	 * Rows are filtered from the in-memory dataObject, so a null dataObject ends in the catch and
	 * yields false.
	 */
	private static Boolean isOpen(String domainId, String ouGuid, DataObject dataObject, Boolean toBackup)
	{

		try
		{
			Boolean toBackupChild;
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPOUInfo"));
			query.addSelectColumn(Column.getColumn("RMPOUInfo", "TO_BACKUP"));
			query.addSelectColumn(Column.getColumn("RMPOUInfo", "DISTINGUISHED_NAME"));
			Criteria criteria = new Criteria(Column.getColumn("RMPOUInfo", "DISTINGUISHED_NAME"), OUManager.getDNFromGuid(domainId, ouGuid), 11);
			Criteria isDeletedCriteria = new Criteria(Column.getColumn("RMPOUInfo", "IS_DELETED"), false, 0);
			Iterator iterator = dataObject.getRows("RMPOUInfo", criteria.and(isDeletedCriteria));
			while (iterator.hasNext())
			{
				Row row = (Row) iterator.next();
				toBackupChild = Boolean.parseBoolean(row.get("TO_BACKUP").toString());
				if (toBackup != toBackupChild)
					return true;
			}
		} catch (Exception e)
		{
			Logger.getLogger("BackupSettings").log(Level.SEVERE, e.getMessage(), e);
		}
		return false;
	}
}
