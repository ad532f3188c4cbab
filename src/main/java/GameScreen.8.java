/*
 * Draws the HUD of a MIDP canvas from shared static state: a radar strip for the player and
 * type-24 objects, bubbles above objects, an info panel with three attributes, the score and
 * unlock boxes, and segmented bars. The player, stage, attribute and flag fields are written
 * elsewhere and only read here, except that drawRadar also sets enemy and drawLabels counts down
 * object timers. The player must be assigned before resetHud or drawRadar runs.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas implements Config, Listener, Layout2 {
	public static int stage;
	private static int blinkTick;
	private static boolean loadFinished;
	private static boolean hidden;
	private static boolean fullscreenMode;
	private static boolean drawFlag = false;
	private static int[] levelTextRanges;
	public static final int[] unlockEntryIds = {
		218, 219, 220, 221, 222, 223, 224, 225, 226, 227, 228, 229, 230, 231, 232, 233, 234, 235, 236, 237, 238, 239, 240, 241, 242, 243, 244, 245 };
	private int barFillColor;
	private int barEdgeColor;
	public static Sprite[] sprites;
	public static Cursor animator;
	public static int score;
	public static int attributeA;
	public static int attributeB;
	public static int attributeC;
	public static int unlockMask;
	public static GameObject enemy;
	private static boolean levelLoading;
	public static int playMode;
	public static int previousPlayMode;
	public static GameObject cameraFocus;
	public static GameObject player;

	static {
		GameScreen.levelTextRanges = new int[] { 2, 4, 3, 9, 6, 8, 7, 14, 15, 18, 16 };
	}
	private static void resetHud() {
		GameScreen.cameraFocus.setPosition(23, -1);
		updateEntity(-2, -1, false);
		GameScreen.player.setState(0);
		setGameState(0);
		GameScreen.player.active = false;
		GameScreen.player.visible = false;
	}
	
	/**
	 * Looks the object up by id and does nothing if none is found; n3 is not used.
	 */
	static void moveEntity(final int id, final int n, final int n2, final int n3) {
        GameObject target;
		if ((target = GameObject.getById(id)) != null) {
            target.setPosition(n, n2);
        }
	}
	/**
	 * Clears and outlines the strip at y 152, then maps each object's progress to an x across
	 * ScreenSize.width, with trackLength as the full-track progress.
	 */
	private static void drawRadar() {
		BaseCanvas.screen.setColor(0);
		BaseCanvas.fillRect(5, 152, ScreenSize.width, 6);
		BaseCanvas.screen.setColor(5616851);
		BaseCanvas.drawRect(5, 152, ScreenSize.width, 4);
		final int trackLength = Cursor.cursorTable[1][2] << 3 << 8;
		int playerX = GameScreen.player.progress * ScreenSize.width / trackLength;
		// Keeps the player marker at least 10 px in from the left.
		if (10 > playerX) {
			playerX = 10;
		}
		// The closest-distance bound starts at Long.MAX_VALUE, so the first matching object is
		// taken and each nearer one replaces it.
		long nearestDist = Long.MAX_VALUE;
		GameScreen.enemy = null;
		for (GameObject obj = GameObject.listHeads[1]; obj != null; obj = obj.next) {
			if (obj.type == 24 && obj.flags[1] == 3) {
				final int dx = obj.x - GameScreen.player.x;
				// Shifting jumpHeight right by 8 drops its low 8 bits before it raises the
				// player's reference y.
				final int dy = obj.y - (GameScreen.player.y - (GameScreen.player.jumpHeight >> 8));
				long dist;
				if ((dist = dx * dx + dy * dy) < nearestDist) {
					GameScreen.enemy = obj;
					nearestDist = dist;
				}
				final int markerX = obj.progress * ScreenSize.width / trackLength;
				// The frame alternates between 16 and 17 with the parity of blinkTick, which makes
				// these markers blink.
				GameScreen.sprites[5].draw(BaseCanvas.screen, 16 + GameScreen.blinkTick % 2, markerX, 154, 0, 0, 0);
			}
		}
		// The player marker is drawn after the loop, so it lies on top of the object markers.
		GameScreen.sprites[5].draw(BaseCanvas.screen, 15, playerX, 152, 0, 0, 0);
	}
	
	/**
	 * While levelLoading is set, every object with an icon gets a bubble. Otherwise only objects
	 * whose timer is positive get one, and that timer loses frameTime on each call.
	 */
	private static void drawLabels() {
		GameObject next;
		int lift;
		if (GameScreen.levelLoading) {
			for (GameObject obj = GameObject.listHeads[1]; obj != null; obj = next) {
				lift = 60;
				// The bubble sits 60 px above the object; types 27 and 18, and type 2 with subtype
				// 16 or 9, add 3 px, and type 2 with subtype 15 adds 5 px.
				if (obj.type == 27 || obj.type == 18 || (obj.type == 2 && (obj.subtype == 16 || obj.subtype == 9))) {
					lift += 3;
				}
				if (obj.type == 2 && obj.subtype == 15) {
					lift += 5;
				}
				if (obj.type == 5) {}
				if (obj.icon >= 0) {
					drawBubble(obj.icon, obj.frame, obj.x + 3, obj.y - lift - (obj.jumpHeight >> 8) - 6);
				}
				next = obj.next;
			}
			return;
		}
		for (GameObject obj = GameObject.listHeads[1]; obj != null; obj = next) {
			if (obj.timer > 0) {
				obj.timer -= BaseCanvas.frameTime;
				lift = 60;
				if (obj.type == 27 || obj.type == 18) {
					lift += 3;
				}
				if (obj.type == 5) {}
				drawBubble(obj.icon, obj.frame, obj.x + 3, obj.y - lift - (obj.jumpHeight >> 8) - 6);
				// In play mode 1 the expired bubble's icon is cleared and the game state is set
				// to previousPlayMode.
				if (GameScreen.playMode == 1 && obj.timer <= 0) {
					obj.icon = -1;
					setGameState(GameScreen.previousPlayMode);
				}
			}
			next = obj.next;
		}
	}

	/**
	 * Caps the value at 300 and gives whole steps of 30, so 275 gives 9 and 450 gives 10; a
	 * negative value truncates toward zero, so -45 gives -1.
	 */
	private static int valueToCells(int value) {
		if (value > 300) {
			value = 300;
		}
		return value / 30;
	}

	private void drawInfoPanel() {
		drawItems(screen, 0, 119, 3);
		GameScreen.animator.update(BaseCanvas.frameTime);
		GameScreen.animator.reset();

		// An exception from text drawing is dropped, so the bars below are still drawn.
		try {
			drawHudText(3, 0, BaseCanvas.getText(52), 14, 31, 6);
			drawHudText(3, 0, new StringBuffer().append("").append(valueToCells(attributeA)).toString(), 77, 31, 10);
			drawHudText(3, 0, BaseCanvas.getText(53), 14, 50, 6);
			drawHudText(3, 0, new StringBuffer().append("").append(valueToCells(attributeB)).toString(), 77, 50, 10);
			drawHudText(3, 0, BaseCanvas.getText(54), 14, 69, 6);
			drawHudText(3, 0, new StringBuffer().append("").append(valueToCells(attributeC)).toString(), 77, 69, 10);
		} catch (Exception ex) {
		}

		final int healthWidth = 42;
		// Scales each attribute to the bar's 42-unit capacity; attributeA 45 gives 63.
		drawHealthBar(14, 38, 42, attributeA * healthWidth / 30, true);
		drawHealthBar(14, 57, 42, attributeB * healthWidth / 30, true);
		drawHealthBar(14, 76, 42, attributeC * healthWidth / 30, true);
		GameObject.spriteTable[14].draw(BaseCanvas.screen, 3, 110, 31, 33, 0, 0);
		GameScreen.sprites[3].drawText(BaseCanvas.screen, new StringBuffer().append(score).append("").toString(), 107, 35, 17, true);
		int gapX = 2;
		int offsetX = 4;
		int offsetY = 0;

		// One box per unlock bit; the row wraps after the fourteenth box
		for (int i = 0;i < GameScreen.unlockEntryIds.length;i++) {
			BaseCanvas.screen.setColor(16705280);
			// Box i sits at x 23 + 6i with a 3x5 outline, and its inside is filled when bit i of
			// unlockMask is set.
			BaseCanvas.drawRect(offsetX + 17 + gapX, offsetY + 83, 3, 5);
			if ((unlockMask & 1 << i) != 0) {
				BaseCanvas.screen.setColor(4468823);
				BaseCanvas.fillRect(offsetX + 17 + gapX + 1, offsetY + 83 + 1, 2, 4);
			}
			gapX += 2;
			offsetX += 4;
			if (i == 13) {
				gapX = 2;
				offsetX = 4;
				offsetY = 8;
			}
		}
	}

	/**
	 * Fills the track only when it is wider than 5 px, draws a strip 24 px narrower and keeps both
	 * colours in the instance fields.
	 */
	private void drawBar(final int x, final int y, final int w, final int x2, final boolean b, final int trackColor, final int barFillColor, final int barEdgeColor) {
		if (w > 5) {
			fillColoredRect(x, y, w, 5, trackColor);
		}
		BaseCanvas.screen.setColor(barFillColor);
		BaseCanvas.fillRect(x2, y + 1, w - 22 - 2, 3);
		this.barFillColor = barFillColor;
		this.barEdgeColor = barEdgeColor;
	}


	/**
	 * Draws value against capacity at x, y. Stage 20 moves the bar 10 px right.
	 */
	private static void drawHealthBar(int x, final int y, final int capacity, int value, final boolean b) {
		if (GameScreen.stage == 20) {
			x += 10;
		}
		// The value is capped at three times the capacity, one tier for each colour.
		if (value > capacity * 3) {
			value = capacity * 3;
		}
		// The track is the capacity, at most 100, scaled to 74%; a capacity of 42 gives 31 px.
		final int trackWidth = Math.min(100, capacity) * 74 / 100;
		int fillWidth;
		if (capacity == 0) {
			fillWidth = 0;
		} else {
			// The modulo keeps only the current tier, and the -1/+1 makes a full tier show as full
			// rather than empty. Value 63 with capacity 42 gives (20 + 1) * 74 / 100 = 15 px in
			// the middle tier.
			fillWidth = ((value - 1) % Math.min(100, capacity) + 1) * 74 / 100;
		}
		fillColoredRect(x, y, trackWidth, 5, 0);
		final int innerX = x + 1;
		int color;
		// The bar colour shows how many times the value fills the capacity
		if (value > Math.min(100, capacity) << 1) {
			if (fillWidth > 5) {
				fillColoredRect(x, y, fillWidth, 5, 1808640);
			}
			BaseCanvas.screen.setColor(2359082);
			BaseCanvas.fillRect(innerX, y + 1, fillWidth - 22 - 2, 3);
			color = 2359082;
		} else if (value > Math.min(100, capacity)) {
			if (fillWidth > 5) {
				fillColoredRect(x, y, fillWidth, 5, 10049280);
			}
			BaseCanvas.screen.setColor(16764451);
			BaseCanvas.fillRect(innerX, y + 1, fillWidth - 22 - 2, 3);
			color = 16764451;
		} else {
			if (GameScreen.stage == 20) {
				BaseCanvas.screen.setColor(16743201);
				BaseCanvas.fillRect(innerX, y + 1, fillWidth - 22 - 2, 3);
				fillColoredRect(x, y, fillWidth, 5, 10034432);
			} else {
				if (fillWidth > 5) {
					fillColoredRect(x, y, fillWidth, 5, 10034432);
				}
				BaseCanvas.screen.setColor(16743201);
				BaseCanvas.fillRect(innerX, y + 1, fillWidth - 22 - 2, 3);
			}
			color = 16743201;
		}
		int knobX = x + (fillWidth - 22 - 1);
		// Drawing is clipped to the track and then reset to the full 128x160 screen.
		BaseCanvas.clip(x + 1, y, trackWidth, 5);
		if (fillWidth > 0 && knobX < 15 && x == 26 && y == 9) {
			knobX = 12;
		}
		if (GameObject.comicObject != null && GameObject.comicObject.cinematicType > 0 && knobX < -26 && x == 10 && y == 152) {
			new StringBuffer().append("enemy gradientX = ").append(knobX);
		}
		fillColoredRect(innerX, y + 1, fillWidth - 2, 3, color);
		BaseCanvas.clip(0, 0, 128, 160);
	}

	/**
	 * Shows at most 3 segments, one per 30 points of attributeC, each holding 1000 units of
	 * amount and starting 23 px after the last.
	 */
	private static void drawMeter(final int x, final int n2, final int amount) {
        final int barCount = GameScreen.attributeC / 30;
		// Bit 9 of the millisecond clock flips every 512 ms and drives the flashing of full
		// segments.
		final boolean flash = (System.currentTimeMillis() & 0x200L) != 0x0L;
		int segments = barCount;
		if (barCount > 3) {
			segments = 3;
		}
		int segmentX = x;
		// Each segment holds 1000 units
		for (int i = 0; i < segments; ++i) {
			int share;
			if ((i + 1) * 1000 <= amount) {
				share = 1000;
			} else if ((share = amount - i * 1000) < 0) {
				share = 0;
			}
            // Scales the segment's share to 20 px; amount = 2500 gives 20, 20 and 10, and a share
            // of 0 gives 0.
            final int barWidth = ((share - 1) % 1000 + 1) * 20 / 1000;
			BaseCanvas.clip(0, 0, 128, 160);
			int innerColor;
			// A full segment flashes white while flash is set.
			if (share >= 1000 && flash) {
				innerColor = 16777215;
			} else {
				innerColor = 0;
			}
			fillColoredRect(segmentX, 19, 20, 5, 25962);
			fillColoredRect(segmentX + 1, 20, 17, 3, innerColor);
			int color;
			if (barWidth > 5) {
				if (share >= 1000 && flash) {
					color = 16777215;
				} else {
					color = 8947848;
				}
				fillColoredRect(segmentX, 19, barWidth, 5, color);
			}
			color = 51666;
			// Only the first segment is drawn through a clip that limits its inner strip to the
			// segment's box.
			if (i == 0) {
				BaseCanvas.screen.setColor(51666);
				BaseCanvas.fillRect(segmentX + 1, 20, barWidth - 22 - 2, 3);
				final int knobX = segmentX + (barWidth - 22 - 1);
				BaseCanvas.clip(segmentX + 1, 19, 20, 5);
				fillColoredRect(knobX, 20, 21, 3, color);
			} else {
				fillColoredRect(segmentX + 2, 20, barWidth - 2 - 1, 3, color);
			}
			segmentX += 20 + 3;
		}
		BaseCanvas.clip(0, 0, 128, 160);
	}
}
