/*
 * Lists the search modes; @XmlEnum writes each constant by its name in XML.
 */
package pl.com.quasavan.logic.settings;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum  SearchType
{
	BY_SN, BY_PN, BY_CIDN, BY_XMLN, BY_SIAN;
}
