package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/**
 * Makes the platform service that a service's settings describe: the type whose provider name the settings
 * give, as that type reads it. The types are tried in turn: the synchronization service, the compute platform,
 * the message bus.
 */
public class PlatformServiceFactory {

    private static final PlatformServiceFactory instance = new PlatformServiceFactory();

    private static final List<String> NAMES = Arrays.asList(ZooKeeper.NAME, Spark.NAME, RabbitMQ.NAME);
    private static final List<Supplier<PlatformService>> TYPES = Arrays.asList(ZooKeeper::new, Spark::new, RabbitMQ::new);

    public static PlatformServiceFactory getInstance() {
        return instance;
    }

    /**
     * @throws AdminException if no type provides the service
     */
    public PlatformService create(JSONObject settings) throws AdminException {
        for (int i = 0; i < TYPES.size(); i++) {
            try {
                PlatformService service = TYPES.get(i).get();
                service.initialize(settings);
                if (NAMES.get(i).equalsIgnoreCase(service.getProvider()))
                    return service;
            } catch (RuntimeException | LinkageError e) {
                // the settings are not this type's, or the type cannot be made
            }
        }
        throw new AdminException(AgsadminLogCode.PLATFORM_SERVICE_PROVIDER_UNKNOWN.params(settings.toString()));
    }
}
