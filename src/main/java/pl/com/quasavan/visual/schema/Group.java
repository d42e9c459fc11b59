/*
 * Holds a named list of event descriptors and draws them as one collapsible item in an ExpandBar,
 * on a four-column grid that places two label/text pairs per row. Every operation visits the
 * events in list order and passes the running slot index from one to the next, so the list order
 * fixes which Text slot each event gets. Drawing, reading, updating and validation all follow that
 * same order. When the group is hidden, the walk creates no widgets and only reserves slots where
 * the descriptors ask for them.
 */
package pl.com.quasavan.visual.schema;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Text;
import org.xml.sax.Attributes;

import pl.com.quasavan.tools.ImageProducer;

public class Group {

    private MessageBinding name;

    private List<EventDescriptor> events;
    
    /**
     * Bound to the XML attribute siaOnly; such a group is shown only on a SIA/CID tab.
     */
    private boolean isSiaOrCidGroupOnly;


    @XmlElement
    public MessageBinding getName() {
        return name;
    }

    public void setName(MessageBinding name) {
        this.name = name;
    }

    @XmlElement(name = "event")
    public List<EventDescriptor> getEvents() {
        return events;
    }

    public void setEvents(List<EventDescriptor> events) {
        this.events = events;
    }

    int columns;
    
    @XmlAttribute
    public int getColumns() {
        return columns;
    }
    
    public void setColumns(int columns) {
        this.columns = columns;
    }
    
    @XmlAttribute(name = "siaOnly")
    public boolean isSiaOrCidGroupOnly() {
        return isSiaOrCidGroupOnly;
    }
    
    public void setSiaOrCidGroupOnly(boolean siaOrCidGroupOnly) {
        this.isSiaOrCidGroupOnly = siaOrCidGroupOnly;
    }

    @XmlTransient
    public boolean isEmpty() {
        return name == null && events == null;
    }
    
    @XmlTransient
    public int getSize() {
        if (events == null)
            return 0;

        int size = 0;

        for (EventDescriptor event : events) {
            if (!event.isEmpty())
                ++size;
        }
        
        return size;
    }

    /**
     * With a null parent, the descriptors build nothing; only SIA-only events on a non-SIA tab
     * move the index forward.
     */
    public int packControls(Composite parent, Text[] tab, int idx, boolean defaultValues, boolean isSiaOrCidTab, boolean isSia) {
        // hidden section: only assign indices, create no widgets
        if (parent == null) {
            if (events != null) {
                for (EventDescriptor eventDescriptor : events) {
                    idx = eventDescriptor.packControls(null, tab, idx, defaultValues, isSiaOrCidTab, isSia);
                }
            }
            return idx;
        }

        Composite composite1 = new Composite(parent, SWT.NONE);
        // Four columns hold two label/text pairs per row.
        GridLayout layout = new GridLayout(4, false);
        layout.marginBottom = 10;
        layout.marginRight = 10;
        layout.marginTop = 10;
        layout.marginLeft = 10;
        layout.verticalSpacing = 10;

        composite1.setLayout(layout);
        
        if (events != null) {
            for (EventDescriptor eventDescriptor : events) {
                idx = eventDescriptor.packControls(composite1, tab, idx, defaultValues, isSiaOrCidTab, isSia);
            }
        }
        
        Image image = ImageProducer.getImage(composite1.getDisplay(), "res/server.png");

        // A SIA-only group on another tab has already built its Text boxes and used its slots;
        // only the ExpandItem is left out.
        if(isSiaOrCidGroupOnly()) {
            if (!isSiaOrCidTab) {
                return idx;
            }
        } 

        // Here the parent must be an ExpandBar, or the cast fails. Inserting at index 0 puts each
        // new item on top, so groups A then B show B above A.
        ExpandItem item0 = new ExpandItem((ExpandBar) parent, SWT.NONE, 0);
        if (name != null) {
            item0.setText(name.getMessage());
        }
        // The item height comes from the composite's preferred height, so every row fits without
        // scrolling inside the item.
        item0.setHeight(composite1.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
        item0.setControl(composite1);
        item0.setImage(image);
        return idx;            
    }

    

    /**
     * Passes idx through each event in the same order packControls used, so every event reads the
     * slot it was given.
     */
    public int fetchValues(String[] names, String[] values, String prefix, Text[] text, int idx) {
        if (events == null)
            return idx;

        for (EventDescriptor event : events) {
            idx = event.fetchValues(names, values, prefix, text, idx);
        }
        
        return idx;
    }

    public void updateValues(String prefix, Text[] text, Attributes attributes) {
        if (events == null)
            return;

        for (EventDescriptor event : events) {
            event.updateValues(prefix, text, attributes);
        }
    }

    public void validate(Map<String, String> map) {
        if (events == null)
            return;

        for (EventDescriptor event : events) {
            event.validate(map);
        }
    }

    /**
     * Adds each event's non-null colorType, DEFAULT included; Section removes DEFAULT afterwards.
     */
    public void collectColorTypes(Set<ColorType> colors) {
        if (events == null)
            return;

        for (EventDescriptor event : events) {
            if (event.getColorType() != null) {
                colors.add(event.getColorType());
            }
        }        
    }
}
