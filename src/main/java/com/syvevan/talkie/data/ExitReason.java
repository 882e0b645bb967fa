/*
 * exitRoom picks USER_EXIT when byUser is true, HOST_LEFT otherwise.
 */
package com.syvevan.talkie.data;

/**
 * Why LiveRoomManager left a live room.
 */
public enum ExitReason {
    USER_EXIT,
    HOST_LEFT
}
