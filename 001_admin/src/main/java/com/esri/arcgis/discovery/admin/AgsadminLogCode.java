package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.logging.LogCode;

/**
 * The log codes of the administration code.
 */
public class AgsadminLogCode extends LogCode {

    public static final AgsadminLogCode ADMIN_PROP_FILE_NOT_FOUND = new AgsadminLogCode(6001, "The admin properties file ''{0}'' was not found.");
    public static final AgsadminLogCode ADMIN_MISSING_KEY_PROP = new AgsadminLogCode(6002, "The admin properties have no value for ''{0}''.");
    public static final AgsadminLogCode UPGRADE_IN_PROGRESS = new AgsadminLogCode(6003, "The site is being upgraded. Try again when the upgrade has finished.");
    public static final AgsadminLogCode UPGRADE_REQUIRED = new AgsadminLogCode(6004, "The site must be upgraded before it can be used.");
    public static final AgsadminLogCode JSON_OBJ_MISSING_ATTR = new AgsadminLogCode(6005, "The JSON object ''{0}'' has no attribute ''{1}''.");
    public static final AgsadminLogCode INVALID_START_TIME_FORMAT = new AgsadminLogCode(6006, "The start time is not in the expected date and time format.");
    public static final AgsadminLogCode KEY_MISSING_IN_CONN_FILE = new AgsadminLogCode(6007, "The config store connection file has no ''{0}''.");
    public static final AgsadminLogCode CONNECTION_FILE_MISSING = new AgsadminLogCode(6008, "The config store connection file is missing. This machine has not joined a site.");
    public static final AgsadminLogCode JSON_OBJ_MISSING_PARAM = new AgsadminLogCode(6009, "The JSON object has no parameter ''{0}''.");
    public static final AgsadminLogCode INVALID_CONFIG_STORE_TYPE = new AgsadminLogCode(6010, "The config store type ''{0}'' is not valid. Valid types: {1}");
    public static final AgsadminLogCode DEL_CONFIG_STORE_CONNECTION_FILE_ERROR = new AgsadminLogCode(6011, "The config store connection file ''{0}'' could not be deleted.");
    public static final AgsadminLogCode CONFIG_STORE_ACCESS_FAILED = new AgsadminLogCode(6012, "The config store could not read or write ''{0}''.");
    public static final AgsadminLogCode LOCK_TIMEOUT = new AgsadminLogCode(6013, "Timed out waiting for the lock ''{0}''.");
    public static final AgsadminLogCode MACHINE_NOT_LOCAL = new AgsadminLogCode(6014, "The machine ''{0}'' is not this machine.");
    public static final AgsadminLogCode SERVER_MACHINE_CONFIG_FAILED = new AgsadminLogCode(6015, "The machine ''{0}'' could not be configured.");
    public static final AgsadminLogCode FAILED_TO_RETURN_SERVER_MACHINE_CONFIG = new AgsadminLogCode(6016, "The configuration of this machine could not be read.");
    public static final AgsadminLogCode DEL_MACHINE_CONF_FAIL = new AgsadminLogCode(6017, "The machine configuration file ''{0}'' could not be deleted.");
    public static final AgsadminLogCode PORT_ASSIGNED_IN_USE = new AgsadminLogCode(6018, "The assigned port {0} is in use.");
    public static final AgsadminLogCode PORT_UPPER_BOUND_REACHED = new AgsadminLogCode(6019, "No free port is left in the port range of the machine.");
    public static final AgsadminLogCode MACHINE_CONFIG_FILE_MISSING = new AgsadminLogCode(6020, "The machine configuration file ''{0}'' is missing.");
    public static final AgsadminLogCode MACHINE_NOT_REGISTERED = new AgsadminLogCode(6021, "The machine ''{0}'' is not registered with the site.");
    public static final AgsadminLogCode SITE_STARTED = new AgsadminLogCode(6022, "The site was started on the config store ''{0}''.");
    public static final AgsadminLogCode SITE_START_FAILED = new AgsadminLogCode(6023, "The site could not be started.");
    public static final AgsadminLogCode RESOURCE_MANAGER_INIT_FAILED = new AgsadminLogCode(6024, "The manager ''{0}'' could not be started.");
    public static final AgsadminLogCode REMOTE_ADMIN_UNRESPONSIVE = new AgsadminLogCode(6025, "The remote admin endpoint did not answer.");
    public static final AgsadminLogCode AGS_CONNECTION_ERROR = new AgsadminLogCode(6026, "Could not connect to the host ''{0}''.");
    public static final AgsadminLogCode AGS_HOST_RETURNED_ERROR = new AgsadminLogCode(6027, "''{0}'' answered with an error: {1}");
    public static final AgsadminLogCode FAILED_TO_REINITIALIZE_SOAP_HANDLER = new AgsadminLogCode(6028, "The SOAP handlers could not be reinitialized. {0}");
    public static final AgsadminLogCode SOAP_HANDLER_REINITIALIZED = new AgsadminLogCode(6029, "The SOAP handlers were reinitialized.");
    public static final AgsadminLogCode NODE_UNREACHABLE_WARN = new AgsadminLogCode(6030, "The machine ''{0}'' cannot be reached; it will synchronize with the site when it can.");
    public static final AgsadminLogCode FAILED_TO_REINITIALIZE_REST_HANDLER = new AgsadminLogCode(6031, "The REST handlers could not be reinitialized. {0}");
    public static final AgsadminLogCode REST_HANDLER_REINITIALIZED = new AgsadminLogCode(6032, "The REST handlers were reinitialized.");
    public static final AgsadminLogCode ITEMS_BLOCKED_BY_ADMIN = new AgsadminLogCode(6033, "Files of this type may not be uploaded.");
    public static final AgsadminLogCode SYSTEM_PROPERTY_MISSING = new AgsadminLogCode(6034, "The site has no system property ''{0}''.");
    public static final AgsadminLogCode LICENSE_NOT_FOUND = new AgsadminLogCode(6035, "This machine has no licence: ''{0}'' is missing.");
    public static final AgsadminLogCode LICENSE_NOT_VERIFIED = new AgsadminLogCode(6036, "The licence ''{0}'' cannot be verified.");
    public static final AgsadminLogCode ADMIN_TOKEN_FAILED = new AgsadminLogCode(6037, "No admin token can be made: the site has no password.");
    public static final AgsadminLogCode INVALID_ADMIN_TOKEN = new AgsadminLogCode(6038, "The admin token is missing, not valid or expired.");
    public static final AgsadminLogCode ADMIN_OPERATION_NOT_FOUND = new AgsadminLogCode(6039, "The admin endpoint has no operation ''{0}''.");
    public static final AgsadminLogCode SITE_NOT_READY = new AgsadminLogCode(6040, "The site is not ready.");
    public static final AgsadminLogCode UNABLE_TO_REG_DATASPACE_ITEM = new AgsadminLogCode(6041, "The data item ''{0}'' could not be registered.");
    public static final AgsadminLogCode DATASPACE_XML_CONV_ERROR = new AgsadminLogCode(6042, "The dataspace could not be written as XML.");
    public static final AgsadminLogCode IMPORT_SITE_DATA_STORE_VALIDATION_FAILED = new AgsadminLogCode(6043, "Data items could not be validated on the machine ''{0}'':\n{1}");
    public static final AgsadminLogCode IMPORT_SITE_DATA_ITEM_VALIDATION_MSG = new AgsadminLogCode(6044, "The data item ''{0}'' at ''{1}'' is not valid: {2}");
    public static final AgsadminLogCode IMPORT_SITE_DATA_ITEM_VALDIATION_SUCCEEDED = new AgsadminLogCode(6045, "The data item ''{0}'' is valid.");
    public static final AgsadminLogCode UNSUP_PERM_STORE_CONFIG_TYPE = new AgsadminLogCode(6046, "Permissions cannot be kept in a config store of the type ''{0}''.");
    public static final AgsadminLogCode CONFIG_PROP_MISSING = new AgsadminLogCode(6047, "The configuration has no property ''{0}''.");
    public static final AgsadminLogCode ERROR_STARTING_TOKEN_SERVICE = new AgsadminLogCode(6048, "The token service could not be started. ");
    public static final AgsadminLogCode TOKEN_GEN_FAILED = new AgsadminLogCode(6049, "The token could not be generated. ");
    public static final AgsadminLogCode TOKEN_DECRYPTION_FAIL = new AgsadminLogCode(6050, "The token could not be decrypted.");
    public static final AgsadminLogCode TOKEN_EXPIRED = new AgsadminLogCode(6051, "The token has expired.");
    public static final AgsadminLogCode INVALID_TOKEN = new AgsadminLogCode(6052, "The token is not valid.");
    public static final AgsadminLogCode INVALID_EXPIRATION = new AgsadminLogCode(6053, "The token has no expiration.");
    public static final AgsadminLogCode TOKEN_DATE_PARSE_FAIL = new AgsadminLogCode(6054, "The expiration of the token could not be read: {0}");
    public static final AgsadminLogCode INVALID_TOKEN_CID_MISMATCH = new AgsadminLogCode(6055, "The token was issued for another client.");
    public static final AgsadminLogCode INVALID_EXPIRATION_TIME = new AgsadminLogCode(6056, "The expiration time must be a positive number of minutes.");
    public static final AgsadminLogCode CLIENT_ID_MISSING_FOR_TOKEN = new AgsadminLogCode(6057, "A token that lasts longer than the default needs a client id.");
    public static final AgsadminLogCode FAILED_TO_CONNECT_TO_PORTAL_SERVER = new AgsadminLogCode(6058, "The portal could not be reached.");
    public static final AgsadminLogCode SERVICE_UNAVAILABLE = new AgsadminLogCode(6059, "The service ''{0}'' is not available: its source catalog cannot be reached.");
    public static final AgsadminLogCode SERVICE_TYPE_NOT_REGISTERED = new AgsadminLogCode(6060, "The service type ''{0}'' is not registered.");
    public static final AgsadminLogCode SERVICE_EXT_TYPE_NOT_REGISTERED = new AgsadminLogCode(6061, "The extension type ''{0}'' of the service type ''{1}'' is not registered.");
    public static final AgsadminLogCode SERVICE_EXT_CREATE_FAIL = new AgsadminLogCode(6062, "The service extension could not be created.");
    public static final AgsadminLogCode MACHINE_NAME_INCORRECT = new AgsadminLogCode(6063, "The machine ''{0}'' has no report of the service.");
    public static final AgsadminLogCode NO_SVC_IN_FOLDER = new AgsadminLogCode(6064, "There is no service ''{0}'' of the type ''{1}'' in the folder ''{2}''.");
    public static final AgsadminLogCode DATA_ITEM_NOT_FOUND = new AgsadminLogCode(6065, "The data item ''{0}'' was not found.");
    public static final AgsadminLogCode FAILED_TO_GET_METADATA = new AgsadminLogCode(6066, "The archive ''{0}'' could not be read: {1}");
    public static final AgsadminLogCode FAILED_TO_REGISTER_SOE = new AgsadminLogCode(6067, "The relational data store type ''{0}'' could not be registered.");
    public static final AgsadminLogCode FAILED_TO_UPLOAD_ITEM = new AgsadminLogCode(6068, "The item ''{0}'' could not be uploaded or found.");
    public static final AgsadminLogCode INVALID_ITEM_TYPE = new AgsadminLogCode(6069, "The file does not describe relational data store types.");
    public static final AgsadminLogCode SO_EXT_REG_FAILED = new AgsadminLogCode(6070, "The drivers could not be registered on every machine.");
    public static final AgsadminLogCode FOLDER_NOT_FOUND = new AgsadminLogCode(6071, "There is no folder ''{0}''.");
    public static final AgsadminLogCode SERVICE_CREATE_FAILED = new AgsadminLogCode(6072, "The service ''{0}'' could not be created.");
    public static final AgsadminLogCode SERVICE_EDIT_FAILED = new AgsadminLogCode(6073, "The service ''{0}'' could not be edited.");
    public static final AgsadminLogCode SERVICE_START_FAILED = new AgsadminLogCode(6074, "The service ''{0}'' could not be started.");
    public static final AgsadminLogCode SERVICE_START_TIMEOUT = new AgsadminLogCode(6075, "The application server did not start the service ''{0}'' in time.");
    public static final AgsadminLogCode SERVICE_STOP_FAILED = new AgsadminLogCode(6076, "The service ''{0}'' could not be stopped.");
    public static final AgsadminLogCode SERVICE_DELETE_FAILED = new AgsadminLogCode(6077, "The service ''{0}'' could not be deleted.");

    private AgsadminLogCode(int code, String pattern) {
        super(code, pattern);
    }
}
