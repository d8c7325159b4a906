package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.security.impl.AGSTokenManager;

import java.util.Map;

/**
 * A factory class for retrieving instances of token managers.
 */
public class TokenManagerFactory {

	/***********************************************************************
	 * Creates a new instance of the token manager. 
	 * @param tokenConfig The configuration for the new token manager
	 * @return A new <code>TokenManager</code> instance.
	 * @throws Exception If the manager cannot be created.
	 ***********************************************************************/
	public static TokenManager getInstance(TokenManagerConfig tokenConfig, 
			IdentityStoreConfig userStoreConfig, IdentityStoreConfig roleStoreConfig) throws Exception {
		TokenManager result = null;
		TokenManagerType type = tokenConfig.getType();
		Map<String,String> inputProperties = tokenConfig.getAllProperties();
		switch (type) {
			case CUSTOM:
				String className = 
						inputProperties.get("");
				if (className == null) {
					throw new Exception("");
				}
				Object obj = Class.forName(className).newInstance();
				if (!(obj instanceof TokenManager)) {
					throw new Exception("" + className + "");
				}
				result = (TokenManager)obj;
				break;
			default:
				result = new AGSTokenManager();
				break;
		}
		
		UserStore userStore = IdentityStoreFactory.getUserStore(userStoreConfig);
		RoleStore roleStore = IdentityStoreFactory.getRoleStore(roleStoreConfig);
		
		result.initialize(inputProperties, userStore, roleStore);
		return result;
	}
}
