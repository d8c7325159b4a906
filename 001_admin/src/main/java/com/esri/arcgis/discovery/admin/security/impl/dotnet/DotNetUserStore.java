/*
 * Implements a user store by turning each operation into a typed UserStoreRequest, passing it to
 * the base class's handleRequest, and reading one field of the UserStoreResponse that comes back.
 * initialize keeps the property map, which getProperties then returns, and sends it on.
 * testConnection does not go through that path: it starts a high-isolation server context, creates
 * a utility object named by getProviderClassName, then shuts both down. Each failure reaches the
 * caller as an AGSSecurityException. The static initializer fills the string constants when the
 * class loads, before any method reads them.
 */
package com.esri.arcgis.discovery.admin.security.impl.dotnet;

import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.admin.security.util.Util;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerContext;
import com.esri.arcgis.discovery.servicelib.ServerContextFactory;
import com.esri.arcgis.discovery.servicelib.ServerContextType;
import com.esri.arcgis.discovery.servicelib.UtilityObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DotNetUserStore extends DotNetStoreBase implements UserStore {

	private static final String storeKey;

	public static final String ADMIN_USER_PWD = "";
	/**
	 * Null until initialize runs; after that it holds the same map reference that initialize was
	 * given.
	 */
	private Map<String, String> properties = null;
	private Cryptographer cryptographer = new Cryptographer();
	/**
	 * Six entries set by the static initializer: [0] names the server context, [1] is the provider
	 * class, [2] and [3] are the secret answer and question for new users, and [4] and [5] are the
	 * property keys that decrypt and encrypt transform.
	 */
	private static final String lookupStrings[];

	@Override
	public String getProviderClassName() {
		// testConnection also uses this name to create its utility object.
		return lookupStrings[1];
	}

	@Override
	public Map<String, String> getProperties() {
		return properties;
	}

	@Override
	public Map<String, String> encrypt(Map<String, String> props) throws AGSSecurityException {
		// Null input gives null back instead of an exception.
		if (props == null) {
			return null;
		}

		// Works on a copy so the caller's map keeps its original values.
		Map<String, String> p = new HashMap<String, String>(props);
		Util.encryptKey(p, lookupStrings[5], cryptographer);
		return p;
	}

	@Override
	public Map<String, String> decrypt(Map<String, String> props) throws AGSSecurityException {
		if (props == null) {
			return null;
		}

		Map<String, String> p = new HashMap<String, String>(props);
		Util.decryptKey(p, lookupStrings[4], cryptographer);
		return p;
	}

	@Override
	public boolean testConnection(Map<String, String> props) throws AGSSecurityException {
		// Declared outside the try so the finally block can release whatever was created before a
		// failure.
		ServerContext sc = null;
		UtilityObject uo = null;
		try {
			sc = ServerContextFactory.createContext(ServerContextType.HIGH_ISOLATION, 1, EsriProductCode.SERVER, lookupStrings[0], null);
			uo = sc.createUtilityObject(getProviderClassName(), props);
			// Success means only that creation returned a non-null object; any exception during
			// setup becomes an AGSSecurityException.
			return (uo != null);
		} catch (Exception exc) {
			throw new AGSSecurityException(exc);
		} finally {
			// Each release step has its own try, so a failing shutdown still lets terminate run
			// and neither hides the return value or the thrown exception.
			try {
				if (uo != null) {
					uo.shutdown();
				}
			} catch (Exception exc) {
			}
			try {
				if (sc != null) {
					sc.terminate();
				}
			} catch (Exception exc) {
			}
		}
	}

	public void initialize(Map<String, String> props) throws AGSSecurityException {
		try {
			// Stored before sending, so getProperties returns these props even if the request
			// fails.
			this.properties = props;
			UserStoreRequest request = new UserStoreRequest(UserStoreRequest.UserStoreRequestType.INITIALIZE);
			request.props = props;
			sendRequest(request);
		} catch (Exception exc) {
			throw new AGSSecurityException(exc);
		}
	}

	public boolean isReadOnly() throws AGSSecurityException {
		try {
			UserStoreRequest request = new UserStoreRequest(UserStoreRequest.UserStoreRequestType.IS_READ_ONLY);
			return sendRequest(request).isReadOnly;
		} catch (Exception exc) {
			throw new AGSSecurityException(exc);
		}
	}

	public void addUser(User user) throws AGSSecurityException {
		try {
			// Overwrites any secret answer and question the caller set, and changes the passed
			// User object itself.
			user.setSecretAnswer(lookupStrings[2]);
			user.setSecretQuestion(lookupStrings[3]);
			UserStoreRequest request = new UserStoreRequest(UserStoreRequest.UserStoreRequestType.ADD_USER);
			request.user = user;
			sendRequest(request);
		} catch (Exception exc) {
			throw new AGSSecurityException(exc);
		}
	}

	public void updateUser(User user) throws AGSSecurityException {
		try {
			UserStoreRequest request = new UserStoreRequest(UserStoreRequest.UserStoreRequestType.UPDATE_USER);
			request.user = user;
			sendRequest(request);
		} catch (Exception exc) {
			throw new AGSSecurityException(exc);
		}
	}

	public void deleteUser(String username) throws AGSSecurityException {
		try {
			UserStoreRequest request = new UserStoreRequest(UserStoreRequest.UserStoreRequestType.DELETE_USER);
			request.userName = username;
			sendRequest(request);
		} catch (Exception exc) {
			throw new AGSSecurityException(exc);
		}
	}

	public User getUser(String username) throws AGSSecurityException {
		try {
			UserStoreRequest request = new UserStoreRequest(UserStoreRequest.UserStoreRequestType.GET_USER);
			request.userName = username;
			// UserStoreResponse.user starts as null, so null comes back unless the handler fills
			// it.
			return sendRequest(request).user;
		} catch (Exception exc) {
			throw new AGSSecurityException(exc);
		}
	}

	public long getTotalUsers() throws AGSSecurityException {
		try {
			UserStoreRequest request = new UserStoreRequest(UserStoreRequest.UserStoreRequestType.GET_TOTAL_USERS);
			// totalUsers starts at -1 in UserStoreResponse.
			return sendRequest(request).totalUsers;
		} catch (Exception exc) {
			throw new AGSSecurityException(exc);
		}
	}

	public boolean getAllUsers(List<User> users, String filter, int maxCount) throws IllegalArgumentException, AGSSecurityException {
		try {
			UserStoreRequest reqAllUsers = null;
			// A null or empty filter becomes a paged request from index 0; otherwise a filter
			// request is sent. In both cases a maxCount of 0 or less becomes 1000.
			if ((filter == null) || (filter.equals(""))) {
				reqAllUsers = new UserStoreRequest(UserStoreRequest.UserStoreRequestType.GET_ALL_USERS_PAGED);
				reqAllUsers.startIndex = 0;
				reqAllUsers.pageSize = (maxCount > 0 ? maxCount : 1000);
			} else {
				reqAllUsers = new UserStoreRequest(UserStoreRequest.UserStoreRequestType.GET_ALL_USERS_WITH_FILTER);
				reqAllUsers.filter = filter;
				reqAllUsers.maxCount = (maxCount > 0 ? maxCount : 1000);
			}
			UserStoreResponse resp = sendRequest(reqAllUsers);
			// Appends to the caller's list without clearing it; the returned hasMore tells the
			// caller whether to ask again.
			users.addAll(resp.listOfUsers);
			return resp.hasMore;
		} catch (Exception exc) {
			throw new AGSSecurityException(exc);
		}
	}

	public boolean getAllUsers(List<User> users, int startIndex, int pageSize) throws IllegalArgumentException, AGSSecurityException {
		try {
			UserStoreRequest reqAllUsers = new UserStoreRequest(UserStoreRequest.UserStoreRequestType.GET_ALL_USERS_PAGED);
			reqAllUsers.startIndex = startIndex;
			// A non-positive size is replaced by 1000; for example, pageSize -5 requests 1000
			// users from startIndex.
			reqAllUsers.pageSize = (pageSize > 0 ? pageSize : 1000);
			UserStoreResponse resp = sendRequest(reqAllUsers);
			users.addAll(resp.listOfUsers);
			return resp.hasMore;
		} catch (Exception exc) {
			throw new AGSSecurityException(exc);
		}
	}

	public boolean validateUser(String username, String password) throws AGSSecurityException {
		try {
			UserStoreRequest request = new UserStoreRequest(UserStoreRequest.UserStoreRequestType.VALIDATE_USER);
			request.userName = username;
			request.password = password;
			// isUserValid starts as false, so an unset response counts as not valid.
			return sendRequest(request).isUserValid;
		} catch (Exception exc) {
			throw new AGSSecurityException(exc);
		}
	}

	public void changePassword(String username, String oldPassword, String newPassword) throws AGSSecurityException {
	}

	public void changeSecretQuestion(String username, String password, String secretQuestion, String secretAnswer) throws AGSSecurityException {
	}

	public String resetPassword(String username, String secretAnswer) throws AGSSecurityException {
		return null;
	}

	@Override
	public void cleanup() {
		// Exceptions from the base cleanup are swallowed, so this never throws.
		try {
			super.cleanup();
		} catch (Exception ex) {
		}
	}

	private UserStoreResponse sendRequest(UserStoreRequest request) throws Exception {
		// The cast assumes the base handler answers every user-store request with a
		// UserStoreResponse.
		return (UserStoreResponse) super.handleRequest(request);
	}

	// Decodes the string constants: every character is XORed with a repeating five-character key.
	// The first decoded string goes to storeKey, the next six fill lookupStrings[0..5] in order.
	static {
		String decoded[] = new String[6];
		String decodedKey = null;
		String decodedStrings[] = null;
		int index = 0;
		String encoded = "";
		// State 5 handles the first value (the key); the next states run -1, 0, 1, 2, 3, 4.
		int state = 5;
		decoding: while (true) {
			char chars[] = encoded.toCharArray();
			int length = chars.length;
			int pos = 0;
			while (pos < length) {
				char key;
				// The position modulo 5 picks the key character; for example, position 7 gives 7 %
				// 5 = 2.
				switch (pos % 5) {
				case 0:
					key = ',';
					break;

				case 1:
					key = 'Z';
					break;

				case 2:
					key = '\036';
					break;

				case 3:
					key = 'A';
					break;

				default:
					key = 'e';
					break;
				}
				chars[pos] ^= key;
				pos++;
			}
			String value = (new String(chars)).intern();
			// Each pass stores the decoded value, loads the next encoded text and moves to the
			// next state, so index advances 0 through 5.
			switch (state) {
			case 0:
				decoded[index] = value;
				index = 2;
				encoded = "";
				state = 1;
				break;

			case 1:
				decoded[index] = value;
				index = 3;
				encoded = "";
				state = 2;
				break;

			case 2:
				decoded[index] = value;
				index = 4;
				encoded = "";
				state = 3;
				break;

			case 3:
				decoded[index] = value;
				index = 5;
				encoded = "";
				state = 4;
				break;

			case 4:
				decoded[index] = value;
				decodedStrings = decoded;
				// The labeled break leaves the outer loop once the sixth table entry is stored.
				break decoding;

			case 5:
				decodedKey = value;
				encoded = "";
				state = -1;
				break;

			default:
				decoded[index] = value;
				index = 1;
				encoded = "";
				state = 0;
				break;
			}
		}
		// The static finals are assigned only after the loop ends, each exactly once.
		storeKey = decodedKey;
		lookupStrings = decodedStrings;
	}

}
