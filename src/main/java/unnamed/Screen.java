/*
 * Contract for front-end screens: menu actions, key events, ticking, painting, pausing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Screen
{
	public boolean onMenuAction(int index);
	public boolean keyPressed(int key);
	public boolean keyReleased(int key);
	public void update();
	public void paint(Graphics g);
	public void onPause();
}
