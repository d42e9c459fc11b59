package pl.com.quasavan.visual.schema;

import javax.xml.bind.annotation.XmlValue;

import pl.com.quasavan.tools.Messages;

/**
 * A message key given as element text in a schema description file, for example
 * &lt;name&gt;SchemaDesc.Panic&lt;/name&gt;; getMessage gives its text in the current locale.
 */
public class MessageBinding {

    @XmlValue
    private String key;

    public String getMessage() {
        return Messages.getString(key);
    }
}
