/*
 * Labels which piece of a user's chat display data, such as prefix or group, an update concerns.
 */
package com.Quarilor.CMI.Containers;

public enum UserDataUpdateType {
    prefix, suffix, group, nameColor, displayname
}
