package unnamed;

/**
 * Something that can be put in turn order; Fighter compares by elapsed time.
 */
public interface Ordered {
   boolean isEarlierThan(Object other);
}
