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
        GameObject byId;
		if ((byId = GameObject.getById(id)) != null) {
            byId.setPosition(n, n2);
        }
	}
	/**
	 * Clears and outlines the strip at y 152, then maps each object's progress to an x across
	 * ScreenSize.width, with n as the full-track progress.
	 */
	private static void drawRadar() {
		BaseCanvas.screen.setColor(0);
		BaseCanvas.fillRect(5, 152, ScreenSize.width, 6);
		BaseCanvas.screen.setColor(5616851);
		BaseCanvas.drawRect(5, 152, ScreenSize.width, 4);
		final int n = Cursor.cursorTable[1][2] << 3 << 8;
		int n2 = GameScreen.player.progress * ScreenSize.width / n;
		// Keeps the player marker at least 10 px in from the left.
		if (10 > n2) {
			n2 = 10;
		}
		// The closest-distance bound starts at Long.MAX_VALUE, so the first matching object is
		// taken and each nearer one replaces it.
		long n3 = Long.MAX_VALUE;
		GameScreen.enemy = null;
		for (GameObject obj = GameObject.listHeads[1]; obj != null; obj = obj.next) {
			if (obj.type == 24 && obj.flags[1] == 3) {
				final int n5 = obj.x - GameScreen.player.x;
				// Shifting jumpHeight right by 8 drops its low 8 bits before it raises the
				// player's reference y.
				final int n6 = obj.y - (GameScreen.player.y - (GameScreen.player.jumpHeight >> 8));
				long n4;
				if ((n4 = n5 * n5 + n6 * n6) < n3) {
					GameScreen.enemy = obj;
					n3 = n4;
				}
				final int n7 = obj.progress * ScreenSize.width / n;
				// The frame alternates between 16 and 17 with the parity of blinkTick, which makes
				// these markers blink.
				GameScreen.sprites[5].draw(BaseCanvas.screen, 16 + GameScreen.blinkTick % 2, n7, 154, 0, 0, 0);
			}
		}
		// The player marker is drawn after the loop, so it lies on top of the object markers.
		GameScreen.sprites[5].draw(BaseCanvas.screen, 15, n2, 152, 0, 0, 0);
	}
	
	/**
	 * While levelLoading is set, every object with an icon gets a bubble. Otherwise only objects
	 * whose timer is positive get one, and that timer loses frameTime on each call.
	 */
	private static void drawLabels() {
		GameObject next;
		final int n = 2;
		int n2;
		if (GameScreen.levelLoading) {
			for (GameObject gameObject = GameObject.listHeads[1]; gameObject != null; gameObject = next) {
				n2 = 60;
				// The bubble sits 60 px above the object; types 27 and 18, and type 2 with subtype
				// 16 or 9, add 3 px, and type 2 with subtype 15 adds 5 px.
				if (gameObject.type == 27 || gameObject.type == 18 || (gameObject.type == n && (gameObject.subtype == 16 || gameObject.subtype == 9))) {
					n2 += 3;
				}
				if (gameObject.type == n && gameObject.subtype == 15) {
					n2 += 5;
				}
				if (gameObject.type == 5) {}
				if (gameObject.icon >= 0) {
					drawBubble(gameObject.icon, gameObject.frame, gameObject.x + 3, gameObject.y - n2 - (gameObject.jumpHeight >> 8) - 6);
				}
				next = gameObject.next;
			}
			return;
		}
		for (GameObject gameObject2 = GameObject.listHeads[1]; gameObject2 != null; gameObject2 = next) {
			if (gameObject2.timer > 0) {
				gameObject2.timer -= BaseCanvas.frameTime;
				n2 = 60;
				if (gameObject2.type == 27 || gameObject2.type == 18) {
					n2 += 3;
				}
				if (gameObject2.type == 5) {}
				drawBubble(gameObject2.icon, gameObject2.frame, gameObject2.x + 3, gameObject2.y - n2 - (gameObject2.jumpHeight >> 8) - 6);
				// In play mode 1 the expired bubble's icon is cleared and the game state is set
				// to previousPlayMode.
				if (GameScreen.playMode == 1 && gameObject2.timer <= 0) {
					gameObject2.icon = -1;
					setGameState(GameScreen.previousPlayMode);
				}
			}
			next = gameObject2.next;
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
		final Sprite healthSprite = GameObject.spriteTable[14];
		healthSprite.draw(BaseCanvas.screen, 3, 110, 31, 33, 0, 0);
		GameScreen.sprites[3].drawText(BaseCanvas.screen, new StringBuffer().append(score).append("").toString(), 107, 35, 17, true);
		int spawnX = 2;
		int offsetX = 4;
		int offsetY = 0;

		// One box per unlock bit; the row wraps after the fourteenth box
		for (int cur = 0;cur < GameScreen.unlockEntryIds.length;cur++) {
			BaseCanvas.screen.setColor(16705280);
			// Box i sits at x 23 + 6i with a 3x5 outline, and its inside is filled when bit i of
			// unlockMask is set.
			BaseCanvas.drawRect(offsetX + 17 + spawnX, offsetY + 83, 3, 5);
			if ((unlockMask & 1 << cur) != 0) {
				BaseCanvas.screen.setColor(4468823);
				BaseCanvas.fillRect(offsetX + 17 + spawnX + 1, offsetY + 83 + 1, 2, 4);
			}
			spawnX += 2;
			offsetX += 4;
			if (cur == 13) {
				spawnX = 2;
				offsetX = 4;
				offsetY = 8;
			}
		}
	}

	/**
	 * Fills the track only when it is wider than 5 px, draws a strip 24 px narrower and keeps both
	 * colours in the instance fields.
	 */
	private void drawBar(final int x, final int y, final int w, final int x2, final boolean b, final int viewportHeight, final int barFillColor, final int barEdgeColor) {
		if (w > 5) {
			fillColoredRect(x, y, w, 5, viewportHeight);
		}
		BaseCanvas.screen.setColor(barFillColor);
		BaseCanvas.fillRect(x2, y + 1, w - 22 - 2, 3);
		this.barFillColor = barFillColor;
		this.barEdgeColor = barEdgeColor;
	}


	/**
	 * n is the x, n2 the capacity and n3 the value. Stage 20 moves the bar 10 px right.
	 */
	private static void drawHealthBar(int n, final int toScreenY, final int n2, int n3, final boolean b) {
		if (GameScreen.stage == 20) {
			n += 10;
		}
		final int x = n;
		// The value is capped at three times the capacity, one tier for each colour.
		if (n3 > n2 * 3) {
			n3 = n2 * 3;
		}
		// The track is the capacity, at most 100, scaled to 74%; a capacity of 42 gives 31 px.
		final int n4 = Math.min(100, n2) * 74 / 100;
		int n6;
		if (n2 == 0) {
			n6 = 0;
		} else {
			// The modulo keeps only the current tier, and the -1/+1 makes a full tier show as full
			// rather than empty. Value 63 with capacity 42 gives (20 + 1) * 74 / 100 = 15 px in
			// the middle tier.
			n6 = ((n3 - 1) % Math.min(100, n2) + 1) * 74 / 100;
		}
		fillColoredRect(x, toScreenY, n4, 5, 0);
		final int n7 = x + 1;
		int n8;
		// The bar colour shows how many times the value fills the capacity
		if (n3 > Math.min(100, n2) << 1) {
			if (n6 > 5) {
				fillColoredRect(x, toScreenY, n6, 5, 1808640);
			}
			BaseCanvas.screen.setColor(2359082);
			BaseCanvas.fillRect(n7, toScreenY + 1, n6 - 22 - 2, 3);
			n8 = 2359082;
		} else if (n3 > Math.min(100, n2)) {
			if (n6 > 5) {
				fillColoredRect(x, toScreenY, n6, 5, 10049280);
			}
			BaseCanvas.screen.setColor(16764451);
			BaseCanvas.fillRect(n7, toScreenY + 1, n6 - 22 - 2, 3);
			n8 = 16764451;
		} else {
			if (GameScreen.stage == 20) {
				BaseCanvas.screen.setColor(16743201);
				BaseCanvas.fillRect(n7, toScreenY + 1, n6 - 22 - 2, 3);
				fillColoredRect(x, toScreenY, n6, 5, 10034432);
			} else {
				if (n6 > 5) {
					fillColoredRect(x, toScreenY, n6, 5, 10034432);
				}
				BaseCanvas.screen.setColor(16743201);
				BaseCanvas.fillRect(n7, toScreenY + 1, n6 - 22 - 2, 3);
			}
			n8 = 16743201;
		}
		int n11 = x + (n6 - 22 - 1);
		// Drawing is clipped to the track and then reset to the full 128x160 screen.
		BaseCanvas.clip(x + 1, toScreenY, n4, 5);
		if (n6 > 0 && n11 < 15 && x == 26 && toScreenY == 9) {
			n11 = 12;
		}
		if (GameObject.comicObject != null && GameObject.comicObject.cinematicType > 0 && n11 < -26 && x == 10 && toScreenY == 152) {
			new StringBuffer().append("enemy gradientX = ").append(n11);
		}
		fillColoredRect(n7, toScreenY + 1, n6 - 2, 3, n8);
		BaseCanvas.clip(0, 0, 128, 160);
	}

	/**
	 * Shows at most 3 segments, one per 30 points of attributeC, each holding 1000 units of n3 and
	 * starting 23 px after the last.
	 */
	private static void drawMeter(final int n, final int n2, final int n3) {
        final int barCount = GameScreen.attributeC / 30;
		// Bit 9 of the millisecond clock flips every 512 ms and drives the flashing of full
		// segments.
		final boolean b = (System.currentTimeMillis() & 0x200L) != 0x0L;
		int n4 = barCount;
		if (barCount > 3) {
			n4 = 3;
		}
		int n5 = n;
		// Each segment holds 1000 units
		for (int i = 0; i < n4; ++i) {
			int n6;
			if ((i + 1) * 1000 <= n3) {
				n6 = 1000;
			} else if ((n6 = n3 - i * 1000) < 0) {
				n6 = 0;
			}
            // Scales the segment's share to 20 px; n3 = 2500 gives 20, 20 and 10, and a share of 0
            // gives 0.
            final int barWidth = ((n6 - 1) % 1000 + 1) * 20 / 1000;
			BaseCanvas.clip(0, 0, 128, 160);
			final int n7 = n5;
			int n8;
			// A full segment flashes white while b is set.
			if (n6 >= 1000 && b) {
				n8 = 16777215;
			} else {
				n8 = 0;
			}
			fillColoredRect(n5, 19, 20, 5, 25962);
			fillColoredRect(n5 + 1, 20, 17, 3, n8);
			int n9;
			if (barWidth > 5) {
				if (n6 >= 1000 && b) {
					n9 = 16777215;
				} else {
					n9 = 8947848;
				}
				fillColoredRect(n5, 19, barWidth, 5, n9);
			}
			n9 = 51666;
			// Only the first segment is drawn through a clip that limits its inner strip to the
			// segment's box.
			if (i == 0) {
				BaseCanvas.screen.setColor(51666);
				BaseCanvas.fillRect(n5 + 1, 20, barWidth - 22 - 2, 3);
				final int n10 = n5 + (barWidth - 22 - 1);
				BaseCanvas.clip(n7 + 1, 19, 20, 5);
				fillColoredRect(n10, 20, 21, 3, n9);
			} else {
				fillColoredRect(n5 + 2, 20, barWidth - 2 - 1, 3, n9);
			}
			n5 += 20 + 3;
		}
		BaseCanvas.clip(0, 0, 128, 160);
	}
}
