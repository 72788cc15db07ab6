-- PluginLoader.PLUGIN_VERSION_LIST_COUNTER_ID: the HA counter row whose heartbeat is the server's
-- plugin list version (AgentFactory.getPluginListVersions refuses an agent's plugin-list call
-- without it; HALockManager.lockAndIncrementCounter bumps it when plugins change).
INSERT INTO hlk_lock (id, owner, last_locked_heartbeat, locked_date) VALUES ('86c176a6-e2ed-4073-a21a-80814b43db30', NULL, 0, NULL);;
