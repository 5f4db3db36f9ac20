// Stand-in for the game server API (org.bukkit): who has a permission when nothing sets it.
package org.bukkit.permissions;

import java.util.Locale;

public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    /** Whether a permissible with the given op state has the permission by default. */
    public boolean getValue(boolean op) {
        switch (this) {
        case TRUE:
            return true;
        case FALSE:
            return false;
        case OP:
            return op;
        default:
            return !op;
        }
    }

    /** Reads the plugin.yml spelling: true, false, op, notop / not op / !op ... ; null when unknown. */
    public static PermissionDefault getByName(String name) {
        if (name == null)
            return null;
        String n = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z!]", "");
        switch (n) {
        case "true":
            return TRUE;
        case "false":
            return FALSE;
        case "op":
        case "isop":
        case "operator":
        case "isoperator":
        case "admin":
        case "isadmin":
            return OP;
        case "!op":
        case "notop":
        case "!operator":
        case "notoperator":
        case "!admin":
        case "notadmin":
            return NOT_OP;
        default:
            return null;
        }
    }

    @Override
    public String toString() {
        return this == NOT_OP ? "NOT_OP" : name();
    }
}
