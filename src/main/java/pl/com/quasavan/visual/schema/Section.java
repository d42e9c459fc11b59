/*
 * Represents one tab of the schema, made of groups. When visible, packControls adds a TabItem
 * whose ExpandBar holds one item per group, followed by a legend for the colour types its events
 * use. When hidden, packControls only walks the groups with a null parent to number their slots.
 * The remaining methods pass the running index or shared map through the groups in list order.
 */
package pl.com.quasavan.visual.schema;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.xml.sax.Attributes;

import pl.com.quasavan.tools.Messages;

public class Section {

    private MessageBinding name;

    private List<Group> groups;

    @XmlElement(name = "group")
    public List<Group> getGroups() {
        return groups;
    }

    public void setGroups(List<Group> groups) {
        this.groups = groups;
    }

    @XmlElement
    public MessageBinding getName() {
        return name;
    }

    public void setName(MessageBinding name) {
        this.name = name;
    }

    /**
     * SchemaType.validate uses this to drop sections that have neither a name nor groups.
     */
    @XmlTransient
    boolean isEmpty() {
        return name == null && groups == null;
    }

    @XmlTransient
    public int getSize() {
        if (groups == null)
            return 0;

        int size = 0;
        for (Group group : groups) {
            size += group.getSize();
        }
        
        return size;
    }

    /**
     * A hidden section creates no TabItem; its groups run with a null parent, so widgets are built
     * only where the descriptors allow it.
     */
    int packControls(TabFolder folder, Text[] tab, int idx, boolean defaultValues, boolean isSectionVisible, boolean isSiaOrCidTab, boolean isSia) {
        if(!isSectionVisible) {
            if (groups != null) {
                for (Group group : groups) {
                    idx = group.packControls(null, tab, idx, defaultValues, isSiaOrCidTab, isSia);
                }
            }            
            return idx;
        }
        // Tabs appear in the order the sections are packed.
        TabItem tabItem = new TabItem(folder, SWT.NONE);

        if (name != null) {
            tabItem.setText(name.getMessage());
            tabItem.setToolTipText(name.getMessage());
        }

        Composite composite = new Composite(folder, SWT.NONE);
        composite.setLayout(new FillLayout());

        ExpandBar expandBar = new ExpandBar(composite, SWT.V_SCROLL);

        if (groups != null) {
            for (Group group : groups) {
                idx = group.packControls(expandBar, tab, idx, defaultValues, isSiaOrCidTab, isSia);
            }
        }
        
        // The legend adds no Text boxes, so the index comes back unchanged.
        idx = packLegend(expandBar, tab, idx, defaultValues);

        expandBar.setSpacing(8);
        tabItem.setControl(composite);

        return idx;
    }

    private void collectColorTypes(Set<ColorType> colors) {
        if (groups == null)
            return;

        for (Group group : groups) {
            group.collectColorTypes(colors);
        }        
    }

    private int packLegend(Composite parent, Text[] tab, int idx, boolean defaultValues) {
        
        // Uses only the events' colorType values, not the boolean color flag; DEFAULT is dropped,
        // so one legend line is written for each other type found.
        Set<ColorType> colors = new HashSet<>();
        collectColorTypes(colors);
        colors.remove(ColorType.DEFAULT);
        
        if (colors.size() <= 0)
            return idx;
        
        Display display = parent.getDisplay();
        
        // The set is a HashSet, so the order of the legend lines is not fixed.
        for (ColorType colorType : colors) {
            StyledText styledText = new StyledText(parent, SWT.NONE);
            // The message key is "legend" followed by the constant name, for example "legendCP".
            String text = Messages.getString("legend" + colorType.name());
            styledText.setText(text);
            // The text before the dash is coloured and bold, stopping one character short of the
            // dash: in "AB - x" the dash is at index 3, so the length is 2 and "AB" is styled.
            int tidx = text.indexOf("-");
            if(tidx >= 0) {
                StyleRange styleRange = new StyleRange();
                styleRange.foreground = colorType.getColor(display);
                styleRange.fontStyle = SWT.BOLD;
                styleRange.start = 0;
                styleRange.length = tidx - 1;
                styledText.setStyleRange(styleRange);
            }
        }
        return idx;
    }

    int fetchValues(String[] names, String[] values, String prefix, Text[] text, int idx) {
        if (groups == null)
            return idx;

        for (Group group : groups) {
            idx = group.fetchValues(names, values, prefix, text, idx);
        }
        
        return idx;
    }

    void updateValues(String prefix, Text[] text, Attributes attributes) {
        if (groups == null)
            return;
        
        for (Group group : groups) {
            group.updateValues(prefix, text, attributes);
        }
    }

    /**
     * Uses the map shared across the schema, so duplicate codes are found across sections.
     */
    void validate(Map<String, String> map) {
        if (groups == null)
            return;
        
        for (Group group : groups)
            group.validate(map);
    }
}
