package pop2;

/**
 * The prince: moved by GameScreen.keyState each frame. x and y are the top left of his body in
 * map pixels; he is 16 pixels tall, or 8 while rolling low.
 */
public class Prince {
	int x;
	int y;
	int height = 16;
	int vx;
	int vy;
	int facing = 1;
	int health;
	int maxHealth;
	int energy;
	/** 4 attack, 11 raising the dagger just found; others are not timed. */
	int action;
	int actionTimer;
	int hurtTimer;
	/** Frames left of the push away from a wall after a wall-jump. */
	int pushTimer;

	void setAction(int action, int n) {
		this.action = action;
		// Raising the dagger is held for 10 frames, an attack for 3.
		actionTimer = ((action == 11) ? 10 : 3) * n;
	}

	boolean onGround() {
		return Level.standing(x, y, 8, height, -1);
	}

	/**
	 * Returns the row of a ledge one or two tiles above his head that he can climb onto, or -1.
	 */
	int ledgeAbove() {
		for (int row = (y >> 3) - 1; row >= (y >> 3) - 2; row--) {
			if ((GameScreen.tileType((x + 4) >> 3, row) == 1)
					&& (!Level.blocked(x, row * 8 - 16, 8, 16, -1))) {
				return row;
			}
		}
		return -1;
	}

	void hurt() {
		if (hurtTimer > 0) {
			return;
		}
		hurtTimer = 15;
		health -= 1;
		GameScreen.damageTaken += 1;
		GameScreen.clearTop = true;
		GameScreen.playSound(12, 1);
		if (health <= 0) {
			GameScreen.finishLevel(false);
		}
	}

	void update() {
		byte[] keys = GameScreen.keyState;
		byte[] progress = SaveData.progress;
		if (hurtTimer > 0) {
			hurtTimer -= 1;
		}
		if (actionTimer > 0) {
			actionTimer -= 1;
			// He stands still while he raises the dagger.
			if (action == 11) {
				return;
			}
		}
		boolean ground = onGround();
		int dir = 0;
		if (keys[2] > 0) {
			dir = -1;
		} else if (keys[3] > 0) {
			dir = 1;
		}
		// A double tap of 4 or 6, held, rolls him low; he stands again once there is room.
		boolean roll = (progress[3] != 0) && (ground) && ((keys[2] == 3) || (keys[3] == 3));
		if ((roll) && (height == 16)) {
			y += 8;
			height = 8;
		} else if ((!roll) && (height == 8) && (!Level.blocked(x, y - 8, 8, 16, -1))) {
			y -= 8;
			height = 16;
		}
		if ((keys[0] == 1) && (height == 16)) {
			if (ground) {
				int row = ledgeAbove();
				if (row >= 0) {
					y = row * 8 - 16;
				} else {
					vy = -6;
				}
			} else if ((progress[2] != 0) && (Level.blocked(x + facing, y, 8, height, -1))) {
				// Wall-jump: turns round and jumps up off the wall he has jumped against.
				facing = -facing;
				vy = -6;
				pushTimer = 8;
			}
		} else if ((keys[1] == 1) && (ground) && (Level.ledgeAt(x, 8, y + height))
				&& (!Level.blocked(x, y + 1, 8, height, -1))) {
			// Climbs down through the ledge he stands on.
			y += 1;
		}
		if ((keys[4] == 1) && (progress[0] != 0) && (height == 16)) {
			setAction(4, 1);
			Level.attack((facing > 0) ? x : x - 12, y + 2, 20, 10);
		}
		// Wall-run: from the top of a jump, holding 2 runs him fast without falling while his
		// energy lasts.
		boolean wallRun = (!ground) && (keys[0] > 0) && (progress[1] != 0) && (energy > 0)
				&& (vy >= 0) && (height == 16);
		if (wallRun) {
			vy = 0;
			energy -= 1;
			GameScreen.clearTop = true;
		} else if ((ground) && (energy < Level.MAX_ENERGY) && ((Level.frame & 7) == 0)) {
			// Energy comes back one point every 8 frames on the ground: 20 points in 13 s.
			energy += 1;
			GameScreen.clearTop = true;
		}
		if (pushTimer > 0) {
			pushTimer -= 1;
			vx = facing * 2;
		} else if (wallRun) {
			vx = facing * 4;
		} else {
			if (dir != 0) {
				facing = dir;
			}
			vx = dir * ((height == 16) ? 2 : ((roll) ? 4 : 1));
		}
		int step = (vx > 0) ? 1 : -1;
		for (int i = vx * step; i > 0; i--) {
			if (Level.blocked(x + step, y, 8, height, -1)) {
				if (ground) {
					Level.push(x + step, y, height, step);
				}
				break;
			}
			x += step;
		}
		step = (vy > 0) ? 1 : -1;
		for (int i = vy * step; i > 0; i--) {
			if ((Level.blocked(x, y + step, 8, height, -1))
					|| ((step > 0) && (Level.ledgeAt(x, 8, y + height)))) {
				vy = 0;
				break;
			}
			y += step;
		}
		if ((!wallRun) && (!onGround()) && (vy < 6)) {
			vy += 1;
		}
		// The exit is the tile at his feet.
		if (GameScreen.tileType((x + 4) >> 3, (y + height - 1) >> 3) == 5) {
			GameScreen.finishLevel(true);
		}
	}
}
