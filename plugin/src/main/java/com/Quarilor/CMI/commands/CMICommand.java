package com.Quarilor.CMI.commands;

/**
 * A registered sub-command: its instance, name and annotation, and whether its modules allow it
 * (null until first checked) and its base form is enabled.
 */
public class CMICommand {

    private Cmd cmdClass;
    private String name;
    private CAnnotation anottation;
    private Boolean enabled = null;
    private boolean baseEnabled = true;

    public CMICommand(Cmd cmdClass, String name, CAnnotation anottation) {
	this.cmdClass = cmdClass;
	this.name = name;
	this.anottation = anottation;
    }

    public Cmd getCmdClass() {
	return cmdClass;
    }

    public String getName() {
	return name;
    }

    public CAnnotation getAnottation() {
	return anottation;
    }

    /**
     * The command's arguments as the locale gives them (command.[name].help.args), else as its
     * annotation has them.
     */
    public String getTranslatedArgs() {
	String key = "command." + name + ".help.args";
	if (com.Quarilor.CMI.CMI.getInstance().getLM().containsKey(key))
	    return com.Quarilor.CMI.CMI.getInstance().getLM().getMessage(key);
	return anottation == null ? "" : anottation.args();
    }

    public Boolean getEnabled() {
	return enabled;
    }

    public void setEnabled(Boolean enabled) {
	this.enabled = enabled;
    }

    public void setBaseEnabled(boolean baseEnabled) {
	this.baseEnabled = baseEnabled;
    }
}
