// Stand-in for play-services-nearby's internal zzyx (not served here): zza is the natural-ordering
// comparator that a SortedSet without a comparator stands for.
package com.google.android.gms.internal.nearby;

import java.util.Comparator;

final class zzyx {
    static final Comparator zza = Comparator.naturalOrder();
}
