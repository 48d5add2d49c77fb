/*
 * Checks Typer's reveal timing on the paused looper. With a delay of d, character n appears at d ×
 * (n + 1): with 150 ms, "h" appears at 300 and "hel" at 600.
 */
package com.zalsatro.livemessenger.activities;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TyperTest {

    /**
     * JUnit makes a new instance per test, so each test gets a fresh Typer.
     */
    private final Typer typer = new Typer(RuntimeEnvironment.getApplication());

    /**
     * The clock advances add up over a test; each call returns the text after the total so far.
     */
    private String after(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        return typer.getText().toString();
    }

    @Test
    public void revealsACharacterEvery150MsAndANewCallRestartsFromEmpty() {
        typer.animateText("hello");
        assertEquals("", after(0));
        assertEquals("", after(150));
        assertEquals("h", after(150));
        assertEquals("hel", after(300));

        // A new call in mid-animation empties the text, and the old text does not keep revealing.
        typer.animateText("ok");
        assertEquals("", after(0));
        assertEquals("o", after(300));
        assertEquals("ok", after(150));
        assertEquals("ok", after(1000));
    }

    @Test
    public void setCharacterDelayChangesThePace() {
        typer.setCharacterDelay(40);
        typer.animateText("abc");
        // With 40 ms, the first character appears at 80 ms and the third at 160.
        assertEquals("a", after(80));
        assertEquals("abc", after(80));
    }
}
