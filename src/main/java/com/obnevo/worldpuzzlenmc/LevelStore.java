/*
 * Reads level data from the app's assets and reports errors. loadLevelList, getSudokuPuzzle and
 * getQgameEntry each read one text asset on first use and cache its lines in a static array, so
 * later calls reuse it without reading again. loadLevelProperties fills a caller's Properties from
 * one XML file per level type and index, and logError collects the prefix, detail, current level
 * title and stack trace into a report that it logs and, when Game.instance exists, shows on the UI
 * thread.
 */
package com.obnevo.worldpuzzlenmc;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Properties;

public class LevelStore {
    private static String[] levelLines;
    public static String logPrefix = "";
    static String[] sudokuPuzzles;
    static String[] qgamePuzzles;

    static {
        new HashMap<>();
        new HashMap<>();
    }


    public static void logError(Exception ex){
        logError(ex, null);
    }

    /**
     *
     * @param ex error exception
     * @param detail context of error
     */
    public static void logError(Throwable ex, String detail) {
        // Report lines are joined with "\r\n".
        String report = logPrefix + "\r\n";
        if (detail != null) {
            report += detail + "\r\n";
        }
        if (Game.mainScene != null && Game.mainScene.levelManager != null && Game.mainScene.levelManager.currentLevel != null)
            report += Game.mainScene.levelManager.currentLevel.getLevelTitle() + "\r\n";
        if (ex != null) {
            // Falls back to toString when the exception has no message.
            report += (ex.getMessage() != null ? ex.getMessage() : ex.toString()) + "\r\n";

            StackTraceElement[] elements = ex.getStackTrace();

            String stackTrace;

            // getMessage may be null here, and string concatenation writes it as "null".
            stackTrace = ex.getMessage() + "\r\n";

            for (StackTraceElement element : elements) {
                stackTrace += (element.toString() + "\r\n");
            }
            report += stackTrace;

        }

        if (ex != null) Log.e(Game.LOG_TAG, report, ex);
        else Log.e(Game.LOG_TAG, report);

        if (Game.instance != null) {
            final String message = report;
            final Throwable exception = ex;
            // Game.showError runs through runOnUiThread whatever thread called logError.
            Game.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Game.showError(message, exception);
                }
            });
        }
    }

    /**
     * Loads "levels/<levelType>/<index>.properties", so type 3 and index 7 read
     * "levels/3/7.properties". Returns false after logging when the asset won't open, the XML
     * fails to parse, or no keys result.
     */
    public static boolean loadLevelProperties(Properties properties, int levelType, int index) {
        String fullPath = "levels/" + levelType + "/" + index + ".properties";
        String errorText = "";

        InputStream inputStream = null;
        try {
            inputStream = Game.instance.getAssets().open(fullPath);
        } catch (IOException e) {
            errorText += e.getMessage();
        }
        if(inputStream == null) {
            LevelStore.logError(null, "Error load property: " + fullPath + " , " + errorText);
            return false;
        }
        try{
            properties.loadFromXML(inputStream);
        }catch (Exception ex){
            LevelStore.logError(ex, "Error load property: " + fullPath + " , " + ex.getMessage());
            return false;
        }
        // A file that parses but holds no keys also counts as a failure.
        if(properties.keySet().size() == 0){
            LevelStore.logError(null, "Error load property, zero count: " + fullPath);
            return false;
        }
        return true;
    }

    public static String emptyText(){
        return "";
    }

    public static String emptyHint(){
        return "";
    }

    /**
     * Blank lines are dropped, so each entry is one non-empty line; on an IOException it returns
     * null and leaves the cache unset, so the next call tries the asset again.
     */
    public static String[] loadLevelList() {
        try {
            if(levelLines != null) return levelLines;
            AssetManager am = Game.instance.getAssets();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(am.open("levels.txt")))) {
                String line = "";
                String res = "";
                while((line = reader.readLine()) != null){
                    if(line.length() > 0) res += line + "\n";
                }
                return (levelLines = res.split("\n"));
            }
        } catch (IOException e) {
            System.err.println("Failed to open asset txt file");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null when index is at or past the line count; lines are split on "\n" only, so any
     * "\r" stays at the end of an entry.
     */
    public static String getSudokuPuzzle(int index) {
        try {
            if(sudokuPuzzles != null) {
                if(index >= sudokuPuzzles.length) return null;
                return sudokuPuzzles[index];
            }
            try (InputStream is = Game.instance.getAssets().open("sudoku.txt")) {
                StringBuilder sb = new StringBuilder();
                byte[] buffer = new byte[2048];
                int read;
                // The stream is read in 2048-byte chunks, each turned into text with the default
                // charset.
                while((read = is.read(buffer)) >= 0){
                    sb.append(new String(buffer, 0, read));
                }
                sudokuPuzzles = sb.toString().split("\n");
                if(sudokuPuzzles != null) {
                    if(index >= sudokuPuzzles.length) return null;
                    return sudokuPuzzles[index];
                }
            }
        } catch (IOException e) {
            System.err.println("Failed to open sudoku asset txt file");
            e.printStackTrace();
        }
        return null;
    }

    public static String[] getQgameEntry(int index) {
        try {
            if(qgamePuzzles != null) {
                if(index < qgamePuzzles.length/2) return new String[]{qgamePuzzles[index*2], qgamePuzzles[index*2+1]};
                return null;
            }
            try (InputStream is = Game.instance.getAssets().open("qgame.txt")) {
                StringBuilder sb = new StringBuilder();
                byte[] buffer = new byte[2048];
                int read;
                while((read = is.read(buffer)) >= 0){
                    sb.append(new String(buffer, 0, read));
                }
                qgamePuzzles = sb.toString().split("\n");
                if(qgamePuzzles != null) {
                    if(index < qgamePuzzles.length/2) return new String[]{qgamePuzzles[index*2], qgamePuzzles[index*2+1]};
                    return null;
                }
            }
        } catch (IOException e) {
            System.err.println("Failed to open qgame asset txt file");
            e.printStackTrace();
        }
        return null;
    }
}
