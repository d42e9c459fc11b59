/*
 * Drawing is driven by one listener. Mouse events set the hover and pressed flags, focus events
 * change no field, and every event except Paint ends in redraw(). The next Paint then picks a
 * colour set from those flags, enablement and focus, and draws fill, border and text with it. The
 * setters store text, margins and colours, and computeSize measures the text so layouts can size
 * the button.
 */
package pl.com.quasavan.visual.customControls;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Pattern;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Button drawn as a filled, optionally rounded rectangle with its text centred. Each state has
 * four colours: top and bottom of the fill (a vertical gradient), border and text. The state is
 * inactive when disabled, clicked while the mouse button is down, hover while the mouse is over
 * it, selected while it has the focus, and default otherwise.
 */
public class CustomButton extends Canvas {

	/**
	 * Corner arc in pixels, used only when rounded corners are on; with them off the arc is 0 and
	 * the corners are square.
	 */
	private static final int ARC = 10;

	private String text = "";
	private int innerMarginWidth;
	private int innerMarginHeight;
	private boolean roundedCorners;

	/**
	 * Each array holds top fill, bottom fill, border and text colour in that order, as paint reads
	 * them by index 0 to 3.
	 */
	private Color[] defaultColors;
	private Color[] hoverColors;
	private Color[] selectedColors;
	private Color[] clickedColors;
	private Color[] inactiveColors;

	/**
	 * Written only by the listener and read by paint.
	 */
	private boolean hover;
	private boolean pressed;

	public CustomButton(Composite parent, int style) {
		// DOUBLE_BUFFERED is added to any given style so the redraw after each mouse event does
		// not flicker. The default colours start as the widget's own background and foreground, so
		// the fallback array used by paint is never null.
		super(parent, style | SWT.DOUBLE_BUFFERED);
		defaultColors = new Color[] { getBackground(), getBackground(), getForeground(), getForeground() };

		Listener listener = new Listener() {
			public void handleEvent(Event e) {
				switch (e.type) {
				case SWT.Paint:
					paint(e.gc);
					// Paint returns without calling redraw, which would otherwise queue a new
					// paint after every paint.
					return;
				case SWT.MouseEnter:
					hover = true;
					break;
				case SWT.MouseExit:
					hover = false;
					// Leaving the button while it is held down also drops the clicked look.
					pressed = false;
					break;
				case SWT.MouseDown:
					pressed = true;
					break;
				case SWT.MouseUp:
					pressed = false;
					break;
				}
				redraw();
			}
		};
		addListener(SWT.Paint, listener);
		addListener(SWT.MouseEnter, listener);
		addListener(SWT.MouseExit, listener);
		addListener(SWT.MouseDown, listener);
		addListener(SWT.MouseUp, listener);
		// Focus events fall through the switch to redraw, so gaining or losing focus shows or
		// drops the selected colours.
		addListener(SWT.FocusIn, listener);
		addListener(SWT.FocusOut, listener);
	}

	public void setText(String text) {
		this.text = text;
		redraw();
	}

	public void setInnerMarginWidth(int innerMarginWidth) {
		this.innerMarginWidth = innerMarginWidth;
	}

	public void setInnerMarginHeight(int innerMarginHeight) {
		this.innerMarginHeight = innerMarginHeight;
	}

	public void setRoundedCorners(boolean roundedCorners) {
		this.roundedCorners = roundedCorners;
		redraw();
	}

	public void setDefaultColors(Color top, Color bottom, Color border, Color font) {
		defaultColors = new Color[] { top, bottom, border, font };
		redraw();
	}

	public void setHoverColors(Color top, Color bottom, Color border, Color font) {
		hoverColors = new Color[] { top, bottom, border, font };
	}

	public void setSelectedColors(Color top, Color bottom, Color border, Color font) {
		selectedColors = new Color[] { top, bottom, border, font };
	}

	public void setClickedColors(Color top, Color bottom, Color border, Color font) {
		clickedColors = new Color[] { top, bottom, border, font };
	}

	public void setInactiveColors(Color top, Color bottom, Color border, Color font) {
		inactiveColors = new Color[] { top, bottom, border, font };
		redraw();
	}

	/**
	 * The text extent plus the inner margins and a one-pixel border on each side.
	 */
	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		GC gc = new GC(this);
		gc.setFont(getFont());
		Point extent = gc.textExtent(text);
		gc.dispose();
		// A hint replaces the measured size. With a text extent of 40 by 15 and margins of 5 and
		// 3, the size is 40 + 10 + 2 = 52 by 15 + 6 + 2 = 23 before computeTrim adds any trim of
		// the style.
		int width = (wHint != SWT.DEFAULT) ? wHint : extent.x + 2 * innerMarginWidth + 2;
		int height = (hHint != SWT.DEFAULT) ? hHint : extent.y + 2 * innerMarginHeight + 2;
		Rectangle trim = computeTrim(0, 0, width, height);
		return new Point(trim.width, trim.height);
	}

	private void paint(GC gc) {
		Color[] colors;
		if (!isEnabled())
			colors = inactiveColors;
		else if (pressed)
			colors = clickedColors;
		else if (hover)
			colors = hoverColors;
		else if (isFocusControl())
			colors = selectedColors;
		else
			colors = defaultColors;
		// A state without its own colours is drawn like the default one.
		if (colors == null)
			colors = defaultColors;

		Rectangle area = getClientArea();
		int arc = roundedCorners ? ARC : 0;
		gc.setAntialias(SWT.ON);

		// Vertical gradient from colour 0 at y = 0 to colour 1 at the client height.
		Pattern fill = new Pattern(getDisplay(), 0, 0, 0, area.height, colors[0], colors[1]);
		gc.setBackgroundPattern(fill);
		// Width and height minus one keep the right and bottom border pixels inside the client
		// area.
		gc.fillRoundRectangle(0, 0, area.width - 1, area.height - 1, arc, arc);
		// The pattern is detached before it is disposed, since the same GC still draws the border
		// and text.
		gc.setBackgroundPattern(null);
		fill.dispose();

		gc.setForeground(colors[2]);
		gc.drawRoundRectangle(0, 0, area.width - 1, area.height - 1, arc, arc);

		gc.setForeground(colors[3]);
		gc.setFont(getFont());
		Point extent = gc.textExtent(text);
		// Centred by halving the spare space: a width of 52 and text of 40 gives x = 6. Drawing
		// transparently lets the gradient show behind the text.
		gc.drawText(text, (area.width - extent.x) / 2, (area.height - extent.y) / 2, true);
	}
}
