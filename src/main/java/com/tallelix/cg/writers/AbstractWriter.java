/*
 * Holds what every target writer shares; write only stores the three options on the instance and
 * writes nothing itself, while targetDir and dateMark are left unset by this class.
 */
package com.tallelix.cg.writers;

import com.tallelix.cg.Ast;
import com.tallelix.cg.util.AbstractDateMark;

import haxe.lang.EmptyObject;
import haxe.lang.HxObject;

public class AbstractWriter extends HxObject {

	public String targetDir;
	public AbstractDateMark dateMark;
	public String addPrefix;
	public boolean addWarnings;
	public boolean addYarrnetInterface;

	public AbstractWriter(EmptyObject empty) {
	}

	// keeps the options for the subclass that goes on to write
	public void write(Ast ast, boolean addWarnings, boolean addYarrnetInterface, String addPrefix) {
		this.addWarnings = addWarnings;
		this.addYarrnetInterface = addYarrnetInterface;
		this.addPrefix = addPrefix;
	}
}
