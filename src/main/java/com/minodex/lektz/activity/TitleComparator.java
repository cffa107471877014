package com.minodex.lektz.activity;

import java.util.Comparator;

import app.model.UserProfile;

/**
 * Orders library books (UserProfile) by title, ignoring case.
 */
public class TitleComparator implements Comparator<Object> {

    @Override
    public int compare(Object book1, Object book2) {
        return ((UserProfile) book1).getEmail().toLowerCase()
                .compareTo(((UserProfile) book2).getEmail().toLowerCase());
    }
}
