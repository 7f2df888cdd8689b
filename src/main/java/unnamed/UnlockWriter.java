package unnamed;

final class UnlockWriter extends Thread {

    private String orderId;

    UnlockWriter(String orderId) {
        this.orderId = orderId;
    }

    @Override
    public final void run() {
        try {
            RecorderWindow.reportUnlock(orderId);
        } catch (Exception e) {
            Log.error("App", "unlock report failed", e);
        }
    }
}
