/*
 * Robolectric tests drive the activity's board with synthetic MotionEvents aimed at dot centres
 * the board computes, then check the order of listener calls, the toast text and rendered pixels.
 * start() swaps in a recording listener that still forwards detections to the activity, so toasts
 * keep appearing. Pixel checks compare the rendered view with pixels of the theme drawables
 * decoded on their own.
 */
package com.evrarel.sut.clollipop;

import static android.view.MotionEvent.ACTION_CANCEL;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.evrarel.framework.board.BaseBoard;
import com.evrarel.framework.board.Cell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * NATIVE graphics makes drawing yield real pixels, which render and every pixel assertion need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * Names of listener calls in the order they arrive.
     */
    private final List<String> events = new ArrayList<>();
    private MainActivity activity;
    /**
     * Kept from the last ACTION_DOWN so every later event of the gesture shares its down time.
     */
    private long downTime;

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.board.setOnPatternListener(new BaseBoard.OnPatternListener() {
            public void onPatternStart() {
                events.add("start");
            }

            public void onPatternCleared() {
                events.add("cleared");
            }

            public void onPatternDetected(List<Cell> pattern) {
                events.add("detected");
                // Forwarding keeps the activity's toast, which several tests read.
                activity.onPatternDetected(pattern);
            }
        });
    }

    private float x(int column) {
        return activity.board.getCenterXForColumn(column);
    }

    private float y(int row) {
        return activity.board.getCenterYForRow(row);
    }

    private void touch(int action, long time, float x, float y) {
        if (action == ACTION_DOWN) {
            downTime = time;
        }
        // A single pointer with meta state 0; the event is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        // Goes through the View's own dispatch to BoardView.onTouchEvent and on to the board.
        activity.view.dispatchTouchEvent(event);
        event.recycle();
    }

    private void cell(int action, long time, int row, int column) {
        touch(action, time, x(column), y(row));
    }

    private void drawTopRow() {
        // Presses (0,0) and moves over (0,1) and (0,2) 10 ms apart without lifting, so the gesture
        // is still open; callers lift or render mid-gesture.
        cell(ACTION_DOWN, 0, 0, 0);
        cell(ACTION_MOVE, 10, 0, 1);
        cell(ACTION_MOVE, 20, 0, 2);
    }

    private Bitmap render() {
        Bitmap bitmap = Bitmap.createBitmap(activity.view.getWidth(), activity.view.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing the whole view runs onDraw and so the board's draw.
        activity.view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The pixel of a drawable at dx from its centre: 0 its small centred dot, 20 its large circle. */
    private int art(int drawable, int dx) {
        Bitmap art = BitmapFactory.decodeResource(activity.getResources(), drawable);
        return art.getPixel(art.getWidth() / 2 + dx, art.getHeight() / 2);
    }

    private void assertCell(Bitmap screen, int row, int column, int inner, int outer) {
        // The dot's centre on screen must equal outer's centre pixel, and the point 20 px to its
        // right must equal inner's pixel 20 px from its centre.
        assertEquals(art(outer, 0), screen.getPixel((int) x(column), (int) y(row)));
        assertEquals(art(inner, 20), screen.getPixel((int) x(column) + 20, (int) y(row)));
    }

    /** The line's colour halfway between the first two dots of the top row, or 0 where none is drawn. */
    private int line(Bitmap screen) {
        // The halves are added separately; e.g. centres at 50 and 150 give 25 + 75 = 100.
        int pixel = screen.getPixel((int) x(0) / 2 + (int) x(1) / 2, (int) y(0));
        // Forcing full alpha lets a translucent line compare equal to an opaque resource colour.
        return Color.alpha(pixel) == 0 ? 0 : pixel | 0xFF000000;
    }

    @Test
    public void startShowsNineDotsWithTheThemeArt() {
        start();
        Bitmap screen = render();
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                // With nothing touched, every dot shows the default art.
                assertCell(screen, row, column, R.drawable.indicator_code_lock_point_area_default_holo, R.drawable.btn_code_lock_default_holo);
            }
        }
    }

    @Test
    public void enteredPatternIsStartedThenShownInOrder() {
        start();
        drawTopRow();
        cell(ACTION_UP, 30, 0, 2);
        // Lifting on a dot reports detected with no cleared before it.
        assertEquals(List.of("start", "detected"), events);
        System.out.println(ShadowToast.getTextOfLatestToast());
        assertEquals("Pattern: 0,0 0,1 0,2", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missStartsNothingAndCancelDropsThePattern() {
        start();
        // Midway between two dots lies in the gap findCell leaves, so neither start nor a toast
        // follows.
        touch(ACTION_DOWN, 0, x(0) / 2 + x(1) / 2, y(0));
        touch(ACTION_UP, 10, x(0) / 2 + x(1) / 2, y(0));
        assertEquals(List.of(), events);
        assertNull(ShadowToast.getTextOfLatestToast());

        cell(ACTION_DOWN, 20, 1, 1);
        // A cancel after a hit reports cleared and leaves the pattern empty.
        cell(ACTION_CANCEL, 30, 1, 1);
        assertEquals(List.of("start", "cleared"), events);
        assertTrue(activity.board.getPattern().isEmpty());
    }

    @Test
    public void touchRules() {
        start();
        // a press just inside 0.3 of a square hits the dot, one just outside misses
        float square = activity.view.getSquareWidth();
        assertEquals(new Cell(1, 1), activity.board.findCell(x(1) + 0.29f * square, y(1)));
        assertNull(activity.board.findCell(x(1) + 0.31f * square, y(1)));
        // a pattern may start on a move after a missed press; a dot already in it is not taken again
        touch(ACTION_DOWN, 0, x(0) / 2 + x(1) / 2, y(0));
        // The first hit on a move starts the pattern; returning to (0,1) adds nothing, so the
        // toast lists two cells.
        cell(ACTION_MOVE, 10, 0, 1);
        cell(ACTION_MOVE, 20, 1, 1);
        cell(ACTION_MOVE, 30, 0, 1);
        cell(ACTION_UP, 40, 0, 1);
        assertEquals(List.of("start", "detected"), events);
        assertEquals("Pattern: 0,1 1,1", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongModeDrawsErrorLineAndRedDots() {
        start();
        drawTopRow();
        cell(ACTION_UP, 30, 0, 2);
        // Mode 1 is the wrong state named in BaseBoard's field comment.
        activity.board.setDisplayMode(1);
        Bitmap screen = render();
        assertEquals(activity.getColor(R.color.pattern_line_error), line(screen));
        assertCell(screen, 0, 0, R.drawable.indicator_code_lock_point_area_red_holo, R.drawable.btn_code_lock_default_holo);
    }

    @Test
    public void stealthHidesTheLineUntilTheFirstDotIsHeld() {
        start();
        activity.board.setInStealthMode(true);
        drawTopRow();
        Bitmap screen = render();
        assertEquals(0, line(screen));
        assertCell(screen, 0, 0, R.drawable.indicator_code_lock_point_area_default_holo, R.drawable.btn_code_lock_default_holo);
        cell(ACTION_UP, 30, 0, 2);

        // This press stays on (0,0) from 100 to 701 ms before moving on, after which the line is
        // drawn in the default colour; lifting hides it again.
        cell(ACTION_DOWN, 100, 0, 0);
        cell(ACTION_MOVE, 701, 0, 0);
        cell(ACTION_MOVE, 710, 0, 1);
        assertEquals(activity.getColor(R.color.pattern_line_default), line(render()));
        cell(ACTION_UP, 720, 0, 1);
        assertEquals(0, line(render()));
    }

    @Test
    public void clearPatternEmptiesEverything() {
        start();
        drawTopRow();
        activity.board.setDisplayMode(1);
        // Clearing after mode 1 also resets the mode to 0, empties the grid and removes the line.
        activity.board.clearPattern();
        assertTrue(activity.board.getPattern().isEmpty());
        assertEquals("[[false, false, false], [false, false, false], [false, false, false]]",
                Arrays.deepToString(activity.board.getCells()));
        assertEquals(0, activity.board.getDisplayMode());
        assertEquals(0, line(render()));
    }

    @Test
    public void customThemeUsesItsArtAndWhiteLines() {
        // commit writes the setting before start() builds the activity.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("custom_theme", true).commit();
        start();
        // An untouched dot uses the normal art for both checks, and a chosen dot uses the down art
        // for its inner point.
        assertCell(render(), 2, 2, R.drawable.pattern_button_normal_0, R.drawable.pattern_button_normal_0);
        drawTopRow();
        Bitmap screen = render();
        assertCell(screen, 0, 0, R.drawable.pattern_button_down_0, R.drawable.pattern_button_normal_0);
        assertEquals(Color.WHITE, line(screen));
    }
}
