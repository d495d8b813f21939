/*
 * Keeps a start index, an end index and an int array of sections, and saves the whole object under
 * the "sections" preference key. The three-argument constructor marks it valid, and the
 * no-argument one gives an empty, invalid instance.
 */
package com.welraren.model;

import com.welraren.MyApp;
import com.welraren.util.PreferenceStore;

public class SectionData {

    int startIndex;
    int[] sections;
    int endIndex;
    boolean valid;

    public SectionData() {
        super();
        startIndex = 0;
        sections = new int[0];
        endIndex = 0;
        valid = false;
    }

    public SectionData(int startIndex, int endIndex, int[] sections) {
        super();
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        // The caller's array is kept by reference, not copied.
        this.sections = sections;
        this.valid = true;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int[] getSections() {
        return sections;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public boolean isValid() {
        return valid;
    }

    public void save() {
        new PreferenceStore(MyApp.getContext()).putObject("sections", this);
    }

    public static SectionData load() {
        PreferenceStore preferenceStore = new PreferenceStore(MyApp.getContext());
        SectionData sectionData = null;

        try {
            // If the store throws NullPointerException, this logs it and returns null; otherwise
            // it returns whatever the store gives back for the key.
            sectionData = (SectionData) preferenceStore.getObject("sections", SectionData.class);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return sectionData;
    }
}
