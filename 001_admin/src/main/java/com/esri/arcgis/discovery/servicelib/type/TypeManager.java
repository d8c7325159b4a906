/*
 * Loads the type definitions once, on the first getTypeManager call, and keeps them in three
 * case-insensitive maps: service types by name, each service type's extension types by extension
 * name, and providers by name. Every service type gets an extension map, empty when it lists no
 * extensions, so a lookup under a known service type never meets a missing map. After construction
 * the maps are only read, and the lookups return the stored info objects themselves.
 */
package com.esri.arcgis.discovery.servicelib.type;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The registry of service types, their extension types and the service providers, read once from the type
 * definitions that ship with the code (<code>types.json</code> beside this class). Type names are matched
 * without regard to case.
 */
public class TypeManager {

    private static final String DEFINITIONS = "types.json";

    /**
     * Set only under getTypeManager's class lock; if the constructor throws, it stays null and the
     * next call tries the load again.
     */
    private static TypeManager instance = null;

    private final Map<String, ServiceTypeInfo> serviceTypes = new TreeMap<String, ServiceTypeInfo>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, Map<String, ExtensionTypeInfo>> extensionTypes =
            new TreeMap<String, Map<String, ExtensionTypeInfo>>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, ProviderInfo> providers = new TreeMap<String, ProviderInfo>(String.CASE_INSENSITIVE_ORDER);

    public static synchronized TypeManager getTypeManager() {
        if (instance == null)
            instance = new TypeManager();
        return instance;
    }

    private TypeManager() {
        JSONObject definitions;
        try (InputStream in = TypeManager.class.getResourceAsStream(DEFINITIONS)) {
            definitions = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        JSONArray types = definitions.getJSONArray("serviceTypes");
        for (int i = 0; i < types.length(); i++) {
            JSONObject type = types.getJSONObject(i);
            String name = type.getString("name");
            // Since the map ignores case, a later type whose name differs only in case replaces
            // the earlier one's value.
            serviceTypes.put(name, new ServiceTypeInfo(name, type.optLong("maxUploadFileSize"), type.optString("allowedUploadFileTypes")));
            Map<String, ExtensionTypeInfo> extensions = new TreeMap<String, ExtensionTypeInfo>(String.CASE_INSENSITIVE_ORDER);
            JSONArray extensionArray = type.optJSONArray("extensions");
            // The null check lets a type without an extensions array still register its empty map.
            for (int j = 0; extensionArray != null && j < extensionArray.length(); j++) {
                JSONObject extension = extensionArray.getJSONObject(j);
                // A LinkedHashMap keeps properties in the order strings returns them, and is
                // case-sensitive, unlike the name maps.
                Map<String, PropertyInfo> properties = new LinkedHashMap<String, PropertyInfo>();
                for (Map.Entry<String, String> property : strings(extension.optJSONObject("properties")).entrySet())
                    properties.put(property.getKey(), new PropertyInfo(property.getKey(), property.getValue()));
                String extensionName = extension.getString("name");
                // The parent is recorded as the service type's name as written in the definitions,
                // so getParentServiceType keeps that casing.
                extensions.put(extensionName, new ExtensionTypeInfo(extensionName, name, extension.optLong("maxUploadFileSize"),
                        extension.optString("allowedUploadFileTypes"), properties, strings(extension.optJSONObject("info"))));
            }
            extensionTypes.put(name, extensions);
        }
        JSONArray providerArray = definitions.getJSONArray("providers");
        for (int i = 0; i < providerArray.length(); i++) {
            JSONObject provider = providerArray.getJSONObject(i);
            providers.put(provider.getString("name"),
                    new ProviderInfo(provider.getString("providerType"), strings(provider.optJSONObject("properties"))));
        }
    }

    /**
     * A null object, meaning the property is absent, gives an empty map, so properties and info
     * maps are never null.
     */
    private static Map<String, String> strings(JSONObject object) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (object != null) {
            for (String key : object.keySet())
                result.put(key, object.getString(key));
        }
        return result;
    }

    /**
     * Returns the service type, or null if no such type is registered.
     */
    public ServiceTypeInfo getServiceTypeInfo(String serviceType) {
        // Case-insensitive: asking for "mapserver" finds a type defined as "MapServer".
        return serviceTypes.get(serviceType);
    }

    /**
     * Returns the extension type of the service type, or null if no such type is registered.
     */
    public ExtensionTypeInfo getExtensionTypeInfo(String serviceType, String extensionType) {
        // Both levels ignore case; an unknown service type and an unknown extension both give
        // null.
        Map<String, ExtensionTypeInfo> extensions = extensionTypes.get(serviceType);
        return extensions == null ? null : extensions.get(extensionType);
    }

    /**
     * Returns every registered extension type of every service type.
     */
    public List<ExtensionTypeInfo> getAllExtensionTypeInfos() {
        // Builds a new list on each call, in case-insensitive order of service type, then of
        // extension name.
        List<ExtensionTypeInfo> all = new ArrayList<ExtensionTypeInfo>();
        for (Map<String, ExtensionTypeInfo> extensions : extensionTypes.values())
            all.addAll(extensions.values());
        return all;
    }

    /**
     * Returns the provider, or null if no such provider is registered.
     */
    public ProviderInfo getProviderInfo(String provider) {
        return providers.get(provider);
    }
}
