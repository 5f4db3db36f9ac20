package com.Quarilor.CMI.Modules.DataBase_NEW;

/**
 * What a table column holds, with the SQL type it is made with: a number, or text (long text, a
 * list of texts, a map of texts to numbers written as text).
 */
public enum CMITablesFieldsType {

    number("int"),
    longtext("longtext"),
    stringList("text"),
    stringLongMap("text");

    private final String type;

    CMITablesFieldsType(String type) {
	this.type = type;
    }

    public String getType() {
	return type;
    }
}
