/*
 * Connects the admin security layer to an ArcGIS portal: initialize builds the shared portal
 * object from configuration, and the role lookups, token validation, URL and mode getters and
 * authorize all go through it, so initialize must run before any of them. User management methods
 * do nothing or return fixed values, role-writing methods do nothing, and the store reports itself
 * read-only. authorize first checks, for relational feature service resources, that the source
 * catalog is reachable, then resolves the requested service in federated mode with the caller's
 * token and referrer. getRolesForUser takes its credentials from the current admin operation
 * context, not from its arguments.
 */
package com.esri.arcgis.discovery.admin.security.impl;

import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.IdentityStore;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.security.Role;
import com.esri.arcgis.discovery.admin.security.RoleStore;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortalMode;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArcGISPortalIdentityStore implements UserStore, RoleStore, IdentityStore {

	/**
	 * Assigned only by initialize and null until then; testConnection checks for null, but the
	 * other portal-backed methods use it directly.
	 */
	ArcGISPortal portal = null;
	private Logger logger = LoggerFactory.getAdminLogger(PathFinder
			.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder
			.getDefaultStatsDir());

	/**
	 * Eight-entry table filled once by the static block; its entries serve below as an error
	 * message, map keys and request property names.
	 */
	private static final String[] strings;

	static {
		// Each pass XORs a character array with a key that repeats every five positions, interns
		// the result and stores it in the next slot; the switch on i moves from slot 0 (i == -1)
		// up to slot 7 (i == 6), then publishes the array and leaves the loop.
		String[] as = new String[8];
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
					c = '-';
					break;

				case 1: // '\001'
					c = 'D';
					break;

				case 2: // '\002'
					c = 'K';
					break;

				case 3: // '\003'
					c = 'e';
					break;

				default:
					c = '\017';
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
				as2 = as;
				j = 4;
				dsc = "";
				i = 3;
				continue;

			case 3: // '\003'
				as2[j] = s;
				as2 = as;
				j = 5;
				dsc = "";
				i = 4;
				continue;

			case 4: // '\004'
				as2[j] = s;
				as2 = as;
				j = 6;
				dsc = "";
				i = 5;
				continue;

			case 5: // '\005'
				as2[j] = s;
				as2 = as;
				j = 7;
				dsc = "";
				i = 6;
				continue;

			case 6: // '\006'
				as2[j] = s;
				strings = as;
				break;
			}
			break;
		} while (true);
	}

	@Override
	public void initialize(Map<String, String> configParameters) throws AGSSecurityException {
		// A null map is rejected outright, so portal is never built from missing configuration.
		if (configParameters == null) {
			throw new AGSSecurityException(strings[7]);
		} else {
			portal = ArcGISPortal.getArcGISPortal(configParameters);
			// The result is ignored, and testConnection never reports failure, so an unreachable
			// portal does not stop initialization.
			testConnection(configParameters);
			return;
		}
	}

	@Override
	public boolean testConnection(Map<String, String> configParameters)
			throws AGSSecurityException {
		// A failed portal check is only logged as a warning; the return in finally yields true in
		// every case and discards any exception raised here.
		try {
			if (portal != null)
				portal.testConnection(null, null); // success
		} catch (Exception e) {
			logger.log(Level.WARNING, AgsadminLogCode.FAILED_TO_CONNECT_TO_PORTAL_SERVER);
		} finally {
			return true;
		}
	}

	@Override
	public void addUser(User user) throws AGSSecurityException {
	}

	@Override
	public void changePassword(String username, String oldPassword, String newPassword)
			throws AGSSecurityException {
	}

	@Override
	public void changeSecretQuestion(String username, String password, String secretQuestion,
			String secretAnswer) throws AGSSecurityException {
	}

	/**
	 * Fields pass through unchanged in both directions, so encrypt followed by decrypt hands back
	 * the same map.
	 */
	@Override
	public Map<String, String> decrypt(Map<String, String> fields) throws AGSSecurityException {
		return fields;
	}

	@Override
	public void deleteUser(String username) throws AGSSecurityException {
	}

	@Override
	public Map<String, String> encrypt(Map<String, String> fields) throws AGSSecurityException {
		return fields;
	}

	@Override
	public boolean getAllUsers(List<User> users, String filter, int maxCount)
			throws IllegalArgumentException, AGSSecurityException {
		return false;
	}

	@Override
	public boolean getAllUsers(List<User> users, int startIndex, int pageSize)
			throws IllegalArgumentException, AGSSecurityException {
		return false;
	}

	@Override
	public long getTotalUsers() throws AGSSecurityException {
		return 0;
	}

	@Override
	public User getUser(String userID) throws AGSSecurityException {
		return new User("");
	}

	/**
	 * Read-only matches the user and role write methods here, whose bodies are empty.
	 */
	@Override
	public boolean isReadOnly() throws AGSSecurityException {
		return true;
	}

	@Override
	public String resetPassword(String userID, String secretAnswer)
			throws AGSSecurityException {
		return null;
	}

	@Override
	public void updateUser(User user) throws AGSSecurityException {
	}

	@Override
	public boolean validateUser(String userID, String candidatePassword)
			throws AGSSecurityException {
		return false;
	}

	@Override
	public void addRole(Role role) throws AGSSecurityException {
	}

	@Override
	public void addUsersToRole(String roleID, List<String> userIDs)
			throws AGSSecurityException {
	}

	@Override
	public void assignRoles(String userID, List<String> roleIDs)
			throws AGSSecurityException {
	}

	@Override
	public void deleteRole(String roleID) throws AGSSecurityException {
	}

	@Override
	public boolean getAllRoles(List<Role> roles, String filter, int maxCount)
			throws IllegalArgumentException, AGSSecurityException {
		// Role reads delegate straight to the portal; with portal still null these calls fail, so
		// initialize must come first.
		return portal.getAllRoles(roles, filter, maxCount);
	}

	@Override
	public boolean getAllRoles(List<Role> roles, int startIndex, int pageSize)
			throws IllegalArgumentException, AGSSecurityException {
		return portal.getAllRoles(roles, startIndex, pageSize);
	}

	@Override
	public Role getRole(String roleID) throws AGSSecurityException {
		return portal.getRole(roleID);
	}

	public TokenParams validateToken(String token, String referrer)
			throws IllegalArgumentException, AGSSecurityException {
		return portal.validateToken(token, referrer);
	}

	public boolean authorize(String token, String referrer, String user,
			List<String> groups, Resource resource, String permission,
			boolean isRelationalFeatureServiceResource) throws Exception {
		try {
			ServiceManager sm = SiteManager.getInstance().getServiceManager();
			// For relational feature service resources the FeatureServer with the resource's
			// folder and name must have a reachable source catalog before access is checked.
			if (isRelationalFeatureServiceResource) {
				String folder = resource.getFolderName();
				String nfc = resource.getServiceName();
				Service nfcSvc = sm.getService(folder, nfc,
						GISServiceTypes.FeatureServer.toString());

				// If no such FeatureServer exists the catalog check is skipped and authorization
				// continues.
				if (null != nfcSvc) {
					if (!sm.isSourceRelationalCatalogAccessible(nfcSvc, portal, token,
							referrer)) {
						String fqName = ServiceNameBuilder
							.buildClassicFQServiceName(folder, nfc,
								GISServiceTypes.FeatureServer.toString());
						logger.log(Level.SEVERE,
								AgsadminLogCode.SERVICE_UNAVAILABLE.params(fqName));
						// The same SERVICE_UNAVAILABLE message is logged as SEVERE and carried in
						// the exception, so the caller and the log agree.
						throw new AGSSecurityException(AgsadminLogCode.SERVICE_UNAVAILABLE.params(fqName).message());
					}
				}
			}

			// Members of the group named by strings[6] are granted access at once unless the
			// portal authorizes through federation, in which case they go through the service
			// lookup like everyone else.
			if (groups.contains(strings[6])) {
				if (!portal.isAuthorizeUsingFederation())
					return true;
			}

			// Token and referrer are passed under their own keys so the federated lookup can check
			// access as this caller.
			Map<String, String> optionalArguments = new HashMap<String, String>();
			optionalArguments.put(strings[5], token);
			optionalArguments.put(strings[4], referrer);

			String folderName = resource.getFolderName();
			String serviceName = resource.getServiceName();
			// Access is granted exactly when the service resolves with the ACCESS privilege; a
			// null result means denied, not an error.
			Service service = sm.getServiceInFederatedMode(folderName, serviceName,
					resource.getServiceType(), Privilege.ACCESS, optionalArguments, false);
			return service != null;
		} catch (AdminException e) {
			// AdminException from the service manager is rewrapped so callers only see the
			// security exception type.
			throw new AGSSecurityException(e);
		}
	}

	public String getTokenServiceUrl() {
		return portal.getTokenServiceUrl();
	}

	public String getOwningSystemUrl() {
		return portal.getOwningSystemUrl();
	}

	@Override
	public boolean getRolesForUser(String userID, List<String> roleIDs,
			String filter, int maxCount) throws IllegalArgumentException,
			AGSSecurityException {
		AdminOperationContext context = AdminOperationContextManager
				.getContext();
		// Without an operation context there are no request credentials, so no roles are added.
		if (context == null)
			return false;

		String username;
		String password;

		Map props = context.getAllRequestProperties();
		String useAdminCredentials = (String) props.get(strings[0]);
		// A missing or empty flag falls back to strings[3] before parsing.
		if (useAdminCredentials == null || useAdminCredentials.isEmpty()) {
			useAdminCredentials = strings[3];
		}

		username = (String) props.get(strings[2]);
		password = (String) props.get(strings[1]);
		// Boolean.parseBoolean is true only for "true" in any case, e.g. "TRUE" picks the admin
		// path while "yes" or "1" does not.
		if (Boolean.parseBoolean(useAdminCredentials)) {
			// The admin path looks up roles for userID using the request's credentials as admin
			// credentials.
			roleIDs.addAll(portal
					.getRolesForOtherUserUsingAdminCredentials(userID,
							username, password));
			// Unless ActiveDirectoryIdentityStore.controlFlag is set, the admin path ends here,
			// before the request user's own roles are added.
			if (!ActiveDirectoryIdentityStore.controlFlag)
				return false;
		}

		// Roles are appended to roleIDs, never replacing existing entries; the false return holds
		// on every path.
		roleIDs.addAll(portal.getRolesForUser(username, password));
		return false;
	}

	@Override
	public long getTotalRoles() throws AGSSecurityException {
		return portal.getTotalRoles();
	}

	@Override
	public boolean getUsersWithinRole(String rolename, List<String> usernames,
			String filter, int maxCount) throws IllegalArgumentException,
			AGSSecurityException {
		return false;
	}

	@Override
	public void removeRoles(String username, List<String> roles)
			throws AGSSecurityException {
	}

	@Override
	public void removeUsersFromRole(String rolename, List<String> usernames)
			throws AGSSecurityException {
	}

	@Override
	public void updateRole(Role r) throws AGSSecurityException {
	}

	/**
	 * Mode and federation settings come from the portal, so these also require initialize to have
	 * run.
	 */
	public ArcGISPortalMode getPortalMode() {
		return portal.getPortalMode();
	}

	public boolean isAuthorizeUsingFederation() {
		return portal.isAuthorizeUsingFederation();
	}
}
