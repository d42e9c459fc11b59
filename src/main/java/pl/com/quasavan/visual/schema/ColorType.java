/*
 * Maps a label colour category to an SWT system colour; DEFAULT stores 0, which isColor treats as
 * "no colour", while the other constants carry a system colour id.
 */
package pl.com.quasavan.visual.schema;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

public enum ColorType {
    DEFAULT, AG2(SWT.COLOR_DARK_GREEN), GD(SWT.COLOR_DARK_GREEN), CP(SWT.COLOR_DARK_BLUE);
    
    int systemColor;
    
    ColorType() {
        systemColor = 0;
    }
    
    ColorType(int systemColor) {
        this.systemColor = systemColor;
    }
    
    public boolean isColor() {
        return systemColor != 0;
    }
    
    public Color getColor(Display display) {
        return display.getSystemColor(systemColor);
    }

}
