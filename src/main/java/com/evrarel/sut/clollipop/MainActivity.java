/*
 * Builds a BoardView and a PatternLockView over the app's own resources and package, joins them,
 * listens to the board and shows each finished pattern as a long toast.
 */
package com.evrarel.sut.clollipop;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.evrarel.framework.board.BaseBoard;
import com.evrarel.framework.board.BoardView;
import com.evrarel.framework.board.Cell;
import com.evrarel.framework.board.PatternLockView;

import java.util.List;

/** The launcher: shows the pattern board and the pattern entered on it. */
public class MainActivity extends Activity implements BaseBoard.OnPatternListener {

    /**
     * Package-private; the test in this package reads the view and the board.
     */
    BoardView view;
    PatternLockView board;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = new BoardView(this);
        board = new PatternLockView(view, getResources(), getPackageName());
        view.setBoard(board);
        board.setOnPatternListener(this);
        setContentView(view);
    }

    @Override
    public void onPatternStart() {
    }

    @Override
    public void onPatternCleared() {
    }

    @Override
    public void onPatternDetected(List<Cell> pattern) {
        // Lists each cell as row,column after a space; e.g. (0,0) then (0,1) give "Pattern: 0,0
        // 0,1".
        StringBuilder text = new StringBuilder("Pattern:");
        for (Cell cell : pattern) {
            text.append(' ').append(cell.getRow()).append(',').append(cell.getColumn());
        }
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
}
