/*
 * Steps a frame animation one tick per draw call and draws the current frame through ScreenUtil.
 * Each instance keeps one cursor (frameIndex, timer, cycles), and all four draw methods advance
 * that same cursor, so one instance should be driven by one frame table. start must run before
 * drawing, because the constructor and stop leave running false and frameIndex at -1.
 */
import javax.microedition.lcdui.Image;

public class FrameAnimator {
	public int speed;
	public static int drawCount = 0;
	public static int updateCount = 0;
	public boolean running;
	public int cycles;
	public boolean looping;
	public int timer;
	public int frameIndex;

	public FrameAnimator() {
		running = false;
		cycles = 0;
		looping = true;
		// -9999 marks an unloaded timer, and the next draw loads it from the current frame's
		// duration.
		timer = -9999;
		frameIndex = -1;
		speed = 1;
	}

	public final void start() {
		running = true;
		cycles = 0;
		frameIndex = 0;
		timer = -9999;
		looping = true;
	}

	public final void stop() {
		running = false;
		cycles = 0;
		timer = -9999;
		frameIndex = -1;
	}

	/**
	 * Frame rows are {srcX, srcY, duration}, and k and l are the cell width and height. Returns 1
	 * only on the call that wraps past the last frame. With durations {3,3,3} and speed 4, the
	 * first call draws frame 0, the timer drops to -1, and the loop moves to frame 1 with timer 2.
	 */
	public final int drawFrame(Image image, int i, int j, int[][] ai, int k,
			int l) {
		boolean flag = false;
		if (running) {
			if (timer == -9999)
				timer = ai[frameIndex][2];
			if (timer > 0)
				ScreenUtil.drawImageClipped(image, i, j, ai[frameIndex][0],
						ai[frameIndex][1], k, l);
			timer -= speed;
			// The loop can skip several frames when speed exceeds their durations, and it needs
			// positive durations to end. With looping false the frame stays put and only its own
			// duration is added again.
			if (timer <= 0)
				while (timer <= 0) {
					if (looping) {
						frameIndex++;
						if (frameIndex == ai.length) {
							frameIndex = 0;
							cycles++;
							flag = true;
						}
					}
					timer += ai[frameIndex][2];
				}
		}
		return flag ? 1 : 0;
	}

	public final int drawFrame(MapImage bGMap, int i, int j, int[][] ai,
			int k, int l) {
		boolean flag = false;
		if (running) {
			if (timer == -9999)
				timer = ai[frameIndex][2];
			if (timer > 0)
				ScreenUtil.drawSprite(bGMap, i, j, ai[frameIndex][0],
						ai[frameIndex][1], k, l);
			timer -= speed;
			if (timer <= 0)
				while (timer <= 0) {
					if (looping) {
						frameIndex++;
						if (frameIndex == ai.length) {
							frameIndex = 0;
							cycles++;
							flag = true;
						}
					}
					timer += ai[frameIndex][2];
				}
		}
		return flag ? 1 : 0;
	}

	/**
	 * Each frame is a list of parts {x, y, srcX, srcY, width, height, duration}. Every part is
	 * drawn, but only part 0's duration is read, and the timer drops by 1 rather than by speed.
	 */
	public final int drawMulti(Image image, int[][][] ai) {
		boolean flag = false;
		try {
			if (running) {
				if (timer == -9999)
					timer = ai[frameIndex][0][6];
				if (timer > 0) {
					for (int i = 0; i < ai[frameIndex].length; i++)
						ScreenUtil.drawImageClipped(image,
								ai[frameIndex][i][0], ai[frameIndex][i][1],
								ai[frameIndex][i][2], ai[frameIndex][i][3],
								ai[frameIndex][i][4], ai[frameIndex][i][5]);

				}
				timer--;
				if (timer <= 0)
					while (timer <= 0) {
						if (looping) {
							frameIndex++;
							if (frameIndex == ai.length) {
								frameIndex = 0;
								cycles++;
								flag = true;
							}
						}
						timer += ai[frameIndex][0][6];
					}
			}
		} catch (Exception exception) {
			System.out
					.println("ERROR DrawMulti(Image image,int[][][] maps)");
			System.out.println(exception);
		}
		return flag ? 1 : 0;
	}

	public final int drawMulti(MapImage bGMap, int[][][] ai) {
		boolean flag = false;
		try {
			if (running) {
				if (timer == -9999)
					timer = ai[frameIndex][0][6];
				if (timer > 0) {
					for (int i = 0; i < ai[frameIndex].length; i++)
						ScreenUtil.drawSprite(bGMap, ai[frameIndex][i][0],
								ai[frameIndex][i][1], ai[frameIndex][i][2],
								ai[frameIndex][i][3], ai[frameIndex][i][4],
								ai[frameIndex][i][5]);

				}
				timer--;
				if (timer <= 0)
					while (timer <= 0) {
						if (looping) {
							frameIndex++;
							if (frameIndex == ai.length) {
								frameIndex = 0;
								cycles++;
								flag = true;
							}
						}
						timer += ai[frameIndex][0][6];
					}
			}
		} catch (Exception exception) {
			System.out
					.println("ERROR DrawMulti(Image image,int[][][] maps)");
			System.out.println(exception);
		}
		return flag ? 1 : 0;
	}
}
