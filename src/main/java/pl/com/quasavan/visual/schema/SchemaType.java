/*
 * Root of a device description: sections contain groups, and groups contain event descriptors.
 * createTab builds the editor widgets and fills a Text array shared by all of them, numbering
 * slots in tree order. fetchValues and updateValues walk the tree in that same order, so they must
 * run against the array that createTab filled. validate, called by the resolver after
 * unmarshalling, drops empty sections and requires every event code to be unique across the whole
 * schema.
 */
package pl.com.quasavan.visual.schema;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;
import org.xml.sax.Attributes;

import pl.com.quasavan.logic.DeviceType;

@XmlRootElement
@XmlSeeAlso({ Section.class, Group.class, EventDescriptor.class })
public class SchemaType {

    private DeviceType deviceType;
    private List<Section> sections;
    private MessageBinding xmlName;
    private MessageBinding siaName;
    private MessageBinding cidName;
    private boolean timeSyncEnabled;

    // A single unnamed section gives a bordered panel with one ExpandBar and no tabs; otherwise
    // the result is a TabFolder with one tab per visible section. tab needs room for getSize()
    // entries, the most slots this walk can assign; maxLength and isSia are not read here.
    public Control createTab(Composite parent, Text[] tab, int maxLength, boolean defaultValues, boolean isSiaOrCidTab, boolean isSia) {
        if (sections.size() == 1 && sections.get(0).getName() == null) {
            Composite composite = new Composite(parent, SWT.BORDER);
            composite.setLayout(new FillLayout());

            GridData gridData = new GridData();
            gridData.horizontalAlignment = SWT.FILL;
            gridData.verticalAlignment = SWT.FILL;
            gridData.grabExcessHorizontalSpace = true;
            gridData.grabExcessVerticalSpace = true;
            // Fixed preferred height, in pixels, for the panel without tabs.
            gridData.heightHint = 735;
            composite.setLayoutData(gridData);

            ExpandBar expandBar = new ExpandBar(composite, SWT.V_SCROLL);

            int idx = 0;
            List<Group> groups = sections.get(0).getGroups();
            for (Group group : groups) {
                idx = group.packControls(expandBar, tab, idx, defaultValues, isSiaOrCidTab, isSia);
            }
            return composite;
        } else {
            int idx = 0;
            TabFolder folder = new TabFolder(parent, SWT.NONE);
            GridData gridData = new GridData();
            gridData.horizontalSpan = 2;
            gridData.widthHint = 650;
            gridData.minimumHeight = 715;
            folder.setLayoutData(gridData);

            for (Section section : sections) {
                // Sections that are still empty get no tab and no slots.
                if (section.isEmpty()) {
                    continue;
                }
                // A section is visible if it has any non-SIA group, or any SIA-only group while
                // this is a SIA/CID tab. A section with only SIA-only groups on a plain tab is
                // therefore walked without widgets.
                boolean isThereAnySiaGroup = false;
                boolean isThereAnyXmlGroup = false;
                for (Group group : section.getGroups()) {
                    if(group.isSiaOrCidGroupOnly()) {
                        isThereAnySiaGroup = true;
                    } else {
                        isThereAnyXmlGroup = true;
                    }
                }
                boolean isSectionVisible = isThereAnyXmlGroup ||  isThereAnySiaGroup && isSiaOrCidTab;
                
                idx = section.packControls(folder, tab, idx, defaultValues, isSectionVisible, isSiaOrCidTab, isSia);
            }
            return folder;
        }
    }

    @XmlAttribute
    public DeviceType getDeviceType() {
        return this.deviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    @XmlElement(name = "section")
    public List<Section> getSections() {
        return this.sections;
    }

    public void setSections(List<Section> sections) {
        this.sections = sections;
    }

    public MessageBinding getXmlName() {
        return xmlName;
    }

    public void setXmlName(MessageBinding xmlName) {
        this.xmlName = xmlName;
    }

    public MessageBinding getSiaName() {
        return siaName;
    }

    public void setSiaName(MessageBinding siaName) {
        this.siaName = siaName;
    }

    public MessageBinding getCidName() {
        return cidName;
    }

    public void setCidName(MessageBinding cidName) {
        this.cidName = cidName;
    }

    @XmlAttribute
    public boolean isTimeSyncEnabled() {
        return timeSyncEnabled;
    }

    public void setTimeSyncEnabled(boolean timeSyncEnabled) {
        this.timeSyncEnabled = timeSyncEnabled;
    }

    @XmlTransient
    public boolean isEmpty() {
        // Kept out of the XML; true only when neither a device type nor a sections list was read.
        return deviceType == null && sections == null;
    }

    // Adds up the non-empty events of all sections; sections with 3 and 4 events give 7.
    public int getSize() {
        if (sections == null)
            return 0;

        int size = 0;

        for (Section section : sections) {
            size += section.getSize();
        }
        
        return size;
    }

    // Unlike the walks in Section and Group, there is no null check here, so sections must be set.
    public int fetchValues(String[] names, String[] values, String prefix, Text[] text, int idx) {
        for (Section section : sections) {
            idx = section.fetchValues(names, values, prefix, text, idx);
        }
        
        return idx;
    }

    public void updateValues(String prefix, Text[] text, Attributes attributes) {
        for (Section section : sections) {
            section.updateValues(prefix, text, attributes);
        }
    }

    @PostConstruct
    public void validate() {
        // Removal goes through the iterator so that the list can be changed while it is being
        // walked.
        Iterator<Section> it = sections.iterator();
        while (it.hasNext()) {
            Section s = it.next();
            if (s.isEmpty())
                it.remove();
        }
        
        // One map is shared by all sections, so a code repeated in two different sections still
        // throws.
        Map<String, String> map = new HashMap<>();
        for (Section section : sections) {
            section.validate(map);
        }
    }

}
