/*
 * Provides string-building helpers: one joins a collection with a separator, the other appends any
 * objects into a StringBuilder.
 */
package ca.renbevik.xlseat.Helper;

import java.util.Collection;
import java.util.Iterator;

public class StringHelper {

    private StringHelper(){}
    /**
     * The separator goes only between items, so ["a","b","c"] with "," gives "a,b,c"; an empty
     * collection gives "".
     */
    public static String concatAll(Collection<String> collection, String separator) {
        Iterator<String> it = collection.iterator();
        String final_str = "";
        while(it.hasNext()) {
            String str = it.next();
            if(it.hasNext())
                final_str += str + separator;
            else final_str += str;
        }
        return final_str;
    }

    /**
     * Returns the builder so callers can keep appending; null elements are written as "null".
     */
    public static StringBuilder Concatenate(Object... objs){
        StringBuilder sb = new StringBuilder();
        for(Object obj : objs)
            sb.append(obj);
        return sb;
    }
}
