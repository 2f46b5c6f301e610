/*
 * Paints a one-pixel bevel in shades of the component's own background and reports a matching
 * one-pixel inset on every side. Type 2 is raised, any other non-zero type is lowered, and 0 draws
 * nothing and has zero insets.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

// A panel's bevel of one-pixel lines: outer bevel type 0 none, 1 lowered, 2 raised.
class BzBorder extends AbstractBorder {
	private int outerBevelType = 0;

	public void setOuterBevelType(int outerBevelType) {
		this.outerBevelType = outerBevelType;
	}

	public Insets getBorderInsets(Component c, Insets insets) {
		int width = outerBevelType == 0 ? 0 : 1;
		insets.set(width, width, width, width);
		return insets;
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		if (outerBevelType == 0) return;
		Color light = c.getBackground().brighter();
		Color dark = c.getBackground().darker();
		g.setColor(outerBevelType == 2 ? light : dark);
		// The last pixel sits at x + width - 1. For example, with x 0 and width 100, the top line
		// runs from 0 to 99.
		g.drawLine(x, y, x + width - 1, y);
		g.drawLine(x, y, x, y + height - 1);
		g.setColor(outerBevelType == 2 ? dark : light);
		g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
		g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
	}
}
