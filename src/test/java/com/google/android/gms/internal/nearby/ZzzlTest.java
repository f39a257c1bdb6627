/*
 * Pins down zzzl.zza as the tests show it: given a comparator and an Iterable, it answers whether
 * the Iterable declares that ordering. A TreeSet without a comparator counts as natural order. A
 * TreeSet or a zzzk matches only its own comparator. A null in either argument throws
 * NullPointerException.
 */
package com.google.android.gms.internal.nearby;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

public class ZzzlTest {
    @Test public void knowsWhenAnIterableIsOrderedByTheComparator() {
        Comparator<String> natural = Comparator.naturalOrder(), reverse = Comparator.reverseOrder();
        assertTrue(zzzl.zza(natural, new TreeSet<String>()));
        assertFalse(zzzl.zza(reverse, new TreeSet<String>()));
        assertTrue(zzzl.zza(reverse, new TreeSet<String>(reverse)));
        zzzk<String> sorted = new zzzk<String>() {
            @Override public Comparator<? super String> comparator() { return reverse; }
            @Override public Iterator<String> iterator() { return List.<String>of().iterator(); }
        };
        assertTrue(zzzl.zza(reverse, sorted));
        assertFalse(zzzl.zza(natural, sorted));
        // The list is already in natural order yet the result is false, so sorted elements alone
        // are not enough.
        assertFalse(zzzl.zza(natural, List.of("a", "b")));
        assertThrows(NullPointerException.class, () -> zzzl.zza(null, List.of()));
        assertThrows(NullPointerException.class, () -> zzzl.zza(natural, null));
    }
}
