package unnamed;

final class SequenceEntry {
    int index;
    long timestamp;

    private SequenceEntry() {
    }

    /**
     * The byte argument is ignored. It only reaches the private constructor.
     */
    SequenceEntry(byte b) {
        this();
    }
}
