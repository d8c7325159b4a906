package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A single class based model for managing the dataspace of an ArcGIS for Server Federation. 
 */
public final class Dataspace 
{
	private SortedSet<DataItem> rootItems = new TreeSet<DataItem>();

	private Dataspace() 
	{
	}

	/**
	 * @return Returns an unmodifiable collection of root dataitems.
	 */
	public Collection<DataItem> getRootItems() 
	{
		return Collections.unmodifiableCollection(this.rootItems);
	}

	/**
	 * @return a JSONObject representation of the root items
	 */
	public JSONObject toRootItemsJson() 
	{
		JSONArray pathArr = new JSONArray();

		for (DataItem dataItem : this.rootItems) 
		{
			pathArr.put(dataItem.getPath());
		}

		JSONObject result = new JSONObject();
		result.put(labels[1], pathArr);

		return result;
	}

	/**
	 * Adds the given <tt>DataItem</tt> to the model if no such data item exists.
	 * A data item can be registered only if its parent item is not an undefined item. Else it returns the DataItemRegisterResult.PARENT_NOT_REGISTERED code string.
	 * 
	 * @param dataItem Data item to be registered
	 * @return a DataItemRegisterResult.SUCCESS for success registrations, a DataItemRegisterResult.PARENT_NOT_REGISTERED if the data item's parent item have not yet been registered, or a DataItemRegisterResult.EXISTS if a similar data item already exists. 
	 */
	public DataItemRegisterResult registerItem(DataItem dataItem) 
	{
		Args.checkForNull(dataItem);

		if (dataItem.isRootItem()) 
		{
			return this.rootItems.add(dataItem) ? DataItemRegisterResult.SUCCESS : DataItemRegisterResult.EXISTS;
		}

		DataItem[] rootItems = this.rootItems.toArray(new DataItem[0]);

		DataItem rootItem = createItemFromPath(dataItem.getPath());

		int index = Arrays.binarySearch(rootItems, rootItem);

		if (index < 0) 
		{
			return DataItemRegisterResult.PARENT_NOT_REGISTERED;
		}

		return rootItems[index].registerChild(dataItem);
	}

	/**
	 * Removes the given data item from the model if it exists and has a reference count of 0.
	 * 
	 * @param path Path of data item which needs to be unregistered
	 * @return Returns either DataItemUnregisterResult.SUCCESS, DataItemUnregisterResult.DOES_NOT_EXIST, or DataItemUnregisterResult.HAS_REFERENCES.
	 */
	public DataItemUnregisterResult unregisterItem(String path) 
	{
		Args.checkForNull(path);

		if (DataItem.isRootItemPath(path)) 
		{
			DataItem[] dataItemArr = this.rootItems.toArray(new DataItem[0]);
			int indexOfItem = Arrays.binarySearch(dataItemArr, createItemFromPath(path));

			if (indexOfItem >= 0) 
			{
				DataItem item = dataItemArr[indexOfItem];
				if (item.computeTotalRefCount() > 0) 
				{
					return DataItemUnregisterResult.HAS_REFERENCES;
				}
				return this.rootItems.remove(item) ? DataItemUnregisterResult.SUCCESS : DataItemUnregisterResult.DOES_NOT_EXIST;
			}
			return DataItemUnregisterResult.DOES_NOT_EXIST;
		}

		DataItem item = findItemByPath(path);
		if (item == null) 
		{
			return DataItemUnregisterResult.DOES_NOT_EXIST;
		}

		if (item.computeTotalRefCount() > 0) 
		{
			return DataItemUnregisterResult.HAS_REFERENCES;
		}

		DataItem parent = findItemByPath(item.getParentPath());

		return parent.removeChild(item) ? DataItemUnregisterResult.SUCCESS : DataItemUnregisterResult.DOES_NOT_EXIST;
	}

