/*
 * JAXB root for stored templates, keeping one list of TemplateSettings per device type. The list
 * element names match the DeviceType codes. Each add rejects names already in the target list and
 * keeps that list sorted, while each remove deletes the first entry with a matching name.
 */
package pl.com.quasavan.logic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

import pl.com.quasavan.logic.settings.DeviceTemplateSettingsDesc;
import pl.com.quasavan.logic.settings.TemplateSettings;

@XmlRootElement(name = "templates")
@XmlSeeAlso({TemplateSettings.class, DeviceTemplateSettingsDesc.class})
public class Templates implements Serializable {

	private static final long serialVersionUID = -2387436985930321161L;
	
	@XmlElement(name="lx")
	private List<TemplateSettings> lxTemplates = new ArrayList<TemplateSettings>();
	
	@XmlElement(name="ag")
	private List<TemplateSettings> agTemplates = new ArrayList<TemplateSettings>();
	
	@XmlElement(name="at")
	private List<TemplateSettings> atTemplates = new ArrayList<TemplateSettings>();
	
	// Stored under "cp" to match the code of DeviceType.GD, even though the field and its methods
	// use "gd".
	@XmlElement(name="cp")
	private List<TemplateSettings> gdTemplates = new ArrayList<TemplateSettings>();

	// Thrown when a template name already exists in the same device-type list; lists are checked
	// separately, so one name can appear under several types.
	public static class DuplicateNameException extends Exception {
		private static final long serialVersionUID = 4659291501225749313L;
	}
	
	// These getters return the live lists, so callers that add to them directly bypass the
	// duplicate check and sorting.
	public List<TemplateSettings> getLxTemplates() {
		return lxTemplates;
	}

	public List<TemplateSettings> getAgTemplates() {
		return agTemplates;
	}

	public List<TemplateSettings> getAtTemplates() {
		return atTemplates;
	}

	public List<TemplateSettings> getGdTemplates() {
		return gdTemplates;
	}

	public void addAgTemplate(TemplateSettings settings) throws DuplicateNameException {
		addTemplate(agTemplates, settings);
	}

	public void addAtTemplate(TemplateSettings settings) throws DuplicateNameException {
		addTemplate(atTemplates, settings);
	}

	public void addGdTemplate(TemplateSettings settings) throws DuplicateNameException {
		addTemplate(gdTemplates, settings);
	}
	
	public void addLxTemplate(TemplateSettings settings) throws DuplicateNameException {
		addTemplate(lxTemplates, settings);
	}	
	public void removeAgTemplate(String name) {
		removeTemplate(agTemplates, name);
	}

	public void removeAtTemplate(String name) {
		removeTemplate(atTemplates, name);
	}

	public void removeGdTemplate(String name) {
		removeTemplate(gdTemplates, name);
	}
	
	public void removeLxTemplate(String name) {
		removeTemplate(lxTemplates, name);
	}	
	// The break is required: removing inside a for-each and then continuing would throw
	// ConcurrentModificationException. An absent name leaves the list unchanged.
	private void removeTemplate(List<TemplateSettings> templates, String name) {
		for (TemplateSettings templateSettings : templates) {
			if (templateSettings.getName().equals(name)) { 
				templates.remove(templateSettings);
				break;
			}
		}
	}	
	
	// Names are compared exactly, so "Main" and "main" can coexist. Sorting after each add keeps
	// the list ordered by TemplateSettings' natural order, which therefore has to implement
	// Comparable.
	private void addTemplate(List<TemplateSettings> templates, TemplateSettings settings) throws DuplicateNameException {
		for (TemplateSettings templateSettings : templates) {
			if (templateSettings.getName().equals(settings.getName())) 
				throw new DuplicateNameException();
		}
		templates.add(settings);
		
		Collections.sort(templates);
	}

	
}
