/*
 * Hosts a BaseBoard: drawing and touches go straight to it, and it reads the square size back for
 * its geometry, so setBoard must run before the first draw or touch.
 */
package com.evrarel.framework.board;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

/** The view a board draws on and takes its touches from. */
public class BoardView extends View {

    private BaseBoard board;

    public BoardView(Context context) {
        super(context);
    }

    public void setBoard(BaseBoard board) {
        this.board = board;
        invalidate();
    }

    public float getSquareWidth() {
        // A third of the width inside the padding; e.g. width 330 with 15 px on each side gives
        // 100.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
    }

    public float getSquareHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        board.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return board.onTouchEvent(event);
    }
}
