/*
 * Checks an item's file extension against an allow-list that starts from a comma-separated
 * default. Whenever a named system property is set, its list replaces the default rather than
 * being merged with it. The property is read on every check, so edits to it take effect without
 * rebuilding the object.
 */
package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.system.SystemProperties;

import java.util.HashSet;

public class FileExtensionWhitelist
{
	private HashSet<String> extensions;
	private String systemPropertyKey;

	public FileExtensionWhitelist(String defaultWhitelist, String systemPropertyKey)
	{
		this.extensions = FileExtensionWhitelist.parseExtensions(defaultWhitelist);
		this.systemPropertyKey = systemPropertyKey;
	}

	private static HashSet<String> parseExtensions(String extensions)
	{
		HashSet<String> extensionSet = new HashSet<String>();
		if (extensions != null)
		{
			// Empty segments are skipped and the rest trimmed and lower-cased, so "PDF, txt"
			// yields {pdf, txt}.
			String[] extensionArr = extensions.split(",");
			for (String extension : extensionArr)
			{
				if (!extension.equals(""))
				{
					extensionSet.add(extension.trim().toLowerCase());
				}
			}
		}
		return extensionSet;
	}

	public void assertValidExtension(String itemName) throws AdminException
	{
		// Check that the extension is within the allowed set
		int idx = itemName.lastIndexOf('.');
		// Names with no dot or ending in a dot, such as "readme" or "file.", have no extension and
		// are rejected.
		if ((idx < 0) || (idx == (itemName.length() - 1)))
		{
			throw new AdminException(AgsadminLogCode.ITEMS_BLOCKED_BY_ADMIN.message());
		}
		// Only the last suffix counts: "data.tar.GZ" gives "gz".
		String extension = itemName.substring(idx + 1).toLowerCase();

		HashSet<String> extListFromSystem = getExtListFromSystem(systemPropertyKey, extensions);
		if (!extListFromSystem.contains(extension))
		{
			throw new AdminException(AgsadminLogCode.ITEMS_BLOCKED_BY_ADMIN.message());
		}
	}

	public static HashSet<String> getExtListFromSystem(String systemPropertyName, HashSet<String> defaultSet) throws AdminException
	{
		HashSet<String> extensionList = defaultSet;
		SystemProperties systemProperties = SiteManager.getInstance().getSystemManager().getProperties();
		// A missing properties object or a missing key falls back to the default set.
		if ((systemProperties != null) && (systemProperties.has(systemPropertyName)))
		{
			String extensions = systemProperties.getString(systemPropertyName);
			extensionList = FileExtensionWhitelist.parseExtensions(extensions);
		}
		return extensionList;
	}
}
