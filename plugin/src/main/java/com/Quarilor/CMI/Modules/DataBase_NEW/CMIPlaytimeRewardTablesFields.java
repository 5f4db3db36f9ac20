/*
 * Describes the columns of the playtime reward table: the constant's own name serves as the column
 * name, and the SQL type comes from its field category rather than being stored.
 */
package com.Quarilor.CMI.Modules.DataBase_NEW;

public enum CMIPlaytimeRewardTablesFields {

    player_id(CMITablesFieldsType.number),
    repeatable( CMITablesFieldsType.stringLongMap),
    onetime( CMITablesFieldsType.stringList),

    ;



	private CMITablesFieldsType fieldType;

    private CMIPlaytimeRewardTablesFields(CMITablesFieldsType fieldType) {
    	this.fieldType = fieldType;
    }

    /**
     * Renaming a constant therefore renames the database column.
     */
    public String getColumn() {
	return this.name();
    }

    public String getType() {
	return fieldType.getType();
    }

	public CMITablesFieldsType getFieldType() {
		return fieldType;
	}

}
