// Stand-in for play-services-nearby's internal zzzk (not served here): an Iterable that carries the
// comparator it is ordered by.
package com.google.android.gms.internal.nearby;

import java.util.Comparator;

interface zzzk<E> extends Iterable<E> {
    Comparator<? super E> comparator();
}