	/**
	 * Searches and returns the <tt>DataItem</tt> with the given path.
	 * The supplied path is checked for a trailing '/' and removed before searching in the model.
	 * 
	 * @param path Path to search for an item
	 * @return DataItem representing the path or <tt>null</tt> if no such data item is found.
	 */
	public DataItem findItemByPath(String path) 
	{
		Args.checkForNull(path);

		path = DataItem.removeTrailingSlash(path);  // remove trailing '/'

		DataItem[] dataItemArr = this.rootItems.toArray(new DataItem[0]);

		int indexOfItem = Arrays.binarySearch(dataItemArr, createItemFromPath(path));

		if (indexOfItem >= 0) 
		{
			return dataItemArr[indexOfItem].findChildByPath(path);
		}
		return null;
	}

	/**
	 * Searches the model for the given <tt>DataItem</tt> filter.
	 * 
	 * @param filter Data item filter object
	 * @return Collection of DataItem objects
	 */
	public Collection<DataItem> findItems(DataItemFilter filter) 
	{
		Args.checkForNull(filter);

		Collection<DataItem> result = null;

		if (filter.getFilterType() == DataItemFilter.FilterType.TYPES_ONLY) 
		{
			result = findItemsByTypes(filter);
		}
		else if (filter.getFilterType() == DataItemFilter.FilterType.PARENT) 
		{
			result = findChildrenByParent(filter);
		}
		else if (filter.getFilterType() == DataItemFilter.FilterType.ANCESTOR) 
		{
			result = findChildrenByTypes(filter);
		}
		else if (filter.getFilterType() == DataItemFilter.FilterType.ID) 
		{
			result = findItemsById(filter);
		} 
		else 
		{
			result = Collections.emptyList();
		}

		return result;
	}

	private Collection<DataItem> findChildrenByTypes(DataItemFilter filter) 
	{
		DataItem rootItem = findItemByPath(filter.getParentPath());
		if (rootItem == null) 
		{
			return Collections.emptyList();
		}

		Collection<DataItemType> dataItemTypes = filter.getTypes();

		Collection<DataItem> allItems = rootItem.getChildren();

		List<DataItem> matchedItems = new LinkedList<DataItem>();

		for (DataItem item : allItems) 
		{
			matchedItems.addAll(item.findItemsByTypes(dataItemTypes));  // recursive method call
		}

		return matchedItems;
	}

	private Collection<DataItem> findChildrenByParent(DataItemFilter filter) 
	{

		Collection<DataItem> matchedItems = null;

		final Collection<DataItemType> dataItemTypes = filter.getTypes();
		boolean filterByTypes = !dataItemTypes.isEmpty();

		Collection<DataItem> dataItems = null;

		String parentPath = filter.getParentPath();
		if (parentPath.equals("")) 
		{
			dataItems = this.rootItems;
		} 
		else 
		{
			DataItem parent = findItemByPath(parentPath);
			if (parent == null) 
			{
				return Collections.emptyList();
			}
			dataItems = parent.getChildren();
		}

		if (!filterByTypes) 
		{
			return dataItems;
		} 
		else 
		{
			matchedItems = new LinkedList<DataItem>();
			for (DataItem item : dataItems) 
			{
				if (dataItemTypes.contains(item.getType())) 
				{
					matchedItems.add(item);
				}
			}
		}

		return matchedItems;
	}

	private Collection<DataItem> findItemsByTypes(DataItemFilter filter) 
	{
		List<DataItem> matchedItems = new LinkedList<DataItem>();

		Collection<DataItemType> dataItemTypes = filter.getTypes();

		for (DataItem item : this.rootItems) 
		{
			matchedItems.addAll(item.findItemsByTypes(dataItemTypes));  // recursive method call
		}

		return matchedItems;
	}

	private Collection<DataItem> findItemsById(DataItemFilter filter) 
	{
		String id = filter.getId();

		DataItem item = null;
		for (DataItem rootItem : this.rootItems) 
		{
			item = rootItem.findItemById(id);  // recursive method call.
			if (item != null) 
			{
				break;
			}
		}

		return item == null ? Collections.<DataItem>emptyList() : Arrays.asList(item);
	}

	private DataItem createItemFromPath(String path) 
	{
		String replacePattern = labels[3];
		String replacement = labels[4];

		path = path.replaceAll(replacePattern, replacement);

		return new DataItem.Builder(path, DataItemType.IGNORE).build();
	}

