package org.tc.cache;

/**
 * Comparator comparing the last touched TS of Fqn objects.
 */
public class TimedFqnLastTouchedComparator extends Fqn {

    /**
     * Extends Fqn, so it can be passed where the cache expects its Comparator. Equal last-touched
     * times fall back to the Fqn order, so distinct Fqns touched in the same instant stay distinct
     * keys of a sorted set or map ordered by this. A String argument is parsed into a new Fqn on
     * every call.
     */
    private static final int LESS = -1;
    private static final int GREATER = 1;

    /**
     * Compare two Fqn's based on their last touched TS.
     *
     * @param one Fqn or String to compare with 'other'
     * @param other Fqn or String to compare with 'one'
     * @return {@link #LESS} if the lastTouched of 'one' is lesser or an argument has an unknown type,
     * the Fqn order of 'one' and 'other' if their lastTouched are equal,
     * {@link #GREATER} if the lastTouched of 'one' is greater
     */
    public int compare(Object one, Object other) {
        // Returned unchanged when either argument is neither an Fqn nor a String, after a message
        // is printed to standard output.
        int result = LESS;

        Fqn oneFqn;

        if (one instanceof Fqn){
            oneFqn = (Fqn)one;
        }
        else if (one instanceof String){
            oneFqn = Fqn.fromString((String)one);
        }
        else {
            System.out.println("Unknown Object type .. cannot compare .. please use String or Fqn");
            return result;
        }
        
        Fqn otherFqn;
        if (other instanceof Fqn){
            otherFqn = (Fqn)other;
        }
        else if (other instanceof String){
            otherFqn = Fqn.fromString((String)other);
        }
        else {
            System.out.println("Unknown Object type .. cannot compare .. please use String or Fqn");
            return result;
        }

        if (oneFqn.getLastTouched() > otherFqn.getLastTouched())
        {
            result = GREATER;
        }
        else if (oneFqn.getLastTouched() == otherFqn.getLastTouched())
        {
            result = super.compare(oneFqn, otherFqn);
        }

        return result;
    }

}
