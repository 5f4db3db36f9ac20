package com.Quarilor.CMI.Containers;

/**
 * One permission node found by the checkperm command: the node as shown, what it is for, whether
 * it is a command's node and whether it is the node for using the command on others.
 */
public class PInfo {

    private final String permission;
    private final String desc;
    private final boolean cmd;
    private final boolean others;

    public PInfo(String permission, String desc) {
	this(permission, desc, false, false);
    }

    public PInfo(String permission, String desc, boolean cmd) {
	this(permission, desc, cmd, false);
    }

    public PInfo(String permission, String desc, boolean cmd, boolean others) {
	this.permission = permission;
	this.desc = desc;
	this.cmd = cmd;
	this.others = others;
    }

    public String getPermission() {
	return permission;
    }

    public String getDesc() {
	return desc;
    }

    public boolean isCmd() {
	return cmd;
    }

    public boolean isOthers() {
	return others;
    }
}
