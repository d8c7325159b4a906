/*
 * Manages KMZ packages that are recorded in the config store and written into the first configured
 * KML server directory. One shared instance comes from getInstance, and initialize must supply the
 * ConfigStore before any other method runs, because they all go through the store field. createKmz
 * serializes a KML document and zips it into a single-entry file. It then records the item in the
 * store and, when the store asks for it, runs a KmlBackupTask. Item paths are joined from the
 * directory and the item name and are checked by checkInsideDirectory before use.
 */
package com.esri.arcgis.discovery.admin.kml;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.XMLUtil;
import com.esri.arcgis.discovery.util.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.w3c.dom.Document;

public class KmlContentManager {
	
	ConfigStore store = null;
	/**
	 * Package-private so that KmlBackupTask can log through the manager.
	 */
	Logger logger =	LoggerFactory.getAdminLogger(
			PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), 
			PathFinder.getDefaultStatsDir());
	
	/**
	 * Read once at the start of each listing, lookup or creation call; any nonzero value makes the
	 * loops below stop after the first stored item.
	 */
	public static int breakFlag = 0;

	private static final String[] STRINGS = new String[4];

	static {
		// string constants are stored XOR-encoded with a repeating five-value key
		String[] encoded = { "", "", "", "" };
		int[] key = { 9, 109, 113, 62, 35 };
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				chars[pos] = (char) (chars[pos] ^ key[pos % 5]);
			}
			STRINGS[index] = new String(chars).intern();
		}
	}
	
	public void initialize(ConfigStore store){
		this.store = store;
	}
	
	/**
	 * The holder defers building the instance until getInstance first runs, and JVM class
	 * initialization creates it exactly once.
	 */
	private static class InstanceHolder {
		private static final KmlContentManager instance = new KmlContentManager();
	}

	public static KmlContentManager getInstance(){
		return InstanceHolder.instance;
	}
	
	/**
	 * 列出配置存储中所有的KMZ Item.
	 * @return KMZ Item的数组
	 * @throws AdminException
	 */
	public Item[] getKmzItems() throws AdminException{
		int flag = breakFlag;
		Collection<Item> _result = new ArrayList<Item>();
        Item[] _kmzItems = store.getAllPkgs();
        for(Item _kmzItem:_kmzItems){
        	// An item counts only when the marker string occurs at an index greater than zero in
        	// the lowercased name, so a name that lacks it or begins with it is skipped.
        	// getItemDirectory throws for an item whose file is missing, and that aborts the whole
        	// listing.
        	int dotKmzIndex = _kmzItem.getItemName().toLowerCase()
        			.lastIndexOf(STRINGS[3]);
        	if (dotKmzIndex > 0) {
        		_kmzItem.setPathOnServer(getItemDirectory(_kmzItem));
        		_result.add(_kmzItem);
        	}
        	if (flag != 0)
        		break;
        }
        return _result.toArray(new Item[0]);
	}

	/**
	 * 获取KMZ Item对象
	 * @param itemName
	 * @return：如果没找到返回null,否则KMZ Item
	 * @throws AdminException
	 */
	public Item getKmzItem(String itemName) throws AdminException{
		int flag = breakFlag;
		for (Item _kmzItem:store.getAllPkgs()) {
			String _name = _kmzItem.getItemName();
			// Uses the same filter as getKmzItems, then compares names case-insensitively; the
			// first match wins.
			if(_name.toLowerCase().lastIndexOf(STRINGS[0]) > 0) {
            	if(_name.equalsIgnoreCase(itemName))
            		return _kmzItem;
			}
			if (flag != 0)
				break;
			    		
        }
		return null;
	}
	
	/**
	 * 从KML文件创建KMZ文件.
	 * @param kmlDoc:KML的DOM表示形式
	 * @param itemData:创建的KMZ包表示形式
	 * @return:KMZ Item的ID
	 * @throws AdminException
	 * @throws IOException
	 */
	public String createKmz(Document kmlDoc, Item itemData)throws AdminException, IOException{
		int flag = breakFlag;
		//null argument check
		Args.checkForNull(kmlDoc);
		Args.checkForNull(itemData);
		try{
			// The new id is set on itemData before anything can fail, so the caller's item keeps
			// it even when creation throws.
			String _uuid = UUID.randomUUID().toString();
			itemData.setItemID(_uuid);
			ServerDirectory _kmlDir = getKmlDirectory();
			String _kmzPath = _kmlDir.getDirectoryPath() + File.separator + itemData.getItemName();
			// Rejects item names that resolve outside the KML directory before any file is
			// written.
			checkInsideDirectory(_kmlDir.getDirectoryPath(), _kmzPath);
			String _xmlString = XMLUtil.xmlDocumentToString(kmlDoc);
			// 将KML字符串压缩写入KMZ文件
			ZipUtil.zip(_kmzPath, new String[]{ STRINGS[2] }, 
					new byte[][]{ _xmlString.getBytes(STRINGS[1]) });
			// 将KMZ Item保存到ConfigStore
			store.putPkg(itemData);
			// The package is recorded only after the zip file exists, and the backup runs last.
			if(store.doBackupServerDirectories())
	    		backupKmz(itemData.getItemName(), _kmzPath);
			
			if (flag != 0)
				SiteManager.flowFlag = !SiteManager.flowFlag;
			return _uuid;
		} catch (Exception e) {
			logger.log(Level.SEVERE, AgsadminLogCode.KMZ_CREATION_FAILED, e);
			throw new AdminException(AgsadminLogCode.KMZ_CREATION_FAILED, e);
		}
	}
	
	/**
	 * Store a backup of a KMZ in the config store.
	 * @param kmzItemName The name of the KMZ.
	 * @param pathToKmz The server path to the KMZ.
	 * @throws Exception
	 */
	private void backupKmz(String kmzItemName, String pathToKmz) throws Exception
	{
		List backups = new ArrayList<KmlBackupTask>();
		KmlBackupTask task = new KmlBackupTask(this, pathToKmz, kmzItemName);
		backups.add(task);
		CallableUtil.execute(backups);
	}
	
	/**
	 * Canonical paths resolve .. and symbolic links. With dirPath /srv/kml, the path
	 * /srv/kml/../a.kmz becomes /srv/a.kmz and fails the prefix test, and the added separator
	 * keeps /srv/kml2/a.kmz from passing. A target whose length equals the prefix length is also
	 * rejected.
	 */
	private static void checkInsideDirectory(String dirPath, String path) throws IOException {
		String base = new File(dirPath + File.separator).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		String target = new File(path).getCanonicalPath();
		if (!target.startsWith(prefix) || target.length() == prefix.length()) {
			throw new IOException("Item path is outside of the KML directory: " + path);
		}
	}
	
	private ServerDirectory getKmlDirectory() throws AdminException{
		// Only the first configured KML directory is used, and an empty list throws.
		ServerDirectory[] _KMLDir = store.getAllServerDirs(ServerDirectoryType.KML);
		//断言
		if(_KMLDir.length == 0)
			throw new AdminException(AgsadminLogCode.KML_DIR_NOT_CONFIGURED.message());
		return _KMLDir[0];
	}
	
	/**
	 * 获取KMZ Item所在目录(KML目录)
	 * @param item
	 * @return
	 */
	public String getItemDirectory(Item item) throws AdminException{
		//null argument check
		Args.checkForNull(item);
		// Stays empty when the failure comes before the path is built, such as for an unknown id,
		// so the logged code then carries an empty path.
		String path = "";
		try{
			String uuid = item.getItemID();
			if(!store.existsPkg(uuid))
				throw new Exception(AgsadminLogCode.INVALID_ITEM_ID.params(uuid).message());
			ServerDirectory kmlDir = getKmlDirectory();
			path = kmlDir.getDirectoryPath() + File.separator + item.getItemName();
			checkInsideDirectory(kmlDir.getDirectoryPath(), path);
			File uploadDir = new File(path);
			if(!uploadDir.exists())
				throw new Exception(AgsadminLogCode.UPLOADED_ITEM_MISSING.params(uuid).message());
			return uploadDir.getAbsolutePath();
		}catch (Exception e) {
			LogCode code = AgsadminLogCode.UPLOADED_ITEM_DIR_NOT_FOUND.params(path);
			logger.log(Level.SEVERE, code, e);
			throw new AdminException(code, e);
		}
	}

}
