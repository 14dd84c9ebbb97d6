package com.weldevex.state;

/**
 * The initialization state
 */
public enum DYInitState {
    /**
     * The initialization was not called
     */
    NOT_INITIALIZED,
    /**
     * The initialization was called but didn't finish yet
     */
    INIT_CALLED,
    /**
     * The initialization was called but failed
     */
    INIT_FAILED,
    /**
     * The section is inactive
     */
    SECTION_INACTIVE,
    /**
     * All init logic completed successfully
     */
    INIT_FINISHED
}
