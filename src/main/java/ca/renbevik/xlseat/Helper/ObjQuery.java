/*
 * Offers query-style helpers over collections and arrays, each driven by an IPredicate test. where
 * builds a new filtered list, firstOrDefault returns the first match or null, and any reports
 * whether some item matches. They stop at the first match where possible, and a null input throws
 * when iterated.
 */
package ca.renbevik.xlseat.Helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

    public class ObjQuery{
        public interface IPredicate<TItem> {
            boolean predicate(TItem item);
        }
        /**
         * Keeps the input order and leaves the input unchanged; an empty input or no match gives
         * an empty list.
         */
        public static <TItem> Collection<TItem> where(Collection<TItem> items, IPredicate<TItem> predicate) {
            List<TItem> result = new ArrayList<TItem>();
            for(TItem item : items) {
                if(predicate.predicate(item))
                    result.add(item);
            }
            return result;
        }
        /**
         * Returns null both when nothing matches and when the matching item is itself null, so
         * callers cannot tell these cases apart.
         */
        public static <TItem> TItem firstOrDefault(Collection<TItem> items, IPredicate<TItem> predicate) {
            for (TItem item : items) {
                if(predicate.predicate(item))
                    return item;
            }
            return null;
        }
        public static <TItem> TItem firstOrDefault(TItem[] items, IPredicate<TItem> predicate) {
            for (TItem item : items) {
                if(predicate.predicate(item))
                    return item;
            }
            return null;
        }
        public static <TItem> boolean any(Collection<TItem> items, IPredicate<TItem> predicate) {
            for(TItem item : items) {
                if(predicate.predicate(item))
                    return true;
            }
            return false;
        }
        public static <TItem> boolean any(TItem[] items, IPredicate<TItem> predicate) {
            for(TItem item : items) {
                if(predicate.predicate(item))
                    return true;
            }
            return false;
        }
    }
