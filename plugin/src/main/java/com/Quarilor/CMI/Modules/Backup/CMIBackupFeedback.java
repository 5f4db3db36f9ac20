package com.Quarilor.CMI.Modules.Backup;

import com.Quarilor.CMI.Modules.DataBase.DBDAO.DBTables;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The result of a back up or a restore: the back up file (null when none was made or found) and,
 * for each table asked for, whether it went through.
 */
public class CMIBackupFeedback {

    private File file;
    private final Map<DBTables, Boolean> tables = new LinkedHashMap<DBTables, Boolean>();

    public File getFile() {
	return file;
    }

    public void setFile(File file) {
	this.file = file;
    }

    public Map<DBTables, Boolean> getTables() {
	return tables;
    }

    public void setTable(DBTables table, boolean done) {
	tables.put(table, done);
    }
}
