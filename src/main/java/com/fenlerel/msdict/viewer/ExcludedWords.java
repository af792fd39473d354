/*
 * Loads a word list from the app's assets and answers whether a given word is on it. Words are
 * lowercased and kept in file order. A table records the list index where each initial letter's
 * run of words starts, so a lookup scans only from that point. getInstance keeps one shared
 * instance, built with the context passed first.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

public class ExcludedWords
{
    static ExcludedWords instance = null;
    static int alphabetSize = 'z' - 'a' + 1; // the alphabet is defined as
                                             // lowecase letters
    short firstIndexByLetter[] = new short[alphabetSize];
    ArrayList<String> words;
    Context context;

    public static ExcludedWords getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new ExcludedWords(context);
        }
        return instance;
    }

    public ExcludedWords(Context context)
    {
        words = new ArrayList<String>();
        this.context = context;
        loadWords(this.context);
    }

    public void loadWords(Context context)
    {
        try
        {
            // -1 marks a letter with no words, which isExcluded treats as not excluded.
            for (int i = 0; i < alphabetSize; ++i)
            {
                firstIndexByLetter[i] = -1;
            }
            InputStream inputStream = context.getAssets().open("ExcludedRandomWords.txt");
            if (inputStream != null)
            {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                                inputStream));

                char lastChar = '\0';

                // read the first line
                bufferedReader.readLine();
                while (true)
                {
                    String line;
                    line = bufferedReader.readLine();
                    if (line == null)
                        break;
                    line = line.toLowerCase(Locale.UK);
                    // a line that does not start with a-z has no slot in firstIndexByLetter
                    if (line.length() > 0 && line.charAt(0) >= 'a' && line.charAt(0) <= 'z')
                    {
                        char c = line.charAt(0);
                        // A start is recorded each time the initial changes, so the file must keep
                        // each letter's words together; a letter that appears again later has its
                        // start overwritten by the later run. Starts are stored as short, so they
                        // fit only up to 32767.
                        if (c != lastChar)
                        {
                            firstIndexByLetter[c - 'a'] = (short) words.size();
                            lastChar = c;

                        }
                        words.add(line);

                    }
                }
                bufferedReader.close();
            }
        }
        catch (IOException e)
        {

        }
    }

    /**
     * Case-insensitive exact match. Returns false for an empty word, an empty list, a first
     * character outside a to z, or a letter with no entries. Otherwise it compares the word with
     * entries from its letter's start up to endIndex.
     */
    public boolean isExcluded(String word)
    {
        boolean excluded = false;

        if (!(words.size() > 0 && word.length() > 0))
        {
            return (excluded);
        }

        String lword = word.toLowerCase(Locale.UK); // all stored words are lowercase

        int firstLetterIndex = lword.charAt(0) - 'a';
        if (firstLetterIndex < 0 || firstLetterIndex >= firstIndexByLetter.length)
            return (excluded);

        short index = firstIndexByLetter[firstLetterIndex];
        if (index < 0)
            return (excluded);

        // endIndex defaults to the end of the list and is replaced by a later letter's start taken
        // from the table.
        short endIndex = (short) words.size();
        if (firstLetterIndex < alphabetSize - 2)
        {
            for (int i = firstLetterIndex + 1; i < alphabetSize; ++i)
            {
                if (firstIndexByLetter[i] > index)
                {
                    endIndex = firstIndexByLetter[i];
                }
            }

        }

        while (index < endIndex)
        {
            if (lword.compareTo(words.get(index)) == 0)
            {
                excluded = true;
                break;
            }
            else
            {
                ++index;
            }
        }

        return (excluded);
    }

}
