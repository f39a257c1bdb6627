/*
 * Reports whether an iterable's own ordering equals a given comparator; only SortedSet and zzzk
 * instances count as ordered.
 */
package com.google.android.gms.internal.nearby;

import java.util.Comparator;
import java.util.Objects;
import java.util.SortedSet;

final class zzzl {
    /** Whether the iterable is known to be ordered by the given comparator. */
    public static boolean zza(Comparator comparator, Iterable iterable) {
        Objects.requireNonNull(comparator);
        Objects.requireNonNull(iterable);
        Comparator<?> ordering;
        if (iterable instanceof SortedSet) {
            if ((ordering = ((SortedSet) iterable).comparator()) == null) {
                // A null comparator is replaced by zzyx.zza before comparing.
                ordering = zzyx.zza;
            }
        } else {
            if (!(iterable instanceof zzzk)) {
                // Any other iterable gives false, even if its elements happen to be sorted.
                return false;
            }
            ordering = ((zzzk) iterable).comparator();
        }
        return comparator.equals(ordering);
    }
}
