/*
 * Sorts library books alphabetically by author through one case-folding comparison.
 */
package com.minodex.lektz.activity;

import java.util.Comparator;

import app.model.UserProfile;

/**
 * Orders library books (UserProfile) by author, ignoring case.
 */
public class AuthorComparator implements Comparator<Object> {

    @Override
    public int compare(Object book1, Object book2) {
        // Arguments that are not UserProfile throw ClassCastException; a null author throws
        // NullPointerException.
        return ((UserProfile) book1).getAuthor().toLowerCase()
                .compareTo(((UserProfile) book2).getAuthor().toLowerCase());
    }
}
