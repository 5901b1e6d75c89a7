/*
 * JUnit rule that captures System.out for the duration of a test and parses the printed
 * UnitySendMessage lines back into object.method(param) strings.
 */
package com.telvavo.vr.app.teachingsystem;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.rules.ExternalResource;

/** What the Unity stand-in prints while a test runs: one "UnitySendMessage object.method(param)" each. */
public class UnityMessages extends ExternalResource {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream original;

    @Override
    protected void before() {
        original = System.out;
        System.setOut(new PrintStream(printed, true));
    }

    @Override
    protected void after() {
        System.setOut(original);
    }

    /** The messages so far, as "object.method(param)". */
    public synchronized List<String> sent() {
        List<String> messages = new ArrayList<>();
        // Splitting on the marker leaves each message's text with its trailing line break; parts
        // without '(' are dropped, and each kept part is cut after its last ')'. For example,
        // "UnitySendMessage Connect.IsCover(0)\n" gives "Connect.IsCover(0)".
        for (String part : printed.toString().split("UnitySendMessage ")) {
            if (part.contains("(")) {
                messages.add(part.substring(0, part.lastIndexOf(')') + 1));
            }
        }
        return messages;
    }
}
