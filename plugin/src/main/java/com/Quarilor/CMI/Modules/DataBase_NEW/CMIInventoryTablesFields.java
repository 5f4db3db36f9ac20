/*
 * Describes the columns of the per-player inventory table, each constant pairing a column name, an
 * SQL type string and a field category that the getters read back unchanged.
 */
package com.Quarilor.CMI.Modules.DataBase_NEW;

public enum CMIInventoryTablesFields {

    player_id("player_id", "int", CMITablesFieldsType.number),
    /**
     * Whole inventories go in a single longtext column.
     */
    inventories("inventories", "longtext", CMITablesFieldsType.longtext),

    ;

    private String column;
    private String type;
    private CMITablesFieldsType fieldType;

    private CMIInventoryTablesFields(String column, String type, CMITablesFieldsType fieldType) {
    	this.column = column;
    	this.type = type;
    	this.fieldType = fieldType;
    }

    public String getColumn() {
	return column;
    }

    public String getType() {
	return type;
    }

	public CMITablesFieldsType getFieldType() {
		return fieldType;
	}

}
