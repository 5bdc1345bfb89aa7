/*
 * Loads the asset file data.txt on a background thread into a static list of rows, one row per
 * line, and hands rows out by index. Each line is split on "##" after its own line index is
 * appended, so the last element of a row is its position.
 */
package com.quarebex.chineseflashcards;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

class Data {
   /**
    * Updated after each added line, so while preload is still running it counts only the rows
    * loaded so far.
    */
   static int length;
    private static ArrayList<String[]> list;
    static String[] getData(int n) {
        // An index at or past the end falls back to the first row instead of throwing.
        if (list.size()<= n) return list.get(0);
        return list.get(n);
    }

    static void preload(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BufferedReader reader = null;
                list = new ArrayList<>();
                try {
                    reader = new BufferedReader(new InputStreamReader(context.getAssets().open("data.txt")));
                    int lineNumber = 0;
                    String line;
                    while ((line = reader.readLine()) != null) {
                        String[] dataLineArray = new String[5];
                        try {
                            dataLineArray = (line + "##" + lineNumber).split("##");
                        } catch (Exception e) {
                            dataLineArray[0] = "Error";
                            dataLineArray[1] = "Error";
                            dataLineArray[2] = "Error";
                            dataLineArray[3] = "Error";
                            dataLineArray[4] = "Error";
                        }
                        list.add(dataLineArray);
                        length = list.size();
                        lineNumber++;
                    }
                } catch(IOException ignored) {
                } finally { if (reader != null) {
                     try { reader.close(); } catch (IOException ignored) {} } }
            }
        }).start();
    }
}
