/*
 * Tests how AppEnvironment reads the launch environment file and turns its values into booleans
 * and ints. It also checks that StartApp.launch starts the debug server the environment names.
 */
package com.drarovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppEnvironmentTest {

    private static File write(String text) throws Exception {
        File file = File.createTempFile("environment", null);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void fileIsReadOnceAndSplitAtTheFirstEquals() throws Exception {
        // Of the three lines, "A=b=c" splits at its first equals and the line with no equals is
        // skipped. " TZ = UTC " is trimmed to key TZ and value UTC, so two keys remain.
        File file = write("A=b=c\nno equals here\n TZ = UTC \n");
        AppEnvironment environment = new AppEnvironment(file);

        // Reading deletes the file, so a second AppEnvironment on the same path finds nothing.
        assertFalse(file.exists());
        assertEquals("b=c", environment.get("A"));
        assertEquals("UTC", environment.get(AppEnvironment.TZ));
        int keys = 0;
        for (String key : environment) {
            keys++;
        }
        assertEquals(2, keys);
        assertFalse(new AppEnvironment(file).iterator().hasNext());
    }

    @Test
    public void valueRules() throws Exception {
        AppEnvironment environment = new AppEnvironment();
        // Only these exact spellings count as true; mixed-case "Yes" is false.
        for (String yes : new String[] {"1", "YES", "yes", "TRUE", "true"}) {
            environment.put("FLAG", yes);
            assertTrue(yes, environment.getBoolean("FLAG"));
        }
        for (String no : new String[] {"Yes", "0", "on"}) {
            environment.put("FLAG", no);
            assertFalse(no, environment.getBoolean("FLAG"));
        }
        // Putting null leaves the earlier value "on" in place. A missing key reads as false and a
        // missing int as 0.
        environment.put("FLAG", (String) null);
        assertEquals("on", environment.get("FLAG"));
        assertFalse(environment.getBoolean("MISSING"));
        assertEquals(0, environment.getInt(AppEnvironment.DEBUGGER_PORT));

        Bundle metaData = new Bundle();
        metaData.putString(AppEnvironment.PROFILE, "1");
        metaData.putString(AppEnvironment.DEBUG_BUILD, "true");
        // Meta-data "1" is stored as "YES", while "true" and a null bundle leave the key unset.
        environment.applyBoolean(AppEnvironment.PROFILE, metaData);
        environment.applyBoolean(AppEnvironment.DEBUG_BUILD, metaData);
        environment.applyBoolean(AppEnvironment.WAIT_FOR_ATTACH, null);
        assertEquals("YES", environment.get(AppEnvironment.PROFILE));
        assertNull(environment.get(AppEnvironment.DEBUG_BUILD));
        assertNull(environment.get(AppEnvironment.WAIT_FOR_ATTACH));
    }

    @Test
    public void launchStartsTheDebugServerThatTheEnvironmentNames() throws Exception {
        File args = File.createTempFile("debugger", ".args");
        // Deleted first so its length stays 0 until the script writes its arguments into it.
        args.delete();
        File script = File.createTempFile("debugger", ".sh");
        Files.write(script.toPath(), ("#!/bin/sh\necho \"$*\" > " + args + "\n").getBytes(StandardCharsets.UTF_8));
        script.setExecutable(true);

        StartApp.launch(write("DEBUGGER_PATH=" + script + "\nDEBUGGER_PORT=5039\n"));
        // Polls up to 100 times at 50 ms, five seconds in all, since the server is started on
        // another thread.
        for (int i = 0; i < 100 && args.length() == 0; i++) {
            Thread.sleep(50);
        }
        // The script echoes its arguments, so this checks that port 5039 from DEBUGGER_PORT and
        // this process's id reach the server command line.
        assertEquals("tcp:5039 --attach " + android.os.Process.myPid() + "\n",
                new String(Files.readAllBytes(args.toPath()), StandardCharsets.UTF_8));
    }
}
