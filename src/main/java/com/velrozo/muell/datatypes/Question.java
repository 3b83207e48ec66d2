package com.velrozo.muell.datatypes;

/**
 * One FAQ entry ("faq" array).
 */
public class Question {
    public String question;
    public String answer;
}
