package com.weldevex.eventsdispatcher.msgs;

/**
 * Marks a payload that a DYEventMsgHolder can carry.
 */
public interface DYEventBaseMsgItf {
}
