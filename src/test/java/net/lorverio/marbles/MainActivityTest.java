/*
 * Robolectric tests that play MainActivity through its splash, menu, rounds, catches, misses, game
 * over, sharing, pausing and back handling. Each test builds a fresh activity with create or
 * launch, and then usually startRound, in that order. The helpers place, catchOne and fallPast
 * write slot kinds and margins straight into the activity's fields, and the activity's own frame
 * loop then handles those objects. The helpers idle and assertFrozen let that loop run by stepping
 * the paused clock.
 */
package net.lorverio.marbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Plays the game from MainActivity's real manifest, layout and resources. Frames are paused
 * so that they come one per frame interval as the clock is advanced, as on a device; otherwise
 * each frame advances the clock itself and one idle call can run a whole round.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Kept so that a test can drive the lifecycle directly, as the last test does with pause.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void pauseFrames() {
		// Runs before any activity is built, so every frame the activity posts waits for the clock
		// to reach its time.
		ShadowChoreographer.setPaused(true);
	}

	/** Lets ms pass a millisecond at a time, so that each frame comes when its time is reached. */
	private void idle(long ms) {
		for (long i = 0; i < ms; i++) {
			// Cost grows with ms: launch alone makes 2100 separate idle calls.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		}
	}

	private SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE. The activity reads its high score from this file and key, as
		// launchShowsTheStoredHighScore shows.
		return RuntimeEnvironment.getApplication().getSharedPreferences("pokerface", 0);
	}

	private String storedHighScore() {
		// The score is stored as Base64 of its text, so decoding gives back the exact digits
		// written; a stored "04" stays "04".
		return new String(Base64.decode(prefs().getString("pokerface", ""), Base64.DEFAULT));
	}

	private void create() {
		// setup() takes the activity through create, start and resume, so its layout and first
		// frame callbacks are in place.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private void launch() {
		create();
		// 2100 ms is past the 2000 ms after which the first test expects the splash to be gone and
		// the menu shown.
		idle(2100);
	}

	private void startRound() {
		activity.marblesPlay.performClick();
		// 1000 ms is long enough for the first falling objects to be in play, while 200 ms is not,
		// as the pause test relies on.
		idle(1000);
	}

	private int drawableOf(ImageView view) {
		// The shadow records the resource the drawable was created from, so it can be compared
		// with R.drawable constants.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private void touch(int action, float x) {
		long now = SystemClock.uptimeMillis();
		// Only x matters for which half is held; y is fixed at 300 and the meta state is 0.
		activity.marblesGameMenu.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 300, 0));
	}

	/** Holds the play area at x until the cup's first move and returns where the cup went. */
	private float firstMove(float x) {
		float from = activity.marblesCup.getX();
		touch(MotionEvent.ACTION_DOWN, x);
		// Capped at 100 ms, so a cup that never moves returns its old x and fails the caller's
		// assertion instead of looping forever.
		for (int i = 0; i < 100 && activity.marblesCup.getX() == from; i++) {
			idle(1);
		}
		float to = activity.marblesCup.getX();
		touch(MotionEvent.ACTION_UP, x);
		// The 300 ms after release lets the tilt ease back before the next measurement.
		idle(300);
		return to;
	}

	/** Puts the object in the slot at the given place as the given kind. */
	private void place(int slot, String type, int left, int top) {
		activity.badguytype[slot] = type;
		RelativeLayout.LayoutParams params =
				(RelativeLayout.LayoutParams) activity.badguys[slot].getLayoutParams();
		params.leftMargin = left;
		params.topMargin = top;
		// Setting the params again makes the new margins take effect at the next layout, which is
		// where getX and getY come from.
		activity.badguys[slot].setLayoutParams(params);
	}

	/** Drops an object of the given kind into the cup, keeping the other slot far from it. */
	private void catchOne(String type) {
		// Slot 1 is parked at the top-left so it can neither land in the cup nor fall past during
		// the 60 ms.
		place(1, "badguy", 0, 0);
		// The offsets place the object just above the cup. With the cup at x 200 and top 900, for
		// example, it goes to (218, 886).
		place(0, type, (int) activity.marblesCup.getX() + 18, activity.marblesCup.getTop() - 14);
		idle(60);
	}

	/** Lets an object of the given kind fall past the bottom, far from the cup. */
	private void fallPast(String type) {
		// Five pixels above the bottom edge, so a few frames carry it past.
		place(0, type, 0, activity.marblesGameMenu.getHeight() - 5);
		idle(60);
	}

	private void assertFrozen() {
		float y0 = activity.badguys[0].getY();
		float y1 = activity.badguys[1].getY();
		// Unchanged y after 300 ms means no frame moved either object.
		idle(300);
		assertEquals(y0, activity.badguys[0].getY(), 0);
		assertEquals(y1, activity.badguys[1].getY(), 0);
		assertEquals(R.drawable.playy, drawableOf(activity.marblesPause));
	}

	@Test
	public void launchShowsTheSplashThenTheMenuWithAFirstRunHighScore() {
		create();
		assertFalse(activity.getSupportActionBar().isShowing());
		assertEquals(View.VISIBLE, activity.marblesSplash.getVisibility());
		assertEquals(View.GONE, activity.marblesMenuLayout.getVisibility());
		idle(2000);
		assertEquals(View.GONE, activity.marblesSplash.getVisibility());
		assertEquals(View.VISIBLE, activity.marblesMenuLayout.getVisibility());
		// The first run shows two spaces before 0, with a drawable on the left.
		assertEquals("  0", activity.marblesHighScore.getText().toString());
		assertNotNull(activity.marblesHighScore.getCompoundDrawables()[0]);
	}

	@Test
	public void launchShowsTheStoredHighScore() {
		prefs().edit().putString("pokerface", Base64.encodeToString("42".getBytes(), Base64.DEFAULT)).commit();
		launch();
		assertEquals("  42", activity.marblesHighScore.getText().toString());
	}

	@Test
	public void playStartsARoundWithTwoFallingObjects() {
		launch();
		int playWidth = activity.marblesPlay.getWidth();
		startRound();
		assertEquals(View.GONE, activity.marblesMenuLayout.getVisibility());
		assertEquals(View.VISIBLE, activity.marblesGameMenu.getVisibility());
		assertEquals(View.VISIBLE, activity.marblesPause.getVisibility());
		assertEquals(R.drawable.pause, drawableOf(activity.marblesPause));
		assertEquals(3, activity.lives);
		assertEquals(R.drawable.lives_3, drawableOf(activity.marblesLives));
		// Starting a round fixes the play button's minimum width to the width it had on the menu.
		assertEquals(playWidth, activity.marblesPlay.getMinimumWidth());
		float y = activity.badguys[0].getY();
		for (int i = 0; i < 2; i++) {
			assertSame(activity.marblesGameMenu, activity.badguys[i].getParent());
			assertTrue(Arrays.asList("badguy", "goodguy", "heart").contains(activity.badguytype[i]));
		}
		idle(100);
		assertTrue(activity.badguys[0].getY() > y);
	}

	@Test
	public void holdingEitherHalfMovesTiltsAndWrapsTheCup() {
		launch();
		startRound();
		// Both objects are held at the top, so that no random catch or miss changes the round.
		for (int i = 0; i < 2; i++) {
			place(i, "badguy", 0, 0);
			// A speed of 0 keeps the objects still for the rest of the test.
			activity.badguyspeed[i] = 0;
		}
		float width = activity.marblesGameMenu.getWidth();
		// A touch at exactly half counts as right.
		float x = activity.marblesCup.getX();
		// A touch at half the width or more moves the cup right by 13; below half moves it left by
		// 10.
		assertEquals(x + 13, firstMove(width / 2), 0);
		x = activity.marblesCup.getX();
		assertEquals(x - 10, firstMove(width / 2 - 1), 0);
		activity.marblesCup.setX(width - 84);
		// The expected value is 84 - 148 = -64 for any width, so stepping right past the edge
		// brings the cup back at the left.
		assertEquals(width - (width - 84) - 148, firstMove(width - 1), 0);
		activity.marblesCup.setX(-71);
		// Stepping left from -71 brings it back at width - 73; for a width of 1080 that is 1007.
		assertEquals(width - 71 - 2, firstMove(1), 0);

		touch(MotionEvent.ACTION_DOWN, width - 1);
		idle(300);
		// Holding the right half tilts the cup to 11 degrees and holding the left half tilts it to
		// -11. On release it returns to within 1 degree of upright.
		assertEquals(11, activity.marblesCup.getRotation(), 0);
		touch(MotionEvent.ACTION_UP, width - 1);
		idle(300);
		assertTrue(Math.abs(activity.marblesCup.getRotation()) <= 1);
		touch(MotionEvent.ACTION_DOWN, 1);
		idle(300);
		assertEquals(-11, activity.marblesCup.getRotation(), 0);
	}

	@Test
	public void caughtAndMissedObjectsChangeScoreAndLives() {
		launch();
		startRound();
		View caught = activity.badguys[0];
		catchOne("goodguy");
		// A caught object is replaced by a new view in its slot.
		assertNotSame(caught, activity.badguys[0]);
		assertEquals("1", activity.marblesScore.getText().toString());
		assertEquals(3, activity.lives);
		catchOne("badguy");
		assertEquals(2, activity.lives);
		assertEquals(R.drawable.lives_2, drawableOf(activity.marblesLives));
		catchOne("heart");
		assertEquals(3, activity.lives);
		assertEquals(R.drawable.lives_3, drawableOf(activity.marblesLives));
		// With three lives a heart adds nothing, so lives stay at 3.
		catchOne("heart");
		assertEquals(3, activity.lives);

		View fallen = activity.badguys[0];
		// Missing a badguy costs nothing, while missing a goodguy costs a life.
		fallPast("badguy");
		assertEquals(3, activity.lives);
		assertNotSame(fallen, activity.badguys[0]);
		fallPast("goodguy");
		assertEquals(2, activity.lives);
		assertEquals(R.drawable.lives_2, drawableOf(activity.marblesLives));
		assertSame(activity.marblesGameMenu, activity.badguys[0].getParent());
		// Even after these replacements the play area holds six children.
		assertEquals(6, activity.marblesGameMenu.getChildCount());
		assertEquals("1", activity.marblesScore.getText().toString());
	}

	@Test
	public void theLastLifeEndsTheRoundAndKeepsOnlyAHigherScore() {
		// Stored as "04", so a tie that was wrongly stored would read "4".
		prefs().edit().putString("pokerface", Base64.encodeToString("04".getBytes(), Base64.DEFAULT)).commit();
		launch();
		startRound();
		activity.lives = 1;
		// Setting the fields directly lets the next miss end the round at a chosen score.
		activity.score = 4;
		fallPast("goodguy");
		assertEquals(View.VISIBLE, activity.marblesMenuLayout.getVisibility());
		assertEquals(View.GONE, activity.marblesGameMenu.getVisibility());
		assertEquals(View.VISIBLE, activity.marblesCurrentScoreMenu.getVisibility());
		assertEquals("Game Over! Score : 4\n\nShare", activity.marblesCurrentScore.getText().toString());
		assertEquals("0", activity.marblesScore.getText().toString());
		// The score text and lives picture are reset for the next round.
		assertEquals(R.drawable.lives_3, drawableOf(activity.marblesLives));
		// 4 is not higher than the stored 4, so the stored text stays "04".
		assertEquals("04", storedHighScore());
		assertEquals("  04", activity.marblesHighScore.getText().toString());

		// The new round starts from 0, even before the first touch.
		startRound();
		assertEquals(View.VISIBLE, activity.marblesGameMenu.getVisibility());
		assertEquals(3, activity.lives);
		catchOne("goodguy");
		// A score of 1 after one catch shows that the new round started from 0.
		assertEquals(1, activity.score);
		activity.lives = 1;
		activity.score = 5;
		catchOne("badguy");
		assertEquals(View.VISIBLE, activity.marblesMenuLayout.getVisibility());
		assertEquals("Game Over! Score : 5\n\nShare", activity.marblesCurrentScore.getText().toString());
		// 5 beats 4, so the stored value becomes "5" and the menu shows it.
		assertEquals("5", storedHighScore());
		assertEquals("  5", activity.marblesHighScore.getText().toString());
	}

	@Test
	public void tappingTheGameOverPanelSharesTheScore() {
		launch();
		startRound();
		activity.lives = 1;
		activity.score = 7;
		fallPast("goodguy");
		activity.marblesCurrentScoreMenu.performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share Score via", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		// Only the start is checked; the text goes on after the score.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("My score was 7 in Marbles! "));
	}

	@Test
	public void thePauseButtonStopsAndResumesTheRound() {
		launch();
		// Paused and resumed before the first objects arrive, the round goes on once they do.
		activity.marblesPlay.performClick();
		idle(200);
		// Pausing and resuming at once, before the objects arrive, must still leave the round
		// running.
		activity.marblesPause.performClick();
		activity.marblesPause.performClick();
		idle(800);
		// This click pauses the round for good; assertFrozen then checks that it stays stopped.
		activity.marblesPause.performClick();
		idle(50);
		assertFrozen();
		float x = activity.marblesCup.getX();
		touch(MotionEvent.ACTION_DOWN, 1);
		idle(100);
		// While paused, holding the left half does not move the cup.
		assertEquals(x, activity.marblesCup.getX(), 0);
		touch(MotionEvent.ACTION_UP, 1);

		// A further click resumes the round and swaps the icon back to pause.
		activity.marblesPause.performClick();
		assertEquals(R.drawable.pause, drawableOf(activity.marblesPause));
		float y = activity.badguys[0].getY();
		idle(100);
		assertTrue(activity.badguys[0].getY() > y);
	}

	@Test
	public void backAndLeavingPauseTheRoundAndBackOnTheMenuMovesTheTaskBack() {
		launch();
		// On the menu, back moves the task to the background.
		activity.onBackPressed();
		assertTrue(shadowOf(activity).isTaskMovedToBack());

		startRound();
		// In a round, back pauses it, and pressing back again leaves it paused.
		activity.onBackPressed();
		idle(50);
		assertFrozen();
		activity.onBackPressed();
		assertFrozen();

		activity.marblesPause.performClick();
		idle(100);
		// Pausing the activity through the lifecycle also freezes a running round.
		controller.pause();
		idle(50);
		assertFrozen();
	}
}
