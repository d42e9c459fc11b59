/*
 * Holds one template setting as a text value, an integer value and an enabled flag, each a public
 * field that JAXB binds as an XML attribute.
 */
package pl.com.quasavan.logic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;

public class DeviceTemplateSettings implements Serializable {

	private static final long serialVersionUID = 5422249409707128596L;
	
	@XmlAttribute
	public String sValue;
	
	@XmlAttribute
	public int iValue;
	
	@XmlAttribute
	public boolean enabled;
	
}
