/*
 * Edge between node indices n1 and n2, with endpoint positions and display flags; the copy
 * constructor gives the copy its own endpoint vectors and resets cross.
 */
package org.valrevo.app.untangle;

public class Link {

	public 	int			n1;	// indexNode
	public 	int			n2;	// indexNode
	public 	boolean		visible;
	public 	boolean		cross;
	public	boolean		opacity;
	public	Vector2D	p1;
	public	Vector2D	p2;
		
	Link(int aN1, int aN2, Vector2D aP1, Vector2D aP2) {
		n1 = aN1;
		n2 = aN2;
		p1 = aP1;
		p2 = aP2;
		cross = false;
		visible = true;
		opacity = false;
	}

	Link(Link aObj) {
		n1 = aObj.n1;
		n2 = aObj.n2;
		p1 = new Vector2D();
		p2 = new Vector2D();
		p1.set(aObj.p1);
		p2.set(aObj.p2);
		cross = false;
		visible = aObj.visible;
		opacity = aObj.opacity;
	}
}
