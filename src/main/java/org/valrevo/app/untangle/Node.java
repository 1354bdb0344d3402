/*
 * Draws one node as a shaded circle at pos in canvas units, with a white ring when selected. The
 * link count sets the colour: prepareShader() picks a base colour and builds a radial gradient
 * from it, and linkAdd() rebuilds that gradient after each addition. The down counter swaps in a
 * fixed pressed gradient, and opacity lowers the paint alpha.
 */
package org.valrevo.app.untangle;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import java.util.ArrayList;

public class Node {

	public static final float NodeRadius = 0.06f;
	
	/**
	 * A counter, not a flag: each setDown(true) adds one and each setDown(false) removes one,
	 * stopping at zero, so the node stays pressed until every press is released.
	 */
	public int	down;
	public Vector2D pos;
	public float size;

	public float dir;
	public boolean	visible;
	public boolean	select;
	public boolean	opacity;

	private Paint paint;
	/**
	 * The stroke width is in canvas units like the radius, about 18% of the default radius of
	 * 0.06.
	 */
	private Paint paintSelect	= new Paint(Paint.ANTI_ALIAS_FLAG);
	private	ArrayList<Integer>	links;
	private boolean				antialiasing;
	
	private Shader shaderDown;
	private Shader shaderUp;

	Node(Vector2D aPos) {
		paintSelect.setStrokeWidth(0.0108f);
		paintSelect.setColor(Color.WHITE);
		paintSelect.setStyle(Paint.Style.STROKE);

		links = new ArrayList<>();

		pos = aPos;
		dir = 0;
		visible = true;
		select = false;
		opacity = false;
		size = NodeRadius;
		antialiasing = true;

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		// shaderUp
		prepareShader();

		// shaderDown
		shaderDown = new RadialGradient(-size * 0.4f, -size * 0.4f, size,
				new int[]{ Color.rgb(150, 190, 150), Color.rgb(60, 200, 180), Color.rgb(30, 160, 140) },
				new float[]{ 0, .25f, 1f },
				Shader.TileMode.CLAMP);
	}

	private void prepareShader() {
		int colorShaderDown = Color.rgb(50, 200, 50);

		// Base colour by link count: 0–3 links keep (50,200,50), 4–5 give (150,200,50), 6–8 give
		// (200,150,50), 9–12 give (150,50,150), and 13 or more give (90,90,180).
		if (links.size() > 12) {
			colorShaderDown = Color.rgb(90, 90, 180);
		} else if (links.size() > 8) {
			colorShaderDown = Color.rgb(150, 50, 150);
		} else if (links.size() > 5) {
			colorShaderDown = Color.rgb(200, 150, 50);
		} else if (links.size() > 3) {
			colorShaderDown = Color.rgb(150, 200, 50);
		}

		// The middle and inner stops are successively brightened versions of the base colour,
		// built with UiElement.setColorBright().
		int colorShaderMid = UiElement.setColorBright(colorShaderDown, 50);
		int colorShaderUp = UiElement.setColorBright(colorShaderMid, 100);

		shaderUp = new RadialGradient(-size * 0.4f, -size * 0.4f, size,
				new int[]{ colorShaderUp, colorShaderMid, colorShaderDown},
				new float[]{ 0, .25f, 1f },
				Shader.TileMode.CLAMP);

		paint.setShader(shaderUp);
	}

	public ArrayList<Integer> linksArray() {
		return links;
	}

	public void linkAdd(Integer aLink) {
		links.add(aLink);

		prepareShader();
	}

	public int linksCount() {
		return links.size();
	}

	public boolean isDown() {
		return (down != 0);
	}

	public void setAntialiasing(boolean aActive) {
		antialiasing = aActive;
		if (antialiasing) {
			paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		} else {
			paint.setFlags(0);
		}
	}

	public void setVisible(boolean aActive) {
		visible = aActive;
	}

	public void setSelect(boolean aActive) {
		select = aActive;
	}
	
	public void setOpacity(boolean aActive) {
		opacity = aActive;
		if (opacity) {
			// An alpha of 130 out of 255 draws the node about half transparent.
			paint.setAlpha(130);
		} else {
			paint.setAlpha(255);
		}
	}

	public void setDown(boolean aActive) {

		if (aActive) {
			down++;
		} else if (down > 0) {
			down--;
		}

		if (down > 0) {
			paint.setShader(shaderDown);
			// Pressed nodes are always antialiased; releasing the node restores the antialiasing
			// setting.
			paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		} else {
			paint.setShader(shaderUp);
			if (antialiasing) {
				paint.setFlags(Paint.ANTI_ALIAS_FLAG);
			} else {
				paint.setFlags(0);
			}
		}
	}

	public void draw(Canvas canvas) {
		if (visible) {
			// Translates to pos and back instead of using save/restore; the circle is drawn around
			// the origin.
			canvas.translate(pos.x, pos.y);
			
			canvas.drawCircle(0, 0, size, paint);
			
			if (select) {
				canvas.drawCircle(0, 0, size, paintSelect);
			}

			canvas.translate(-pos.x, -pos.y);
		}
	}
}
