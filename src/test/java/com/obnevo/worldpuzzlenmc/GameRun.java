package com.obnevo.worldpuzzlenmc;

import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Start example: starts the game as a device would and prints what the screen holds. With
 * -Dtouches=FILE it replays that file, one step a line, and prints the screen after each:
 * "down x y", "move x y", "up x y", "tap x y" (screen pixels), "key MENU" or "key BACK",
 * "frames N", "level TYPE ID".
 */
@RunWith(RobolectricTestRunner.class)
public class GameRun {

    @Test
    public void run() throws Exception {
        GameHarness game = new GameHarness();
        System.out.println("start: " + game.describe());
        String file = System.getProperty("touches");
        // Without a file, only the start state is printed.
        if (file == null || file.isEmpty()) {
            return;
        }
        for (String line : Files.readAllLines(Paths.get(file))) {
            // A blank line gives one empty word, which the default case skips.
            String[] word = line.trim().split("\\s+");
            switch (word[0]) {
                case "down":
                    // A step with too few numbers throws ArrayIndexOutOfBoundsException and ends
                    // the run.
                    game.touch(MotionEvent.ACTION_DOWN, Float.parseFloat(word[1]), Float.parseFloat(word[2]));
                    break;
                case "move":
                    game.touch(MotionEvent.ACTION_MOVE, Float.parseFloat(word[1]), Float.parseFloat(word[2]));
                    break;
                case "up":
                    game.touch(MotionEvent.ACTION_UP, Float.parseFloat(word[1]), Float.parseFloat(word[2]));
                    break;
                case "tap":
                    game.tap(Float.parseFloat(word[1]), Float.parseFloat(word[2]));
                    break;
                case "key":
                    // Key names lack the KEYCODE_ prefix, as in "key BACK". A name KeyEvent does
                    // not know gives KEYCODE_UNKNOWN.
                    game.key(KeyEvent.keyCodeFromString("KEYCODE_" + word[1]));
                    break;
                case "frames":
                    game.frames(Integer.parseInt(word[1]));
                    break;
                case "level":
                    game.load(Integer.parseInt(word[1]), Integer.parseInt(word[2]));
                    break;
                default:
                    // continue skips the print, so unknown steps leave no output.
                    continue;
            }
            System.out.println(line.trim() + ": " + game.describe());
        }
    }
}
