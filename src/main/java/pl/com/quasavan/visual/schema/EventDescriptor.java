/*
 * Describes one event field of a device schema, read from XML by JAXB, and draws it as a label
 * plus a Text box in its group's grid. packControls stores the field's slot in a Text array that
 * is shared across the whole schema, and returns the next free slot. fetchValues and updateValues
 * later reach the widget through that stored slot, so they only line up once packControls has run
 * for the current array. validate records the event code in a map shared by the whole schema, so
 * codes must be unique across all groups and sections. Empty descriptors carry no data and only
 * fill grid cells.
 */
package pl.com.quasavan.visual.schema;

import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.xml.sax.Attributes;

import pl.com.quasavan.tools.Messages;

@XmlType
public class EventDescriptor {

    /**
     * These are copied for every label and text field built from any descriptor, so changing a
     * field here affects all of them.
     */
    private static GridData gridDataLabel = new GridData();
    /**
     * Layout template for the Text boxes, with the same fill, grab and 120-pixel width as the
     * label template.
     */
    private static GridData gridData = new GridData();

    static {
        gridDataLabel.horizontalAlignment = SWT.FILL;
        gridDataLabel.verticalAlignment = SWT.FILL;
        gridDataLabel.grabExcessHorizontalSpace = true;
        gridDataLabel.widthHint = 120;

        gridData.horizontalAlignment = SWT.FILL;
        gridData.verticalAlignment = SWT.FILL;
        gridData.grabExcessHorizontalSpace = true;
        gridData.widthHint = 120;
    }

    private String code;
    private String defaultValue;
    private MessageBinding name;
    /**
     * Read only when colorType is null: true paints the label dark green and sets the AG2 tooltip.
     */
    private Boolean color;
    private ColorType colorType;
    /**
     * Slot in the shared Text array assigned by the last packControls call; -1 marks an empty
     * descriptor, and the field is 0 until packControls has run.
     */
    private int textIdx;
    private boolean siaOnly;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public MessageBinding getName() {
        return this.name;
    }

    public void setName(MessageBinding name) {
        this.name = name;
    }

    @XmlAttribute
    public Boolean getColor() {
        return color;
    }

    public void setColor(Boolean color) {
        this.color = color;
    }
    
    @XmlAttribute
    public ColorType getColorType() {
        return colorType;
    }
    
    public void setColorType(ColorType colorType) {
        this.colorType = colorType;
    }

    @XmlTransient
    public boolean isEmpty() {
        // Kept out of the XML; a descriptor with no name, code or default value stands for a blank
        // cell in the grid.
        return name == null && code == null && defaultValue == null;
    }

    @XmlAttribute
    public boolean isSiaOnly() {
        return siaOnly;
    }

    public void setSiaOnly(boolean siaOnly) {
        this.siaOnly = siaOnly;
    }

    /**
     * Returns the next free slot. Example with idx 5: a visible non-empty event fills tab[5], sets
     * textIdx to 5 and returns 6; a SIA-only event on a non-SIA tab takes slot 5 without a widget
     * and returns 6; an empty descriptor returns 5. isSia is passed along but not read here.
     */
    public int packControls(Composite parent, Text[] tab, int idx, boolean defaultValues, boolean isSiaOrCidTab, boolean isSia) {
        if (this.isEmpty()) {
            textIdx = -1;
            // empty descriptor only fills the grid cells
            if (parent != null) {
                // Two blank labels take the place of a label/text pair, so the pairs that follow
                // in the four-column grid stay in their columns.
                new Label(parent, SWT.LEFT).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
                new Label(parent, SWT.LEFT).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            }
            return idx;
        }
        else {
            // hidden SIA-only event still reserves its slot in the text array
            if (this.siaOnly && !isSiaOrCidTab) {
                textIdx = idx;
                return idx + 1;
            }

            // A null parent means the group is hidden: no slot is used, and textIdx keeps whatever
            // value it held before.
            if (parent == null)
                return idx;

            Label label = new Label(parent, SWT.LEFT);
            // A non-empty descriptor drawn into a real parent must have a name, because getMessage
            // is called on it without a check.
            String labelName = name.getMessage();
            // The colon is added only if it is missing, so "Alarm" becomes "Alarm:" and "Alarm:"
            // stays as it is.
            if (!labelName.endsWith(":"))
                labelName = labelName.concat(":");
            label.setText(labelName);

            // Each control gets its own GridData copy, because SWT layout data must not be shared
            // between controls.
            label.setLayoutData(copyOf(gridDataLabel));
            manageLabelColor(label);

            tab[idx] = new Text(parent, SWT.LEFT | SWT.BORDER);
            tab[idx].setLayoutData(copyOf(gridData));
            tab[idx].setTextLimit(32);

            textIdx = idx;
            // The XML default is used only when defaults are requested; otherwise the box is
            // cleared.
            if (defaultValues && defaultValue != null) {
                tab[idx].setText(defaultValue);
            } else
                tab[idx].setText("");
        }
        return idx + 1;
    }

