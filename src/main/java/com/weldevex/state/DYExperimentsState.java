package com.weldevex.state;

/**
 * Experiments state.
 */
public enum DYExperimentsState {
	/**
	 * Experiments not ready yet
	 */
	DY_NOT_READY,
	/**
	 * Experiments ready with local cache
	 */
	DY_READY_LOCAL_CACHE,
	/**
	 * Experiments ready and updated from server
	 */
	DY_READY_AND_UPDATED,
	/**
	 * Experiments ready and no update is needed
	 */
	DY_READY_NO_UPDATE_NEEDED
}
