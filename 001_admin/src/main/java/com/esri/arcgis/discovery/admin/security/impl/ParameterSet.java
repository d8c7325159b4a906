package com.esri.arcgis.discovery.admin.security.impl;

import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collection of key/value pairs for passing parameters to function calls in
 * identity manager.
 */
class ParameterSet {

	/**
	 * For properties with multiple values. Normalized key to collection of
	 * values.
	 */
	private Map<String, List<String>> multiValues = null;

	/**
	 * For properties with a single value. Normalized key to a single value.
	 */
	private Map<String, String> values = null;

	/**
	 * Ordered entries. Elements are not normalized.
	 */
	private List<String> orderedValues = null;

	private String scope = null;
	
	private static final String[] strings;

	static {
		String[] as = new String[4];
		String dsc = "";
		int i = -1;
		String[] as1 = as, as2 = as;
		int j = 0;
		l1: do {
			char ac[] = dsc.toCharArray();
			int k = ac.length;
			int l = 0;

			// every character is decoded
			while (l < k) {
				char c;
				switch (l % 5) {
				case 0: // '\0'
					c = '|';
					break;

				case 1: // '\001'
					c = '+';
					break;

				case 2: // '\002'
					c = '\024';
					break;

				case 3: // '\003'
					c = '~';
					break;

				default:
					c = '\t';
					break;
				}
				ac[l] = (char) (ac[l] ^ c);
				l++;
			}

			String s = (new String(ac)).intern();
			switch (i) {
			default:
				as1[j] = s;
				j = 1;
				as1 = as;
				dsc = "";
				i = 0;
				continue;

			case 0: // '\0'
				as2[j] = s;
				as2 = as;
				j = 2;
				dsc = "";
				i = 1;
				continue;

			case 1: // '\001'
				as2[j] = s;
				as2 = as;
				j = 3;
				dsc = "";
				i = 2;
				continue;

			case 2: // '\002'
				as2[j] = s;
				strings = as;
				break;
			}
			break;
		} while (true);
	}

	ParameterSet() {
		clear();
	}
	
	/**
	 * clears container <code>this</code>
	 */
	public void clear() {
		multiValues = new HashMap<String, List<String>>();
		values = new HashMap<String, String>();
		orderedValues = new ArrayList<String>();
		scope = null;
	}

	/**
	 * Associates the specified values with the specified key in this map.
	 * Duplicate values are not allowed.
	 * 
	 * @param key
	 *            mapped key
	 * @param values
	 *            elements to be added
	 */
	void addValues(String key, List<String> values) {
		addToMap(key, values, multiValues);
	}

	/**
	 * Gets values with a key.
	 * 
	 * @param key
	 *            mapped key
	 * @return values with a key.
	 */
	List<String> getValues(String key) {

		Args.checkForNull(key);
		return multiValues.get(normalizeKey(key));
	}
	/**
	 * Maps the specified value with the specified key in this map. Any previous
	 * mapped value is overwritten.
	 * 
	 * @param key
	 *            mapped key
	 * @param value
	 *            value maped to the key
	 */
	void putValue(String key, String value) {
		Args.checkForNull(key);
		Args.checkForNull(value);
		values.put(normalizeKey(key), value);
	}

	/**
	 * Gets the value with a key.
	 * 
	 * @param key
	 *            mapped key
	 * @return value with a key.
	 */
	String getValue(String key) {
		Args.checkForNull(key);
		return values.get(normalizeKey(key));
	}

	/**
	 * Adds entries and preserves the order.
	 */
	void addEntries(List<String> entries) {
		Args.checkForNull(entries);
		addAllUnique(orderedValues, entries);
	}

	/**
	 * Gets all entries
	 * 
	 * @return all entries
	 */
	List<String> getEntries() {
		return orderedValues;
	}

	/**
	 * Sets the scope value.
	 */
	void setScope(String theScope) {
		Args.checkForNull(theScope);
		scope = theScope.trim();
	}

	/**
	 * Gets the scope value.
	 */
	String getScope() {
		return scope;
	}

	private void addToMap(String key, List<String> values,
			Map<String, List<String>> map) {
		Args.checkForNull(key);
		Args.checkForNull(values);
		key = normalizeKey(key);
		if (map.get(key) == null) {
			map.put(key, new ArrayList<String>());
		}
		addAllUnique(map.get(key), values);
	}

	@Override
	public String toString() {
		return strings[2] + multiValues + strings[0] + values + strings[3] + orderedValues + strings[1] + scope + '}';
	}

	private String normalizeKey(String key) {
		return key.trim().toLowerCase();
	}

	/**
	 * Adds the elements of the second list to the first list, but the elements
	 * of the second list with the element in the first list will not be added
	 * to the first list.
	 */
	private void addAllUnique(List<String> entries, List<String> values) {
		boolean tempflag = ActiveDirectoryIdentityStore.controlFlag;
		if (entries == null)
			return;

		if (values == null)
			return;

		for (String value : values) {
			if (!entries.contains(value))
				entries.add(value);
			
			if (tempflag)
				break;
		}
	}
	
	/**
	 * Construct embedded tokens.
	 * @param src Embedded token string.
	 */
	void parseEntries(String src) {
		boolean tempFlag1 = ActiveDirectoryIdentityStore.controlFlag;
		for (String s : StringUtil.tokenize(src, "")) {
			List<String> tokens = StringUtil.tokenize(s, "");
			if (tokens.size() != 2 && !tempFlag1) {
				continue;
			}
			
			addValues(tokens.get(0), StringUtil.tokenize(tokens.get(1),""));
			if (tempFlag1)
				break;
		}
	}
}