    /**
     * Blocks every key except hex digits, backspace and the left and right arrows. Once the text
     * holds 63 characters, every key except backspace is blocked, arrows included. For example,
     * typing 'A' into a 63-character text is rejected.
     */
    KeyAdapter validateHexCharactersListener = new KeyAdapter() {
        public void keyPressed(KeyEvent keyEvent) {
            char insertedCharacter = keyEvent.character;
            Text text = (Text) keyEvent.getSource();
            String strText = text.getText();
            keyEvent.doit = false;
            if (isHexCharacter(insertedCharacter) || keyEvent.character == '\b' || keyEvent.keyCode == SWT.ARROW_LEFT || keyEvent.keyCode == SWT.ARROW_RIGHT)
                keyEvent.doit = true;
            if (strText.length() == 63 && keyEvent.character != '\b')
                keyEvent.doit = false;
        }
    };

    /**
     * Lets every key through until the text holds 2 characters. From then on, only backspace and
     * the left and right arrows are accepted; no characters are filtered by type.
     */
    KeyAdapter validateSiaCharactersListener = new KeyAdapter() {
        public void keyPressed(KeyEvent keyEvent) {
            char insertedCharacter = keyEvent.character;
            Text text = (Text) keyEvent.getSource();
            String strText = text.getText();
            char c = keyEvent.character;
            if (strText.length() == 2 && keyEvent.character != '\b' && keyEvent.keyCode != SWT.ARROW_LEFT && keyEvent.keyCode != SWT.ARROW_RIGHT)
                keyEvent.doit = false;
            else
                keyEvent.doit = true;
        }
    };

    /**
     * Copies only the alignments, grab flags and size hints; spans, indents and minimum sizes stay
     * at their GridData defaults.
     */
    private static GridData copyOf(GridData src) {
        GridData gd = new GridData(src.horizontalAlignment, src.verticalAlignment, src.grabExcessHorizontalSpace, src.grabExcessVerticalSpace);
        gd.widthHint = src.widthHint;
        gd.heightHint = src.heightHint;
        return gd;
    }

    private boolean isHexCharacter(char insertedCharacter) {
        return insertedCharacter >= '0' && insertedCharacter <= '9' || insertedCharacter >= 'A' && insertedCharacter <= 'F' || insertedCharacter >= 'a' && insertedCharacter <= 'f';
    }

    /**
     * colorType takes precedence over the boolean color flag. Only GD and CP change the label
     * here, setting a colour and a tooltip; DEFAULT and AG2 given as a colorType leave the label
     * unchanged.
     */
    private void manageLabelColor(Label label) {
        Color color = null;
        String eventLabelToolTip = "";
        if (colorType != null) {
            Display d = label.getDisplay();

            switch (colorType) {
            case GD:
                color = d.getSystemColor(SWT.COLOR_DARK_GREEN);
                label.setToolTipText(Messages.getString("AddNewSchemaWizard.EventOnlyForGD302ToolTip"));
                break;
    
            case CP:
                color = d.getSystemColor(SWT.COLOR_DARK_BLUE);
                label.setToolTipText(Messages.getString("AddNewSchemaWizard.EventOnlyForCPX200ToolTip"));
                break;
    
            default:
                break;
            }
            if (color != null)
                label.setForeground(color);
            
        } else if (this.color != null && this.color == true) {
            color = label.getDisplay().getSystemColor(SWT.COLOR_DARK_GREEN);
            label.setForeground(color);
            label.setToolTipText(Messages.getString("AddNewSchemaWizard.EventOnlyForAG2ToolTip"));
        }
        
    }

    /**
     * Writes into parallel arrays at idx and returns idx + 1. For example, prefix "p_" and code
     * "E1" give names[idx] = "p_E1". A slot with no Text widget, such as a hidden SIA-only event,
     * yields an empty string.
     */
    public int fetchValues(String[] names, String[] values, String prefix, Text[] text, int idx) {
        if (!this.isEmpty() && textIdx != -1) {
            names[idx] = prefix + code;
            values[idx] = text[textIdx] == null ? "" : text[textIdx].getText();
            return idx + 1;
        } else
            return idx;
    }

    public void updateValues(String prefix, Text[] text, Attributes attributes) {
        String value;

        // Slots without a widget are skipped. A missing attribute or the literal "NULL" clears the
        // box instead of writing text.
        if (!this.isEmpty() && textIdx != -1 && text[textIdx] != null) {
            value = attributes.getValue(prefix + code);
            if (value != null && !value.equals("NULL"))
                text[textIdx].setText(value);
            else
                text[textIdx].setText("");
        }
    }

    /**
     * The map goes from code to label text. A second descriptor with the same code throws, naming
     * the code and the label already stored. Descriptors with a null code are not checked.
     */
    public void validate(Map<String, String> map) {
        if (!this.isEmpty() && this.code != null) {
            if (map.containsKey(this.code)) {
                throw new RuntimeException("duplicate key: " + this.code + ", " + map.get(this.code));
            }
            map.put(this.code, name.getMessage());
        }
    }

}
