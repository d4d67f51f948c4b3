package com.belvonex.controlcenter.otherapps;

import java.util.Comparator;

/**
 * Works on AppInfo only; any other element type fails with ClassCastException.
 */
public class AppComparator<A> implements Comparator {


    @Override
    public int compare(Object itema, Object itemb) {
        return compareItems((AppInfo)itema, (AppInfo)itemb);
    }

    public int compareItems(AppInfo itema, AppInfo itemb) {
        // A header sorts before every app, on either side of the comparison.
        if(itema.isHeader() || itemb.isHeader()) {
            return Boolean.compare(itemb.isHeader(), itema.isHeader());
        } else {
            // Arguments are reversed so selected apps sort before unselected ones, then by
            // case-sensitive name.
            int cmpEnabled = Boolean.compare(itemb.isSelected(), itema.isSelected());
            if (cmpEnabled == 0) {
                // both elements are of the same boolean value, check for alphabetical order
                return itema.getName().compareTo(itemb.getName());
            }
            return cmpEnabled;
        }
    }
}
