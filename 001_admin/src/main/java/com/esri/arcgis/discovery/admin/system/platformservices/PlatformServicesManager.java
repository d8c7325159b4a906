/*
 * Manages a site's platform services. It reads their definitions and configured states from the
 * config store of the SiteManager given to initialize. Site-wide start and stop hold the site
 * workflow lock, write a transitional state to the store, act on the local service, then ask each
 * other server machine's admin endpoint to do the same, collecting a runtime state per machine.
 * Status queries combine the stored configured state with runtime states gathered the same way.
 * The Local methods act on this machine only. Log text comes from a table built once at class
 * load.
 */
package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.util.ArrayList;
import java.util.List;

public class PlatformServicesManager implements ResourceManager {

	/**
	 * Set only by initialize and null until then, so every method that reaches the config store
	 * fails with NullPointerException if called first.
	 */
	SiteManager siteManager = null;
	private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
                PathFinder.getEtcDir(false),
                PathFinder.getDefaultStatsDir());

    public static final String PARAM_PLATFORM_SERVICES = "";

	@Override
    public void initialize(ConfigStore configStore, SiteManager siteManager) throws AdminException {
        // The configStore argument is not kept; every method fetches the store through siteManager
        // at call time.
        this.siteManager = siteManager;
	}

	/**
	 * Nothing is cached from the store, so there is nothing to reload here or to release in
	 * cleanup.
	 */
	@Override
    public void refresh(ConfigStore configStore) throws AdminException {
	}

	@Override
    public void cleanup() throws AdminException {
	}

	@Override
    public ConfigStore getConfigStore() {
		return siteManager.getConfigStore();
	}

	public List<PlatformService> getServices() throws AdminException {
		return siteManager.getConfigStore().getAllPlatformServices();
	}

	public PlatformService getServiceById(String id) throws AdminException {
        return siteManager.getConfigStore().getPlatformService(id);
	}

	/**
	 * Compares types with ==, so matching is by reference; returns an empty list when no service
	 * matches.
	 */
	public List<PlatformService> getServicesByType(PlatformServiceType serviceType) throws AdminException {
        List<PlatformService> retList = new ArrayList<PlatformService>();
        for (PlatformService service : getServices()) {
            if (service.getType() == serviceType) {
                retList.add(service);
            }
        }
        return retList;
    }

    /**
     * The configured state always comes from the store; runtime states are added only for a
     * service that is starting or started.
     */
    public PlatformServiceStatus getServiceStatusById(String id) throws AdminException {
        PlatformServiceStatus serviceStatus = new PlatformServiceStatus();
        try {
            State configuredState = siteManager.getConfigStore().getPlatformServiceStatus(id);
            serviceStatus.setConfiguredState(configuredState);
            // For any other configured state the result holds only the configured state, with no
            // per-machine entries.
            if (configuredState == State.STARTING || configuredState == State.STARTED) {
                PlatformService ps = getServiceById(id);
                State serviceState =ps.status();
                serviceStatus.setRtState(AGSIPUtil.getFQLocalHost(), serviceState);

                String token = AdminTokenUtil.generateAdminToken(siteManager.getConfigStore());
                // This machine is skipped by comparing its fully qualified host name with each
                // machine name. A failed remote query records UNKNOWN for that machine and the
                // loop goes on.
                for (ServerMachine serverMachine : siteManager.getServerMachineManager().getAllServerMachines()) {
                    try {
                        if (!AGSIPUtil.getFQLocalHost().equals(serverMachine.getMachineName())) {
                            AdminClient adminClient = new AdminClient(serverMachine.getAdminURL(), token);
                            serviceState =
                                    adminClient.getPlatformServiceStatusLocal(ps.getId());
                            serviceStatus.setRtState(serverMachine.getMachineName(), serviceState);
                        }
                    } catch (Exception e) {
                        logger.debug(messages[3] + serverMachine.getMachineName());
                        serviceStatus.setRtState(serverMachine.getMachineName(), State.UNKNOWN);
                    }
                }
            }
        } catch (Exception e) {
            logger.debug(messages[2] + id);
            // Any other failure, such as a store read or token generation, is wrapped in
            // AdminException, and no partial status is returned.
            throw new AdminException(e);
        }
        return serviceStatus;
    }

    /**
     * Asks the local service object directly, without looking at the stored configured state or
     * contacting other machines.
     */
    public State getServiceStatusByIdLocal(String id) throws AdminException {
        PlatformService ps = getServiceById(id);
        return ps.status();
    }

	public PlatformServiceStatus startService(String id) throws AdminException {
		PlatformServiceStatus startupStatus = new PlatformServiceStatus();
        ConfigStore configStore = siteManager.getConfigStore();
        PlatformService ps =
				configStore.getPlatformService(id);
		try {

            logger.debug(messages[9] + id);
			PlatformServiceStatus serviceStatus = getServiceStatusById(id);

			// Returns the freshly queried status without starting anything when the store already
			// says STARTED; a STARTING state falls through and is started again.
			if (serviceStatus.getConfiguredState() == State.STARTED) {
                return serviceStatus;
			}

            // The lock is taken after the status query and held across the whole remote loop; the
            // finally block releases it.
            configStore.acquireSiteWorkflowLock(SiteManager._maxLockWaitTime);
			// STARTING is stored before the local start, so a status query made during startup
			// gathers runtime states.
			configStore.putPlatformServiceStatus(ps, State.STARTING);
			State state = ps.start();
			startupStatus.setRtState(AGSIPUtil.getFQLocalHost(), state);

            String token = AdminTokenUtil.generateAdminToken(siteManager.getConfigStore());
            for (ServerMachine serverMachine : siteManager.getServerMachineManager().getAllServerMachines()) {
				try {
                    if (AGSIPUtil.getFQLocalHost().equals(serverMachine.getMachineName())) {
						continue;
					}

                    logger.debug(messages[12] + id + messages[7] + serverMachine);

                    // Hosts that fail isValidHost are not contacted. They are flagged for
                    // synchronization and get no entry in the returned status.
                    if (AGSIPUtil.isValidHost(serverMachine.getMachineName())) {
                        AdminClient adminClient = new AdminClient(serverMachine.getAdminURL(), token);
                        state = adminClient.startPlatformServiceLocal(ps.getId(), false);
                        startupStatus.setRtState(serverMachine.getMachineName(), state);
                    } else {
                        logger.debug(messages[5] + serverMachine + messages[11]);
                        siteManager.getServerMachineManager().setSynchronizeFlag(true, serverMachine.getMachineName());
					}
                } catch (Exception e) {
                    logger.debug(messages[8] + id + messages[10] + serverMachine);
                    startupStatus.setRtState(serverMachine.getMachineName(), State.UNKNOWN);
				}
            }

			// STARTED is stored even when some machines reported UNKNOWN; per-machine results only
			// show up in the returned status.
			siteManager.getConfigStore().putPlatformServiceStatus(ps, State.STARTED);
			startupStatus.setConfiguredState(State.STARTED);
		} catch (Exception e) {
			// On failure, the configured state is overwritten with this machine's runtime state,
			// so the store follows the local service rather than staying at STARTING.
			siteManager.getConfigStore().putPlatformServiceStatus(ps, ps.status());
			logger.debug(messages[6] + id);
			logger.debug(e);
			throw new AdminException(e);
        } finally {
            configStore.releaseSiteWorkflowLock();
        }
        return startupStatus;
	}

	/**
	 * Starts the service on this machine only, with no lock and no change to the stored configured
	 * state.
	 */
	public State startServiceLocal(String id) throws AdminException {

        siteManager.getConfigStore();

		try {
            PlatformService ps =
					siteManager.getConfigStore().getPlatformService(id);
			return ps.start();
		} catch (Exception e) {
			logger.debug(String.format(messages[1], id, AGSIPUtil.getFQLocalHost()));
			logger.debug(e);
			throw new AdminException(e);
		}
	}

    /**
     * Does nothing unless the service's provider equals messages[4], ignoring case. Otherwise it
     * stops site-wide, resets on each machine, then starts site-wide. Any exception escapes and
     * leaves the sequence half done.
     */
    public void resetService(String id) throws Exception {
        PlatformService ps = siteManager.getConfigStore().getPlatformService(id);
        String provider = ps.getProvider();
        if (provider.equalsIgnoreCase(messages[4])) {
			//stop the service on all nodes
            stopService(id);
			//reset the service on every node
            SiteManager siteManager = SiteManager.getInstance();
            ServerMachine[] allServerMachines = siteManager.getServerMachineManager().getAllServerMachines();
            String token = AdminTokenUtil.generateAdminToken(siteManager.getConfigStore());
            for (ServerMachine serverMachine : allServerMachines) {
                // Here the local machine is matched case-insensitively, unlike the exact equals
                // used in start and stop.
                if (serverMachine.getMachineName().equalsIgnoreCase(AGSIPUtil.getFQLocalHost())) {
                    // This machine is reset by removing the base config directory directly rather
                    // than through an admin call.
                    ZooKeeper.removeZKBaseConfigDir();
				} else {
                    AdminClient adminClient = new AdminClient(serverMachine.getAdminURL(), token);
                    adminClient.resetPlatformServiceLocal(id);
				}
			}
            //start the service
            startService(id);
		}
	}

	/**
	 * Stop Service on all hosts in site
     * @param id - platformService ID
	 * @return status of the stop operation
	 */
	public PlatformServiceStatus stopService(String id) throws AdminException {
		PlatformServiceStatus shutdownStatus = new PlatformServiceStatus();
        ConfigStore configStore = siteManager.getConfigStore();
        PlatformService ps = siteManager.getConfigStore().getPlatformService(id);
        try {
            logger.debug(messages[14] + id);

            // Stopping mirrors startService: lock, store STOPPING, stop locally, then contact each
            // remote machine.
            configStore.acquireSiteWorkflowLock(SiteManager._maxLockWaitTime);
			siteManager.getConfigStore().putPlatformServiceStatus(ps, State.STOPPING);
			State state = ps.stop();
			shutdownStatus.setRtState(AGSIPUtil.getFQLocalHost(), state);

            String token = AdminTokenUtil.generateAdminToken(siteManager.getConfigStore());
            for (ServerMachine serverMachine : siteManager.getServerMachineManager().getAllServerMachines()) {
				try {
                    if (AGSIPUtil.getFQLocalHost().equals(serverMachine.getMachineName())) {
						continue;
					}
                    // Invalid hosts are flagged for synchronization instead of being contacted,
                    // and they get no entry in the result.
                    if (AGSIPUtil.isValidHost(serverMachine.getMachineName())) {
                        AdminClient adminClient = new AdminClient(serverMachine.getAdminURL(), token);
                        state =
                                adminClient.stopPlatformServiceLocal(ps.getId());
                        shutdownStatus.setRtState(serverMachine.getMachineName(), state);
                    } else {
                        logger.debug(messages[16] + serverMachine + messages[13]);
                        siteManager.getServerMachineManager().setSynchronizeFlag(true, serverMachine.getMachineName());
                    }
				} catch (Exception e) {
                    logger.debug(messages[17] + id);
					logger.debug(e);
					shutdownStatus.setRtState(serverMachine.getMachineName(), State.UNKNOWN);
				}
            }

			// STOPPED is stored even if some machines could not be reached and were recorded as
			// UNKNOWN.
			siteManager.getConfigStore().putPlatformServiceStatus(ps, State.STOPPED);
			shutdownStatus.setConfiguredState(State.STOPPED);
		} catch (Exception e) {
            logger.debug(messages[15] + id);
			logger.debug(e);
			// On failure, the store gets this machine's runtime state before the exception is
			// rethrown as AdminException.
			siteManager.getConfigStore().putPlatformServiceStatus(ps, ps.status());
			throw new AdminException(e);
        } finally {
            configStore.releaseSiteWorkflowLock();
		}
        return shutdownStatus;
	}

	/**
	 * Stops the service on this machine only; the stored configured state is left unchanged.
	 */
	public State stopServiceLocal(String id) throws AdminException {
		siteManager.getConfigStore();

		try {
            logger.debug(this.getClass().getSimpleName() + messages[18]);

            PlatformService ps =
			siteManager.getConfigStore().getPlatformService(id);
			return ps.stop();
		} catch (Exception e) {
            logger.debug(String.format(messages[19], id, AGSIPUtil.getFQLocalHost()));
			logger.debug(e);
			throw new AdminException(e);
		}
	}

	/**
	 * Stops locally every service whose stored state is STARTED, in the order getServices returns
	 * them. One try wraps the loop, so the first failure skips all remaining services.
	 */
	public void stopAllServiceLocal() throws AdminException {
		try {
			for (PlatformService service : getServices()) {
				if (siteManager.getConfigStore().getPlatformServiceStatus(service.getId()) == State.STARTED) {
					stopServiceLocal(service.getId());
				}
			}
		} catch (Exception e) {
            logger.debug(String.format(messages[0],AGSIPUtil.getFQLocalHost()));
			throw new AdminException(e);
		}
	}

    /**
     * The holder is initialized on the first call to getInstance, and the JVM runs that
     * initialization once even under concurrent calls.
     */
    private static class InstanceHolder {

        private static final PlatformServicesManager INSTANCE = new
                PlatformServicesManager();

    }

    public static PlatformServicesManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Indexed by position throughout the class, so entries must stay in their current order.
     */
    private static final String[] messages;

    static {
        // Each entry is turned into readable text by the loop below, which XORs every character
        // with a key chosen by its position.
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] ca = encoded[index].toCharArray();
            int pos = 0;
            // each character is XORed with a key that repeats every five positions
            while (pos < ca.length) {
                int key;
                // For example, the character at position 7 uses the key for 7 % 5 = 2, the same
                // key as positions 2 and 12.
                switch (pos % 5) {
                    case 0:
                        key = 76;
                        break;
                    case 1:
                        key = 46;
                        break;
                    case 2:
                        key = 76;
                        break;
                    case 3:
                        key = 6;
                        break;
                    default:
                        key = 86;
                        break;
                }
                ca[pos] = (char) (ca[pos] ^ key);
                pos++;
            }
            // Runs during class initialization, so the table is complete before any instance
            // method can read messages.
            decoded[index] = new String(ca).intern();
        }
        messages = decoded;
    }

}