	/**
	 * @param totalRefCount total reference count
	 * @return a JSONObject representation for count.
	 */
	public static JSONObject toComputeTotalRefCountJson(int totalRefCount) 
	{
		JSONObject dataObj = new JSONObject();
		dataObj.put(labels[5], totalRefCount);
		return dataObj;
	}

	public static Dataspace fromXml(Document doc) 
	{
		Args.checkForNull(doc);

		Dataspace model = Dataspace.newInstance();

		Element root = doc.getDocumentElement();
		List<Element> rootItemElements = XMLUtil.getChildElements(root, XmlNode.ITEM.getName());
		for (Element itemElem : rootItemElements) 
		{
			DataItem item = DataItem.fromXml(itemElem);
			if (model.registerItem(item) != DataItemRegisterResult.SUCCESS) 
			{
				logger().log(Level.SEVERE, AgsadminLogCode.UNABLE_TO_REG_DATASPACE_ITEM.params(item));
			}
		}

		return model;
	}

	public Document toXml() throws AdminException 
	{
		try 
		{
			Document doc = XMLUtil.createNewXMLDocument(XmlNode.ITEMS.getName());
			Element root = doc.getDocumentElement();

			for (DataItem item : this.rootItems) 
			{
				item.toXml(root);
			}

			return doc;
		}
		catch (Exception e) 
		{
			throw new AdminException(AgsadminLogCode.DATASPACE_XML_CONV_ERROR.message(), e);
		}
	}

	public static Dataspace newInstance() 
	{
		return new Dataspace();
	}

	@Override
	public String toString() 
	{
		StringBuilder sb = new StringBuilder();
		sb.append(labels[0] + this.rootItems.size() + "\n");
		for (DataItem item : this.rootItems) 
		{
			sb.append(item.deepToString() + "\n");
		}

		return sb.toString();
	}

	public static Logger logger() 
	{
		return LoggerFactory.getAdminLogger(
				PathFinder.getDefaultLogHomeDir(),
				PathFinder.getEtcDir(false),
				PathFinder.getDefaultStatsDir());
	}

	private static final String[] labels;

	// Decodes the string table used by this class.
	static
	{
		String[] decoded = new String[6];
		String[] target = decoded;
		int slot = 0;
		String encoded = "";
		int step = -1;
		outer: while (true)
		{
			int current = step;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos = 0;
			int limit = length;
			char[] buffer = chars;
			int ready;
			if (length == 1)
			{
				ready = 0;
			}
			else
			{
				ready = 1;
			}
			while (true)
			{
				if (ready == 0)
				{
					char[] work = buffer;
					int at = pos;
					while (true)
					{
						char ch = work[at];
						int key;
						switch (pos % 5)
						{
							case 0:
								key = 58;
								break;
							case 1:
								key = 42;
								break;
							case 2:
								key = 36;
								break;
							case 3:
								key = 108;
								break;
							default:
								key = 99;
								break;
						}
						work[at] = (char) (ch ^ key);
						pos++;
						if (limit != 0)
						{
							break;
						}
						work = buffer;
						at = limit;
					}
					ready = 1;
					continue;
				}
				if (limit <= pos)
				{
					String value = new String(buffer).intern();
					switch (current)
					{
						case 0:
							target[slot] = value;
							target = decoded;
							slot = 2;
							encoded = "";
							step = 1;
							continue outer;
						case 1:
							target[slot] = value;
							target = decoded;
							slot = 3;
							encoded = "";
							step = 2;
							continue outer;
						case 2:
							target[slot] = value;
							target = decoded;
							slot = 4;
							encoded = "";
							step = 3;
							continue outer;
						case 3:
							target[slot] = value;
							target = decoded;
							slot = 5;
							encoded = "";
							step = 4;
							continue outer;
						case 4:
							target[slot] = value;
							labels = decoded;
							break outer;
						default:
							target[slot] = value;
							target = decoded;
							slot = 1;
							encoded = "";
							step = 0;
							continue outer;
					}
				}
				ready = 0;
			}
		}
	}
}
