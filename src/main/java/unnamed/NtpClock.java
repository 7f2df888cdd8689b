package unnamed;

final class NtpClock {
    /**
     * Subtracting the negative constant adds its magnitude to the wall-clock milliseconds.
     */
    long ntpBaseMillis = System.currentTimeMillis() - -2085978496000L;

    public NtpClock() {
    }
}
